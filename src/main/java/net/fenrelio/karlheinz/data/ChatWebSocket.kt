/*
 * Wraps one OkHttp WebSocket to a chat endpoint. connect() opens it with the token as a query
 * parameter, and the listener turns each incoming JSON text frame into a WsEvent on an unbounded
 * channel that callers read through events. The send methods write outgoing messages, voice
 * requests and session actions as JSON objects to the same socket, and do nothing while no socket
 * is held. disconnect() closes both the socket and the channel, which ends events for its
 * collector.
 */
package net.fenrelio.karlheinz.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ChatWebSocket(private val token: String) {

    /**
     * UNLIMITED capacity means trySend from the listener callbacks never fails for lack of room,
     * so a slow collector loses no events.
     */
    private val _events = Channel<WsEvent>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each event to only one collector, so several collectors would split the
     * stream rather than each seeing all of it.
     */
    val events: Flow<WsEvent> = _events.receiveAsFlow()

    private var ws: WebSocket? = null

    fun connect() {
        val req = Request.Builder()
            .url("$API_BASE/ws/chat?token=$token")
            .build()
        ws = ApiClient.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _events.trySend(WsEvent.Connected)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = Json.parseToJsonElement(text).jsonObject
                    // Several type names map to one event: tool_call and tool_start both give
                    // ToolStart, delta, chunk and stream give StreamChunk, and done and stream_end
                    // give StreamEnd. Unknown types fall through and are ignored.
                    when (json["type"]?.jsonPrimitive?.content) {
                        "session_created" -> {
                            // {session: {id: ...}}, sonst Fallback auf {session_id: ...}
                            val sid = json["session"]?.jsonObject?.get("id")?.jsonPrimitive?.content
                                ?: json["session_id"]?.jsonPrimitive?.content ?: ""
                            // A session_created message with no id in either place is dropped
                            // rather than sent on with an empty id.
                            if (sid.isNotEmpty()) _events.trySend(WsEvent.SessionCreated(sid))
                        }
                        "tool_call"  -> _events.trySend(WsEvent.ToolStart(json["label"]?.jsonPrimitive?.content ?: "…"))
                        "tool_done"  -> _events.trySend(WsEvent.ToolDone(json["label"]?.jsonPrimitive?.content ?: "…"))
                        "tool_start" -> _events.trySend(WsEvent.ToolStart(json["label"]?.jsonPrimitive?.content ?: "…"))
                        "delta" -> {
                            // A chunk without text is still emitted, as an empty string.
                            val t = json["text"]?.jsonPrimitive?.content ?: ""
                            _events.trySend(WsEvent.StreamChunk(t))
                        }
                        "done" -> {
                            _events.trySend(WsEvent.StreamEnd(json["text"]?.jsonPrimitive?.content ?: ""))
                        }
                        "chunk" -> {
                            val t = json["text"]?.jsonPrimitive?.content ?: ""
                            _events.trySend(WsEvent.StreamChunk(t))
                        }
                        "stream_end" -> {
                            _events.trySend(WsEvent.StreamEnd(json["text"]?.jsonPrimitive?.content ?: ""))
                        }
                        "stream" -> {
                            val t = json["text"]?.jsonPrimitive?.content ?: ""
                            _events.trySend(WsEvent.StreamChunk(t))
                        }
                        "error" -> _events.trySend(WsEvent.Err(json["message"]?.jsonPrimitive?.content ?: "Fehler"))
                        "session_loaded" -> {
                            val sid = json["session_id"]?.jsonPrimitive?.content ?: ""
                            if (sid.isNotEmpty()) _events.trySend(WsEvent.SessionLoaded(sid))
                        }
                    }
                } catch (e: Exception) {
                    // unbekanntes Event-Schema ignorieren
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                _events.trySend(WsEvent.Disconnected)
            }
            // Err is sent before Disconnected, so the collector sees the failure reason first.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                _events.trySend(WsEvent.Err(t.message ?: "Verbindungsfehler"))
                _events.trySend(WsEvent.Disconnected)
            }
        })
    }

    /**
     * Builds, for example, {"message":"hi","session_id":"s1"}. session_id is left out when null,
     * and the files array appears only when there is at least one attachment, with each file sent
     * as data, type and name.
     */
    fun send(text: String, sessionId: String? = null, files: List<FileAttachment> = emptyList()) {
        ws?.send(buildJsonObject {
            put("message", text)
            if (sessionId != null) put("session_id", sessionId)
            if (files.isNotEmpty()) {
                put("files", buildJsonArray {
                    files.forEach { f ->
                        add(buildJsonObject {
                            put("data", f.dataUrl)
                            put("type", f.mimeType)
                            put("name", f.name)
                        })
                    }
                })
            }
        }.toString())
    }

    fun sendVoice(text: String, sessionId: String) {
        // Same shape as send, except that session_id is required and voice_mode is always true.
        ws?.send(buildJsonObject { put("message", text); put("session_id", sessionId); put("voice_mode", true) }.toString())
    }

    fun sendAction(action: String, sessionId: String, title: String? = null) {
        // Carries an action instead of a message, and adds title only when it is non-null.
        ws?.send(buildJsonObject { put("action", action); put("session_id", sessionId); if (title != null) put("title", title) }.toString())
    }

    fun disconnect() {
        // 1000 is the normal-closure code. Clearing ws turns later sends into no-ops, and once the
        // channel is closed a later connect() can no longer deliver events.
        ws?.close(1000, "bye")
        ws = null
        _events.close()
    }
}
