/*
 * Shows an update prompt before the rest of the app and hands control back through onDone. A
 * single check runs when the screen first appears. If it finds nothing, onDone is called at once.
 * Otherwise the version, notes and two buttons are shown. Installing runs in the composable's
 * coroutine scope, where progress text feeds msg and the busy flag hides the buttons and blocks
 * Back. GateButton draws each fixed-size focusable button.
 */
package com.galvilio.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvilio.iptv.data.Updater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Écran affiché avant le reste de l'app quand une mise à jour est disponible.
 * Propose d'installer maintenant ou plus tard.
 */
@Composable
fun UpdateGate(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the check returns an update, and only then is checking set to false, so the
    // two always change together.
    var info by remember { mutableStateOf<Updater.Info?>(null) }
    var checking by remember { mutableStateOf(true) }
    // True while an install is running; it hides the buttons and makes Back do nothing.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val installFr = remember { FocusRequester() }

    // Détection de la mise à jour.
    LaunchedEffect(Unit) {
        val found = Updater.check(ctx, 4L)
        // On a null result checking is never cleared, so the searching text stays until the caller
        // reacts to onDone.
        if (found == null) onDone() else { info = found; checking = false }
    }
    // Focus auto sur "Installer" une fois la vérification terminée.
    LaunchedEffect(checking) {
        // Runs once at start while checking is still true, and again after it flips to false; only
        // that second run goes on to request focus.
        if (checking) return@LaunchedEffect
        // The short wait lets the install button be composed and bound to installFr before focus
        // is requested.
        delay(100)
        // runCatching keeps an exception from requestFocus, for example when the requester is not
        // yet attached, from escaping the effect.
        runCatching { installFr.requestFocus() }
    }
    // Retour désactivé pendant le téléchargement.
    BackHandler { if (!busy) onDone() }

    AppBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(painter = painterResource(com.galvilio.iptv.R.drawable.logo),
                contentDescription = "ZIptv", modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(18.dp))

            if (checking || info == null) {
                Text("Recherche de mises à jour…", color = IptvColors.textSecondary, fontSize = 14.sp)
                // This returns only from the Column content lambda, so the update details and
                // buttons are skipped while checking.
                return@Column
            }
            val i = info!!
            Text("Mise à jour disponible", color = IptvColors.textPrimary, fontSize = 24.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("ZIptv ${i.versionName}", color = IptvColors.accentGlow, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold)
            if (i.notes.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                // Long notes are cut to five lines and capped in width to keep the buttons on
                // screen.
                Text(i.notes, color = IptvColors.textSecondary, fontSize = 12.sp,
                    textAlign = TextAlign.Center, maxLines = 5, modifier = Modifier.widthIn(max = 520.dp))
            }
            Spacer(Modifier.height(22.dp))

            if (msg.isNotBlank()) {
                Text(msg, color = IptvColors.textPrimary, fontSize = 13.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 520.dp))
                Spacer(Modifier.height(14.dp))
            }

            // While busy, neither button is composed, so only the message is visible and nothing
            // can be clicked twice.
            if (!busy) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    GateButton("Installer maintenant", primary = true, modifier = Modifier.focusRequester(installFr)) {
                        // Both are set before the coroutine starts, so the next recomposition
                        // already hides the buttons and shows the download text.
                        busy = true; msg = "Téléchargement…"
                        scope.launch {
                            installUpdate(ctx, i, "Installer maintenant", "Plus tard") { msg = it }
                            // This runs once installUpdate returns and brings the buttons back,
                            // while the last message stays on screen.
                            busy = false
                        }
                    }
                    GateButton("Plus tard", primary = false) { onDone() }
                }
            }
        }
    }
}

@Composable
private fun GateButton(label: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The primary button uses the accent colour, and the other uses the card colour.
    val bg = if (primary) IptvColors.accent else IptvColors.card
    Box(
        modifier = modifier
            .width(210.dp).height(46.dp)
            .background(bg, RoundedCornerShape(12.dp))
            .tvFocusable(onClick, 12),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = IptvColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
