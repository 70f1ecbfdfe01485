/*
 * Renders the chat bottom area: removable chips for pending attachments, the message input row,
 * then the app's tab navigation. Text and attachments live in caller-owned state that the field
 * and chips edit in place, so each change recomposes the bar. Both the keyboard send action and
 * the send button pass the same three values to sendMessage, while the attach button only launches
 * the picker.
 */
package net.fenrelio.karlheinz.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import net.fenrelio.karlheinz.data.FileAttachment
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

internal class ChatBottomBar(
    private val currentTab: MainTab,
    private val isAdmin: Boolean,
    private val onTabSelected: (MainTab) -> Unit,
    private val pendingFiles: SnapshotStateList<FileAttachment>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val vm: ChatViewModel,
    private val inputText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.navigationBarsPadding()) {
            // The keyboard inset is applied inside the navigation bar padding, so insets already
            // consumed by the outer column are not added twice, and only the chips and input row
            // receive it.
            Column(Modifier.imePadding()) {
                if (pendingFiles.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each chip removes the attachment at its index; because pendingFiles is a
                        // snapshot list, the removal recomposes the row and the remaining chips
                        // shift down one index.
                        pendingFiles.forEachIndexed { index, att ->
                            AssistChip(
                                onClick = { pendingFiles.removeAt(index) },
                                label = { AttachmentChipLabel(att) },
                                trailingIcon = { Icon(imageVector = Icons.Default.Close, contentDescription = null) },
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    IconButton(
                        onClick = { filePicker.launch(arrayOf("*/*")) },
                        modifier = Modifier.size(44.dp),
                    ) {
                        Icon(imageVector = Icons.Default.AttachFile, contentDescription = "Anhängen")
                    }
                    OutlinedTextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Nachricht…") },
                        maxLines = 5,
                        shape = RoundedCornerShape(20.dp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { sendMessage(pendingFiles, vm, inputText) }),
                    )
                    Spacer(Modifier.width(6.dp))
                    FilledIconButton(
                        onClick = { sendMessage(pendingFiles, vm, inputText) },
                        enabled = (inputText.value.isNotBlank() || pendingFiles.isNotEmpty()) && vm.connected.value,
                    ) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Senden")
                    }
                }
            }
            AppBottomNavigation(
                currentTab = currentTab,
                isAdmin = isAdmin,
                onTabSelected = onTabSelected,
            )
        }
    }
}
