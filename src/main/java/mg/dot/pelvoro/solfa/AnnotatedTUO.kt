/*
 * Turns one voice's sol-fa string into display text plus a list of bracket underline spans. The
 * init block walks the string once, dropping bracket characters and '>' and appending every other
 * character to finalText, while the toggle methods open or close an UnderlineSpec at the current
 * text index. Open-bracket state sits in the companion lists, indexed by voice number, so a
 * bracket still open for a voice makes the next instance for that voice start with a span at -1.
 */
package mg.dot.pelvoro.solfa

class AnnotatedTUO(originalString: String, val voiceNumber: Int) {

    var finalText: String = ""
    var underlineSpec: MutableList<UnderlineSpec> = mutableListOf()

    private fun toggleInRoundParen(voiceNumber: Int, value: Boolean, x: Int) {

        // Opening is ignored while either bracket kind is already open for this voice, and closing
        // is ignored unless a round bracket is open.
        if (value && ((inRoundParen.size > voiceNumber && inRoundParen[voiceNumber]) || (inSquareParen.size > voiceNumber && inSquareParen[voiceNumber])))
            return
        else if (!value && (inRoundParen.size <= voiceNumber || !inRoundParen[voiceNumber]))
            return

        while (inRoundParen.size <= voiceNumber)
            inRoundParen += false

        val newParen = value && !inRoundParen[voiceNumber]
        inRoundParen[voiceNumber] = value
        if (value)
            underlineSpec += UnderlineSpec(x, LineType.ROUND, newParen)
        else
            underlineSpec.lastOrNull()?.run {
                y = x
            }
    }

    private fun toggleInSquareParen(voiceNumber: Int, value: Boolean, x: Int) {

        if (value && ((inRoundParen.size > voiceNumber && inRoundParen[voiceNumber]) || (inSquareParen.size > voiceNumber && inSquareParen[voiceNumber])))
            return
        else if (!value && (inSquareParen.size <= voiceNumber || !inSquareParen[voiceNumber]))
            return

        while (inSquareParen.size <= voiceNumber)
            inSquareParen += false

        val newParen = value && !inSquareParen[voiceNumber]
        inSquareParen[voiceNumber] = value
        if (value)
            underlineSpec += UnderlineSpec(x, LineType.SQUARE, newParen)
        else
            underlineSpec.lastOrNull()?.run {
                y = x
            }
    }

    companion object {
        // Open-bracket state per voice, carried over from one instance to the next
        var inRoundParen: MutableList<Boolean> = mutableListOf()
        var inSquareParen: MutableList<Boolean> = mutableListOf()
    }

    init {
        // Voice numbers of zero or below skip all processing and leave finalText empty.
        if (voiceNumber > 0) {

            // Holds the index of the last character written to finalText, so -1 means nothing
            // written yet.
            var x = -1

            if (inRoundParen.size > voiceNumber && inRoundParen[voiceNumber])
                underlineSpec += UnderlineSpec(-1, LineType.ROUND)

            if (inSquareParen.size > voiceNumber && inSquareParen[voiceNumber])
                underlineSpec += UnderlineSpec(-1, LineType.SQUARE)

            originalString.forEach {
                when (it) {
                    '(' -> {
                        toggleInRoundParen(voiceNumber, true, x)
                    }
                    ')' -> {
                        toggleInRoundParen(voiceNumber, false, x)
                    }
                    '[' -> {
                        toggleInSquareParen(voiceNumber, true, x)
                    }
                    ']' -> {
                        toggleInSquareParen(voiceNumber, false, x)
                    }
                    '>' -> {}
                    else -> {
                        x += 1
                        finalText += it
                        if (it in "drmfslt-\u2015".toList()) {
                            val l = underlineSpec.lastOrNull()
                            // A last spec whose okX is false has its x moved to the index of this
                            // note letter, dash or bar.
                            if (l != null && !l.okX) {
                                l.okX = true
                                l.x = x
                            }
                        }
                    }
                }
            }
        }
    }
}
