/*
 * Adapts a key function of index and item into one of index alone by looking up that index's item.
 */
package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem

class SimpleDrawerItemsIndexedLazy1(
    private val key: (index: Int, item: DrawerItem) -> Any,
    private val items: List<DrawerItem>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
