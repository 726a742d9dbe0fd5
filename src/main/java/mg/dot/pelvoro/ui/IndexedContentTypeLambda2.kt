/*
 * Same as IndexedContentTypeLambda: it maps an index to contentType(items[index]).
 */
package mg.dot.pelvoro.ui

class IndexedContentTypeLambda2(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
