/*
 * Keeps marks in one string; unMark deletes every occurrence of a character.
 */
package mg.dot.pelvoro.solfa

class Markers {
    var marker: String = ""

    fun unMark(mark: Char) {
        marker = marker.replace(mark.toString(), "")
    }

}
