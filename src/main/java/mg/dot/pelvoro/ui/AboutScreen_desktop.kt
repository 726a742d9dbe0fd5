package mg.dot.pelvoro.ui

import java.awt.Desktop
import java.net.URI

/**
 * Ouverture robuste d'URL sur Linux (et autres).
 * On tente plusieurs variantes : xdg-open, gio, open, sinon Desktop.browse().
 */
fun openWebUrl(url: String) {
    // On lance dans un thread séparé pour ne pas bloquer l'UI.
    Thread {
        try {
            // 1) Si AWT supporte réellement BROWSE, d'abord on essaie ça.
            if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            ) {
                try {
                    Desktop.getDesktop().browse(URI(url))
                    // After a successful browse the OS-specific fallbacks are skipped entirely.
                    return@Thread
                } catch (e: Exception) {
                    // on log mais on continue vers fallback ProcessBuilder
                    println("AWT Desktop browse a échoué, tentative de fallback : ${e.message}")
                }
            }

            // 2) Fallback: OS-specific
            val os = (System.getProperty("os.name") ?: "").lowercase()
            when {
                os.contains("win") -> {
                    // Windows: rundll32 d'abord, sinon `start` via cmd
                    try {
                        ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start()
                    } catch (e: Exception) {
                        // The empty "" argument is the window title taken by start, which stops a
                        // quoted URL from being read as the title.
                        ProcessBuilder("cmd.exe", "/c", "start", "", url).start()
                    }
                }
                os.contains("mac") -> {
                    ProcessBuilder("open", url).start()
                }
                else -> {
                    // Linux / Unix : essaie plusieurs heuristiques
                    val tries = listOf(
                        arrayOf("xdg-open", url),
                        arrayOf("/usr/bin/xdg-open", url),
                        arrayOf("gio", "open", url),
                        arrayOf("/usr/bin/gio", "open", url),
                        arrayOf("kioclient6", "exec", url),
                        arrayOf("kioclient5", "exec", url),
                        arrayOf("x-www-browser", url),
                        arrayOf("firefox", url)
                    )
                    var launched = false
                    for (cmd in tries) {
                        try {
                            // start() throws when the command is not found, so the first launcher
                            // that exists wins and the later ones are not tried.
                            ProcessBuilder(*cmd).start()
                            launched = true
                            break
                        } catch (ex: Exception) {
                            // échec : on passe à la commande suivante
                        }
                    }
                    // This runs only if none of the commands could be started, and a failure here
                    // reaches the outer catch.
                    if (!launched) {
                        // ultime fallback : tenter Desktop.browse si présent
                        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                            Desktop.getDesktop().browse(URI(url))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Every failure is only printed, so the caller never learns that opening the URL
            // failed.
            println("Erreur ouverture URL : ${e.message}")
        }
    }.start()
}
