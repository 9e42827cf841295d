package com.galvilio.iptv

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvilio.iptv.data.Account
import com.galvilio.iptv.data.Prefs
import com.galvilio.iptv.stub.XtreamStub
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The stand-in servers, started once per JVM: Xtream on a free port, updates on update_url's port. */
object Servers {
    val stub: XtreamStub by lazy { XtreamStub().start(0, 18765) }
    val demo get() = Account("Démo", stub.url, "demo", "demo")
}

fun prefs() = Prefs(ApplicationProvider.getApplicationContext<Context>())

/** A test through MainActivity on a TV-sized screen; the activities it launched are closed after it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Launches MainActivity as the launcher does, once [seed] has written the stored preferences. */
    fun launch(update: Boolean = false, seed: Prefs.() -> Unit = { introOff = true }): ActivityScenario<MainActivity> {
        Servers.stub.updateVersionCode = if (update) 2 else 0
        // FileProvider keeps the first test's data directory for good; each test has its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        prefs().seed()
        return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    }

    /** Closes them and runs what they left on the main looper: a state write queues Compose's apply notice there,
     *  and left for the next test it keeps that test's Compose from ever getting idle. */
    @After fun closeActivities() {
        launched.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Waits until [cond], letting the Android clock and the compose clock run (media, delays and effects follow them). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, failure: () -> String = { "condition not met" }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    do {
        mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
        check(System.currentTimeMillis() < end, failure)
    } while (!cond())
}

/** Waits for [text] while servers answer. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitFor(timeoutMs, { "\"$text\" not shown in:\n" + onRoot(useUnmergedTree = true).printToString() }) { shows(text, substring) }

/** Opens a section from the sidebar, whose entry comes before any same text in the section. */
fun ComposeTestRule.nav(label: String) = onAllNodesWithText(label)[0].performClick()

/** Fills the login form and presses "SE CONNECTER". */
fun ComposeTestRule.logIn(server: String, user: String, pass: String) {
    waitForText("SE CONNECTER")
    onNodeWithText("URL du serveur (http://host:port)").performTextInput(server)
    onNodeWithText("Nom d'utilisateur").performTextInput(user)
    onNodeWithText("Mot de passe").performTextInput(pass)
    onNodeWithText("SE CONNECTER").performClick()
}
