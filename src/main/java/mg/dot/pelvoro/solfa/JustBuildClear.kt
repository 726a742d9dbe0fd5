/*
 * Clears the shared screen model's full list by passing an empty list.
 */
package mg.dot.pelvoro.solfa

fun justBuildClear(solfa: Solfa) {
    solfa.sharedScreenModel.updateFullTUOList(emptyList())
}
