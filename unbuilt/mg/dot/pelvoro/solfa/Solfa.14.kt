package mg.dot.pelvoro.solfa

import kotlin.math.min
import unnamed.SharedScreenModel

class Solfa(private val sharedScreenModel: SharedScreenModel,
            private val stanzaLyrics: MutableList<POneStanzaLyrics>,
            private val stanzaTexts: Map<Int, List<String>>,
            private val globalDComments: MutableList<String> = mutableListOf(),
            private val lyricsComment: MutableList<String> = mutableListOf()) {

    private var refrainBeginsAt = 0
    private var refrainEndsAt = 0
    private var refrainMaxStanza = 0
    private var smartLyricsType: String = ""

    companion object {
        private val REGEX_LYRICS_COMMENT = Regex("\\$\\{([A-Z][^:}]*:)([^}]*)}")
        private val REGEX_VOWELS_STAGE1 = Regex("([\$AEIOUaeiou]+)(?![hH])")
        private val REGEX_VOWELS_STAGE2 = Regex("\\b([aeioouOUAE]+)([^hHaAbBdDeEfFgGiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ])")
        private val REGEX_VOWELS_STAGE3 = Regex("\\b([aeioouOUAE]+)([^hHaAbBdDeEfFgGiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0]_)")
        private val REGEX_MALAGASY_MN = Regex("([ />])([mn]?)([aeioouOUAE]+)([^-])")
        private val REGEX_MALAGASY_MN_STAGE2 = Regex("([/>])([-])_")
        private val REGEX_COMMENT = Regex("\\$\\{[^}]*}")
        private val REGEX_STRIP_DC = Regex("\\\$\\{(D|C)([^:]*):([^}]*)}")
        private val REGEX_DC_REFRAIN = Regex("\\\$\\{(R=}\\\$\\{)?(D:|C:)([^}]*)}.*")
        private val REGEX_D_BLOCK = Regex("""\$\{D:[\s\S]*?\}""")
        private val REGEX_OVERRIDE_TOKEN = Regex("\\\$\\{x=[^}]*}")
        private val REGEX_OVERRIDE = Regex("\\\$\\{x=([1-9]*)}")
        private val REGEX_VOICE_OVERRIDE = Regex("^\\\$\\{x=([1-9]*)}(.*)")

    }

    private fun loadLyrics(stanzaNumber: Int, lyrics: String) {

        // Reset on every stanza, so a ${R!} found in a later stanza limits the refrain copy for
        // that stanza only.
        defineRefrainMaxStanza(99999)   /* Defaults to no max */

        val overrideIterator = mutableMapOf<Int, Iterator<String>>()
        try {
            // Protect `_` and `/` inside ${L:...} blocks so that the syllable split below
            // leaves them intact; they are restored on each item.
            val textWithLCommands = getLyricsComments(lyrics)
            val lyrics = Regex("\\$\\{L:[^}]*\\}").replace(textWithLCommands) {
                it.value.replace('_', '\u0001').replace('/', '\u0002')
            }

            /* Process lyrics comment (like ${x:}) to handle $DS on the respective syllabus */
            val positionDS = ArrayDeque<Int>()

            val arrayLyrics = lyrics.split(Regex("[/_]"))
            for ((i, it) in arrayLyrics.withIndex()) {
                // the special character \1 was used in the lyrics instead of an underscore and
                // \2 instead of /, now I'm restoring them
                val lyricsItem = it.replace('\u0001','_')
                                 .replace('\u0002','/')

                // if contains ${x:} it means I hit the stress point for the $DS
                // save it to reconcile position during append
                if (lyricsItem.contains("\${x:}"))
                    positionDS.add(i)

                // strip D/C comments from the lyrics to be added
                val originalLyrics = lyricsItem.replace(REGEX_STRIP_DC, "")

                // I found in the lyrics a override (like ${x=12}) - do something!
                REGEX_OVERRIDE.findAll(lyricsItem).forEach { match ->
                    val overrideNumber = match.groupValues[1].toIntOrNull() ?: return@forEach
                    val t = stanzaTexts[overrideNumber]
                    if (t == null)
                        return@forEach

                    t.forEach {  firstText ->
                        val overrideMatch = REGEX_VOICE_OVERRIDE.find(firstText)
                        val voiceNum = overrideMatch?.groupValues?.get(1) ?: ""
                        // Each voice digit becomes a prefix, so ${x=12} puts "1.2." in front of
                        // every non-blank piece. Blank pieces stay empty.
                        val voiceRepeat = voiceNum.takeIf { it.isNotEmpty() }
                            ?.map { "$it." }?.joinToString("") ?: ""

                        val overrideString = when (smartLyricsType) {
                            "E" -> smartELyrics(overrideMatch?.groupValues?.get(2) ?: firstText)
                            "Y" -> smartYLyrics(overrideMatch?.groupValues?.get(2) ?: firstText)
                            else -> firstText
                        }

                        // for each voice in my voice, add to my override the specific text
                        for (v in 1..9) {
                            // check if the override at this syllabus want to impact my voice
                            val impactVoice = overrideMatch?.groupValues?.get(1)?.contains(v.digitToChar()) ?: false
                            if (impactVoice) {
                                val overrideText = overrideString
                                    .split(Regex("[_/]"))
                                    .map { if (it.isNotBlank()) voiceRepeat + it else it }
                                    .iterator()
                                // overrideIterator lives outside the syllable loop, so an
                                // override's pieces are used one per following syllable until they
                                // run out. A later override for the same voice replaces the
                                // earlier iterator.
                                overrideIterator[v] = overrideText
                            }
                        }
                    }
                }

                if (overrideIterator.isNotEmpty()) {
                    for ((voice, textIterator) in overrideIterator)
                        if (textIterator.hasNext())
                            setOverrideLyrics(stanzaNumber, i, voice, textIterator.next())
                }

                addLyricsItem(stanzaNumber, i, originalLyrics)
            }

            // if stanza is > 1 than it's possible that the $R! at the first stanza meant
            // that the refrain ran over to other stanzas, so they will be "lined up" here
            // do it once per stanza if refrainBeginsAt is >= 0
            if (refrainBeginsAt >= 0 && stanzaNumber > 1)
                // The copy runs after this stanza's own syllables are stored, so refrain positions
                // overwrite what the stanza itself set there.
                copyRefrainToStanza(stanzaNumber)

            // proceed with $D/$C global comments to be appended at
            // the end of the lyrics that will be more or less aligned with the $DS marker
            val commentsToProcess = if (lyricsComment.isNotEmpty())
                    // Comments from this stanza win. Otherwise the D/C comments gathered from
                    // earlier stanzas are applied again, because globalDComments is never cleared
                    // here.
                    lyricsComment
                else
                    globalDComments

            if (commentsToProcess.isNotEmpty()) {
                for (lyrics in commentsToProcess.toList()) {
                    val isDS = Regex("\\$\\{D([^:]*):").find(lyrics)
                    if (isDS != null) {
                        // Each ${X:text} becomes just text, so ${D:abc} gives "abc". Nested braces
                        // are still encoded at this point, which keeps the match from stopping at
                        // an inner '}'.
                        val lyricsWithDS = REGEX_LYRICS_COMMENT.replace(lyrics, "$2")
                        val lyricsWithDSDecoded = decodeNestedBraces(lyricsWithDS)
                        val signDS = isDS.groupValues[1]
                        val processedLyrics = when (smartLyricsType) {
                            "E" -> smartELyrics(lyricsWithDSDecoded.replace(" _", " "))    // $DS always start with a space - remove the syllabus mark
                            "Y" -> smartYLyrics(lyricsWithDSDecoded)
                            else -> lyricsWithDSDecoded
                        }

                        // check if there were previous $DS on the stanza - if so, pick one and
                        // try to align, otherwise start from the first position of the stanza
                        var pDS = positionDS.removeFirstOrNull() ?: 0
                        // Only a ${DS...} comment is aligned to a ${x:} marker. Any other sign
                        // starts at syllable 0, and the marker taken above is still used up.
                        if (signDS != "S")
                            pDS = 0

                        val arrayLyricsWithDS = addHyphens(processedLyrics).split(Regex("[_/]"))
                        for ((i, xval) in arrayLyricsWithDS.withIndex()) {
                            val processedXVal = xval.replace(REGEX_OVERRIDE_TOKEN,"") // removed x= overrides ${x=xx}

                            // Items past the last existing syllable are dropped by
                            // appendLyricsItem.
                            appendLyricsItem(stanzaNumber, i + pDS, processedXVal)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Errors are only reported. The stanza count update and the clearing of lyricsComment
            // below still happen.
            sharedScreenModel.appendData("\nErr: $e")
        }

        // keeps track of max number of stanzas
        if (stanzaNumber > sharedScreenModel.nbStanzas.value)
            sharedScreenModel.setNbStanzas(stanzaNumber)

        // Cleared so this stanza's comments are not applied to the next one.
        lyricsComment.clear()
    }

    /* Smart Y Notation */

    fun smartYLyrics(lyrics: String): String {
        // collect the comment tags so they can be put back after processing
        val comments = REGEX_COMMENT.findAll(lyrics)
        val commentsIterator = comments.iterator()

        // find the syllabus part and separate with an `_`
        val sequence1 = REGEX_VOWELS_STAGE1.replace(lyrics, "$0_")
        val sequence2 = REGEX_VOWELS_STAGE2.replace(sequence1, "$1_")
        val sequence3 = REGEX_VOWELS_STAGE3.replace(sequence2, "$1_")
            .replace(" "," _")  // add a _ to syllabus that start with a space
            .replace("_\\ _"," ")  // remove _ added to syllabus that start with a space that uses \
            .replace("_\\", "")  // remove \ but keep _ added above, if is not followed by a space
            .replace("_0","")  // remove 0 used to force space at begin of syllabus without using a _

        // handle Malagasy m/n syllables
        val sequence4 = REGEX_MALAGASY_MN.replace(sequence3, "$1$2_$3")
        // Moves the syllable mark after an n', so "_n'" becomes "n'_".
        val loadedLyrics = REGEX_MALAGASY_MN_STAGE2.replace(sequence4,"$1-_").replace("_n'","n'_")

        // restore the original comment tags
        var matchResult = loadedLyrics
        // The n-th tag in the result is replaced by the n-th original tag, in order. Tags beyond
        // the originals are left as they are.
        matchResult = REGEX_COMMENT.replace(matchResult) {
            if (commentsIterator.hasNext()) commentsIterator.next().value else it.value
        }
        matchResult = unpackLyrics(matchResult)
        return matchResult
    }

    private fun loadY(intKey: Int, lyrics: String) {
        smartLyricsType = "Y"
        val smartLyrics = smartYLyrics(lyrics)
        loadL(intKey, smartLyrics)
    }

    /* Smart E Notation - syllabus mark using _ */

    fun smartELyrics(lyrics: String): String {
        // every space starts a new syllable (`_`) unless it is escaped with `\`
        val loadedLyrics = lyrics.replace(" "," _")
            .replace("\\ _"," ")  // remove _ added to syllabus that start with a space that uses \
            .replace("_\\", "")  // remove \ but keep _ added above, if is not followed by a space
            .replace("_/","/")  // drop the _ in front of a /
            .replace("_0","")  // remove 0 used to force space at begin of syllabus without using a _

        return unpackLyrics(loadedLyrics)
    }

    private fun loadE(intKey: Int, lyrics: String) {
        smartLyricsType = "E"
        val smartLyrics = smartELyrics(lyrics)
        loadL(intKey, smartLyrics)
    }

    private fun isDCRefrain(text: String): Boolean {
        return text.startsWith("\${R=}\${D:") && text.endsWith("}")
    }

    /**
     * Collects the comments of the form ${X:...} found in the given lyrics into lyricsComment.
     * D/C comments, and refrains starting with ${R=}${D:, are also added to globalDComments
     * if not already present.
     *
     * @return the lyrics with every D/C comment replaced by a ${x:} position marker
     */
    private fun getLyricsComments(lyrics: String): String {
        val matchResult = REGEX_LYRICS_COMMENT.findAll(lyrics).map { it.value }.toList()
        if (matchResult.isNotEmpty()) {
            // all encoded results here are added to a list to be brought to the next steps of the
            // lyric processing (can be ${L:, ${C: or just normal $D/$C)
            lyricsComment.addAll(matchResult)

            // only add comments that are $D/$C commands to globalDComments
            matchResult.filter { isDCRefrain(it) || REGEX_DC_REFRAIN.containsMatchIn(it) }
                .forEach { refrain ->
                    if (!globalDComments.contains(refrain))
                        globalDComments.add(refrain)
                }
        }

        // replace the D/C tags by a ${x:} marker that keeps their position
        return REGEX_STRIP_DC.replace(lyrics,"\\\${x:}")
    }

    fun normalizeDBlocks(lyrics: String): String =
        REGEX_D_BLOCK.replace(lyrics) { m ->
            val last = m.value.last() // per essere sicuro del '}'
            val start = m.value.substring(0, m.value.length - 1) // tutto il '${D: ... } black" ma senza '}'
            val inner = start.substring(3) // parte tra ${D: e }
            val enc = encodeNestedBraces(inner) // protegge ${...} nested

            // dentro enc: gli eventuali % "reali" (da rimuovere) sono già %%, quindi:
            // 1) rimuovi SINGOLI %
            // 2) riduci %% -> %
            val cleaned = enc
                .replace(Regex("%%?")) { if (it.value.length == 2) "%" else "" }

            // inner starts at the ':' and the prefix is "${D", so the block is rebuilt with its
            // original ':'.
            start.substring(0, 3) + decodeNestedBraces(cleaned) + last
        }


    /**
     * Private-use characters stand in for "${" and "}" so nested tags do not end the outer one.
     * The input must not already contain them.
     */
    private fun encodeNestedBraces(inner: String): String =
        inner.replace("\${", "\uE000")
            .replace('}', '\uE001')

    private fun decodeNestedBraces(text: String): String =
        text.replace("\uE000", "\${")
            .replace('\uE001', '}')

    /**
     * An open refrain runs to the end until a ${R!} in stanza 1 sets its end.
     */
    private fun defineRefrainFrom(tuoNumber: Int) {
        refrainBeginsAt = tuoNumber
        refrainEndsAt = 99999
        refrainMaxStanza = 99999
    }

    private fun defineRefrainTo(tuoNumber: Int) {
        refrainEndsAt = tuoNumber
    }

    private fun defineRefrainMaxStanza(tuoNumber: Int) {
        refrainMaxStanza = tuoNumber
    }

    private fun copyRefrainToStanza(stanzaNumber: Int) {
        // The end is exclusive: with ${R=} at 3, ${R!} at 7 and ten syllables, indices 3 to 6 are
        // copied. With no ${R=} or ${R!} in stanza 1, refrainEndsAt stays 0, the range is empty
        // and nothing is copied.
        val refrainMax = min(min(refrainEndsAt - 1, stanzaLyrics.size - 1), refrainMaxStanza - 1)
        for (i in refrainBeginsAt..refrainMax) {
            stanzaLyrics[i].setLyrics(stanzaNumber, stanzaLyrics[i].getLyrics(1))
            stanzaLyrics[i].copyAlternativeLyrics(1, stanzaNumber)
            stanzaLyrics[i].copyLitany(1, stanzaNumber)
        }
    }

    private fun addLyricsItem(stanzaNumber: Int, i: Int, lyricsItem: String) {
        // Pads with empty entries so that index i exists before it is set.
        while (stanzaLyrics.size <= i)
            stanzaLyrics.add(POneStanzaLyrics())

        val strippedLyrics: String
        // ${R=} and ${R!} set the refrain bounds only in stanza 1. In a later stanza, ${R!} only
        // limits how far the refrain is copied into it. In every stanza the tag is removed from
        // the stored text.
        if (lyricsItem.contains("\${R=}")) {
            if (stanzaNumber == 1)
                defineRefrainFrom(i)
            strippedLyrics = lyricsItem.replace("\${R=}","")
        } else if (lyricsItem.contains("\${R!}")) {
            if (stanzaNumber == 1)
                defineRefrainTo(i)
            else defineRefrainMaxStanza(i)
            strippedLyrics = lyricsItem.replace("\${R!}","")
        } else strippedLyrics = lyricsItem

        stanzaLyrics[i].setLyrics(stanzaNumber, strippedLyrics)
    }

    private fun appendLyricsItem(stanzaNumber: Int, i: Int, lyricsItem: String) {
        // should not add after the last
        if (stanzaLyrics.size > i)
            stanzaLyrics[i].appendDSLyrics(stanzaNumber, lyricsItem)
    }

    /**
     * Example: with size 2 and index 4, blanks are added at 2 and 3, then the element at 4. An
     * index below the size replaces the existing element.
     */
    fun MutableList<POneVoiceNote>.addWithPadding(index: Int, element: POneVoiceNote) {
        if (index < this.size)
            this[index] = element
        else {
            repeat(index - this.size) { this.add(POneVoiceNote()) }
            this.add(element)
        }
    }
}
