/*
 * Declares a closed set of event values, each carrying nothing, a session id, text, label or
 * message; being sealed, a `when` over them can be exhaustive without an else branch.
 */
package net.fenrelio.karlheinz.data

sealed class WsEvent {
    /**
     * Stateless singletons: every use shares one instance.
     */
    object Connected : WsEvent()
    object Disconnected : WsEvent()
    data class SessionCreated(val sessionId: String) : WsEvent()
    data class SessionLoaded(val sessionId: String) : WsEvent()
    data class StreamChunk(val text: String) : WsEvent()
    data class StreamEnd(val text: String) : WsEvent()
    data class ToolStart(val label: String) : WsEvent()
    data class ToolDone(val label: String) : WsEvent()
    data class Err(val message: String) : WsEvent()
}
