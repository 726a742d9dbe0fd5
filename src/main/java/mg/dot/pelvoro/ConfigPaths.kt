package mg.dot.pelvoro

import java.io.File

// retourne le chemin absolu du dossier de configuration, termine par un separateur
fun getConfigDirectoryPath():String {
    val userHome: String? = System.getProperty("user.home")

    // A null user.home makes File resolve "Documents" against the current directory instead.
    val documentsPath = File(userHome, "Documents")
    val feufa2Folder = File(documentsPath, "Pelvoro")

    // Créer le dossier s'il n'existe pas
    if (!feufa2Folder.exists()) {
        // A failed mkdirs is silent and the path is still returned.
        val created: Boolean = feufa2Folder.mkdirs()
        if (created) {
            println("CP:15: Dossier créé avec succès : ${feufa2Folder.absolutePath}")
        }
    }
    // The trailing separator lets callers append a file name directly.
    return feufa2Folder.absolutePath.let { path ->
        if (path.endsWith(File.separator)) path
        else "$path${File.separator}" }
}
