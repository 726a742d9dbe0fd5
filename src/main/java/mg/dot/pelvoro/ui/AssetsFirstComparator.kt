package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem

class AssetsFirstComparator<T> : Comparator<Pair<DrawerItem, T>> {
    override fun compare(a: Pair<DrawerItem, T>, b: Pair<DrawerItem, T>): Int {
        // The name is inverted: true means not an asset, and false sorts first, so assets come
        // first.
        val aIsAsset = !a.first.path.startsWith("assets://")
        val bIsAsset = !b.first.path.startsWith("assets://")
        return aIsAsset.compareTo(bIsAsset)
    }
}
