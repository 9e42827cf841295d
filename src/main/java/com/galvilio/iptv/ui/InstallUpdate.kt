package com.galvilio.iptv.ui

import android.content.Context
import com.galvilio.iptv.data.Updater

/**
 * The update gate's and the settings' install: downloads [i]'s APK with progress, checks its sha256,
 * then opens the installer. Each step's message goes to [onMsg]; [label] names the install button, [later] the
 * way out offered after a failed download, if any.
 */
internal suspend fun installUpdate(ctx: Context, i: Updater.Info, label: String, later: String?, onMsg: (String) -> Unit) {
    val apk = Updater.download(ctx, i.url) { onMsg("Téléchargement… $it %") }
    if (apk == null) {
        onMsg(if (later != null) "Échec du téléchargement. Réessaie ou choisis « $later »." else "Échec du téléchargement. Réessaie."); return
    }
    if (i.sha256.isNotBlank() && !Updater.fileSha256(apk).equals(i.sha256, ignoreCase = true)) {
        onMsg("Fichier corrompu. Réessaie."); return
    }
    onMsg("Valide l'installation sur l'écran qui s'ouvre. Si tu as annulé, clique de nouveau sur « $label ».")
    Updater.install(ctx, apk)
}
