/*
 * Maps every item, of any type, to a null key.
 */
package mg.dot.pelvoro.ui

object PlaylistSidebarItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
