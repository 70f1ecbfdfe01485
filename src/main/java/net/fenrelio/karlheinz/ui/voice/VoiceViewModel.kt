package net.fenrelio.karlheinz.ui.voice

import android.media.AudioFormat

/**
 * 16 kHz mono 16-bit PCM gives 32,000 bytes per second.
 */
private const val SAMPLE_RATE = 16000
private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
private const val SILENCE_THRESHOLD = 300
private const val SILENCE_MS = 1800L
