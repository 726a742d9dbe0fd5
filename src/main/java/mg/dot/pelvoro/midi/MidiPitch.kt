/*
 * Builds one MIDI event, a note or a meta event, stamped with a tick. Key, current voice and each
 * voice's next free tick sit in the companion object, shared by every instance. currentVoiceNumber
 * must run for a voice before setNote uses it, because it grows nextTick to cover that index.
 */
package mg.dot.pelvoro.midi

import mg.dot.pelvoro.solfa.Transpose

data class MidiPitch(
    var voiceNumber: Int = 0,
    var octave: Int = 0,
    var pitch: String = "",
    var alter: String = "",
    var duration: Int = 0,
    var markers: List<String> = listOf(),
    var tick: Int = 0,
    var metaBytes: ByteArray = ByteArray(0),
    var metaByteSize: Int = 0,
    var metaType: Int = -1,
) {
    var velocity: Int = 96

    /**
     * Keeps the low byte of each of the first nb values and pads the rest with zero: nb=4 with
     * data (3, 2) gives 03 02 00 00.
     */
    fun setMeta(type: Int, tickMeta: Int, nb: Int, vararg data: Int) {
        val dataAsBytes: ByteArray = ByteArray(nb)
        for (i in 0 until nb) {
            val value: Int = if (i < data.size) {
                data[i] and 0xff
            } else {
                0x00
            }
            dataAsBytes[i] = value.toByte()
        }

        metaBytes = dataAsBytes
        tick = tickMeta
        metaByteSize = nb
        metaType = type
    }

    fun setNote(
        note: String,
        theDuration: Int,
    ) {
        val midiPitch: Int = Transpose.transposeToMidi(
            note,
            key,
            "C",
        )
        velocity = if (midiPitch < 0) {
            0
        } else {
            99
        }
        pitch = midiPitch.toString()
        duration = theDuration
        voiceNumber = curVoiceNumber
        // The note starts at this voice's next tick, then moves it on by theDuration: tick 480
        // with duration 240 leaves 720.
        tick = nextTick.getOrNull(voiceNumber) ?: 0
        nextTick[voiceNumber] = theDuration + tick
        metaType = -1
    }

    fun setMarker(theMarkers: List<String>) {
        markers = if (theMarkers.isNotEmpty()) {
            theMarkers.toList()
        } else {
            listOf()
        }
    }

    fun currentVoiceNumber(value: Int) {
        Companion.curVoiceNumber = value
        while (nextTick.size <= value) {
            nextTick.add(0)
        }
    }

    fun initKey(theKey: String, isMinor: Boolean = false) {
        Companion.key = theKey
        val armature: Int = Transpose.toArmature(theKey)
        val tick: Int = nextTick.getOrNull(0) ?: 0
        // A negative armature such as -2 is stored as byte 0xFE. The second byte is 1 for minor
        // and 0 otherwise. The event takes voice 0's next tick.
        setMeta(89, tick, 2, armature, if (isMinor) 1 else 0)
    }

    fun initMeasure(theMeasure: String): Boolean {
        val parts = theMeasure.split("/")
        val numerator: Int = parts.getOrNull(0)?.toIntOrNull() ?: return false
        val denominator: Int = parts.getOrNull(1)?.toIntOrNull() ?: 4
        // The denominator is stored as its power of two, so "6/8" gives 6 and 3. Unlisted
        // denominators use 2.
        val denomPower: Int = when (denominator) {
            1 -> 0
            2 -> 1
            4 -> 2
            8 -> 3
            16 -> 4
            32 -> 5
            else -> 2
        }
        val tick: Int = nextTick.getOrNull(0) ?: 0
        setMeta(88, tick, 4, numerator, denomPower, 24, 8)
        return true
    }

    /**
     * Key and current voice survive. Voices must be added again through currentVoiceNumber before
     * setNote.
     */
    fun reset() {
        tick = 0
        nextTick.clear()
    }

    companion object {
        var key: String = "C"
        var curVoiceNumber: Int = 0
        var nextTick: MutableList<Int> = mutableListOf()
    }
}
