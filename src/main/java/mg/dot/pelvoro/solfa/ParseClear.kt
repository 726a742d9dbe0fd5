/*
 * Clears the shared screen model's full list by passing an empty list, as justBuildClear does.
 */
package mg.dot.pelvoro.solfa

fun parseClear(
    solfa: Solfa
) {
    solfa.sharedScreenModel.updateFullTUOList(emptyList())
}
