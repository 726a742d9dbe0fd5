package mg.dot.pelvoro.solfa

private class IndexedItemType(
    private val items: List<Any?>
) : (Int) -> Any?
{
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, even though null is always returned.
        items[index]
        return null
    }

}
