/*
 * Renders the voice assistant screen and drives a `VoiceViewModel` from it. A token from
 * `TokenStore` triggers `vm.init`, and the model's observable fields (state, status, transcript,
 * reply, connection) are read here so that any change to them recomposes the screen. The current
 * `VoiceState` decides the mic button's colour, icon and pulse, and which hint button appears
 * below it. Taps on the mic and hint buttons are routed by state: idle or error either asks for
 * RECORD_AUDIO or toggles recording, recording toggles, speaking stops playback, and thinking does
 * nothing. `permGranted` is local UI state that both the initial check and the permission callback
 * write.
 */
package net.fenrelio.karlheinz.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import net.fenrelio.karlheinz.data.TokenStore
import net.fenrelio.karlheinz.ui.components.AppBottomNavigation
import net.fenrelio.karlheinz.ui.components.MainTab

/**
 * Shared accent colour, used for the title, the recording button and the idle hint text; it is
 * internal, so other files in the module can use it too.
 */
internal val KarlRed = Color(0xFFE53935)
private val DarkBg = Color(0xFF0D0D0D)
private val DarkSurface = Color(0xFF1A1A1A)

@Composable
fun VoiceScreen(
    tokenStore: TokenStore,
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    isAdmin: Boolean,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // The flow starts as null until `TokenStore` emits, so the first frames see no token.
    val storedToken by tokenStore.tokenFlow.collectAsState(initial = null)
    // An empty token means "not yet known"; both init call sites skip it.
    val token = storedToken ?: ""
    // `viewModel()` returns the instance scoped to the current owner, so recompositions reuse the
    // same model and its state.
    val vm: VoiceViewModel = viewModel()

    // ── Permission ────────────────────────────────────────────────────────────
    // A permission granted on an earlier visit counts at once, so the first tap records.
    var permGranted by remember {
        // `remember` has no key, so this check runs once when the screen enters composition; after
        // that only the launcher callback changes the flag.
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Runs after the system permission dialog closes, with the user's answer.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permGranted = granted
        // A grant only initializes the model; it does not start recording, so the user taps again
        // to record. If the token is still empty here, the LaunchedEffect below performs the init
        // once the token arrives.
        if (granted && token.isNotEmpty()) vm.init(context, token)
    }

    // Reading these delegated State values during composition subscribes the screen, so any model
    // update redraws the affected parts.
    val state by vm.voiceState
    val statusText by vm.statusText
    val transcript by vm.transcript
    val assistantText by vm.assistantText
    val connected by vm.connected

    // Init when token available
    LaunchedEffect(token) {
        // The effect is keyed on the token, so it reruns when the token changes (for example from
        // "" to the stored value). It calls init whether or not the microphone permission is
        // granted.
        if (token.isNotEmpty()) vm.init(context, token)
    }

    // ── Pulse animation while recording or thinking ──────────────────────────
    val pulseTransition = rememberInfiniteTransition(label = "pulse")
    // Oscillates between 1.0 and 1.15 over 900 ms each way. The transition keeps running in every
    // state, but its value is only applied while active.
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 1f, targetValue = 1.15f,
        animationSpec = infiniteRepeatable(tween(900, easing = EaseInOut), RepeatMode.Reverse),
        label = "scale"
    )
    // Fades between 0.6 and 1.0 in step with the scale, since both use the same 900 ms
    // reverse-repeating spec.
    val pulseAlpha by pulseTransition.animateFloat(
        initialValue = 0.6f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = EaseInOut), RepeatMode.Reverse),
        label = "alpha"
    )

    // Only recording and thinking pulse; speaking keeps a static button.
    val isActive = state == VoiceState.RECORDING || state == VoiceState.THINKING
    // Outside the active states the constants 1f are used, so an idle button stays still even
    // though the transition is still ticking.
    val scale = if (isActive) pulseScale else 1f
    val alpha = if (isActive) pulseAlpha else 1f

    Scaffold(
        bottomBar = {
            AppBottomNavigation(
                currentTab = currentTab,
                isAdmin = isAdmin,
                onTabSelected = onTabSelected,
            )
        },
        containerColor = DarkBg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(DarkBg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Header ────────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `weight(1f)` takes the spare row width, pushing the connection dot and settings
                // button to the right edge.
                Text("Karl-Heinz", color = KarlRed, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // Connection dot
                Box(modifier = Modifier.size(10.dp).background(
                    if (connected) Color(0xFF4CAF50) else Color(0xFFFF5722), CircleShape
                ))
                Spacer(Modifier.width(8.dp))
                IconButton(onSettings) { Text("⚙️") }
            }

            // Together with the `weight(1f)` spacer further down, the free vertical space is split
            // 1:2, so the mic group sits above the centre.
            Spacer(Modifier.weight(0.5f))

            // ── Mic button ────────────────────────────────────────────────────
            val btnColor = when (state) {
                // Any state not listed here, including `ERROR`, falls to the same dark grey as
                // idle.
                VoiceState.RECORDING -> KarlRed
                VoiceState.THINKING  -> Color(0xFF1565C0)
                VoiceState.SPEAKING  -> Color(0xFF2E7D32)
                else                 -> Color(0xFF222222)
            }

            Box(contentAlignment = Alignment.Center) {
                // Glow ring for active state
                if (isActive) {
                    // Drawn before the `Surface`, so it lies behind it. At scale 1 the 160 dp ring
                    // extends (160−130)/2 = 15 dp beyond the 130 dp button; both use the same
                    // scale, so at 1.15 that margin becomes 17.25 dp.
                    Box(
                        modifier = Modifier
                            .size(160.dp)
                            .scale(scale)
                            .alpha(0.2f)
                            .background(btnColor, CircleShape)
                    )
                }

                Surface(
                    onClick = {
                        when (state) {
                            VoiceState.RECORDING -> vm.toggleRecording()
                            // Taps while the model is thinking are ignored.
                            VoiceState.THINKING  -> Unit
                            VoiceState.SPEAKING  -> vm.stopSpeaking()
                            // Without permission, the first tap only opens the system dialog. With
                            // permission, it calls `toggleRecording`, which moves out of idle or
                            // error.
                            VoiceState.IDLE, VoiceState.ERROR -> {
                                if (!permGranted) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                else vm.toggleRecording()
                            }
                        }
                    },
                    modifier = Modifier.size(130.dp).scale(scale).alpha(alpha),
                    shape = CircleShape,
                    color = btnColor,
                    shadowElevation = 8.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Error shows the same mic glyph as idle, so only the status text tells
                        // the two apart.
                        Text(
                            text = when (state) {
                                VoiceState.RECORDING -> "⏹"
                                VoiceState.THINKING  -> "⏳"
                                VoiceState.SPEAKING  -> "🔊"
                                else                 -> "🎤"
                            },
                            fontSize = 48.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // ── Status text ───────────────────────────────────────────────────
            Text(
                statusText,
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp),
            )

            Spacer(Modifier.height(16.dp))

            // ── Transcript ────────────────────────────────────────────────────
            if (transcript.isNotEmpty()) {
                // Wrapped in literal quotes and shown only once the transcript is non-empty, so
                // nothing appears before the first recognition.
                Text(
                    "\"${transcript}\"",
                    color = Color.White,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
                Spacer(Modifier.height(12.dp))
            }

            // ── Assistant response ────────────────────────────────────────────
            if (assistantText.isNotEmpty()) {
                // The reply card appears only while `assistantText` is non-empty.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = DarkSurface,
                ) {
                    Text(
                        assistantText,
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // This takes twice the weight of the upper spacer, so the hint buttons are pushed to
            // the bottom above the navigation bar.
            Spacer(Modifier.weight(1f))

            // ── Hint buttons ──────────────────────────────────────────────────
            when (state) {
                // Repeats the mic button's idle logic: ask for permission first, otherwise start
                // recording.
                VoiceState.IDLE -> TextButton(
                    onClick = {
                        if (!permGranted) permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        else vm.toggleRecording()
                    },
                    modifier = Modifier.padding(bottom = 16.dp),
                ) {
                    Text("🎤 Mikrofon aktivieren", color = KarlRed)
                }
                // Same action as tapping the mic while recording.
                VoiceState.RECORDING -> TextButton(
                    onClick = { vm.toggleRecording() },
                    modifier = Modifier.padding(bottom = 16.dp),
                ) {
                    Text("⏹ Aufnahme stoppen", color = Color.Gray)
                }
                // Same action as tapping the mic while speaking.
                VoiceState.SPEAKING -> TextButton(
                    onClick = { vm.stopSpeaking() },
                    modifier = Modifier.padding(bottom = 16.dp),
                ) {
                    Text("⏹ Sprechen stoppen", color = Color.Gray)
                }
                else -> Spacer(Modifier.height(48.dp))
            }
        }
    }
}
