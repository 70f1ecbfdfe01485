package net.fenrelio.karlheinz.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.fenrelio.karlheinz.data.FileAttachment

/**
 * Konvertiert eine im Datei-Picker gewaehlte URI in einen FileAttachment und haengt
 * ihn an die pending-Liste. Liefert die Konvertierung nichts (zu gross / ungueltig),
 * wird ein Toast gezeigt.
 */
fun attachPickedFile(
    context: Context,
    uri: Uri,
    pendingFiles: SnapshotStateList<FileAttachment>,
) {
    val attachment = uriToFileAttachment(context, uri)
    // A null result leaves pendingFiles unchanged, so this toast is the only sign the pick failed.
    if (attachment != null) {
        // Compose readers of this snapshot list see the new attachment on their next
        // recomposition.
        pendingFiles.add(attachment)
    } else {
        Toast.makeText(context, "Datei zu gro\u00df oder ung\u00fcltig", Toast.LENGTH_SHORT).show()
    }
}
