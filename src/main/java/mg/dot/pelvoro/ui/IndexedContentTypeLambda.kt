/*
 * Adapts an item-based content-type function into an index-based one through items[index].
 */
package mg.dot.pelvoro.ui

/** contentType = { idx -> f(items[idx]) } */
class IndexedContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
