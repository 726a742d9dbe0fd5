/*
 * Imports a bundled MusicXML score in the background and feeds it, note by note, into a SolfaXML
 * builder. load reads the score and an XSL stylesheet through the file repository, transforms the
 * score, decodes the result into MXScorePartwise and walks parts, measures and notes.
 * processDirection turns direction elements into short marker strings that collect in
 * dollarMarkers until the next sounding note takes them. A time pointer tracks each note's start
 * within its part and is moved by backup, forward, chord and note durations.
 */
package mg.dot.pelvoro.musicXML

import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.modules.SerializersModule

import mg.dot.pelvoro.FileRepository

import nl.adaptivity.xmlutil.serialization.XML

/**
 * Constructing an instance starts the import at once; the repository is only read inside load.
 */
class MusicXML(
    private val fileRepository: FileRepository,
) {
    val module = SerializersModule {
    }
    val xml = XML(module) {
        defaultPolicy {
            // Elements not modelled by the MX classes are skipped instead of failing the decode.
            ignoreUnknownChildren()
        }
    }
    /**
     * Markers gathered since the last added note; addNote receives this list and the field is then
     * pointed at a new one.
     */
    var dollarMarkers: MutableList<String> = mutableListOf()
    /**
     * Stays empty until load has finished the transformation.
     */
    var xmlString: String = ""

    init {
        // Background scope on the default dispatcher; the launched job imports the bundled score.
        val parseScope = CoroutineScope(Dispatchers.Default)
        // The job is neither kept nor joined, so callers cannot wait for it, and both public
        // fields may still be unset when read.
        parseScope.launch {
            load()
        }
    }

    /**
     * One direction type can add several markers, in this order: words, segno, wedge, dynamics,
     * bracket.
     */
    fun processDirection(dir: MXDirection) {
        dir.directionType.forEach { directionType ->
            if (directionType.words != null) {
                // Removing dots lets "D.C. al Fine" become "DC al Fine" and pass the prefix test;
                // that test is case-sensitive.
                val daCapo = directionType.words.replace(".", "")
                if (daCapo.startsWith("DC") || daCapo.startsWith("DS")) {
                    dollarMarkers.add(daCapo)
                } else {
                    // Only this check ignores case, so "Rit." is stored as "Rit" with its case
                    // kept.
                    val daCapo2 = daCapo.lowercase(Locale.getDefault())
                    if (daCapo2.startsWith("rit")) {
                        dollarMarkers.add(daCapo)
                    }
                }
            }
            if (directionType.segno != null) {
                dollarMarkers.add("$")
            }
            if (directionType.wedge != null) {
                // Wedge types other than these three add nothing.
                when (directionType.wedge.type) {
                    "diminuendo" -> {
                        dollarMarkers.add(">")
                    }
                    "stop" -> {
                        dollarMarkers.add("=")
                    }
                    "crescendo" -> {
                        dollarMarkers.add("<")
                    }
                }
            }
            if (directionType.dynamics.isNotEmpty()) {
                // Each dynamics entry yields at most one marker; if several fields are set, the
                // earliest check wins, so p is chosen over f.
                directionType.dynamics.forEach {
                    if (it.p != null) {
                        dollarMarkers.add("p")
                    } else if (it.pp != null) {
                        dollarMarkers.add("pp")
                    } else if (it.ppp != null) {
                        dollarMarkers.add("ppp")
                    } else if (it.pppp != null) {
                        dollarMarkers.add("pppp")
                    } else if (it.ppppp != null) {
                        dollarMarkers.add("ppppp")
                    } else if (it.pppppp != null) {
                        dollarMarkers.add("pppppp")
                    } else if (it.f != null) {
                        dollarMarkers.add("f")
                    } else if (it.ff != null) {
                        dollarMarkers.add("ff")
                    } else if (it.fff != null) {
                        dollarMarkers.add("fff")
                    } else if (it.ffff != null) {
                        dollarMarkers.add("ffff")
                    } else if (it.fffff != null) {
                        dollarMarkers.add("fffff")
                    } else if (it.ffffff != null) {
                        dollarMarkers.add("ffffff")
                    } else if (it.mp != null) {
                        dollarMarkers.add("mp")
                    } else if (it.mf != null) {
                        dollarMarkers.add("mf")
                    } else if (it.sf != null) {
                        dollarMarkers.add("sf")
                    } else if (it.sfp != null) {
                        dollarMarkers.add("sfp")
                    } else if (it.sfpp != null) {
                        dollarMarkers.add("sfpp")
                    } else if (it.fp != null) {
                        dollarMarkers.add("fp")
                    } else if (it.rf != null) {
                        dollarMarkers.add("rf")
                    } else if (it.rfz != null) {
                        dollarMarkers.add("rfz")
                    } else if (it.sfz != null) {
                        dollarMarkers.add("sfz")
                    } else if (it.sffz != null) {
                        dollarMarkers.add("sffz")
                    } else if (it.fz != null) {
                        dollarMarkers.add("fz")
                    } else if (it.n != null) {
                        dollarMarkers.add("n")
                    } else if (it.sfzp != null) {
                        dollarMarkers.add("sfzp")
                    }
                }
            }
            // The contains test already rejects a missing bracket or any other type, so each case
            // reaching the when adds a marker.
            if (listOf("start", "stop").contains(directionType.bracket?.type)) {
                when (directionType.bracket?.type) {
                    "start" -> {
                        dollarMarkers.add("B[")
                    }
                    "stop" -> {
                        dollarMarkers.add("B]")
                    }
                }
            }
        }
    }
    /**
     * Exceptions from reading the files or from the transformation are thrown before the try and
     * are not caught here.
     */
    suspend fun load(){
        val xmlContent = fileRepository.readFileContent("assets://ews-89.xml")
        val xslContent = fileRepository.readFileContent("assets://timepart.xsl")
        xmlString = performXsltTransformation(xmlContent, xslContent)
        val solfaXML = SolfaXML()
        try {
            val xmlObject = xml.decodeFromString<MXScorePartwise>(xmlString)
            // Key, tuplet, chord and previous-duration state carry over from one part to the next;
            // only the pointers reset per part.
            var keyFifths = 0
            var measureLength = 0
            var numPart = 0
            var timePointer = 0
            var maxTimePointer = 0
            var firstMeasureLength = 0
            var timeModificationCounter = 0
            var chordVoiceStep = 0
            var previousDuration = 0
            var composer = ""
            var lyricist = ""
            // Falls back to the work number; the title may still be null when passed to setMeta.
            var title = xmlObject.work?.workTitle ?: xmlObject.work?.workNumber
            xmlObject.identification?.creator?.forEach {
                if (it.type == "lyricist")
                    lyricist = it.content ?: ""
                if (it.type == "composer")
                    composer = it.content ?: ""
            }
            // A composer credit is used only when the identification block named no composer.
            val composers = xmlObject.credit.filter { it.creditType == "composer" }
            if (composers.isNotEmpty() && composer=="") {
                composer = composers[0].creditWords?.content ?: ""
            }
            solfaXML.setMeta("t", title)
            solfaXML.setMeta("h", composer)
            solfaXML.setMeta("a", lyricist)

            xmlObject.part.forEach { part ->
                numPart++
                var previousMeasureCursor = 0
                // Each part restarts at time zero, so the measureLength passed to toSolfa comes
                // from the last part only.
                maxTimePointer = 0
                measureLength = 0

                part.measure.forEach { measure ->
                    timePointer = maxTimePointer
                    // With a one-unit pickup and then four-unit measures, measure two gives
                    // measureLength 1 and firstMeasureLength 1, and measure three raises
                    // measureLength to 4 while firstMeasureLength stays 1.
                    measureLength = max(measureLength, timePointer - previousMeasureCursor)
                    if (previousMeasureCursor == 0 && measureLength != 0)
                        firstMeasureLength = measureLength
                    previousMeasureCursor = timePointer
                    if (measure.attributes?.key?.fifths != null)
                        keyFifths = measure.attributes.key.fifths
                    solfaXML.setKeyFifths(keyFifths)
                    // Beats and beat type are null for measures that carry no time element.
                    solfaXML.setMeasure(measure.attributes?.time?.beats, measure.attributes?.time?.beatType)
                    // The first matching branch wins: a direction, then a backup, then a forward,
                    // then a sounding note.
                    measure.note.forEach { note ->
                        if (note.direction != null) {
                            processDirection(note.direction)
                        } else if (note.backupDuration != null) {
                            timePointer -= note.backupDuration
                        } else if (note.forwardDuration != null) {
                            timePointer += note.forwardDuration
                        } else if (note.grace == null && note.cue == null) {
                            val duration = note.duration
                            val voice = note.voice ?: 1
                            // Odd voices map to 1 and even voices to 2: voice 3 gives 1, voice 4
                            // gives 2.
                            val scoreVoice = 2 - (voice % 2)
                            if (note.chord == null) {
                                chordVoiceStep = 0
                            } else {
                                // A chord tone steps back by the previous note's duration to start
                                // with it, and each extra tone takes the next voice: three tones
                                // in voice 1 use voices 1, 2 and 3.
                                timePointer -= previousDuration
                                chordVoiceStep++
                            }
                            previousDuration = duration ?: 0
                            var xbeam: MXBeam? = null
                            // Only the number-1 beam level is handed on.
                            if (note.beam?.number == 1) {
                                xbeam = note.beam
                            }
                            // Only 3:2 triplets are counted: the first note sets the counter to 3
                            // and calls setTuplet once, and each note takes one off, so after
                            // three notes the next triplet note opens a new group.
                            if (note.timeModification?.actualNotes == 3 && note.timeModification.normalNotes == 2) {
                                if (timeModificationCounter == 0) {
                                    timeModificationCounter += note.timeModification.actualNotes
                                    solfaXML.setTuplet(true)
                                }
                                timeModificationCounter -= 1
                            }
                            // Unpitched notes, rests and notes without pitch all become "z".
                            val pitch = when {
                                note.unpitched != null -> {
                                    "z"
                                }

                                note.rest != null -> {
                                    "z"
                                }

                                note.pitch != null -> {
                                    // The key used is the one set by setKeyFifths at the start of
                                    // this measure.
                                    note.pitch.toKey(solfaXML.currentKey, numPart)
                                }

                                else -> {
                                    "z"
                                }
                            }
                            solfaXML.addNote(
                                scoreVoice + chordVoiceStep,
                                timePointer,
                                duration ?: 0,
                                pitch,
                                numPart,
                                xbeam,
                                dollarMarkers
                            )
                            note.lyric.forEach {
                                solfaXML.addLyrics(
                                    timePointer,
                                    it
                                )
                            }
                            // A new list leaves the markers just passed attached to that note.
                            dollarMarkers = mutableListOf()
                            timePointer += duration ?: 0
                            // Tracks the furthest end time in the part, which becomes the next
                            // measure's start.
                            if (maxTimePointer < timePointer) {
                                maxTimePointer = timePointer
                            }
                        }
                    }
                }
            }
            // Runs only when decoding and the walk finished without an exception.
            solfaXML.toSolfa(measureLength, firstMeasureLength)
        } catch (e: java.lang.Exception) {
            // Only the message is printed; no solfa output is produced.
            println(e.message.toString())
        }
    }
}
