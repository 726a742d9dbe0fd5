package mg.dot.pelvoro.solfa

fun showMissingMetadata(solfa: Solfa) {
    // Shows a modal when the score lacks the metadata needed.
    solfa.sharedScreenModel.showMissingMetadataModal("La partition ne contient pas les informations nécessaire au Feufar.ooo")
}
