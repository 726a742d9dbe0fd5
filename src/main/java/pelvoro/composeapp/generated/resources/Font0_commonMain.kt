/*
 * Declares each font as a lazily built FontResource on Res.font, following the drawable pattern.
 * Each has an id "font:<name>" and one ResourceItem pointing at a .ttf file under MD.
 * _collectCommonMainFont0Resources registers all six by bare name into the map that
 * Res.allFontResources builds.
 */
package pelvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * A private copy of the prefix, so it does not clash with the MD in the drawable file. It must
 * stay equal to the prefix used in Res.
 */
private const val MD: String = "composeResources/pelvoro.composeapp.generated.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.font.Emmentaler: FontResource by lazy {
      FontResource(
  "font:Emmentaler",
    setOf(
      ResourceItem(setOf(),
 "${MD}font/Emmentaler.ttf", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.font.LinLibertine_R: FontResource by lazy {
      FontResource(
  "font:LinLibertine_R",
    setOf(
      ResourceItem(setOf(),
 "${MD}font/LinLibertine_R.ttf", -1, -1),
    )
)
}

/**
 * The path uses hyphens, "Lucida-Sans-Unicode.ttf", unlike the underscored id. Paths copy file
 * names exactly.
 */
@OptIn(InternalResourceApi::class)
internal val Res.font.Lucida_Sans_Unicode: FontResource by lazy {
      FontResource(
  "font:Lucida_Sans_Unicode",
    setOf(
      ResourceItem(setOf(),
 "${MD}font/Lucida-Sans-Unicode.ttf", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.font.PTSerif_Bold: FontResource by lazy {
      FontResource(
  "font:PTSerif_Bold",
    setOf(
      ResourceItem(setOf(),
 "${MD}font/PTSerif_Bold.ttf", -1, -1),
    )
)
}

/**
 * The file is "PTSerif-Regular.ttf" with a hyphen, while PTSerif_Bold uses an underscore. Renaming
 * either file means editing its path here.
 */
@OptIn(InternalResourceApi::class)
internal val Res.font.PTSerif_Regular: FontResource by lazy {
      FontResource(
  "font:PTSerif_Regular",
    setOf(
      ResourceItem(setOf(),
 "${MD}font/PTSerif-Regular.ttf", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.font.PT_Serif_Bold_Italic: FontResource by lazy {
      FontResource(
  "font:PT_Serif_Bold_Italic",
    setOf(
      ResourceItem(setOf(),
 "${MD}font/PT_Serif_Bold_Italic.ttf", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys match the property names exactly, including "PT_Serif_Bold_Italic", so lookups by these
  // strings must use the same spelling.
  map.put("Emmentaler", Res.font.Emmentaler)
  map.put("LinLibertine_R", Res.font.LinLibertine_R)
  map.put("Lucida_Sans_Unicode", Res.font.Lucida_Sans_Unicode)
  map.put("PTSerif_Bold", Res.font.PTSerif_Bold)
  map.put("PTSerif_Regular", Res.font.PTSerif_Regular)
  map.put("PT_Serif_Bold_Italic", Res.font.PT_Serif_Bold_Italic)
}
