@file:JvmName("PrintSettingsKt")

package mg.dot.pelvoro.pdf

/** Paramètres par défaut suggérés. */
fun defaultPrintSettings(): PrintSettings = PrintSettings(
    pageSize = PageSize.A4,
    orientation = PageOrientation.PORTRAIT,
    markerHeight = 16f,
    noteFontSize = 12f,
    lyricFontSize = 12.5f,
    noteLineH = 17f,
    lyricLineH = 15f,
    extraSylLineH = 15f,
    adjustedMargin = 14f,
    interRowGap = 22f,
    marginX = 42.5f,
    marginY = 42.5f,
    headerH = 55f,
    nbGridOnMeasure = 0,
)
