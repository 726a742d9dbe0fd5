/*
 * Builds each item's key by passing its index and list entry to key.
 */
package mg.dot.pelvoro.solfa

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any
{
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
