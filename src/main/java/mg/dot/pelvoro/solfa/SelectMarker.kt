/*
 * Passes the chosen marker to onMarkerSelected first, then calls onDismiss to close.
 */
package mg.dot.pelvoro.solfa

private class SelectMarker(private val onMarkerSelected: (String) -> Unit, private val onDismiss: () -> Unit) : (String) -> Unit
{
    override fun invoke(marker: String) {
        onMarkerSelected(marker)
        onDismiss()
    }

}
