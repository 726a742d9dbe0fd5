package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem

class AssetsFirstComparator<T> : Comparator<Pair<DrawerItem, T>> {
    override fun compare(a: Pair<DrawerItem, T>, b: Pair<DrawerItem, T>): Int {
        // False sorts first, so assets come first.
        val aIsNotAsset = !a.first.path.startsWith("assets://")
        val bIsNotAsset = !b.first.path.startsWith("assets://")
        // Two assets, or two non-assets, compare as zero and keep no further order.
        return aIsNotAsset.compareTo(bIsNotAsset)
    }
}
