/*
 * Reads song source into shared song state and MIDI events. loadI resolves an include path against
 * the folder of the companion's currentFile and drops lines matching an ignore pattern. It passes
 * each kept line, with that pattern, to parseOneLine. loadM stores metadata via parseMeta and
 * copies title, author, measure, tempo and grid settings into sharedScreenModel.
 * attachLyricsToPitches replaces the lyric meta events in pitches with one per time unit that has
 * text.
 */
package mg.dot.pelvoro.solfa

import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.midi.MidiPitch
import unnamed.SharedScreenModel

class Solfa(
    private val sharedScreenModel: SharedScreenModel,
    val fileRepository: FileRepository,
    private val meta: MutableMap<String, String> = mutableMapOf(),
    private val pitches: MutableList<MidiPitch> = mutableListOf<MidiPitch>()
) {
    companion object {
        /**
         * Matches the "}{" boundary between braced metadata segments.
         */
        private val REGEX_PARSE_META = "\\}\\{".toRegex()
        /**
         * Held in the companion, so every Solfa instance shares it; loadI resolves relative
         * includes against its folder.
         */
        private var currentFile = "init.sol"
    }


    suspend fun loadI(line: String, regexIgnoreString: String = "") {
        // Splits on every ':', so only the text between the first and second colon is taken as the
        // ignore pattern, e.g. "dir/a.sol:^#" gives file "dir/a.sol" and pattern "^#".
        val lineSplit = line.split(":")
        val fileName = lineSplit.firstOrNull()?.trim() ?: ""

        // Names containing ".." are refused.
        if (fileName.isNotEmpty() && !fileName.contains("..")) {
            val lastSlashInFilename = currentFile.lastIndexOf('/')
            // For currentFile "songs/x.sol" the folder is "songs/"; with no slash it is empty.
            val folderOfCurrentFile = if (lastSlashInFilename != -1) {
                currentFile.substring(0, lastSlashInFilename + 1)
            } else {
                ""
            }
            // Lines starting with ':' are ignored unless another pattern is given
            val combinedRegexString = try {
                when {
                    // Joins both patterns with alternation; the joined string also goes to
                    // parseOneLine.
                    regexIgnoreString.isNotEmpty() && lineSplit.size > 1 && lineSplit[1].isNotEmpty() -> {
                        "$regexIgnoreString|${lineSplit[1]}"
                    }

                    lineSplit.size > 1 && lineSplit[1].isNotEmpty() -> {
                        lineSplit[1]
                    }

                    regexIgnoreString.isEmpty() -> {
                        "^:"
                    }

                    else -> {
                        regexIgnoreString
                    }
                }
            } catch (e: Exception) {
                "^:"
            }
            val ignoredLines = try {
                Regex(combinedRegexString)
            } catch (e: Exception) {
                println("Regex invalide dans loadI ($combinedRegexString) : ${e.message}")
                Regex("^:")
            }
            val requestedFile = "$folderOfCurrentFile$fileName"
            // A failed read gives an empty list, so the include adds nothing.
            val fileLines = try {
                fileRepository.readFileLines(requestedFile)
            } catch (e: Exception) {
                println("Opening $requestedFile raised exception {${e.message}")
                emptyList()
            }
            for (fileLine in fileLines) {
                if (ignoredLines.find(fileLine) == null) {
                    parseOneLine(fileLine, combinedRegexString)
                }
            }

        } else {
            println("Chemin d'inclusion invalide ou interdit : $fileName")
        }
    }


    private fun loadM(line: String) {
        val lines = REGEX_PARSE_META.split(line)
        for (l in lines) {
            parseMeta(l)
        }
        parseMeta(line)
        sharedScreenModel.measure = meta["m"] ?: ""
        sharedScreenModel.songTitle = meta["t"] ?: ""
        sharedScreenModel.songAuthor = meta["a"] ?: ""
        sharedScreenModel.songComposer = meta["h"] ?: ""
        sharedScreenModel.songRhythm = meta["r"] ?: ""
        // Overwritten at the end of the method; bpmFlow ends as "p" parsed as a float, or the
        // tempo from getBpmFromMeasure if "p" is missing or not numeric.
        sharedScreenModel.bpmFlow = meta["p"]?.toFloatOrNull() ?: 120f
        // A missing or non-integer "k" gives 0.
        sharedScreenModel.optimColGrid = meta["k"]?.toIntOrNull() ?: 0
        val initialBpm = getBpmFromMeasure(meta["m"])
        sharedScreenModel.bpmFlow = meta["p"]?.toFloatOrNull() ?: initialBpm
    }



    /**
     * The default stanza is the model's stanza value when it is above 0, otherwise 1.
     */
    private fun attachLyricsToPitches(tuoList: List<TimeUnitObject> = sharedScreenModel.tuoList.value,stanzaNumber: Int = sharedScreenModel.stanza.value.takeIf { it > 0 } ?: 1,stepTicks: Int = 60) {
        // Drops lyric events from an earlier call so they are not duplicated.
        pitches.removeAll { it.instrument == 1 && it.bank == 0 }

        // Strips numbering such as "1." or "2.3.", so "1.Ka" becomes "Ka".
        val cleanRegex = Regex("""(\d+\.)+""")
        // When there is more than one time unit and the first has an empty template, the first is
        // skipped, so ticks count from the next unit.
        val validTuos = if (tuoList.size > 1 && tuoList.first().pTemplate.template.isEmpty()) tuoList.drop(1) else tuoList
        var lyricsAttachedCount = 0

        validTuos.forEachIndexed { index, tuo ->
            val calculatedTick = index * stepTicks

            val lyricLines = tuo.getSingleSyllable(stanzaNumber)
            val cleanText = lyricLines.firstOrNull()?.replace(cleanRegex, "")?.trim() ?: ""

            if (cleanText.isNotBlank()) {
                val rawBytes = cleanText.toByteArray(Charsets.UTF_8)

                // Meta event type 5 is a MIDI lyric event
                val lyricMeta = MidiPitch(
                    instrument = 1,
                    at = calculatedTick,
                    rawData = rawBytes,
                    size = rawBytes.size,
                    metaType = 5
                )
                pitches.add(lyricMeta)
                lyricsAttachedCount++
            }
        }
    }

}
