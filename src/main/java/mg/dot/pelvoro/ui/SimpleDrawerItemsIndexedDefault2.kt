package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem

/**
 * Content type provider that always yields null, so all rows share one type.
 */
class SimpleDrawerItemsIndexedDefault2(
    private val items: List<DrawerItem>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        // The item is read, but no content type is assigned
        items[index]
        return null
    }
}
