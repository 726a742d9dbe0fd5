/*
 * Holds one playlist name and passes it to onSelect when invoked.
 */
package mg.dot.pelvoro.ui

internal class SelectPlaylistAction(private val onSelect: (String) -> Unit, private val name: String) :
    () -> Unit {
    override fun invoke() = onSelect(name)
}
