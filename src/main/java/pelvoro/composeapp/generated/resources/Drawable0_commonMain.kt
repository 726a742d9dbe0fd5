/*
 * Declares each drawable as a lazily built DrawableResource hung on Res.drawable. Each has an id
 * of the form "drawable:<name>" and a single ResourceItem whose path is a file under the MD
 * prefix. _collectCommonMainDrawable0Resources then puts every one of them, keyed by bare name,
 * into a caller's map; that is how Res.allDrawableResources gets its entries. Reading a property
 * through the collector forces its lazy value.
 */
package pelvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same prefix that Res.readBytes and Res.getUri prepend, so a path here with MD removed can be
 * passed to them. For example, "drawable/icon.png".
 */
private const val MD: String = "composeResources/pelvoro.composeapp.generated.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The file name uses hyphens ("compose-multiplatform.xml") while the property and id use an
      // underscore. The path must keep the real file name.
      DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_metronome: DrawableResource by lazy {
      DrawableResource(
  "drawable:ic_metronome",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/ic_metronome.xml", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_mixer_satb: DrawableResource by lazy {
      DrawableResource(
  "drawable:ic_mixer_satb",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/ic_mixer_satb.xml", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.ic_organ: DrawableResource by lazy {
      DrawableResource(
  "drawable:ic_organ",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/ic_organ.xml", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.icon: DrawableResource by lazy {
      // A PNG rather than an XML file. The same DrawableResource shape covers both kinds, and only
      // the path differs.
      DrawableResource(
  "drawable:icon",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/icon.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.mixer_bg: DrawableResource by lazy {
      DrawableResource(
  "drawable:mixer_bg",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/mixer_bg.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.mixer_fader: DrawableResource by lazy {
      DrawableResource(
  "drawable:mixer_fader",
    setOf(
      ResourceItem(setOf(),
 "${MD}drawable/mixer_fader.png", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key repeats its property name. put overwrites on a duplicate key, so two equal names
  // would leave only the later resource in the map.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("ic_metronome", Res.drawable.ic_metronome)
  map.put("ic_mixer_satb", Res.drawable.ic_mixer_satb)
  map.put("ic_organ", Res.drawable.ic_organ)
  map.put("icon", Res.drawable.icon)
  map.put("mixer_bg", Res.drawable.mixer_bg)
  map.put("mixer_fader", Res.drawable.mixer_fader)
}
