package net.fenrelio.karlheinz.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import net.fenrelio.karlheinz.ADMIN
import net.fenrelio.karlheinz.ADMIN_PASSWORD
import net.fenrelio.karlheinz.MainActivity
import net.fenrelio.karlheinz.StandIn
import net.fenrelio.karlheinz.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // room for every VM's card
class ProxmoxTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn(ADMIN, ADMIN_PASSWORD)).around(compose)

    /** A text on build-runner's (VM 102, stopped in the seed) card. */
    private fun onBuildRunner(text: String) = hasText(text) and hasAnySibling(hasText("build-runner"))

    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(5_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun open() {
        compose.onNodeWithContentDescription("Proxmox").performClick()
        waitFor(onBuildRunner("stopped"))
    }

    @Test fun listThenStartAStoppedVmAndSeeItRunning() {
        open()
        compose.onNode(hasText("win11-test") and hasAnySibling(hasText("ID 200 · pve2"))).assertExists()
        compose.onNode(onBuildRunner("Starten")).performClick()
        waitFor(onBuildRunner("running"))
        assertEquals("running", StubBackend.read { vm(102)!!.status })
    }

    @Test fun refusedActionShowsItsError() {
        open()
        // Started elsewhere meanwhile: the backend refuses a second start.
        StubBackend.read { vm(102)!!.status = "running" }
        compose.onNode(onBuildRunner("Starten")).performClick()
        waitFor(hasText("Fehler 409"))
    }

    @Test fun offlineBackendShowsProxmoxOfflineWithItsCode() {
        StubBackend.read { down += "/api/proxmox" }
        compose.onNodeWithContentDescription("Proxmox").performClick()
        waitFor(hasText("Proxmox offline (503)"))
    }
}
