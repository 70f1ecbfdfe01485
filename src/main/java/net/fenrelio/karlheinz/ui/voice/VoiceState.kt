/*
 * Phases of the record, transcribe, reply and playback cycle of the voice screen.
 */
package net.fenrelio.karlheinz.ui.voice

enum class VoiceState { IDLE, RECORDING, THINKING, SPEAKING, ERROR }
