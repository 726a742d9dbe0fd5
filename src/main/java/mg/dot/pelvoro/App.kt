package mg.dot.pelvoro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import mg.dot.pelvoro.config.DisplayConfig
import mg.dot.pelvoro.musicXML.MusicXML
import mg.dot.pelvoro.ui.PelvoroTheme
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.koin.compose.koinInject
import unnamed.SharedScreenModel

@Composable
fun App() {
    /**
     * ## Observation de la configuration.
     * le pointeur sur la Configuration actuelle est resolue par l injection
     * */
    val displayConfigManager: DisplayConfigManager = koinInject()
    // Each new configuration value restarts the effect below, because it is the effect key.
    val currentDisplayConfig by displayConfigManager.displayConfig.collectAsState()

    /**
     * ## Couleurs & Theme general
     *
     */
    PelvoroTheme(currentDisplayConfig){
        Navigator(ScreenSolfa)
    }


    /**
     * ## Gestion des fichiers et du gestionnaire de fichiers
     * resolution par injection du gestionnaire de fichiers
     * associe au scope d'execution.
     * */
    val fileRepository: FileRepository = koinInject()
    // This scope is built anew on every recomposition and is never cancelled by the composable.
    val scope = CoroutineScope(Dispatchers.Default)

    /**
     * ## Declaration des Modeles de vue (ScreenModel)
     */
    // resolu par l'Injection de dependance
    val sharedScreenModel : SharedScreenModel = koinInject()
    val solfaScreenModel : SolfaScreenModel = koinInject()

    /**
     * ## Observation de l'objet playlist dans la configuration
     * relance via LaunchedEffect a chaque changement de configuration
     */
    LaunchedEffect(key1 = currentDisplayConfig) {
        // An empty playlist never touches the screen models, so a fresh configuration cannot wipe
        // the current list.
        if (!currentDisplayConfig.playlist.isEmpty()){
            /**
             * DEEP LINK
             * gestion du lancement de l'application par un fichier argument
             * @see DeepLinkHandler
             * priorité a la ligne de commande
             */
            if (DeepLinkHandler.hasConsumedDeepLink) {
                // When a deep link was consumed, only the playlist is replaced and no reload
                // happens, so the file opened from the command line stays active.
                sharedScreenModel.setPlaylist(currentDisplayConfig.playlist)
             } else {
                /**
                 * rechargement automatique uniquement si aucun fichier n'est actif
                 */
                if (sharedScreenModel.activeFilePath.value.isEmpty()){
                    try {
                    sharedScreenModel.setPlaylist(currentDisplayConfig.playlist)
                    // The playlist is assigned first so that reload works on the new list.
                    solfaScreenModel.reload()
                    } catch (e: Exception) {
                    // A failing reload is only logged and the composition keeps running.
                    println("Error loading playlist : ${e.message}")
                    }
                }
            }
        }
    }
    //Déclaration de l'initialisation du player de musique l'objet musicXML
    // resolu par l'Injection de dependance
    val musicXML : MusicXML = koinInject()
}

/**
 * Extension function pour Convertir une chaîne de caractères hexadécimal  de string en Color Compose
 * (Format attendu : "#AARRGGBB" ou "AARRGGBB")
 *
 * Gere les formats "RRGGBB" et "AARRGGBB".
 * Description de l'extension de la fonction *toColor*:
 * la fonction accepte une chaine de caracteres en format `hexadecimal` parmi #AARRGGBB, #RRGGBB
 * les deux premiers caracteres (valeur Alpha) sont ignores : la couleur obtenue est toujours opaque.
 * en cas de valeur hexadecimale invalide, blanc (texte) ou noir (fond) est retourne.
 * */
fun String?.toColor(foreGround: Boolean = false): Color {
    val DEFAULT_BG_COLOR = "00008800" // Vert sombre par défaut
    val DEFAULT_FONT_COLOR = "00FFFFFF" // Blanc par défaut
    val defaultColor = if (foreGround) DEFAULT_FONT_COLOR else DEFAULT_BG_COLOR
    // A null receiver falls back to the default for the requested role, e.g. "00FFFFFF" for text.
    val colorString: String = (this ?: defaultColor).removePrefix("#")
    // ajout d'un 0 pour combler
    val hex = if (colorString.count() == 6) "00$colorString" else colorString
    // gestion des chaines infondees
    try{
        // Input shorter than eight digits after padding makes substring throw an index error,
        // which falls back to white text or a black background, like an invalid digit.
        val r = hex.substring(2, 4).toInt(16)
        val g = hex.substring(4, 6).toInt(16)
        val b = hex.substring(6, 8).toInt(16)
        // Alpha is never read, so the result is always opaque: "00008800" gives Color(0, 136, 0).
        return Color(r, g, b)
    } catch (e: NumberFormatException){
        return if (foreGround) Color.White else Color.Black
    } catch (e: IndexOutOfBoundsException){
        return if (foreGround) Color.White else Color.Black
    }
}

/**
 * # Gestion de l'interface utilisateur et global styling
 * Composant Button entierement defini dans l'application.
 * le comportement et le style sont entierement personalisables
 * */
@Composable
fun MGButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    /**
     * # Observation de la configuration
     * Resolution du pointeur sur le DisplayConfigManager par  l'injection de dependance
     */
    val displayConfigManager: DisplayConfigManager = koinInject()
    // The collected configuration is not read below; the colours come from the current
    // MaterialTheme error scheme.
    val currentDisplayConfig by displayConfigManager.displayConfig.collectAsState()

    // Utilisation des couleurs d'erreur du schéma MD3.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.error, // Couleur de fond
        contentColor = MaterialTheme.colorScheme.onError,   // Couleur du texte
        disabledContainerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.6f),
        disabledContentColor = MaterialTheme.colorScheme.onError.copy(alpha = 0.7f)
    )

        Button(
            onClick = onClick,
            modifier = modifier,
            colors = buttonColors,
            enabled = enabled,
            content = content
        )

}
