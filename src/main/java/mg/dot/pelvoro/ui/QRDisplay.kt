package mg.dot.pelvoro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.icon
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.solfa.ColorPrefixA
import mg.dot.pelvoro.solfa.ColorPrefixB
import unnamed.SharedScreenModel
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.GZIPOutputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Reads file content and active path as Compose state, so a change to either re-runs QR
 * generation. The playlist branch is taken only when both playlistName and playlistRawText are
 * non-empty; otherwise the active song is encoded.
 */
@OptIn(ExperimentalEncodingApi::class)
@Composable
fun QRDisplay(
    sharedScreenModel: SharedScreenModel,
    fileRepository: mg.dot.pelvoro.FileRepository,
    playlistName: String? = null,
    playlistRawText: String? = null,
    onClose: (() -> Unit)? = { sharedScreenModel.toggleQRCodeVisibility() }
) {
    val fileContent by sharedScreenModel.fileContent
    val activeFilePath by sharedScreenModel.activeFilePath
    // Keeps the text after the last '/' and then after the last ':', e.g. "dir/sub:song.txt" gives
    // "sub:song.txt" and then "song.txt".
    val bareFileName = activeFilePath.substringAfterLast('/').substringAfterLast(':')

    // Pixel size the code is drawn at: the bitmap is made at that size, so each module covers whole
    // pixels instead of being resampled unevenly (a small window made the code unreadable).
    var qrSizePx by remember { mutableStateOf(1200) }

    // Génération du code QR
    val qrCodeImage by produceState<ImageBitmap?>(
        null,
        fileContent,
        activeFilePath,
        playlistName,
        playlistRawText,
        qrSizePx
    ) {
        // produceState starts with null and restarts whenever one of its keys changes; the
        // null value is what selects the loading branch below.
        if (!playlistName.isNullOrEmpty() && !playlistRawText.isNullOrEmpty()) {
            val bos = ByteArrayOutputStream()
            // use closes the GZIP stream before bos is read, and closing writes the gzip trailer,
            // so reading earlier would give truncated data.
            GZIPOutputStream(bos).use { gos ->
                gos.write(playlistRawText.toByteArray(Charsets.UTF_8))
            }
            // The URL-safe alphabet with '=' stripped fits a URI query as is, e.g. 20 gzip bytes
            // encode to 28 characters with one '=' pad, leaving 27.
            val compressedData = Base64.UrlSafe.encode(bos.toByteArray()).trim('=')
            // Form-style encoding, so spaces in the playlist name become '+'.
            val encodedName = URLEncoder.encode(playlistName, "UTF-8")
            val uri = "pelvoro://playlist?name=$encodedName&data=$compressedData"
            value = generateQRCode(uri, qrSizePx)
        } else {
            // Inlines included files so the scanned payload holds the whole score without needing
            // access to the sender's files.
            val expandedSource = expandInclusions(fileContent.orEmpty(), activeFilePath, fileRepository)
            // Empty expanded content produces no URI, so value stays null and the loader keeps
            // showing.
            if (expandedSource.isNotEmpty()) {
                val bos = ByteArrayOutputStream()
                GZIPOutputStream(bos).use { gos ->
                    gos.write(expandedSource.toByteArray(Charsets.UTF_8))
                }
                val compressedData = Base64.UrlSafe.encode(bos.toByteArray()).trim('=')
                val encodedFName = URLEncoder.encode(bareFileName, "UTF-8")
                // The song URI puts the data under "file" and the bare name under "name", in the
                // opposite order to the playlist URI.
                val uri = "pelvoro://song?file=$compressedData&name=$encodedFName"
                value = generateQRCode(uri, qrSizePx)
            }
        }
    }

    // The sheet takes the key focus, so Escape reaches the drawer's back handling (nothing else may
    // hold the focus once the share menu is gone).
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Fond semi-transparent
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable { onClose?.invoke() }
            .focusRequester(focusRequester)
            .focusable(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // maxHeight gives the space available to the sheet, so the card is 85% of it, e.g. 800dp
        // of height gives a 680dp card.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            val screenHeight = maxHeight
            // Carte modale ancrée en bas de l'écran
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 450.dp)
                    .height(screenHeight * 0.85f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {} // Empêche la fermeture au clic interne
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
                    ),
                shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 12.dp, bottom = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Small 40x4dp rounded bar drawn at the top of the sheet.
                    Box(
                        modifier = Modifier
                            .size(width = 40.dp, height = 4.dp)
                            .clip(CircleShape)
                            .background(
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                            )
                    )
                    Spacer(modifier = Modifier.height(12.dp))

                    // The title names the playlist when one is given and falls back to a scan
                    // prompt for songs.
                    val displayFileName = if (!playlistName.isNullOrEmpty()) "Playlist : $playlistName" else "Scanner ce QR Code"
                    Text(
                        text = displayFileName,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    Spacer(modifier = Modifier.height(5.dp))

                    // QR Code
                    if (qrCodeImage != null) {
                        // weight(10f) lets the QR box take the Column's remaining height, and
                        // aspectRatio(1f) keeps it square at that height.
                        Box(
                            modifier = Modifier
                                .weight(10f)
                                .fillMaxHeight(1.0f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(24.dp))
                                .padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The !! relies on the null check above, because a delegated state
                            // property cannot be smart-cast.
                            Image(
                                bitmap = qrCodeImage!!,
                                contentDescription = "Code QR du fichier actif",
                                modifier = Modifier.fillMaxSize().onSizeChanged { qrSizePx = minOf(it.width, it.height) }
                            )

                            // Logo de l'application au centre du QR code
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight(0.18f)
                                    .aspectRatio(1f)
                                    .background(Color.White, RoundedCornerShape(12.dp))
                                    .padding(4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The logo box is 18% of the QR height and sits over the centre of
                                // the code.
                                Image(
                                    painter = painterResource(Res.drawable.icon),
                                    contentDescription = "App Logo",
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(8.dp))
                                )
                            }
                        }
                    } else {
                        // État de chargement du QR Code avec Loader centré et texte
                        Box(
                            modifier = Modifier
                                .size(280.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Loader tinted with the solfa prefix colours while the bitmap is
                                // being generated.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(48.dp),
                                    color = ColorPrefixA,
                                    strokeWidth = 4.dp,
                                    trackColor = ColorPrefixB.copy(alpha = 0.2f) // Fond de la piste semi-transparent
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "Génération du QR Code...",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                         color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                                    )
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp))

                    // The caption follows the same playlist-or-song choice as the title.
                    Text(
                        text = if (!playlistName.isNullOrEmpty()) "Partager la playlist complète" else "Partager et charger rapidement cette partition",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            letterSpacing = 0.2.sp
                        )
                    )

                    Spacer(modifier = Modifier.height(2.dp))

                    // Closes through the caller's onClose, the same call the backdrop uses.
                    Button(
                        onClick = { onClose?.invoke() },
                        modifier = Modifier.width(450.dp)
                    )
                    {
                        Text("Fermer")
                    }
                }
            }
        }
    }
}

