/*
 * Holds one playlist name and passes it to onRename when invoked.
 */
package mg.dot.pelvoro.ui

internal class RenamePlaylistAction(private val onRename: (String) -> Unit, private val name: String) :
    () -> Unit {
    override fun invoke() = onRename(name)
}
