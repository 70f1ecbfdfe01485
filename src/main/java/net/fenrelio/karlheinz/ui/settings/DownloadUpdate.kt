package net.fenrelio.karlheinz.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import net.fenrelio.karlheinz.data.UpdateChecker

private suspend fun downloadUpdate(
    context: Context,
    info: UpdateChecker.UpdateInfo,
    tag: String,
    downloadProgress: MutableState<Float?>,
) {
    // Set to 0 first so the indicator shows before the first progress callback arrives.
    downloadProgress.value = 0f
    UpdateChecker.downloadAndInstall(
        context, info, tag,
        { fraction -> downloadProgress.value = fraction },
    )
    // A null progress hides the download indicator again
    downloadProgress.value = null
}