/**
 * Returns the song text with each I0: line replaced by the lines of the named file. The file is
 * resolved against the current file's directory, and lines matching an optional regex are dropped.
 * Other lines are copied unchanged, and every line gets a trailing newline before the final trim.
 */
private suspend fun expandInclusions(content: String, currentFilePath: String, fileRepository: mg.dot.pelvoro.FileRepository): String {
    // Empty content short-circuits so the caller's isNotEmpty check fails and no QR is built.
    if (content.isEmpty()) return ""
    // Splits on "\n" only, so a "\r" from CRLF text stays at the end of each line.
    val lines = content.split("\n")
    val result = StringBuilder()

    // The directory keeps its trailing slash, e.g. "songs/a.txt" gives "songs/", and a path
    // without '/' gives "", leaving include names relative as written.
    val lastSlash = currentFilePath.lastIndexOf('/')
    val directory = if (lastSlash != -1) {
        currentFilePath.substring(0, lastSlash + 1)
    } else {
        ""
    }

    for (line in lines) {
        // Expected form is I0:file[:pattern], e.g. "I0:chorus.txt:^#" gives file "chorus.txt" and
        // pattern "^#"; a pattern containing ':' keeps only the part before that colon.
        if (line.startsWith("I0:")) {
            try {
                val parts = line.substring(3).split(":")
                val fileName = parts[0]
                val ignorePattern = if (parts.size > 1) parts[1] else ""
                
                // Throwing here routes the rejection through the catch below, so a bad path
                // becomes an error line rather than stopping expansion.
                if (!staysInDirectory(fileName)) {
                    throw IllegalArgumentException("Chemin d'inclusion invalide : $fileName")
                }
                val fullPath = directory + fileName
                val includedLines = fileRepository.readFileLines(fullPath)
                
                // An empty or missing pattern means no filtering; otherwise the regex is compiled
                // once per include, and an invalid pattern also lands in the catch.
                val regexIgnore = if (ignorePattern.isNotEmpty()) Regex(ignorePattern) else null
                
                for (incLine in includedLines) {
                    // containsMatchIn skips a line if the pattern matches anywhere in it, not only
                    // the whole line.
                    if (regexIgnore != null && regexIgnore.containsMatchIn(incLine)) continue
                    result.append(incLine).append("\n")
                }
            } catch (e: Exception) {
                // Any failure, whether a rejected path, a read error or an invalid regex, emits
                // one "// Erreur inclusion" line with the exception message, and processing
                // continues with the next line.
                result.append("// Erreur inclusion: ${e.message}\n")
            }
        } else {
            result.append(line).append("\n")
        }
    }
    // trimEnd removes the final appended newline along with any other trailing whitespace.
    return result.toString().trimEnd()
}

/**
 * Walks the segments with a depth counter, where a normal name adds one, ".." subtracts one and ""
 * or "." change nothing. For example, "a/../../b" goes 1, 0, -1 and is rejected, while "a/./b" is
 * accepted. Both '/' and '\' count as separators.
 */
private fun staysInDirectory(fileName: String): Boolean {
    // A leading '/' or '\' would make directory + fileName reach outside the song's folder, so
    // these names are rejected before any segment is counted.
    if (fileName.startsWith("/") || fileName.startsWith("\\")) return false
    var depth = 0
    for (segment in fileName.split('/', '\\')) {
        when (segment) {
            "", "." -> {}
            ".." -> {
                depth--
                if (depth < 0) return false
            }
            else -> depth++
        }
    }
    // Reached only if depth never went below zero, so the path stays at or below the song's
    // directory.
    return true
}
