/*
 * Asks the shared screen model to show its missing-metadata modal with
 * MISSING_M0_METADATA_MESSAGE.
 */
package mg.dot.pelvoro.solfa

fun showMissingMetadata(solfa: Solfa) {
    solfa.sharedScreenModel.showMissingMetadataModal(MISSING_M0_METADATA_MESSAGE)
}
