/*
 * Holds the chat screen's Compose state and keeps it in step with a websocket and a REST client.
 * connect opens a socket and collects its events in viewModelScope. Those events append streamed
 * assistant text to messages, track tool status and reconnect after a drop, and the first
 * Connected event with no sessions loaded triggers loadSessions. The session methods call
 * ApiClient first, then mirror the result into sessions, activeSessionId and messages, and tell
 * the socket which session is active. loadSessions, newSession, switchSession and deleteSession
 * return early until connect has stored a token.
 */
package net.fenrelio.karlheinz.ui.chat

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.fenrelio.karlheinz.data.ApiClient
import net.fenrelio.karlheinz.data.ChatSession
import net.fenrelio.karlheinz.data.ChatWebSocket
import net.fenrelio.karlheinz.data.FileAttachment
import net.fenrelio.karlheinz.data.WsEvent

class ChatViewModel : ViewModel() {

    val messages    = mutableStateListOf<ChatMessage>()
    val connected   = mutableStateOf(false)
    val toolLabel   = mutableStateOf<String?>(null)
    val reconnecting = mutableStateOf(false)

    val sessions        = mutableStateListOf<ChatSession>()
    val activeSessionId = mutableStateOf<String?>(null)
    // True while a session's history is being loaded in switchSession
    val sessionLoading  = mutableStateOf(false)

    private var socket: ChatWebSocket? = null
    private var currentToken: String?  = null
    // The history load of the last switchSession; a newer switch cancels it.
    private var historyJob: Job? = null

    fun connect(token: String) {
        // A repeat call with the same token while connected does nothing. A new token, or any call
        // while disconnected, disconnects the old socket and builds a fresh one.
        if (token == currentToken && connected.value) return
        currentToken = token
        socket?.disconnect()
        val ws = ChatWebSocket(token)
        socket = ws
        ws.connect()

        viewModelScope.launch {
            ws.events.collect { event ->
                when (event) {
                    is WsEvent.Connected -> {
                        connected.value = true
                        reconnecting.value = false
                        // Load sessions only if none are loaded yet
                        if (sessions.isEmpty()) loadSessions()
                    }
                    is WsEvent.Disconnected -> {
                        connected.value = false
                        reconnecting.value = true
                        // After a drop this waits three seconds, then reconnects with the stored
                        // token. Because connected is false by then, the same-token check in
                        // connect does not stop the retry.
                        delay(3000)
                        if (reconnecting.value) connect(currentToken ?: return@collect)
                    }
                    is WsEvent.SessionCreated -> {
                        if (activeSessionId.value == null) activeSessionId.value = event.sessionId
                    }
                    is WsEvent.SessionLoaded -> { /* already cleared in switchSession */ }
                    is WsEvent.StreamChunk -> {
                        // A chunk extends the last message only while it is a streaming assistant
                        // message; otherwise it starts a new one. For example, chunks "Hal" then
                        // "lo" yield one message reading "Hallo".
                        val last = messages.lastOrNull()
                        if (last?.role == "assistant" && last.streaming) {
                            messages[messages.size - 1] = last.copy(text = last.text + event.text)
                        } else {
                            messages.add(ChatMessage(role = "assistant", text = event.text, streaming = true))
                        }
                    }
                    is WsEvent.StreamEnd -> {
                        // The final text replaces the streamed text unless it is blank. Clearing
                        // the streaming flag makes the next chunk open a new message rather than
                        // extend this one.
                        val last = messages.lastOrNull()
                        if (last?.role == "assistant" && last.streaming) {
                            messages[messages.size - 1] =
                                last.copy(text = event.text.ifBlank { last.text }, streaming = false)
                        }
                        toolLabel.value = null
                    }
                    is WsEvent.ToolStart -> { toolLabel.value = event.label }
                    is WsEvent.ToolDone  -> { toolLabel.value = null }
                    is WsEvent.Err -> {
                        // The error appears as a non-streaming assistant message, so a later chunk
                        // starts a separate message.
                        messages.add(ChatMessage(role = "assistant", text = "Fehler: ${event.message}"))
                        toolLabel.value = null
                    }
                }
            }
        }
    }

    fun loadSessions() {
        val token = currentToken ?: return
        viewModelScope.launch {
            val loaded = ApiClient.getSessions(token)
            sessions.clear()
            sessions.addAll(loaded)
            // The first listed session is chosen only when none is active yet. An empty list from
            // the server creates a fresh session instead.
            if (loaded.isNotEmpty() && activeSessionId.value == null) {
                val first = loaded.first()
                activeSessionId.value = first.id
                socket?.sendAction("load_session", first.id)
                val history = ApiClient.getHistory(token, first.id)
                messages.clear()
                messages.addAll(history.map { ChatMessage(role = it.role, text = it.content) })
            } else if (loaded.isEmpty()) {
                newSession()
            }
        }
    }

    fun newSession() {
        val token = currentToken ?: return
        viewModelScope.launch {
            // If createSession yields null, nothing changes. Otherwise the new session goes to the
            // top of the list and becomes active with an empty message list.
            val session = ApiClient.createSession(token, "Neues Gespräch") ?: return@launch
            sessions.add(0, session)
            activeSessionId.value = session.id
            messages.clear()
            if (connected.value) socket?.sendAction("new_session", session.id, session.title)
        }
    }

    fun switchSession(sessionId: String) {
        val token = currentToken ?: return
        // Selecting the session that is already active does not reload its history.
        if (sessionId == activeSessionId.value) return
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            // Mark the new session active before its history is loaded
            activeSessionId.value = sessionId
            messages.clear()
            sessionLoading.value = true
            try {
                val history = ApiClient.getHistory(token, sessionId)
                messages.addAll(history.map { ChatMessage(role = it.role, text = it.content) })
                if (connected.value) socket?.sendAction("load_session", sessionId)
            } finally {
                // Runs even when getHistory throws, so the loading flag never stays set; a load
                // cancelled by a newer switch leaves the flag to that one.
                if (isActive) sessionLoading.value = false
            }
        }
    }

    fun deleteSession(sessionId: String) {
        val token = currentToken ?: return
        viewModelScope.launch {
            val ok = ApiClient.deleteSession(token, sessionId)
            // Local state changes only when the server confirms the deletion.
            if (ok) {
                val idx = sessions.indexOfFirst { it.id == sessionId }
                if (idx >= 0) sessions.removeAt(idx)
                // Deleting the active session moves to the first remaining one, or creates a new
                // session when none are left.
                if (activeSessionId.value == sessionId) {
                    activeSessionId.value = null
                    if (sessions.isNotEmpty()) switchSession(sessions.first().id)
                    else newSession()
                }
            }
        }
    }

    fun send(text: String, files: List<FileAttachment> = emptyList()) {
        // Sending requires a live connection and either non-blank text or at least one file. With
        // blank text and files, the list shows a placeholder while the socket gets the trimmed,
        // possibly empty text.
        if (!connected.value || (text.isBlank() && files.isEmpty())) return
        val display = text.ifBlank { "(Datei gesendet)" }
        messages.add(ChatMessage(role = "user", text = display.trim()))
        socket?.send(text.trim(), activeSessionId.value, files)
    }

    override fun onCleared() { socket?.disconnect() }
}
