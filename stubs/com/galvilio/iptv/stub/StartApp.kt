// Stand-in host for the README's start command: runs MainActivity under Robolectric against XtreamStub and prints the screen.
package com.galvilio.iptv.stub

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.galvilio.iptv.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val stub = XtreamStub().start(0, 18765)
        println("Xtream stand-in at ${stub.url} (account demo / demo); update manifest at http://127.0.0.1:18765/update.json")
        ActivityScenario.launch(MainActivity::class.java).use {
            var last = "-"
            // About ten seconds of the app's clock: each new screen is printed once it settles.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
                val screen = texts.joinToString("\n") { "  $it" }
                if (screen != last) { println("--- screen:\n" + screen.ifEmpty { "  (intro playing)" }); last = screen }
            }
        }
        stub.stop()
    }
}
