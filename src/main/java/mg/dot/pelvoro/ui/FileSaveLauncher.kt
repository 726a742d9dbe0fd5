/*
 * Opens a save prompt given a suggested name and optional starting directory.
 */
package mg.dot.pelvoro.ui

interface FileSaveLauncher {
    fun launch(defaultName: String, initialDir: String?)
}
