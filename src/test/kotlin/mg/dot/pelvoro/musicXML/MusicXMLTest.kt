/*
 * Checks the MusicXML-to-solfa conversion by reading what it prints to standard output. One test
 * serves a small two-voice score to MusicXML under a bundled name and compares the printed M0, U0
 * and N lines. The other fills a SolfaXML directly and looks for its note line. In both tests,
 * output is captured by swapping System.out and restoring it in a finally block.
 */
package mg.dot.pelvoro.musicXML

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.di.DesktopFileRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MusicXMLTest {
    // D major, 3/4, divisions 8 (a quarter lasts 8), two voices: p, D E F# over A3 | diminuendo, A half over D,
    // D.C., a rest over C#.
    private val score = """
        <?xml version="1.0" encoding="UTF-8"?>
        <score-partwise version="3.1">
          <work><work-title>Test</work-title></work>
          <identification><creator type="composer">C</creator><creator type="lyricist">L</creator></identification>
          <part-list><score-part id="P1"><part-name>S</part-name></score-part></part-list>
          <part id="P1">
            <measure number="1">
              <attributes><divisions>8</divisions><key><fifths>2</fifths></key><time><beats>3</beats><beat-type>4</beat-type></time></attributes>
              <direction><direction-type><dynamics><p/></dynamics></direction-type></direction>
              <note><pitch><step>D</step><octave>4</octave></pitch><duration>8</duration><voice>1</voice></note>
              <note><pitch><step>E</step><octave>4</octave></pitch><duration>8</duration><voice>1</voice></note>
              <note><pitch><step>F</step><alter>1</alter><octave>4</octave></pitch><duration>8</duration><voice>1</voice></note>
              <backup><duration>24</duration></backup>
              <note><pitch><step>A</step><octave>3</octave></pitch><duration>24</duration><voice>2</voice></note>
            </measure>
            <measure number="2">
              <direction><direction-type><wedge type="diminuendo"/></direction-type></direction>
              <note><pitch><step>A</step><octave>4</octave></pitch><duration>16</duration><voice>1</voice></note>
              <direction><direction-type><words>D.C.</words></direction-type></direction>
              <note><rest/><duration>8</duration><voice>1</voice></note>
              <backup><duration>24</duration></backup>
              <note><pitch><step>D</step><octave>4</octave></pitch><duration>16</duration><voice>2</voice></note>
              <note><pitch><step>C</step><alter>1</alter><octave>4</octave></pitch><duration>8</duration><voice>2</voice></note>
            </measure>
          </part>
        </score-partwise>
    """.trimIndent()

    @Test
    fun startConvertsTheScoreThroughTheStylesheetToSolfaText() {
        // The score is served under the bundled name; the stylesheet is the shipped one.
        val repository = object : FileRepository by DesktopFileRepository() {
            // Only the score's path is replaced; any other path, such as the stylesheet, goes to
            // the real repository.
            override suspend fun readFileContent(filePath: String): String =
                if (filePath == "assets://ews-89.xml") score else DesktopFileRepository().readFileContent(filePath)
        }
        val printed = ByteArrayOutputStream()
        val console = System.out
        // Autoflush is on, so each printed line reaches the buffer at once, which the polling loop
        // relies on.
        System.setOut(PrintStream(printed, true))
        try {
            // Nothing is returned to wait on, so the loop below polls the captured text for an N1
            // line, for up to 20 s.
            MusicXML(repository) // its start launches the conversion, as App's injection does
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end && !printed.toString().contains(Regex("N1:.*\n"))) Thread.sleep(50)
        } finally {
            // Restores the console even when the wait throws, so later output goes to the screen
            // again.
            System.setOut(console)
        }
        // Keeps only the header, template and note lines; any other printed text is ignored.
        val lines = printed.toString().lines().filter { it.matches(Regex("[MUN]\\d:.*")) }
        // Two sharps give c:D. With divisions 8, a duration of 8 prints as 4 and 16 as 8. The p,
        // diminuendo and D.C. directions become markers before the cell they precede. Voice 1
        // reads D E F# A rest as d r m s z, and voice 2 holds A3 for three beats as "s,--" before
        // D and C#.
        assertEquals(
            listOf(
                "M0:|t:Test|h:C|a:L|c:D|m:3/4",
                "U0:z0:\\$\\{p\\}444\\$\\{>\\}8\\$\\{DC\\}4",
                "N1:drmsz",
                "N2:s,--dt,",
            ),
            lines,
            printed.toString()
        )
    }

    @Test
    fun aSingleVoiceScoreWritesItsNoteLine() {
        val solfaXML = SolfaXML()
        solfaXML.addNote(1, 0, 8, "d")
        solfaXML.addNote(1, 8, 8, "r")
        val printed = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(printed, true))
        try {
            solfaXML.toSolfa(16, 16)
        } finally {
            System.setOut(console)
        }
        assertTrue(printed.toString().lines().contains("N1:dr"), printed.toString())
    }
}
