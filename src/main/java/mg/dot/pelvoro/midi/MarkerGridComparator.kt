package mg.dot.pelvoro.midi

import mg.dot.pelvoro.viewmodel.MidiMarkers

/**
 * Comparateur pour trier une liste de [MidiMarkers] par la valeur de leur
 * propriété `gridIndex` (0 si absente).
 */
internal class MarkerGridComparator : Comparator<MidiMarkers> {
    /**
     * Compare deux objets [MidiMarkers] en se basant sur leur index de grille.
     *
     * @param a Le premier marqueur à comparer.
     * @param b Le second marqueur à comparer.
     * @return Une valeur négative si `a.gridIndex < b.gridIndex`, zéro si
     *         `a.gridIndex == b.gridIndex`, et une valeur positive sinon.
     */
    override fun compare(a: MidiMarkers, b: MidiMarkers): Int {
          // A missing gridIndex counts as 0, so those markers sort together with the ones at index
          // 0.
          return compareValues(a = a.gridIndex?: 0, b = b.gridIndex?: 0)
    }
}
