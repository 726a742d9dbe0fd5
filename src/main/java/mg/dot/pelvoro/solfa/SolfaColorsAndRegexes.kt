/*
 * Declares shared colors and precompiled regular expressions for reading solfa text; building each
 * pattern once at top level avoids recompiling it on every match.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.ui.graphics.Color

@Suppress("unused")
val FEUFAROO_TRIOLET_COLOR = Color.DarkGray

@Suppress("unused")
val FEUFAROO_KEY_CHANGE_COLOR: Color = Color.Blue

/**
 * Matches one or more digit runs that each end in a dot, such as "1.2.".
 */
internal val REGEX_CLEAN_PREFIX = "(\\d+\\.)+".toRegex()

internal val BRACKETS_REGEX = Regex("[\\(\\)\\[\\]]")

/**
 * Matches two notes, each introduced by ">" and followed by optional octave marks; groups 1 to 4
 * capture each note and its marks separately.
 */
internal val MODULATION_REGEX = Regex(">([drmfslt][ia]?)([₄₃₂₁¹²³⁴',]*)>([drmfslt][ia]?)([₄₃₂₁¹²³⁴',]*)")
/**
 * Uses only lookarounds, so a split keeps every colon, bar, bullet or whitespace character as its
 * own token.
 */
internal val MOD_TOKEN_SPLIT_REGEX = Regex("(?<=[:|•\\s])|(?=[:|•\\s])")

internal val musicForPtSerifBIRegex = Regex(
    "^(Largh\\.|Grave|Largo|Lento|Adagio|And\\.|Andantino|Mod\\.|" +
            "Moderato|Alleg\\.|All\\.|Viv\\.|Vivacissimo|" +
            "Presto|Prestiss\\.|accel\\.|rit\\.|rall\\." +
            "|riten\\.|string\\.|allarg\\.|a tempo|Tempo I|" +
            "rubato|meno mosso|più mosso|cres\\.|<|decresc\\.|dim\\.|>|" +
            "rfz|fp|pf|sub\\.p|sub\\.f)", RegexOption.IGNORE_CASE
)

/**
 * Anchored at both ends, so the whole token must be letters among m, f and p, or one of the listed
 * forms, in any case.
 */
internal val musicForEmmentRegex = Regex(
    "^(?:[mfp]+|sfz|sf|fz|rfz)$", RegexOption.IGNORE_CASE
)
