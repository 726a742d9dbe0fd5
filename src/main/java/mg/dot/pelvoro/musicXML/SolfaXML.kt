/*
 * Collects notes, beams, markers and lyrics read from MusicXML into a list of time slices (tuo),
 * then prints them as solfa text. addNote finds the slice that covers a time point and splits it
 * into the part before the note, the note itself and the part after. Any time beyond that slice is
 * added recursively. The pending beam and dollar markers are held in curBeam and curMarkers. They
 * are applied to the next slice that passes through addTuo or editTuoNote, then cleared. toSolfa
 * walks the slices in time order and prints an M line of meta, a U line of durations and N lines
 * of notes.
 */
package mg.dot.pelvoro.musicXML

import kotlin.math.roundToInt

class SolfaXML {
  /**
   * Indexed by keyFifths + 6: 0 fifths gives index 6 ("C"), -1 gives "F", 2 gives "D".
   */
  private val metaC = listOf("Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "Gb", "Db")
  private val meta = mutableMapOf<String, String>()
  var tuo = mutableListOf<SolfaXMLTuo>()
  var currentKey = "C"
  var curBeam: Pair<Int, MXBeam?> = Pair(-1, null)
  var curMarkers: List<String> = mutableListOf()
  var startTuplet = false
  var N = mutableListOf<String>()

  fun setMeta(key: String, value: String?) {
    if (value != null && value != "") {
      meta[key] = value
    }
  }

  fun setTuplet(seton: Boolean = true) {
    startTuplet = seton
  }

  fun setKeyFifths(keyFifths: Int) {
    val i = keyFifths + 6
    currentKey = if (i in metaC.indices) metaC[i] else "C"
    // Only the first key is stored under "c", but currentKey follows every call.
    if (!meta.containsKey("c")) {
      meta["c"] = currentKey
    }
  }

  fun setMeasure(numerator: Int?, denominator: Int?) {
    // Once a measure is stored, a call with no numerator keeps it.
    if (meta["m"] != null && numerator == null) {
      return
    }
    var measure1 = numerator ?: 4
    var measure2 = denominator ?: 4
    // A half-note beat is doubled: 3/2 becomes 6/4, and null arguments give 4/4.
    if (measure2 == 2) {
      measure1 *= 2
      measure2 *= 2
    }
    meta["m"] = "$measure1/$measure2"
  }

  // setTime and add it to tuo
  fun newTuo(newTimeLapse: Int, newDuration: Int): SolfaXMLTuo {
    val tuo = SolfaXMLTuo().setTime(newTimeLapse, newDuration)
    addTuo(tuo)
    return tuo
  }

  fun applyBeam(tuo: SolfaXMLTuo) {
    val voiceNumber = curBeam.first
    if (curBeam.second != null) {
      // Only "begin" and "end" add a marker, but any pending beam is cleared, and a tuplet mark is
      // written only while a beam is pending.
      if (curBeam.second?.content == "begin") {
        tuo.addMarker(curBeam.first, "(")
      }
      if (curBeam.second?.content == "end") {
        tuo.addMarker(curBeam.first, ")")
      }
      if (startTuplet) {
        tuo.addMarker(curBeam.first, "t")
        startTuplet = false
      }
      curBeam = Pair(-1, null)
    }
    if (curMarkers.isNotEmpty()) {
      for (it in curMarkers) {
        // Uses the voice taken before curBeam was reset, so markers follow the beam's voice.
        tuo.addMarker(voiceNumber, "\\$\\{$it\\}")
      }
      curMarkers = mutableListOf()
    }
  }

  // apply the pending beam and markers, then add it to tuo
  fun addTuo(newTuo: SolfaXMLTuo) {
    applyBeam(newTuo)
    tuo.add(newTuo)
  }

  // set the note of the voiceNumber voice
  fun editTuoNote(tuo: SolfaXMLTuo, voiceNumber: Int, note: String) {
    tuo.setNote(voiceNumber, note)
    applyBeam(tuo)
  }

  // splits the tuo covering timePointer around the note; the part beyond that tuo is added recursively
  fun addNote(voiceNumberIn: Int, timePointer: Int, duration: Int, note: String,
              numPart: Int? = 1, beam: MXBeam? = null, dollarMarkers: List<String> = mutableListOf()) {

    if(duration == 0) {
      return
    }

    // Maps part and voice parity to a slot: part 1 voice 1 gives 1, voice 2 gives 2, and part 2
    // voice 1 gives 3. The recursive call keeps the same parity, so its slot does not change.
    val voiceNumber = 2 * ((numPart ?: 1) - 1) + (2 - voiceNumberIn % 2)
    curBeam = Pair(voiceNumber, beam)
    if(curBeam.second != null) {
    }
    curMarkers = dollarMarkers
    // With no covering slice, a new slice of exactly the note's length is made, so duration1 and
    // duration3 are 0.
    val found = tuo.firstOrNull { timePointer >= it.timeLapse && timePointer < it.timeLapse + it.duration }
    val tuo: SolfaXMLTuo = found ?: newTuo(timePointer, duration)

    val tuoEdit: SolfaXMLTuo = tuo

    val lapse1 = tuoEdit.timeLapse
    val lapse2 = timePointer
    val lapse3 = timePointer + duration
    val lapse4 = tuoEdit.timeLapse + tuoEdit.duration
    @Suppress("VARIABLE_WITH_REDUNDANT_INITIALIZER")
    var lapse5 = lapse3

    // Example: a slice 0..8 and a note at 2 of length 10 give duration1 2, duration2 10, duration3
    // -4 and duration4 4. The slice 0..2 is cloned, 2..8 gets the note, and 8..12 is recursed as
    // "-".
    val duration1 = lapse2 - lapse1
    val duration2 = lapse3 - lapse2
    val duration3 = lapse4 - lapse3
    val duration4 = lapse5 - lapse4

    // The part of the tuo before the note keeps its old notes and markers, so the
    // edited remainder must drop them.
    if(duration1 > 0) {
      val newTuo = tuoEdit.clone(lapse1, duration1)
      this.tuo.add(newTuo)
      tuoEdit.resetMarkers()
    }

    if(duration2 > 0) {
      // The edited part never runs past the slice's old end.
      tuoEdit.setTime(lapse2, minOf(lapse3, lapse4) - lapse2)
      if(duration1> 0) {
        // After a split, every voice in the remainder is reset to "-" before the note is set.
        tuoEdit.oneNote.forEachIndexed {
          itVoice, _ -> editTuoNote(tuoEdit, itVoice, "-")
        }
      }
      editTuoNote(tuoEdit, voiceNumber, note)
    }

    if(duration3 > 0) {
      // The tail after the note's end is cloned with the note "-".
      val newTuo = tuoEdit.clone(lapse3, duration3, newNote = "-")
      newTuo.resetMarkers()
      addTuo(newTuo)
    }

    if(duration4 > 0) {
      addNote(voiceNumber, lapse4, duration4, "-", numPart)
    }
  }

  fun addLyrics(timePointer: Int, lyric: MXLyric) {
    // Lyrics attach only to a slice that starts exactly at timePointer; otherwise they are
    // dropped.
    val tuoEdit = tuo.firstOrNull { timePointer == it.timeLapse }
    tuoEdit?.addLyrics(lyric)
  }

  fun toSolfa(measureLength: Int, firstMeasureLength: Int) {
    //Assign voice to part
    val nbVoice = (tuo.getOrNull(0)?.oneNote?.size ?: 1) - 1
    val voiceOrders = MutableList((nbVoice + 1) / 2) { VoiceOrder(2 * it + 1) }
    val metaString = "M0:|" + meta.map { (key, value) -> "$key:${value.replace('|','!')}"}.joinToString("|")
    if(tuo.isEmpty()){
      println("TUO Empty");
      return
    }
    var uString = "U0:z"
    val measure = meta["m"] ?: "4/4"
    // The numerator is the text before "/", or 0 if that text is not a number.
    val numerator = Regex("/.*").replace(measure, "").toIntOrNull() ?: 0

    // For "4/4" with measureLength 16, the multiplier is 1.0. A pickup of 4 then gives
    // blanksAtStart 12, written as "C".
    val multiplier = 4.0 * numerator / measureLength
    // pulsations missing from the pickup measure
    val blanksAtStart = 4 * numerator - (firstMeasureLength * multiplier).roundToInt()
    val letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVW"
    if (blanksAtStart >= 0 && blanksAtStart < 32) {
      uString += letters[blanksAtStart]
    }
    uString += ":"

    println(metaString);

    var curTimeLapse = 0
    for (currentTuo in tuo) {
        var tuoSelect: SolfaXMLTuo? = currentTuo
        // fill the time before currentTuo with the tuos starting at each time point
        while (currentTuo.timeLapse >= curTimeLapse) {
            if(currentTuo.timeLapse > curTimeLapse) {
                tuoSelect = tuo.firstOrNull { tuoNextIt -> tuoNextIt.timeLapse == curTimeLapse };
                if(tuoSelect == null){
                    curTimeLapse += 1;
                    continue;
                }
            } else {
                tuoSelect = currentTuo
            }
            // The scaled duration is written as a single letter. Longer durations write nothing,
            // but time still advances.
            if((tuoSelect.duration * multiplier).roundToInt() in 0..<33) {
                uString += tuoSelect.toUString() + letters[(tuoSelect.duration * multiplier).roundToInt()];
                voiceOrders.forEachIndexed { index, voiceIt ->
                    val newVoiceOrder = tuoSelect.getN(voiceIt)
                    voiceOrders[index] = newVoiceOrder;

                    // make sure the note lines exist
                    while (N.size <= newVoiceOrder.voiceMin+2) {
                        N.add("")
                    }
                  // A closing ")" goes after the note; any other marker goes before it.
                  val marker1Before = if (newVoiceOrder.markerOne == ")") "" else newVoiceOrder.markerOne
                  val marker1After = if (newVoiceOrder.markerOne == ")") ")" else ""
                  val marker2Before = if (newVoiceOrder.markerTwo == ")") "" else newVoiceOrder.markerTwo
                  val marker2After = if (newVoiceOrder.markerTwo == ")") ")" else ""

                    N[newVoiceOrder.voiceMin] += marker1Before + newVoiceOrder.noteOne + marker1After;
                    N[newVoiceOrder.voiceMin+1] += marker2Before + (newVoiceOrder.noteTwo) + marker2After;
                }
            }
            curTimeLapse += tuoSelect.duration;
        }
    }

    println(uString)

    // octave marks as commas and apostrophes, empty lines left out
    val noteText = N.mapIndexed { index, value ->
      val newValue = value
        .replace("\u2084", ",,,,")
        .replace("\u2083", ",,,")
        .replace("\u2082", ",,")
        .replace("\u2081", ",")
        .replace("\u00b9", "'")
        .replace("\u00b2", "''")
        .replace("\u00b3", "'''")
        .replace("\u2074", "''''")
      "N$index:$newValue"
    }.filter { it.last() != ':' }.joinToString("\n")
    println(noteText)
  }
}
