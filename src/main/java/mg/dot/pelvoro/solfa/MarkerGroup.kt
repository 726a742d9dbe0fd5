/*
 * Pairs a title with the markers listed under it, kept in order.
 */
package mg.dot.pelvoro.solfa

data class MarkerGroup(
    val title: String,
    val markers: List<Marker>
)
