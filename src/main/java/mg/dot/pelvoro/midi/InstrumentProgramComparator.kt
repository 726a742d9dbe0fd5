/*
 * Orders MidiInstrument values by ascending program number; equal programs compare as equal.
 */
package mg.dot.pelvoro.midi

import java.util.Comparator

class InstrumentProgramComparator : Comparator<MidiInstrument> {
    override fun compare(a: MidiInstrument, b: MidiInstrument): Int =
        compareValues(a.program, b.program)
}
