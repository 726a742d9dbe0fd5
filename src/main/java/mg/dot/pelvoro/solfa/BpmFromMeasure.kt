/*
 * Turns score-header text into playback data. A fixed table maps a cleaned
 * time-signature-and-tempo string to a BPM. finalizeMarkers turns time-unit objects into
 * MidiMarkers and passes them to the shared screen model. hasRequiredM0Metadata tests whether any
 * line is an M0 header with non-blank t, c and m fields. Only finalizeMarkers touches the
 * SharedScreenModel: it reads tuoTimestamps by index and returns fullMarkers after the update
 * call.
 */
package mg.dot.pelvoro.solfa

import mg.dot.pelvoro.viewmodel.MidiMarkers
import unnamed.SharedScreenModel

internal const val MISSING_M0_METADATA_MESSAGE = "La partition ne contient pas les informations nécessaire au Feufar.ooo"

// Maps a measure/tempo indication to a BPM value, 120 when unknown
fun getBpmFromMeasure(measure: String?): Float{
    // Null, empty and whitespace-only input return early, before the cleanup and the print.
    if(measure.isNullOrBlank()) return 120f
    // Double quotes and parentheses are removed wherever they occur, not only at the ends, so
    // (“3/4 Largo”) becomes 3/4 Largo before the lookup.
    val cleanedMeasure = measure.replace("\"", "").replace("(","").replace(")","").trim()
    println("je suis $cleanedMeasure")
    // Matching is exact and case-sensitive, so a doubled inner space, a different case or a
    // missing trailing "." or " =" gives a different key: "4/4 Miadana" gives 90 while "4/4
    // Miadana." gives 85.
    return when(cleanedMeasure){
        "1/4" -> 70.0f
        "2/4" -> 91.4f
        "3/4" -> 103f
        "4/4" -> 102f
        "6/4" -> 135f
        "7/4" -> 90f
        "12/8"-> 105f
        "2/4 Milantolanto" -> 90f
        "3/4 Manainga" -> 95f
        "3/4 Miadanadana" -> 100f
        "3/4 Miadana" -> 90f
        "3/4 Milamindamina" -> 115f
        "3/4 Largo" -> 105f
        "3/4 Largo =" -> 105f
        "3/4 Milanto" -> 95f
        "4/4 Milanto" -> 85f
        "4/4 Marisidrisika" -> 110f
        "4/4 Miadanadana =" -> 130f
        "4/4 Milantolanto" -> 95f
        "4/4 Falifaly" -> 90f
        "6/4 Miadana" -> 125f
        "6/4 Manainga" -> 165f
        "6/4 Miadanadana" -> 125f
        "6/4 Milantolanto" -> 130f
        "3/4 Milantolanto" -> 110f
        "3/4 Milamina" -> 130f
        "6/4 Miadana. Mively roa isam-bara" -> 125f
        "6/4 Miadanadana. Mively roa isam-bara" -> 100f
        "9/4 Miadanadana" -> 137f
        "4/4 Matomatotra" -> 100f
        "4/4 Mientanentana milamina" -> 103f
        "2/4 Matomatotra" -> 110f
        "6/4 Faingana" -> 215f
        "4/4 Moderato" ->105f
        "3/4 Matomatotra" -> 110f
        "6/4 Faingampaingana" -> 126f
        "4/4 Marisika" -> 100f
        "9/4 Milamindamina" -> 100f
        "3/4 Faingana" -> 105f
        "9/4 Mively in-telo. Faingampaingana" -> 191f
        "9/4 Mively in-telo isam -bara" -> 153f
        "9/4 Mively in-telo isam-bara" -> 153f
        "3/4 Faingampaingana" -> 104f
        "2/4 Miadanadana" -> 86f
        "2/4 Faingampaingana" ->  100f
        "2/4 Manainga" -> 150f
        "2/4 Faingampaigana" -> 120f
        "2/4 Miadana" -> 75f
        "Malefaka" -> 93f
        "6/4 Faingana. Mively indroa isam-bara" -> 175f
        "6/4 Mively isam-bara" -> 175f
        "6/4 Mively in-droa isam-bara" -> 170f
        "6/4 Miadana. Mively in-droa isam-bara" -> 90f
        "6/4 Miadana be" -> 90f
        "6/4 Milanto" -> 90f
        "6/4 Faingampaingana. Mively indroa isam-bara" -> 160f
        "12/4 Mively in-eftra isam-bara." -> 150f
        "12/4 Mively in-efatra isam-bara" -> 130f
        "3/4 Faingampaigana" -> 105f
        "9/4 Mively in-telo isam-bara Milantolanto" -> 165f
        "2/4 Allegro" -> 105f
        "4/4 Manaraka ny famakian-teny fahatelo" -> 95f
        "4/4 Mangingina" -> 80f
        "4/4 Famindrana miadana" -> 110f
        "3/4 Miadana sy malemy" -> 102f
        "6/4 Faingampaingana. Alohan'ny isan'andininy" -> 175f
        "4/4 Miadana.", "4/4 Miadana. =" -> 85f
        "4/4 Milamina =" -> 75f
        "4/4 Milamina" -> 95f
        "4/4 Milamindamina" -> 90f
        "4/4 Miadana" -> 90f
        "4/4 Miadana Milamina" -> 91f
        "6/4 Faingampaingana. Mively roa isam-bara" -> 170f
        "4/4 Faingampaingana" -> 105f
        "4/4 Miadanadana" -> 95f
        "3/4 Miadana dia miadana" -> 80f
        "6/4 Miadana. Mively indroa isam-bara" -> 100f
        "4/4 Milantolanto =" -> 80f
        "4/4 Faingana" -> 121f
        else -> 120f
    }
}

