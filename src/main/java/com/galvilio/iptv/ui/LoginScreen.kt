/*
 * Collects Xtream Codes credentials in a two-column form and hands them to the caller as an
 * Account built from trimmed field values. The four text fields keep their own local state, seeded
 * from initial, and the helper composables below only draw and report edits or presses. The caller
 * owns connecting and error: this screen just reflects them in the button label and the red
 * message line, and expects the caller to update them after onConnect. Leaving the screen is
 * offered, through the system back key and a row, only when onBack is supplied.
 */
package com.galvilio.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvilio.iptv.data.Account

/** Login screen for an Xtream Codes account. */
@Composable
fun LoginScreen(
    initial: Account?,
    connecting: Boolean,
    error: String?,
    onConnect: (Account) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // remember has no key here, so these values are seeded from initial only on first composition;
    // a later, different initial passed to the same screen instance does not overwrite what the
    // user typed.
    var name by remember { mutableStateOf(initial?.playlistName ?: "") }
    var server by remember { mutableStateOf(initial?.server ?: "") }
    var user by remember { mutableStateOf(initial?.username ?: "") }
    var pass by remember { mutableStateOf(initial?.password ?: "") }

    // Registered only when onBack exists, so without it the back key falls through to whatever
    // handler sits below this screen.
    if (onBack != null) BackHandler { onBack() }

    AppBackground {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The 1f and 1.3f weights split the row width left to right; for example, 100dp left
            // after the 20dp gap becomes about 43dp and 57dp.
            Row(
                Modifier
                    .fillMaxWidth(0.86f)
                    .fillMaxHeight(0.90f),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // ── Left: method selector ──
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // There is only one method, so the chip is always shown as selected and has no
                    // click action.
                    TabChip("Xtream Codes API", selected = true)
                    Spacer(Modifier.height(6.dp))
                    ActionRow("Vérifier la connexion") {
                        onConnect(Account(playlistName = name.trim(), server = server.trim(), username = user.trim(), password = pass.trim()))
                    }
                    // Clears only the local fields; error and connecting come from the caller and
                    // stay as they are until it changes them.
                    ActionRow("Tout effacer") {
                        name = ""; server = ""; user = ""; pass = ""
                    }
                    // Second way out besides the back key, shown under the same condition as the
                    // BackHandler.
                    if (onBack != null) ActionRow("← Retour à l'application") { onBack() }
                }

                // ── Right: form ──
                Column(
                    Modifier
                        .weight(1.3f)
                        .fillMaxHeight()
                        .background(IptvColors.bgPanel, RoundedCornerShape(20.dp))
                        .padding(horizontal = 18.dp, vertical = 12.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Text("Connexion", color = IptvColors.textPrimary, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold)
                    Field("Nom de la playlist", name) { name = it }
                    Field("URL du serveur (http://host:port)", server) { server = it }
                    Field("Nom d'utilisateur", user) { user = it }
                    Field("Mot de passe", pass, isPassword = true) { pass = it }
                    // The message is limited to two lines so a long error text does not push the
                    // connect button down the panel.
                    if (error != null) {
                        Text(error, color = IptvColors.liveRed, fontSize = 12.sp, maxLines = 2)
                    }
                    Spacer(Modifier.height(2.dp))
                    // A Box made pressable by tvFocusable serves as the main button, with the same
                    // 12dp corner as its background.
                    Box(
                        Modifier.fillMaxWidth().height(44.dp)
                            .background(IptvColors.accent, RoundedCornerShape(12.dp))
                            .tvFocusable({
                                // Ignore presses while a connection attempt is running
                                if (!connecting) {
                                    // Trims every field before building the Account, for the same
                                    // reason as the action row above.
                                    onConnect(Account(playlistName = name.trim(), server = server.trim(), username = user.trim(), password = pass.trim()))
                                }
                            }, 12),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label is driven only by the caller's connecting flag, not by any
                        // local state.
                        Text(if (connecting) "Connexion…" else "SE CONNECTER",
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Stateless wrapper: the value and the change callback come from the caller, and isPassword only
 * masks what is drawn while the real text stays in the caller's state.
 */
@Composable
private fun Field(label: String, value: String, isPassword: Boolean = false, onChange: (String) -> Unit) {
    // singleLine keeps each entry on one line, which suits URLs and credentials.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label, color = IptvColors.textSecondary, fontSize = 11.sp, maxLines = 1) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 13.sp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = IptvColors.textPrimary,
            unfocusedTextColor = IptvColors.textPrimary,
            focusedBorderColor = IptvColors.accent,
            unfocusedBorderColor = IptvColors.card,
            cursorColor = IptvColors.accent,
        ),
    )
}

/**
 * The 19dp corner radius is half of the 38dp height, giving fully rounded pill ends; selected
 * switches the fill between the accent and card colors.
 */
@Composable
private fun TabChip(text: String, selected: Boolean) {
    Box(
        Modifier.fillMaxWidth().height(38.dp)
            .background(if (selected) IptvColors.accent else IptvColors.card, RoundedCornerShape(19.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

/**
 * Padding comes after tvFocusable in the modifier chain, so the whole 40dp box, padding included,
 * responds to presses while the text is inset by 14dp.
 */
@Composable
private fun ActionRow(text: String, onClick: () -> Unit) {
    // CenterStart aligns the text to the left edge, unlike the centered chip and main button.
    Box(
        Modifier.fillMaxWidth().height(40.dp)
            .background(IptvColors.card, RoundedCornerShape(12.dp))
            .tvFocusable(onClick, 12)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) { Text(text, color = IptvColors.textPrimary, fontSize = 12.sp, maxLines = 1) }
}
