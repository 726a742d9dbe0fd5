package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem

/**
 * Always returns null as content type, so all rows share one type.
 */
class SimpleDrawerItemsIndexedLazy2(
    private val items: List<DrawerItem>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        // The item is read, but no content type is assigned
        items[index]
        return null
    }
}
