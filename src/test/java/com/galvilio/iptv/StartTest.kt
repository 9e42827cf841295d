/*
 * Covers the first screens after launch: the intro, the update prompt, the login form, auto-login
 * and the crash report. Each test launches MainActivity with its own seed, drives the buttons or
 * the form, and checks both what is shown and what Prefs stored.
 */
package com.galvilio.iptv

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Splash, update gate, login, auto-login and the crash report, from MainActivity against stubs/. */
class StartTest : AppTest() {
    @Test fun splashPlaysIntroThenNoUpdateGoesStraightToLogin() {
        launch { introOff = false }
        // After 100 ms of main-looper time the intro is still on screen, so the login button is
        // not shown yet.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertFalse(rule.shows("SE CONNECTER"))
        rule.waitForText("SE CONNECTER")
    }

    @Test fun updateGateDownloadsChecksAndOpensInstallerThenLaterGoesOn() {
        lateinit var activity: MainActivity
        launch(update = true).onActivity { activity = it }
        rule.waitForText("Mise à jour disponible")
        rule.onNodeWithText("ZIptv 1.1.0").assertExists()
        rule.onNodeWithText("Installer maintenant").performClick()
        rule.waitForText("Valide l'installation", substring = true)
        rule.waitForText("Plus tard") // back once the installer is opened
        // The installer is opened with a view intent on the downloaded APK, shared through the
        // app's file provider.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.galvilio.iptv.fileprovider/updates/app-update.apk", intent.data.toString())
        rule.onNodeWithText("Plus tard").performClick()
        rule.waitForText("SE CONNECTER")
    }

    @Test fun goodCredentialsReachHomeAndAreSaved() {
        launch()
        // Good credentials reach home and its catalogue, and the account is stored.
        rule.logIn(Servers.stub.url, "demo", "demo")
        rule.waitForText("Mes chaînes")
        rule.waitForText("Netflix")
        assertEquals("demo", prefs().getAccount()?.username)
    }

    @Test fun refusedCredentialsSayItAndSaveNothing() {
        launch()
        rule.logIn(Servers.stub.url, "demo", "faux")
        rule.waitForText("Identifiants refusés.")
        assertNull(prefs().getAccount())
    }

    @Test fun unreachableServerShowsTheFailure() {
        launch()
        // Nothing listens on port 1, so the login fails with a connection error.
        rule.logIn("http://127.0.0.1:1", "demo", "demo")
        rule.waitForText("Échec : ", substring = true)
    }

    @Test fun savedAccountSkipsTheForm() {
        launch { introOff = true; saveAccount(Servers.demo) }
        rule.waitForText("Mes chaînes")
        assertFalse(rule.shows("SE CONNECTER"))
    }

    @Test fun crashIsSavedRedactedShownAtNextStartAndCleared() {
        // With no default handler set, launch installs the app's own, which the next line calls
        // directly.
        Thread.setDefaultUncaughtExceptionHandler(null)
        launch { introOff = true; saveAccount(Servers.demo) }.close()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(),
            IllegalStateException("GET http://h/live/demo/demo/101.ts?username=demo&password=demo"))
        val trace = prefs().getCrash()!!
        // User and password are masked both as path segments and as query values, and no copy of
        // them is left.
        assertTrue(trace.contains("/live/***/***/") && trace.contains("username=***&password=***"))
        assertFalse(trace.contains("demo"))
        // The next start shows the saved report, and clearing it removes it from the screen and
        // from prefs.
        launch()
        rule.waitForText("Rapport de plantage")
        rule.onNodeWithText("Effacer le rapport").performClick()
        rule.waitForIdle()
        assertFalse(rule.shows("Rapport de plantage"))
        assertNull(prefs().getCrash())
    }
}
