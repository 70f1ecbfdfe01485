package net.fenrelio.karlheinz.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.UpdateChecker

private suspend fun downloadUpdate(
    context: Context,
    info: UpdateChecker.UpdateInfo,
    token: String,
    downloadProgress: MutableState<Float?>,
) = installUpdate(context, info, token) { downloadProgress.value = it }

/** Downloads the update, reporting progress through onProgress, and hands it to the installer. */
internal suspend fun installUpdate(
    context: Context,
    info: UpdateChecker.UpdateInfo,
    token: String,
    onProgress: (Float?) -> Unit,
) {
    // Set to 0 first so the indicator shows before the first progress callback arrives.
    onProgress(0f)
    UpdateChecker.downloadAndInstall(
        context, info, token,
        { fraction -> onProgress(fraction) },
    )
    // A null progress hides the download indicator again
    onProgress(null)
}