fun finalizeMarkers(
    listTuos: List<TimeUnitObject>,
    sharedScreenModel: SharedScreenModel
): List<MidiMarkers> {
    // drop(1) skips the first object, so every index is shifted by one: listTuos[3] gets gridIndex
    // 2 and reads tuoTimestamps[2].
    val rawMarkers = listTuos.drop(1).mapIndexedNotNull { globalIndex, oneTUO ->
        val rawMarker = oneTUO.pTemplate.markerToString()
        val hairPin = oneTUO.hasHairPin()
        // A hairpin, when present, is appended as its string form after the parsed markers.
        val markerList = sharedScreenModel.parseMarkers(rawMarker).toMutableList()
        hairPin?.let { markerList.add(it.toString()) }

        // An object with neither parsed markers nor a hairpin maps to null and is left out of the
        // result.
        if (markerList.isNotEmpty()) {
            // An index past the end of tuoTimestamps falls back to 0L instead of throwing.
            val myTimestamp = sharedScreenModel.tuoTimestamps.value.getOrElse(globalIndex) { 0L }
            val prevTemplate = oneTUO.prevTUO?.pTemplate?.template ?: ""
            // Takes the second note only, or "" when there is no second note.
            val rawTuNote = oneTUO.tuNotes.getOrNull(1)?.toString() ?: ""

            MidiMarkers(
                timestamp = myTimestamp,
                gridIndex = globalIndex,
                template = oneTUO.pTemplate.template,
                lastCallerMarker = oneTUO.pTemplate.lastCalledMarker,
                marker = markerList,
                noteBefore = prevTemplate,
                separat = oneTUO.sep0,
                note = rawTuNote
            )
        } else null
    }.distinctBy { it.gridIndex }

    // The result is the model's fullMarkers read after this call, not rawMarkers, so the update
    // must stay before the return.
    sharedScreenModel.updateAndFinalizeMidiData(rawMarkers)

    return sharedScreenModel.fullMarkers

}

/**
 * An empty list gives false; "  M0: t:Title | c:Name | m:4/4" gives true because leading
 * whitespace is trimmed first.
 */
fun hasRequiredM0Metadata(lines: List<String>): Boolean = lines.any { rawLine ->
    val trimmed = rawLine.trimStart()
    if (!trimmed.startsWith("M0:")) return@any false
    val map = trimmed.removePrefix("M0:")
        .split("|")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull {
            // Splitting at the first colon lets a value hold further colons, so "m: 6/8: x" keeps
            // m as "6/8: x". idx > 0 drops segments with no colon or an empty key such as ":x".
            val idx = it.indexOf(':')
            if (idx > 0) {
                val key = it.substring(0, idx).trim()
                val value = it.substring(idx + 1).trim()
                key to value
            } else {
                null
            }
        }
        .toMap()
    !map["t"].isNullOrBlank() && !map["c"].isNullOrBlank() && !map["m"].isNullOrBlank()
}
