package mg.dot.pelvoro

import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

object DeepLinkHandler {
    /**
     * Set to true by every handleSongContent call and never reset in this object.
     */
    var hasConsumedDeepLink: Boolean = false

    /**
     * Holds at most one song, so a second song arriving before a callback exists overwrites the
     * first.
     */
    private var pendingData: Pair<String, String>? = null

    var onSongReceived: ((String, String) -> Unit)? = null
        set(value) {
            field = value
            // Assigning a non-null callback delivers any song that arrived earlier. This is why
            // the order of registration and link arrival does not matter.
            if (value != null) {
                consumePending()
            }
        }

    fun handleSongContent(fileContent: String, filePath: String) {
        hasConsumedDeepLink = true

        val callback = onSongReceived
        if (callback != null) {
            println("DeepLink: callback dispo → appel immédiat")
            callback(fileContent, filePath)
        } else {
            println("DeepLink: callback null → mise en attente de $filePath")
            pendingData = fileContent to filePath
        }
    }

    private fun consumePending() {
        pendingData?.let { (content, path) ->
            println("DeepLink: consommation du contenu en attente pour $path")
            onSongReceived?.invoke(content, path)
            pendingData = null
        }
    }

    fun decodeAndDecompress(base64Data: String): String {
        return try {
            // Maps the URL-safe alphabet to the standard one. It also restores '+' characters that
            // URLDecoder turned into spaces while parsing the query.
            val cleanBase64 = base64Data
                .replace(" ", "+")
                .replace("-", "+")
                .replace("_", "/")
                .trim()

            // Pads to a multiple of four. A length of 10 gives (4-2)%4 = 2 '=' characters, and a
            // length of 12 gives none.
            val paddedBase64 = cleanBase64 + "=".repeat((4 - cleanBase64.length % 4) % 4)

            val compressedBytes = Base64.Default.decode(paddedBase64)

            GZIPInputStream(ByteArrayInputStream(compressedBytes)).bufferedReader(Charsets.UTF_8).use { bufferedReader ->
                bufferedReader.readText()
            }
        } catch (e: Exception) {
            // Any decoding or gunzip failure returns the input unchanged, so plain text payloads
            // pass through as they are.
            base64Data
        }
    }

    suspend fun processDeeplinkData(
        uriString: String,
        sharedScreenModel: SharedScreenModel,
        solfaScreenModel: SolfaScreenModel
    ) {
        if (!uriString.startsWith("pelvoro://")) return

        val rawPath = uriString.removePrefix("pelvoro://")
        println("Bien reçu ici DLHLR ! $rawPath")

        if (rawPath.startsWith("playlist?")) {
            val query = rawPath.substringAfter("?")
            val params = parseQuery(query)

            val playlistName = params["name"] ?: "Playlist"
            val dataBase64 = params["data"] ?: return

            val rawText = decodeAndDecompress(dataBase64)
            if (rawText.isBlank()) return

            // The returned pair says whether the playlist already existed and gives the path of
            // its first song, if any.
            val (alreadyExists, firstSongPath) = sharedScreenModel.loadPlaylistFromQrCode(playlistName, rawText)

            withContext(Dispatchers.Main) {
                if (alreadyExists) {
                    showPlatformToast("La playlist $playlistName existe déjà")
                } else {
                    if (!firstSongPath.isNullOrEmpty()) {
                        sharedScreenModel.reset()
                        solfaScreenModel.loadFromFile(firstSongPath)
                        sharedScreenModel.loadNewSong("whawyd3.mid")
                    }
                    showPlatformToast("Playlist $playlistName importée avec succès")
                }
            }

        } else if (rawPath.startsWith("song?")) {
            val query = rawPath.substringAfter("?")
            val params = parseQuery(query)

            val fileBase64 = params["file"] ?: return
            // Keeps only the last path segment. If that segment is unusable, the default name is
            // used instead.
            val fileName = params["name"]?.let { baseFileName(it) } ?: "partition.txt"

            val rawContent = decodeAndDecompress(fileBase64)

            // A null path means saving failed, so the callback and the toast are skipped.
            val savedPath = saveFileToPlatformStorage(fileName, rawContent) ?: return

            withContext(Dispatchers.Main) {
                handleSongContent(rawContent, savedPath)
                showPlatformToast("Partition ${fileName.removeSuffix(".txt")} importée avec succès")
            }
        }
    }

    private fun baseFileName(name: String): String? {
        // For example, "a/b\\c.txt" becomes "c.txt", and "dir/" gives an empty string, which is
        // rejected.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return base.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }

    private fun parseQuery(query: String): Map<String, String> {
        // Only values are URL-decoded. A key without '=' maps to "", and with duplicate keys the
        // last one wins. For example, "name=A%20B&x" gives {name="A B", x=""}.
        return query.split("&").associate {
            val parts = it.split("=", limit = 2)
            (parts.getOrNull(0) ?: "") to URLDecoder.decode(parts.getOrNull(1) ?: "", "UTF-8")
        }
    }
}
