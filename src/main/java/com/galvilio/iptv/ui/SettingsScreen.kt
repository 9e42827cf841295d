package com.galvilio.iptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvilio.iptv.checkForUpdate
import kotlinx.coroutines.launch

// Settings.

@Composable
internal fun SettingsSection(
    vm: AppViewModel,
    onLogout: () -> Unit,
    introOff: Boolean,
    onIntroOff: (Boolean) -> Unit,
    startSection: String,
    onStartSection: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stored values come in once; these follow the user's changes.
    var intro by remember { mutableStateOf(!introOff) }
    var start by remember { mutableStateOf(startSection) }
    var kind by remember { mutableStateOf("live") }
    var pin by remember { mutableStateOf("") }
    var askPin by remember { mutableStateOf(false) }
    var pinMsg by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadLive(); vm.loadVodCats(); vm.loadSeriesCats() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Paramètres")

        SectionTitle("Contrôle parental")
        ChoiceRow("Mode enfants") {
            Chip("Activé", vm.kidsMode) { vm.setKids(true) }
            // Leaving kids mode asks for the PIN when one is set.
            Chip("Désactivé", !vm.kidsMode) { if (vm.kidsMode && vm.kidsPinSet) askPin = true else vm.setKids(false) }
        }
        // The PIN is set or cleared outside kids mode only; in kids mode it unlocks it.
        if (askPin || !vm.kidsMode) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, Modifier.width(200.dp), singleLine = true,
                label = { Text(if (askPin) "Code PIN" else "Nouveau code PIN", fontSize = 11.sp) },
                visualTransformation = PasswordVisualTransformation(), textStyle = TextStyle(fontSize = 13.sp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = IptvColors.textPrimary, unfocusedTextColor = IptvColors.textPrimary,
                    focusedBorderColor = IptvColors.accent, unfocusedBorderColor = IptvColors.card))
            if (askPin) Chip("Valider", false) {
                if (vm.checkKidsPin(pin)) { vm.setKids(false); askPin = false; pinMsg = "" } else pinMsg = "Code PIN incorrect."
                pin = ""
            } else {
                Chip("Enregistrer le PIN", false) { if (pin.length >= 4) { vm.saveKidsPin(pin); pin = ""; pinMsg = "PIN enregistré." } else pinMsg = "4 chiffres au moins." }
                if (vm.kidsPinSet) Chip("Supprimer le PIN", false) { vm.saveKidsPin(null); pinMsg = "PIN supprimé." }
            }
        }
        if (pinMsg.isNotEmpty()) Text(pinMsg, color = IptvColors.textSecondary, fontSize = 12.sp)

        SectionTitle("Catégories masquées")
        ChoiceRow("Type") {
            listOf("live" to "TV en direct", "vod" to "Films", "series" to "Séries").forEach { (k, l) -> Chip(l, kind == k) { kind = k } }
        }
        val (cats, hidden) = when (kind) {
            "live" -> vm.manageLiveCats() to vm.hiddenLive
            "vod" -> vm.manageVodCats() to vm.hiddenVod
            else -> vm.manageSeriesCats() to vm.hiddenSeries
        }
        // A highlighted category is hidden.
        ChoiceRow("Masquer") { cats.forEach { c -> Chip(c.categoryName ?: "—", c.categoryId in hidden) { vm.toggleHiddenCat(kind, c.categoryId) } } }

        SectionTitle("Lecteur")
        PlayerOptions(vm)
        ChoiceRow("Mise en veille") {
            Chip("Désactivée", vm.sleepDeadline == 0L) { vm.setSleep(0) }
            listOf(30, 60, 90).forEach { m -> Chip("$m min", false) { vm.setSleep(m) } }
        }
        if (vm.sleepDeadline > 0) Text("Arrêt de la lecture à ${recDayTime(vm.sleepDeadline / 1000)}", color = IptvColors.textSecondary, fontSize = 12.sp)

        SectionTitle("Démarrage")
        ChoiceRow("Intro") {
            Chip("Activée", intro) { intro = true; onIntroOff(false) }
            Chip("Désactivée", !intro) { intro = false; onIntroOff(true) }
        }
        ChoiceRow("Section au démarrage") {
            navItems.forEach { n -> val s = n.section.name.lowercase(); Chip(n.label, start == s) { start = s; onStartSection(s) } }
        }

        SectionTitle("Compte")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("Recharger le catalogue", false) { vm.reloadCatalog() }
            Chip("Changer de compte", false) { vm.screen = Screen.LOGIN }
            Chip("Se déconnecter", false, onLogout)
        }

        SectionTitle("Mise à jour")
        Chip("Rechercher une mise à jour", false) {
            vm.updateMsg = "Recherche…"
            scope.launch { checkForUpdate(vm, ctx); vm.updateMsg = if (vm.updateInfo == null) "L'application est à jour." else "" }
        }
        vm.updateInfo?.let { i ->
            Text("Version ${i.versionName}", color = IptvColors.accentGlow, fontSize = 14.sp)
            if (i.notes.isNotBlank()) Text(i.notes, color = IptvColors.textSecondary, fontSize = 12.sp)
            if (!vm.updating) Chip("Installer", false) {
                vm.updating = true
                scope.launch { installUpdate(ctx, i, "Installer", null) { vm.updateMsg = it }; vm.updating = false }
            }
        }
        if (vm.updateMsg.isNotEmpty()) Text(vm.updateMsg, color = IptvColors.textPrimary, fontSize = 12.sp)
    }
}
