/*
 * Adapts HarmonicAnalyzer.semitoneToDegreeStr into a plain (Int) -> String function value.
 */
package mg.dot.pelvoro.solfa

private class SemitoneDegreeFunction(private val receiver: HarmonicAnalyzer) : (Int) -> String
{
    override fun invoke(semitone: Int): String {
        return receiver.semitoneToDegreeStr(semitone)
    }

}
