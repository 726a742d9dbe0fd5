/*
 * Writes a string list to name.json through the repository, as a JSON object keyed by name, and
 * prints a success or error line instead of throwing.
 */
package unnamed

import mg.dot.pelvoro.FileRepository

suspend fun saveItToDisk(
    list: List<String>,
    name: String,
    fileRepository: FileRepository
) {
    try {
        // ["a","b"] becomes ["a","b"]; an empty list first becomes [""], which the replace turns
        // into [].
        val itemsJson = list.joinToString("\",\"", "[\"", "\"]").replace("[\"\"]", "[]")
        val finalJson = "{\"$name\": $itemsJson}"

        val data = finalJson.encodeToByteArray()
        fileRepository.saveLocalFile("$name.json", data)

        println("${name.replaceFirstChar { it.uppercaseChar() }} sauvegardée avec succès !")

    } catch (e: Exception) {
        println("Erreur lors de la sauvegarde : ${e.message}")
    }
}
