/*
 * Orders drawer entries by their score in the map, highest first, and counts paths missing from
 * the map as zero.
 */
package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem

class ScoreDescendingComparator<T>(
    private val scores: HashMap<String, Int>
) : Comparator<Pair<DrawerItem, T>> {
    override fun compare(a: Pair<DrawerItem, T>, b: Pair<DrawerItem, T>): Int {
        val scoreA = scores[a.first.path] ?: 0
        val scoreB = scores[b.first.path] ?: 0
        return scoreB.compareTo(scoreA)
    }
}
