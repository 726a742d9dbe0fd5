/*
 * Solfa's companion object holds a single mutable file name plus Regex patterns and string lists
 * that are built once, when the class is first loaded, and can then be shared by every caller. The
 * patterns match the note letters d, r, m, f, s, l and t with optional ^ prefixes, # or b
 * accidentals and ' or , marks. Others match parenthesis shifts, brace blocks and DC markers.
 * Because currentFile is one shared var, it can hold only one file name at a time.
 */
package mg.dot.pelvoro.solfa

class Solfa {
    companion object {
        /** Mutable conversion context for the file currently being converted. */
        var currentFile: String = ""

        /** Pre-compiled regex patterns for transform instructions (avoids re-compilation per line). */
        val REGEX_SHIFT_PAREN_UPWARD = Regex("""\)\+(\d+)""")
        /**
         * Works like the upward pattern but for ')-+', so ')-+3' captures '3'.
         */
        val REGEX_SHIFT_PAREN_DOWNWARD = Regex("""\)-\+(\d+)""")
        val REGEX_COLLAPSE_PARENS_OPEN = Regex("""\(\s+\{\{\}""")
        val REGEX_COLLAPSE_PARENS_CLOSE = Regex("""\s+\)""")
        val REGEX_SINGLETON_PAREN = Regex("""\(([^\s]+)\)""")
        val REGEX_SHIFT_COMMA_UPWARD = Regex("""\,\+(\d+)""")
        /**
         * The lazy quantifier stops at the first closing tilde, so '~a~ ~b~' gives two matches
         * rather than one.
         */
        val REGEX_TEMPLATE_COMMENT = Regex("""~(.*?)~""")
        val REGEX_REPETITION = Regex("""x(\d+)""")
        val REGEX_PARSE_META = Regex("""\{\{\{/(.*?)/\}\}\}""")
        val REGEX_LYRICS_COMMENT = Regex("""\{.*?\}""")
        /**
         * Because of \b, the x must begin a word: 'x 2' matches, but the x in 'max2' does not.
         */
        val REGEX_LYRICS_REPETITION = Regex("""\s*\bx\s*(\d+)\s*""")
        val REGEX_VOWELS_STAGE1 = Regex("""(?<=[aeiouàéÉèÈ])\^""")          // ^ after vowel
        val REGEX_VOWELS_STAGE2 = Regex("(?<=[aeiouàéÉèÈ])(?![aeiouàéÉèÈ\\-]|\$)") // non-vowel after vowel
        val REGEX_VOWELS_STAGE3 = Regex("(?<!^)(?<![àéÉèÈaeiou\\-])(\\^)")   // ^ after non-vowel
        val REGEX_MALAGASY_MN = Regex("mn\\^")
        val REGEX_MALAGASY_MN_STAGE2 = Regex("\\^")
        /**
         * This matches only innermost parentheses with nothing nested inside them, so in '(a(b))'
         * it finds '(b)'.
         */
        val REGEX_PAREN_RECURSIVE = Regex("""\([^()]*\)""")
        val REGEX_COMMENT = Regex("""(_.*?_)""")
        val REGEX_STRIP_DC = Regex(""",\s*DC""")
        /**
         * Every quantifier is lazy, so trailing marks are left out: '^d'' matches only '^d'.
         */
        val REGEX_NOTE_TOADD = Regex("""(\^*?[#b]*?[dr\(mfslt]\)*?[',]*?)""")
        val REGEX_NOTE_TODROP = Regex("""(\^*?[dr\(mfslt,\)]+)""")
        val REGEX_NOTE_SPLIT = Regex("[',]")
        val REGEX_DC_REFRAIN = Regex("""\bDC\b""")
        val REGEX_D_BLOCK = Regex("""\bD\{.*?}""")
        val REGEX_OVERRIDE_TOKEN = Regex("""""")
        val REGEX_VOICE_MARKER = Regex("""( (P:)|(V:))(.+) [:|]""")
        /**
         * These are compared as literal strings, not as regexes.
         */
        val KEEP_MARKERS = listOf("[2", "[1", "(1/2:2/3:2", "(1/2:2/3:3", "(2/3:", "(3/2:")
        val REGEX_TARGET_CHAR = Regex("[dr\\(mfslt]\\)|\\^|[#b]")
        val REGEX_SPLIT_BRACE = Regex("""\}""")
        /**
         * The $ anchor means only a note at the very end of the string matches, so 'x ^s#''
         * captures '^', 's', '#' and '''.
         */
        val REGEX_ANCHOR_NOTE = Regex("""(\^?)([dmrftslt\(])([#b]?)([',]*)$""")
        val REGEX_NOTA_NOTE = Regex("""(\^{0,2})([dmrfstl])([#b,']?)([,']{0,2})""")
        val REGEX_NOTE_W_OCT = Regex("""""")
        val REGEX_INSERT_Z = Regex("""\+""")
        val REGEX_ANCHOR_SUFFIX = Regex("""(^.*['\),]$)""")
        val REGEX_BRACES_CONTENT = Regex("""(\{(.*?)\})""")
        val REGEX_NOTE_OCTAVE = Regex("""(["\\'\)]*)([dmrftslt\(]{1,2})([#b]*?)(///*?)""")
        val REGEX_OVERRIDE = Regex("""@([dmfslt\(y])\)?([',])?:([\^\),']*?)\]""")
        val REGEX_VOICE_OVERRIDE = Regex("""""")
        val REGEX_ADD_HYPHENS1 = Regex("""__""")
        val REGEX_ADD_HYPHENS2 = Regex("""_-""")
        val REGEX_ADD_HYPHENS3 = Regex("""__""")
        val REGEX_SILENT_DUR = Regex("""""")

        //Regex for extract the key
        val validKeys = listOf(
            "C", "G", "D", "A", "E", "B", "F#", "C#",
            "F", "Bb", "Eb", "Ab", "Db", "Gb", "Cb"
        )
        val REGEX_KEY = Regex("""M:(.*?) ||""")
    }

    /** Grouping layout of a measure: notes per group, groups per segment and segment count. */
    private data class MeasurePattern(
        val groupSize: Int,
        val groupsPerSegment: Int,
        val segments: Int
    )
}
