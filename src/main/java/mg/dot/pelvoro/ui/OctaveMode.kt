/*
 * Three-way octave setting, ordered lower, normal, upper, with no shift values attached.
 */
package mg.dot.pelvoro.ui

enum class OctaveMode { LOWER, NORMAL, UPPER }
