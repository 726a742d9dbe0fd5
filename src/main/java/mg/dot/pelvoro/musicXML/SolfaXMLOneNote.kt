/*
 * Pairs a voice number with its note text, starting at 0 and empty.
 */
package mg.dot.pelvoro.musicXML

class SolfaXMLOneNote {
  var voiceNumber: Int = 0
  var note: String = ""
}
