package mg.dot.pelvoro.solfa

import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.midi.MidiPitch
import mg.dot.pelvoro.provideSettings
import unnamed.SharedScreenModel

class Solfa(
    val sharedScreenModel: SharedScreenModel,
    internal val fileRepository: FileRepository,
) {
    private val templates: MutableList<PTemplate> = ArrayList()

    private val voiceNotes: MutableList<POneVoiceNote> = ArrayList()
    private val stanzaLyrics: MutableList<POneStanzaLyrics> = ArrayList()

    private val stanzaTexts: MutableMap<Int, MutableList<String>> = LinkedHashMap()
    private val unparsedNote: MutableList<String> = ArrayList()

    private val voiceMarkers: MutableMap<Int, MutableMap<Int, String>> = LinkedHashMap()
    private var refrainBeginsAt = -1
    private var refrainEndsAt = -1
    private var refrainMaxStanza = -1

    private val pitches: MutableList<MidiPitch> = ArrayList()
    private val globalDComments: MutableList<String> = ArrayList()

    companion object {
        // REGEX_INSERT_Z lists these same four characters in its class, so change both together.
        const val DELIM = "/:!|"

        // Held in the companion, so one value is shared by every Solfa instance.
        private var currentFile = ""

        private val REGEX_SHIFT_PAREN_UPWARD = Regex("([^a-yA-Y\\(\\[]+)([\\)\\]])")
        private val REGEX_SHIFT_PAREN_DOWNWARD = Regex("([\\(\\[])([^a-yA-y\\)\\]]+)")
        private val REGEX_COLLAPSE_PARENS_OPEN = Regex("([\\(\\[])[\\(\\[]+")
        private val REGEX_COLLAPSE_PARENS_CLOSE = Regex("([\\)\\]])[\\)\\]]+")
        // Matches a bracket pair holding at most one character plus an optional 1–3 superscript or
        // subscript digit, e.g. "(d)" or "()".
        private val REGEX_SINGLETON_PAREN =
            Regex("[\\(\\[](.[\u00B9\u00B2\u00B3\u2081\u2082\u2083]?)?[\\)\\]]")
        private val REGEX_SHIFT_COMMA_UPWARD = Regex("([^a-zA-Z]+)([',])")

        private val REGEX_TEMPLATE_COMMENT = Regex("(\\\$[A-Z]|\\\$\\{[^\\}]*\\})")

        // The atomic group keeps every trailing octave mark with the note, so the count is only
        // the digits after them: "d'3" gives note "d'" and count "3". The count never starts with
        // 0.
        private val REGEX_REPETITION =
            Regex("([zwdrmfslt-](?>[',]*))([1-9][0-9]*)", RegexOption.IGNORE_CASE)

        private val REGEX_PARSE_META = Regex("\\|(?=[a-z]:)")

        private val REGEX_LYRICS_COMMENT = Regex("\\\$\\{([^\\}][^:]*:([^\\}]*))\\}")

        private val REGEX_LYRICS_REPETITION = Regex("_(\\d+)")

        private val REGEX_VOWELS_STAGE1 =
            Regex("[aeiouy\u00F2\u00E0\u00E9\u00EC\u1EF3](?![,;\\.\\-:!\\?\\}\u00BB_\"]*([ aeiouy\u00F2\u00E0\u00E9\u00EC\u1EF3/]|_[1-9]))", RegexOption.IGNORE_CASE)
        private val REGEX_VOWELS_STAGE2 =
            Regex("(?<=[aeiouy\u00F2\u00E0\u00E9\u00EC\u1EF3])_([,;\\.\\-:!\\?\\}\u00BB_\"]+)", RegexOption.IGNORE_CASE)
        private val REGEX_VOWELS_STAGE3 =
            Regex("_([\\?\\!:,;\\.\u00BB\\)]+|(\\\$\\{[^\\}]*\\})+)")
        private val REGEX_MALAGASY_MN =
            Regex("([aeio])_([nm])([tdjkbp])")

        private val REGEX_MALAGASY_MN_STAGE2 = Regex("_([mn])-")

        // One match joins one nested pair into its enclosing open paren, so deeper nesting needs
        // repeated passes.
        private val REGEX_PAREN_RECURSIVE = Regex("(\\([^\\(\\)]*)\\(([^\\)]*)\\)")

        private val REGEX_COMMENT = Regex("\\\$\\{[^\\}]*\\}")

        private val REGEX_STRIP_DC = Regex("\\\$\\{D[^:]*:[^\\}]*\\}")

        private val REGEX_NOTE_TOADD = Regex(
            "([drmfsltz][ia]?|[\u2015])([\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074',]*)>([drmfsltz][ia]?|[\u2015])([\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074',]*)"
        )

        private val REGEX_NOTE_TODROP =
            Regex(
                "([drmfsltz][ia]?|[\u2015])([\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074',]*)<"
            )

        private val REGEX_NOTE_SPLIT =
            Regex("\\\$\\{[Ss]:([^\\}]+)\\}([drmfsltDRFSTz][,']*)")

        // Without DOT_MATCHES_ALL the captured text stays on one line, and the lazy group stops at
        // the first following "}".
        private val REGEX_DC_REFRAIN =
            Regex("\\\$\\{R=\\}\\\$\\{D:(.*?)\\}")

        // DOT_MATCHES_ALL lets a block span lines. The lazy body pairs each "${D=}" with the
        // nearest following "${D!}".
        private val REGEX_D_BLOCK =
            Regex("\\\$\\{D=\\}(.*?)\\\$\\{D!\\}", RegexOption.DOT_MATCHES_ALL)

        private val REGEX_OVERRIDE_TOKEN = Regex("\\\$\\{O:\\d+\\}")

        private val REGEX_VOICE_MARKER =
            Regex("\\\$\\{v:([^\\}]+)\\}")

        private val KEEP_MARKERS = listOf("\${L}", "\$T")

        // The lazy body makes "${a}${b}" two tokens. A bare "$" takes exactly one following
        // character, as in "$T".
        private val REGEX_TARGET_CHAR =
            Regex("\\\$\\{.*?\\}|\\\$.")

        private val REGEX_SPLIT_BRACE =
            Regex("<\\s*\\{[^\\}]*\\}")

        private val REGEX_ANCHOR_NOTE =
            Regex("#[drmfsltDRFSTz][',]*")

        private val REGEX_NOTA_NOTE =
            Regex("[^drmfsltDRFSTzw]")

        private val REGEX_NOTE_W_OCT =
            Regex("([drmfsltDRFSTzw])([,']*)(\\d+)")

        // The lookahead leaves the second delimiter unconsumed, so in a run like "|:|" both the
        // first and the second character match.
        private val REGEX_INSERT_Z =
            Regex("[/:!|](?=[/:!|])")

        private val REGEX_ANCHOR_SUFFIX = Regex("^[drmfslt]")

        private val REGEX_BRACES_CONTENT = Regex("\\{([^\\}]+)\\}")
        private val REGEX_NOTE_OCTAVE =
            Regex("([drmfsltDRFSTz])([,']*)")

        private val REGEX_OVERRIDE = Regex("\\\$\\{O:(\\d+)\\}")

        private val REGEX_VOICE_OVERRIDE = Regex("v(\\d+):(.*)")

        private val REGEX_ADD_HYPHENS1 = Regex("(?<![\\?:,\\.; ])_")
        private val REGEX_ADD_HYPHENS2 = Regex("_-(?=_)")
        private val REGEX_ADD_HYPHENS3 = Regex("_\$")

        private val REGEX_SILENT_DUR = Regex("z([^:]):")

        // Longest keys first, so the alternation in REGEX_KEY prefers the longer match
        private val validKeys =
            Transpose.keyToNumber.sortedWith(Comparator { a, b ->
                b.length.compareTo(a.length)
            })

        // Group 1 is the key and group 2 the optional minor "m". IGNORE_CASE also accepts "M".
        private val REGEX_KEY =
            Regex(
                "\\b(" + validKeys.joinToString("|") + ")(m)?\\b",
                RegexOption.IGNORE_CASE
            )
    }

    private var currentJob: Job? = null
    /**
     * SupervisorJob keeps a failed child from cancelling the scope or its siblings.
     */
    private val solfaScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var nextTIndex = -1
    var nextNIndex = -1
    var nextLIndex = -1
    var inGroup = false
    var templateString = ""

    private val meta: MutableMap<String, String> = LinkedHashMap()
    private val lyricsComment: MutableList<String> = ArrayList()
    private val prefs: Settings = provideSettings()

    private val measurePatterns =
        mapOf(
            "2" to MeasurePattern(4, 2, 2),
            "3" to MeasurePattern(3, 2, 2),
            "4" to MeasurePattern(4, 4, 2),
            "6" to MeasurePattern(6, 1, 2),
            "12" to MeasurePattern(12, 1, 2),
        )

    private var smartLyricsType = "L"

    /**
     * Text outside the matches is kept unchanged.
     */
    fun parseNoteSplit(input: String): String =
        REGEX_NOTE_SPLIT.replace(input) { parseNoteSplitMatch(it) }

}
