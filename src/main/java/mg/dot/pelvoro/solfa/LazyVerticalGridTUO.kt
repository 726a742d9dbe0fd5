/*
 * Lays out a solfa score as a grid of time-unit cells and keeps that grid in step with the shared
 * screen model. It reads the measure string, the user font size and the measured width to choose a
 * column count, then splits the time-unit list, always skipping its first entry, into rows of that
 * size. Each row is drawn as stacked sub-rows: header decorations, optional chords, the cells
 * themselves and the syllable lines. State comes in from SharedScreenModel as edit mode, active
 * index, A/B loop points and the pending hairpin, and goes back out through updateMeasures and
 * openTUOEditor. Remembered local flags track the selection and which dialog the edit-mode
 * gestures opened, and all of them reset whenever a new time-unit list arrives.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pelvoro.composeapp.generated.resources.PTSerif_Bold
import pelvoro.composeapp.generated.resources.PT_Serif_Bold_Italic
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.Emmentaler
import mg.dot.pelvoro.DisplayConfigManager
import mg.dot.pelvoro.config.DisplayConfig
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.getPlatform
import mg.dot.pelvoro.provideSettings
import org.jetbrains.compose.resources.Font
import org.koin.compose.koinInject
import unnamed.SharedScreenModel

/**
 *  temps taratasy
 *
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LazyVerticalGridTUO(
    viewModel: GridTUOData,
    gridWidthPx : Int,
    sharedScreenModel: SharedScreenModel,
    onGridWidthMeasured: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved through Koin. Its displayConfig flow supplies the fontSize that sets the note
    // style, and through that the cell width.
    val displayConfigManager: DisplayConfigManager = koinInject<DisplayConfigManager>()
    val currentDisplayConfig by displayConfigManager.displayConfig.collectAsState()

    // Index 0 of this list is never drawn; every layout step below works on tuoList.drop(1).
    val tuoList = viewModel.tuoList
    var menuPosition by remember { mutableStateOf(Offset.Zero) }

    var showAddDialog by remember { mutableStateOf( false ) }
    var showDetailDialog by remember { mutableStateOf( false ) }
    val showEditDialogState = remember { mutableStateOf( false ) }
    var showEditDialog by showEditDialogState
    val showContextualMenuState = remember { mutableStateOf(false) }
    var showContextualMenu by showContextualMenuState

    // Set by a tap on a new cell and by a long press, and cleared with the other selection state
    // when the list changes.
    val selectedTUOState = remember { mutableStateOf<TimeUnitObject?>(null) }
    var selectedTUO by selectedTUOState

    // Ajoutez un état pour suivre le bloc sélectionné via clic long
    val selectedIndexState = remember { mutableStateOf(-1) }
    var selectedIndex by selectedIndexState
    // Finds the first single digit followed by a slash and a digit, so "6/8" gives group "6",
    // while "12/8" first matches at "2/8" and gives "2"; a string with no match yields null.
    val regexMeasure = Regex("(\\d)/\\d").find(viewModel.measure)
    val focusRequester = remember { FocusRequester() }
    // Starts at 0, so the first drawn cell counts as selected until the user picks another.
    val selectedGridIndexState = remember { mutableStateOf(0) }
    var selectedGridIndex by selectedGridIndexState
    val colorUnderline = MaterialTheme.colorScheme.onSecondary

    // Keyed on the list instance. When a new list arrives, every dialog closes and all selection
    // indices return to their defaults, so no stale index points into the new list.
    LaunchedEffect(tuoList) {
        showContextualMenu = false
        showEditDialog = false
        showDetailDialog = false
        showAddDialog = false
        selectedIndex = -1
        selectedGridIndex = 0
        selectedTUO = null
    }

    // Edit mode enables the cell gestures and turns the last cell into the add/remove menu;
    // harmonyView adds a chord row above each grid row.
    val editModeState = sharedScreenModel.modeEditor.collectAsState()
    val editMode by editModeState
    val showFullChord by sharedScreenModel.harmonyView.collectAsState()
    // A single flag shared by every chord item in the grid, so toggling it from one item flips the
    // display for all of them.
    var toggleWithDegreeAndChord by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // Only affects the width of the edit menu cell, which is doubled on Android.
    val isAndroid = getPlatform().name.startsWith("Android")

    val activeIndex by sharedScreenModel.activeIndex.collectAsState()

    // Récupérons l'instance à l'extérieur du produceState et passons-la en clé
    val mediaPlayer = sharedScreenModel.mediaPlayer

    // Keyed on the player instance, so the coroutine restarts only when a different player object
    // is supplied. pollLoopState reads the player's loop state every 250 ms, and gives
    // Triple(-1, -1, false) while there is no player.
    val loopState by produceState(
        initialValue = Triple(-1L, -1L, false),
        key1 = mediaPlayer
    ) {
        pollLoopState(sharedScreenModel)
    }

    val prefs = provideSettings()

    // Reports its pixel width to the caller on every size change. It also holds the focus
    // requester and is focusable, so it can take keyboard focus back.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged {
                onGridWidthMeasured(it.width)
            }
            .focusRequester(focusRequester)
            .focusable()
    ) {

        // Leaving edit mode hands focus back to this column. Entering edit mode requests nothing.
        LaunchedEffect(editMode) {
            if (!editMode) {
                focusRequester.requestFocus()
            }
        }

        // "6/8" gives 6; a missing or non-numeric numerator falls back to 4.
        val numerator = viewModel.measure.substringBefore("/").toIntOrNull() ?: 4

        // On cherche si le numérateur est un multiple de 2 ou 3
        val multiple = when (numerator) {
            2, 4, 8, 10 -> 4    // Mesure binaire
            3, 6, 9, 12 -> 3    // Mesure ternaire
            else  -> 4    // Valeur par défaut
        }

        val density = LocalDensity.current
        val markerSpacing = 0.dp
        // Takes the digit captured by regexMeasure, or "1" when there is no match, and floors it
        // at 1.
        val columnGroupString = regexMeasure?.groupValues?.get(1) ?: "1"
        val colsOnTope = columnGroupString.toInt().coerceAtLeast(1)

        // Taille sélectionnée par l'utilisateur (ex: 22, 24, 26)
        val userSize = currentDisplayConfig.fontSize.sp

        // Body-large typography with only the font size replaced, so the user's size choice drives
        // how wide bestTUOWidth finds a cell must be.
        val customNoteStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = userSize)
        val transpositionInterval by sharedScreenModel.transpToCInt.collectAsState()

        // The result carries the width of a single cell and an isReady flag. Until it is ready,
        // automatic column counting cannot run and the spinner may be shown.
        val tuoWidthMeasure = bestTUOWidth(items = tuoList, noteStyle = customNoteStyle, transpositionInterval = transpositionInterval)
        val tuoWidth = tuoWidthMeasure.width

        // A positive value from optimColGrid locks the column count, but only as long as no real
        // width change has been seen.
        val countGrid = sharedScreenModel.optimColGrid.collectAsState()
        val gridWidthDp = with(density) { gridWidthPx.toDp() }

        // 🎯 MÉMORISER la largeur initiale à la première mesure
        var initialWidthPx by remember { mutableStateOf<Int?>(null) }
        // Only ever set to true in this file and never set back to false. After the first real
        // width change, the optimColGrid lock is ignored for as long as this state lives.
        var hasResized by remember { mutableStateOf(false) }

        // DÉTECTER si la fenêtre a VRAIMENT été redimensionnée
        LaunchedEffect(gridWidthPx) {
            // The first width is stored as the reference. A different later width marks a resize,
            // for example 1200 followed by 900, while an equal width such as 1200 followed by 1200
            // is just a recomposition and changes nothing.
            when {
                initialWidthPx == null -> {
                    // Première mesure - enregistrer la largeur initiale
                    initialWidthPx = gridWidthPx
                }
                initialWidthPx != gridWidthPx -> {
                    // S'il y a une vraie différence, alors il y a eu un resize
                    hasResized = true
                }
                // Si identique, c'est juste une recomposition - pas d'action
            }
        }

        // Réinitialiser la référence quand la configuration change
        LaunchedEffect(countGrid.value, tuoList) {
            // Seulement réinitialiser si ce n'était pas déjà verrouillé
            if (!hasResized) {
                // Clearing the reference makes the next width count as a fresh first measurement
                // after the column setting or the list changes. It is skipped once a resize has
                // been recorded.
                initialWidthPx = null
            }
        }

        // Verrouillage par défaut SAUF si resize manuel détecté
        val isLayoutReady = if (countGrid.value > 0 && !hasResized) {
            // CAS 1: Colonne définie ET pas de resize manuel → verrouillé sur countGrid
            true
        } else if (tuoWidthMeasure.isReady) {
            // CAS 2: Calcul auto OU resize manuel → le taratasy peut se redimensionner
            gridWidthDp > 0.dp
        } else {
            // Neither a locked column count nor a ready cell width is available, so the loading
            // indicator is shown instead of the grid.
            false
        }

        // A user offset that is added to the computed column count before the floor is applied.
        val screenGrid = sharedScreenModel.gridCount.collectAsState()

        // Recomputed only when the width, the cell measurement, the meter multiple, the locked
        // count or the resize flag changes.
        val gridCount: Int = remember(
            gridWidthDp,
            tuoWidthMeasure.isReady,
            tuoWidthMeasure.width,
            multiple,
            countGrid.value,
            hasResized
        ) {
            // The locked count wins while no resize has been seen. Otherwise columns are derived
            // from the available width, and with no usable measurement the count falls back to one
            // measure's worth.
            if (countGrid.value > 0 && !hasResized) {
                // CAS A: verrouillage manuel ET pas de resize → utiliser countGrid
                countGrid.value
            } else if (tuoWidthMeasure.isReady && gridWidthDp > 0.dp && tuoWidthMeasure.width > 0.dp) {
                // CAS B: resize auto OU manuel → recalculer les colonnes
                // (fenêtre entière moins les paddings latéraux/scrollbar)
                val horizontalPadding = 64.dp
                val availableWidth = gridWidthDp - horizontalPadding
                // Worked example: a 1000dp grid minus 64dp leaves 936dp; with 60dp cells that
                // gives 15 columns. A multiple of 4 trims this to 12 and a multiple of 3 keeps 15;
                // a narrow window is never allowed below the multiple itself.
                val columns = (availableWidth / tuoWidthMeasure.width).toInt()
                // On aligne les colonnes au multiple de la mesure
                val groupedColumns = (columns / multiple) * multiple
                // S'assurer d'avoir au minimum l'équivalent d'une mesure pour la lisibilité
                maxOf(groupedColumns, multiple)
            } else {
                // No reliable measurement is available yet, so the grid shows exactly one
                // measure's worth of columns.
                multiple
            }
        }

        // The user offset can lower the count, but never below one measure: 12 plus -10 would give
        // 2, which is raised back to 4 when the multiple is 4.
        val gridColumnCount = (gridCount + screenGrid.value).coerceAtLeast(multiple)
        val proportion = 0.98f / gridColumnCount

        val currentStanza = viewModel.stanza
        val tuoTimestamps by sharedScreenModel.tuoTimestamps.collectAsState()
        val activeRowIndex by sharedScreenModel.activeIndex.collectAsStateWithLifecycle()
        val abModeState = sharedScreenModel.abModeState.collectAsState()

        // True when any drawn cell carries voice markers. This adds a label column to the first
        // row and shortens that row.
        val hasVoiceLabels = tuoList.drop(1).any { it.voiceMarkers.isNotEmpty() }

        //  calculer la largeur du label voix
        val maxVoiceLabelLength = remember(tuoList) {
            // Takes the length of the longest voice-marker string over all drawn cells, and 0 when
            // there are none.
            tuoList.drop(1).maxOfOrNull { tuo ->
                tuo.voiceMarkers.values.maxOfOrNull { it.length } ?: 0
            } ?: 0
        }

        // Chooses a bucketed width from that length: 14 characters gives 115dp, 16 gives 130dp,
        // and 10 or fewer gives 65dp.
        val voiceLabelWidth = remember(maxVoiceLabelLength) {
            val labelWidth = when {
                maxVoiceLabelLength > 15 -> 130.dp
                maxVoiceLabelLength > 12 -> 115.dp
                maxVoiceLabelLength > 10 -> 100.dp
                else -> 65.dp
            }
            println("→" + maxVoiceLabelLength)
            labelWidth
        }

        // Réduire les colonnes pour la 1ère mesure en fonction de la largeur du label
        // Plus le label est long, moins d'espace effectif reste dans la mesure
        val voiceLabelReduction = when {
            // The first row gives up columns to make room for the label: a length of 11 removes 2,
            // so a 12-column grid starts with a 10-cell row.
            maxVoiceLabelLength > 12 -> 3  // Réduit beaucoup pour les longs labels
            maxVoiceLabelLength > 10 -> 2  // Réduit modérément
            maxVoiceLabelLength > 0  -> 1  // Réduit peu pour les courts labels
            else -> 0
        }

        // The first row always keeps at least one cell, however large the reduction is.
        val firstMeasureColumnCount = if (hasVoiceLabels) {
            (gridColumnCount - voiceLabelReduction).coerceAtLeast(1)
        } else {
            gridColumnCount
        }

        // Diviser les TUOs en mesures : premier groupe réduit si labels voix (firstMeasureColumnCount), autres normaux (gridColumnCount)
        val measures = remember(tuoList, gridColumnCount, hasVoiceLabels, firstMeasureColumnCount) {
            val validTUOs = tuoList.drop(1)
            val result = mutableListOf<List<TimeUnitObject>>()

            // Worked example: 25 drawn cells with 12 columns and a first row of 10 give rows of
            // 10, 12 and 3. An empty drawn list produces no rows at all.
            if (validTUOs.isNotEmpty()) {
                // Premier groupe avec la colonne réduite
                val size1 = minOf(validTUOs.size, firstMeasureColumnCount)
                result.add(validTUOs.take(size1))
                // Groupes suivants avec colonnes standard
                var startIdx = size1
                // Each pass takes the next gridColumnCount cells, and the last row may be shorter
                // than the others.
                while (startIdx < validTUOs.size) {
                    val end = minOf(validTUOs.size, startIdx + gridColumnCount)
                    result.add(validTUOs.subList(startIdx, end))
                    startIdx = end
                }
            }
            result
        }

        // Map construite en suivant l'ordre séquentiel
        val hairpinByEndBlock = remember(tuoList) {
            // Pairs hairpin openers with closers in list order. Cells 5 '<' and 9 '=' store map[9]
            // = HairpinRange(5, 9, '<'). A second opener before any '=' replaces the first, and an
            // '=' with nothing pending stores nothing.
            val map = mutableMapOf<Int, HairpinRange>()
            var pending: Pair<Int, Char>? = null
            tuoList.drop(1).forEach { tuo ->
                when (tuo.hasHairPin()) {
                    '<', '>' -> {
                        // Inside this branch the marker is known to be '<' or '>'; it is stored
                        // with the block number until the next '=' closes it.
                        pending = tuo.numBlock to (tuo.hasHairPin() as Char)
                    }

                    '=' -> {
                        pending?.let { p ->
                            // 'endBlock' est le numBlock du noeud d'ARRÊT ('=') lui-même.
                            map[tuo.numBlock] = HairpinRange(p.first, tuo.numBlock, p.second)
                        }
                        // The range is closed, so any following '=' is ignored until a new opener
                        // appears.
                        pending = null
                    }
                }
            }
            map
        }

        // Transmettre le découpage en mesures au modèle partagé
        LaunchedEffect(measures, sharedScreenModel.stanza.value) {
            // Pushes the current row split to the shared model whenever the rows or the model's
            // stanza value change.
            updateSyllables(sharedScreenModel, measures)
        }

        // Emmentaler is passed to the header as the glyph font, PT Serif bold italic as the label
        // font and PT Serif bold as the hairpin font.
        val fontLabel = FontFamily(Font(Res.font.Emmentaler))

        val fontTuo = FontFamily(Font(Res.font.PT_Serif_Bold_Italic))

        val fontLitany = FontFamily(Font(Res.font.PTSerif_Bold))

        val textMeasurer = rememberTextMeasurer()

        // Each cell with litany text for the current stanza gets a star prefix that grows with
        // every match in list order, so the first is "⋆", the second "⋆⋆", and so on. Entries are
        // keyed by numBlock.
        val litanyLabels: Map<Int, Pair<String, String>> = remember(tuoList, currentStanza) {
            val result = mutableMapOf<Int, Pair<String, String>>()
            tuoList.drop(1).forEach { tuo ->
                tuo.litanyText(currentStanza)?.let { text ->
                    result[tuo.numBlock] = "⋆".repeat(result.size + 1) to text.trim()
                }
            }
            result
        }

        // Only the spinner and a music-sign caption are shown until a column count can be trusted.
        if (!isLayoutReady) {

            Box(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(64.dp), strokeWidth = 3.dp)

                Text(
                    text = "𝄞 ♫",
                    style = TextStyle(color = MaterialTheme.colorScheme.primary, fontSize = 28.sp)
                )
            }

        } else {

            Column(modifier = Modifier.fillMaxWidth()) {

                // Each row is keyed by its index, so the composition state inside a row follows
                // its position in the list of rows.
                measures.forEachIndexed { measureIndex, measureTUOs ->
                    key(measureIndex) {
                        // La première mesure (index 0) a une colonne quand il y a des labels voix
                        val isFirstMeasure = measureIndex == 0
                        // Only row 0 gets the voice column, and only when some cell has voice
                        // markers.
                        val shouldHaveVoiceColumn = isFirstMeasure && hasVoiceLabels
                        val columnsInThisMeasure = if (shouldHaveVoiceColumn) firstMeasureColumnCount else gridColumnCount

                        // The header and chord rows share the width left after the label. For
                        // example, 1000dp minus a 65dp label split over 10 columns gives 93.5dp
                        // per cell; the main cells use the full width divided by gridColumnCount
                        // instead.
                        val measureTotalWidth = if (shouldHaveVoiceColumn) {
                            (gridWidthDp - voiceLabelWidth).coerceAtLeast(0.dp)
                        } else {
                            gridWidthDp
                        }

                        val measureWidth = measureTotalWidth / columnsInThisMeasure

                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {

                            // Marqueurs et hairpins au-dessus des TUO
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Décalage pour rester aligné à côté du label voix
                                if (shouldHaveVoiceColumn) {
                                    // Shifts the header by the label width so the decorations sit
                                    // above the cells and not above the voice label.
                                    Spacer(modifier = Modifier.width(voiceLabelWidth))
                                }

                                // Marqueurs et Hairpins pour cette mesure
                                measureTUOs.forEachIndexed { indexInMeasure, tuo ->

                                    Column(modifier = Modifier.width(measureWidth)) {
                                        // A flag on TimeUnitObject itself, so it switches the
                                        // header decorations on or off for every cell at once.
                                        if (TimeUnitObject._hasMarker) {
                                            // The hairpin height comes from a 20sp line converted
                                            // to dp and then to pixels at the current density.
                                            val lineHeight = 20.sp
                                            val markerDensity = LocalDensity.current
                                            val lineHeightDp = with(markerDensity) { lineHeight.toDp() }
                                            val fontStyle = FontStyle.Normal
                                            val hairpinHeightPx = with(markerDensity) { lineHeightDp.toPx() }

                                            // The fonts are passed in crossed order on purpose:
                                            // the italic serif goes in as the label font and
                                            // emmentaler as the glyph font.
                                            TuoHeaderDecorations(
                                                tuo = tuo,
                                                colorUnderline = colorUnderline,
                                                yHeight = hairpinHeightPx,
                                                hairpinByEndBlock = hairpinByEndBlock,
                                                ptSerifBoldItalic = fontTuo,
                                                emmentaler = fontLabel,
                                                ptSerif = fontLitany,
                                                fontStyle = fontStyle,
                                            )
                                        }
                                    }
                                }
                            }

                            // Afficher la row d'accords
                            if (showFullChord) {
                                // Draws one chord item per cell, each sized by the shared width
                                // and all bound to the same degree/chord toggle.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    measureTUOs.forEachIndexed { indexInMeasure, future ->
                                        TuoChordRowItem(
                                            tuo = future,
                                            sharedScreenModel = sharedScreenModel,
                                            gridWidthDp = measureWidth,
                                            gridColumnCount = gridColumnCount,
                                            toggleWithDegreeAndChord = toggleWithDegreeAndChord,
                                            onToggleChange = { toggleWithDegreeAndChord = it },
                                            modifier = Modifier.height(24.dp).fillMaxWidth()
                                        )
                                    }
                                }
                            }

                            // Row principale avec TUO et colonne voix
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Cellule label voix - seulement dans la PREMIÈRE mesure quand il y a des labels
                                if (shouldHaveVoiceColumn && hasVoiceLabels) {
                                    // Drawn only once, at the start of the first row, and sized to
                                    // the bucketed label width.
                                    VoiceLabelCell(
                                        tuoList = tuoList,
                                        width = voiceLabelWidth
                                    )
                                }

                                // TUOs dans une row - identiques pour toutes les mesures
                                measureTUOs.forEachIndexed { indexInMeasure, tuo ->

                                    val globalBlockIndex = measures.take(measureIndex).sumOf { it.size } + indexInMeasure

                                    // Calculer les indicateurs
                                    val loopingState by sharedScreenModel.loopingState.collectAsState()
                                    // A value of -1 in either point means no loop is set. A set
                                    // range is inclusive and independent of order, so A=7 and B=3
                                    // highlight indices 3 through 7.
                                    val pointA = loopingState.first
                                    val pointB = loopingState.second

                                    val isInRange = if (pointA != -1 && pointB != -1) {
                                        val min = minOf(pointA, pointB)
                                        val max = maxOf(pointA, pointB)
                                        globalBlockIndex in min..max
                                    } else false

                                    // A cell is active when its grid index matches the shared
                                    // active index; it is selected when it matches
                                    // selectedGridIndex.
                                    val isActive = globalBlockIndex == activeRowIndex
                                    val isSelected = globalBlockIndex == selectedGridIndex
                                    // After dropping index 0, the last drawn cell sits at size
                                    // minus 2. For example, a 20-entry list has 19 drawn cells,
                                    // and the last one has index 18.
                                    val isLast = globalBlockIndex == tuoList.size - 2

                                    // Remplacer le dernier bloc par le menu d'actions en mode édition
                                    if (editMode && isLast) {

                                        // The menu takes twice the cell width on Android and 1.1
                                        // times elsewhere, so a 90dp cell gives 180dp or 99dp.
                                        val LastWidth = if (isAndroid) measureWidth * 2 else (measureWidth * 11) / 10

                                        Box(
                                            modifier = Modifier.width(LastWidth).fillMaxHeight(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Passer des handlers directs aux actions

                                            val onPlus = remember(sharedScreenModel) {
                                                {
                                                    // Opens the shared editor with a "+" request. The
                                                    // remember keyed on the model keeps the same lambda
                                                    // across recompositions.
                                                    val tuoToAdd = TUOEditState(
                                                        tuoIndex = 9999,
                                                        templateFragment = "+"
                                                    )
                                                    sharedScreenModel.openTUOEditor(tuoToAdd)
                                                }
                                            }

                                            val onMinus = remember(sharedScreenModel) {
                                                {
                                                    // Same as the add action, but with a "-" view for
                                                    // removal.
                                                    val tuoToRemove = TUOEditState(
                                                        tuoIndex = 9999,
                                                        templateFragment = "-"
                                                    )
                                                    sharedScreenModel.openTUOEditor(tuoToRemove)
                                                }
                                            }

                                            // In edit mode this replaces the last drawn cell
                                            // entirely, so that cell's own content is not shown.
                                            GridActionMenu(
                                                onAddMeasureRight = onPlus,
                                                onDeleteMeasure = onMinus
                                            )
                                        }
                                    } else {

                                        // Recalculer explicitement à chaque recomposition
                                        val timestamp = sharedScreenModel.tuoTimestamps.value.getOrElse(globalBlockIndex) { 0L }

                                        // Holds the local position of the latest press inside this
                                        // cell. It is updated by the raw pointer loop below.
                                        val menuOffsetState = remember { mutableStateOf(Offset.Zero) }
                                        var menuOffset by menuOffsetState
                                        // Each cell has its own interaction source, so hover is
                                        // tracked per cell and feeds both the background color and
                                        // the border width.
                                        val interactionSource = remember { MutableInteractionSource() }
                                        val isHovered by interactionSource.collectIsHoveredAsState() // Survol d'un bloc TUO

                                        // This pending-hairpin state decides which cell shows the
                                        // "=" tooltip.
                                        val isPendingState by sharedScreenModel.isPendingHairPinOnEdit.collectAsState()

                                        val tooltipState = rememberTooltipState(isPersistent = true)

                                        // On stocke le résultat de condition pour éviter les appels répétés
                                        val isPendingIsHere = isPendingState.isPending && isPendingState.gridIndex == globalBlockIndex

                                        // Runs again whenever this cell becomes or stops being the
                                        // pending target. It shows the tooltip in the cell whose
                                        // grid index matches and dismisses it in every other cell.
                                        LaunchedEffect(isPendingIsHere) {
                                            if (isPendingIsHere) {
                                                tooltipState.show()
                                            } else {
                                                tooltipState.dismiss()
                                            }
                                        }

                                        // Keys the cell content by block number, so remembered
                                        // state follows the block rather than its position in the
                                        // row.
                                        key(tuo.numBlock) {
                                            // Contenu d'une cellule de mesure
                                            val contentCell: @Composable () -> Unit = {
                                                // Couleur calculée à chaque recomposition
                                                val color = when {
                                                    // The A/B loop highlight takes priority over hover;
                                                    // a cell that is in neither case stays transparent.
                                                    isInRange -> MaterialTheme.colorScheme.primaryContainer
                                                        .copy(alpha = 0.7f)                   // 1) Transition A/B
                                                    isHovered -> MaterialTheme.colorScheme.surfaceVariant
                                                        .copy(alpha = 0.7f)                   // 2) Hover
                                                    else -> Color.Transparent                  // 3) Défaut
                                                }

                                                ColumnTUO(
                                                    tuo = tuo,
                                                    borderThickness = 4f,
                                                    tooltipShow = isPendingState.isPending,
                                                    displayManager = sharedScreenModel,
                                                    gridActive = isActive,
                                                    noteStyle = customNoteStyle,
                                                    modifier = Modifier
                                                        .width(gridWidthDp / gridColumnCount)
                                                        .fillMaxHeight()
                                                        .background(color)
                                                        .let { base ->
                                                            if (isSelected && color != Color.Transparent) {
                                                                // A selected cell gets one more layer of the same
                                                                // color at 0.7 alpha, so it looks darker only when
                                                                // the cell is already highlighted.
                                                                base.background(color = (color.copy(alpha = 0.7f)))
                                                            } else {
                                                                base
                                                            }
                                                        }
                                                        .let { base ->
                                                            if (editMode) {
                                                                // Edit mode has its own gestures; outside it the
                                                                // shared pointer handler seeks / sets A-B points.
                                                                base.hoverable(interactionSource = interactionSource).hoverable(interactionSource = interactionSource)
                                                                    // Capturer la position du clic
                                                                    .pointerInput(Unit) {
                                                                        // Watches raw pointer events without consuming them
                                                                        // and records the local press position, so the tap
                                                                        // detector below still sees the same press.
                                                                        awaitPointerEventScope {
                                                                            while (true) {
                                                                                val event = awaitPointerEvent()
                                                                                // Position locale, pas globale
                                                                                if (event.type == PointerEventType.Press) {
                                                                                    menuOffset = event.changes.first().position
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    .pointerInput(globalBlockIndex, tuo) {
                                                                        // Tapping a new cell selects it and shows its
                                                                        // details. Tapping the selected cell toggles the
                                                                        // details and opens the edit dialog. Double-tapping
                                                                        // the selected cell toggles the edit dialog. A long
                                                                        // press selects the cell and opens both the
                                                                        // contextual menu and the add dialog.
                                                                        detectTapGestures(
                                                                            onTap = {
                                                                                if (globalBlockIndex != selectedGridIndex) {
                                                                                    selectedGridIndex = globalBlockIndex
                                                                                    selectedTUO = tuo
                                                                                    showDetailDialog = true // On affiche les détails
                                                                                    showContextualMenu = false // On masque le menu
                                                                                    showEditDialog = false // On masque le menu
                                                                                } else {
                                                                                    // Toggle : si déjà sélectionné, affiche ou masque le dialog d'édition
                                                                                    selectedTUO = tuo
                                                                                    showDetailDialog = !showDetailDialog
                                                                                    showContextualMenu = false // On masque le menu
                                                                                    showEditDialog = true // On affiche le dialog d'édition
                                                                                }
                                                                            },
                                                                            onDoubleTap = {
                                                                                showContextualMenu = false // On masque le menu
                                                                                showDetailDialog = false // On masque les détails
                                                                                if (selectedGridIndex == globalBlockIndex) {
                                                                                    if (showEditDialog) {
                                                                                        showEditDialog = false
                                                                                    } else {
                                                                                        showEditDialog = true
                                                                                    }
                                                                                }
                                                                            },
                                                                            onLongPress = {
                                                                                showDetailDialog = false
                                                                                showEditDialog = false
                                                                                if (globalBlockIndex != selectedGridIndex)
                                                                                    selectedGridIndex = globalBlockIndex

                                                                                // Déclencher le menu contextuel sur long press
                                                                                showContextualMenu = true
                                                                                selectedIndex = globalBlockIndex

                                                                                selectedTUO = tuo
                                                                                showAddDialog = true
                                                                            }
                                                                        )
                                                                    }
                                                            } else {
                                                                // Outside edit mode a tap seeks to the cell or sets the A/B loop points
                                                                base.pointerInput(globalBlockIndex, remember(globalBlockIndex, tuo) {
                                                                    GridItemPointerHandler(
                                                                        globalBlockIndex, tuo, editModeState, selectedGridIndexState, menuOffsetState,
                                                                        selectedTUOState, selectedIndexState, showContextualMenuState, prefs,
                                                                        sharedScreenModel, showEditDialogState, abModeState
                                                                    )
                                                                })
                                                            }
                                                        }
                                                        // Style sélection
                                                        .then(
                                                            if (editMode && isActive && selectedGridIndex == globalBlockIndex) {
                                                                // A border appears only in edit mode on a cell that
                                                                // is both the active cell and the selected one;
                                                                // hovering makes it thicker and more opaque.
                                                                Modifier.border(
                                                                    width = if (isHovered) 4.dp else 2.dp,
                                                                    color = MaterialTheme.colorScheme.onSecondaryContainer
                                                                        .copy(alpha = if (isHovered) 0.8f else 0.6f)
                                                                )
                                                            } else {
                                                                Modifier
                                                            }
                                                        ),
                                                )
                                            }

                                            if (isPendingIsHere) {
                                                // Wraps the cell in a persistent tooltip only while
                                                // the pending hairpin end points at this cell;
                                                // otherwise the cell is drawn bare.
                                                TooltipBox(
                                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                                    tooltip = { PlainTooltip { Text("=") } },
                                                    state = tooltipState
                                                ) {
                                                    contentCell()
                                                }
                                            } else {
                                                contentCell()
                                            }

                                            // Edit mode: the tapped cell's detail / edit dialog
                                            val currentSelected = selectedTUO
                                            if (editMode && (showEditDialog || showDetailDialog)
                                                && currentSelected != null && selectedGridIndex == globalBlockIndex) {
                                                TuoEditDialogWrapper(
                                                    oneTUO = currentSelected,
                                                    globalIndex = globalBlockIndex,
                                                    currentStanza = currentStanza,
                                                    menuOffset = menuOffset,
                                                    sharedScreenModel = sharedScreenModel,
                                                    lines = (sharedScreenModel.fileContent.value ?: "").split("\n"),
                                                    onDismiss = { showEditDialog = false; showDetailDialog = false },
                                                    onSaveSuccess = { showEditDialog = false; showDetailDialog = false },
                                                    onIndexChanged = { newIndex ->
                                                        selectedGridIndex = newIndex
                                                        selectedTUO = tuoList.drop(1).getOrNull(newIndex)
                                                    },
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Row avec proportions fixes basées sur le nombre de colonnes
                            val textMeasurer = rememberTextMeasurer()
                            val litanyStyle = MaterialTheme.typography.titleMedium
                            // Each litany label must fit within one column minus 4dp, in pixels at
                            // the current density.
                            val maxTextWidthPx = with(density) { (gridWidthDp / gridColumnCount - 4.dp).toPx() }

                            // 1. Préparer les données
                            val allTemps = measureTUOs.map { tuo ->
                                val litanyData = litanyLabels[tuo.numBlock]
                                if (litanyData != null) {
                                    // A cell with a litany label shows one fitted label line;
                                    // every other cell shows its syllables for the current stanza.
                                    listOf(fitLitanyLabel(litanyData.first, litanyData.second, textMeasurer, litanyStyle, maxTextWidthPx))
                                } else {
                                    tuo.getSingleSyllable(currentStanza)
                                }
                            }
                            // Détermine combien de lignes de syllabes on doit afficher
                            val maxLines = allTemps.maxOfOrNull { it.size } ?: 0

                            // 2. Affichage Unifié
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ){
                                // Keeps the syllables in the first row aligned with the cells that
                                // sit past the voice label.
                                if (measureIndex == 0 && hasVoiceLabels) {
                                    Spacer(modifier = Modifier.width(voiceLabelWidth))
                                }

                                // The syllable lines use the full width divided by
                                // gridColumnCount, the same width as the main cells.
                                val columnWidthDp = gridWidthDp / gridColumnCount

                                // On nettoie les préfixes AVANT de mesurer pour que le test
                                // corresponde exactement au rendu visuel
                                val cleanAllTemps = allTemps.map { syls ->
                                    syls.map { syl -> syl.replace(REGEX_CLEAN_PREFIX, "").trim() }
                                }
                                // Détecte si une syllabe est plus large que la colonne
                                val hasLongSyllable = remember(cleanAllTemps, columnWidthDp, density) {
                                    // If any cleaned syllable in this row is wider than a column,
                                    // for example 52dp in a 40dp column, the whole row switches to
                                    // the smaller labelLarge size.
                                    cleanAllTemps.any { syls ->
                                        syls.any { syl ->
                                            syl.isNotEmpty() && with(density) {
                                                textMeasurer.measure(syl, softWrap = false, maxLines = 1).size.width.toDp()
                                            } > columnWidthDp
                                        }
                                    }
                                }

                                allTemps.forEachIndexed {  syls_i, syllables ->

                                    Column (
                                        modifier = Modifier.width(columnWidthDp)
                                    ) {
                                        val columnDensity = LocalDensity.current

                                        // Cleaned lists line up index for index with allTemps, so
                                        // syls_i addresses the same cell in both.
                                        val cleanSyllables = cleanAllTemps[syls_i]

                                        cleanSyllables.forEachIndexed { index, syl: String ->

                                            var textWidth by remember { mutableStateOf(0.dp) }

                                            // Measures the cleaned syllable on one unwrapped line
                                            // to compare it with the column width.
                                            val textLayoutResult = textMeasurer.measure(
                                                syl,
                                                softWrap = false,
                                                maxLines = 1
                                            )
                                            val width = with(columnDensity) { textLayoutResult.size.width.toDp() }
                                            val isTooLong = width > gridWidthDp / gridColumnCount

                                            // Ajouter des espaces aux alternances pour réduire l'espace vide
                                            val spacer = makeSpaceBetweenSyllables(textMeasurer, columnWidthDp)
                                            // makeSpaceBetweenSyllables returns a function that
                                            // takes this syllable, every row, the cell index and
                                            // the line index, and gives back padded text plus the
                                            // alignment used to place it.
                                            val (dynamicSpaceSyl, alignText) = spacer(
                                                syl,
                                                cleanAllTemps,
                                                syls_i,
                                                index
                                            )

                                            // No wrapping, with visible overflow, so a syllable
                                            // longer than its column spills into the neighbouring
                                            // space instead of being cut off.
                                            Text(
                                                modifier = Modifier.fillMaxWidth()
                                                    .padding(end = 4.dp)
                                                    .wrapContentSize(alignText, true),
                                                // Utiliser le texte avec espaces ajoutés
                                                text = dynamicSpaceSyl,
                                                style = TextStyle(
                                                    color =
                                                        if (litanyLabels.containsKey(measureTUOs[syls_i].numBlock)) MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                                                        else if (isTooLong) MaterialTheme.colorScheme.onBackground
                                                        else if ( index == 0 ) MaterialTheme.colorScheme.onBackground
                                                        else MaterialTheme.colorScheme.onBackground,
                                                    fontSize = if (hasLongSyllable) MaterialTheme.typography.labelLarge.fontSize else MaterialTheme.typography.titleMedium.fontSize,
                                                ),
                                                overflow = TextOverflow.Visible,
                                                softWrap = false,
                                                maxLines = 1,
                                                onTextLayout = { result ->
                                                    textWidth = with(columnDensity) { result.size.width.toDp() }.coerceAtMost(columnWidthDp)
                                                },
                                            )
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Afficher les labels de litanie en BAS du conteneur pour éviter le chevauchement
                // Lists every litany label below the grid with its star prefix, after removing
                // underscores and slashes, so ("⋆⋆", "Ora_pro/nobis") is shown as "⋆⋆Orapronobis".
                if (litanyLabels.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, start = 8.dp, end = 8.dp, bottom = 8.dp)
                    ) {
                        // Follows the map's insertion order, which is list order, so the star
                        // counts appear in increasing order.
                        litanyLabels.values.forEach { voiceText ->
                            Text(
                                text = voiceText.first + voiceText.second.replace(Regex("[_/]"), ""),
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reading .value inside a composition subscribes that composition to later changes of the config.
 */
private fun readCurrentDisplayConfig(currentDisplayConfig: State<DisplayConfig>): DisplayConfig {
    return currentDisplayConfig.value
}

private fun readMenuPosition(menuPosition: MutableState<Offset>): Offset {
    return menuPosition.value
}

private fun writeMenuPosition(menuPosition: MutableState<Offset>, value: Offset) {
    menuPosition.value = value
}

private fun readShowAddDialog(showAddDialog: MutableState<Boolean>): Boolean {
    return showAddDialog.value
}

/**
 * Internal setters like this one can be called from other files in the module to open or close the
 * add dialog.
 */
internal fun writeShowAddDialog(showAddDialog: MutableState<Boolean>, value: Boolean) {
    showAddDialog.value = value
}

private fun readShowDetailDialog(showDetailDialog: MutableState<Boolean>): Boolean {
    return showDetailDialog.value
}

internal fun writeShowDetailDialog(showDetailDialog: MutableState<Boolean>, value: Boolean) {
    showDetailDialog.value = value
}

private fun readShowEditDialog(showEditDialog: MutableState<Boolean>): Boolean {
    return showEditDialog.value
}

internal fun writeShowEditDialog(showEditDialog: MutableState<Boolean>, value: Boolean) {
    showEditDialog.value = value
}

private fun readShowContextualMenu(showContextualMenu: MutableState<Boolean>): Boolean {
    return showContextualMenu.value
}

internal fun writeShowContextualMenu(showContextualMenu: MutableState<Boolean>, value: Boolean) {
    showContextualMenu.value = value
}

/**
 * This holds null when no TimeUnitObject is selected.
 */
private fun readSelectedTUO(selectedTUO: MutableState<TimeUnitObject?>): TimeUnitObject? {
    return selectedTUO.value
}

internal fun writeSelectedTUO(selectedTUO: MutableState<TimeUnitObject?>, value: TimeUnitObject?) {
    selectedTUO.value = value
}

private fun readSelectedIndex(selectedIndex: MutableState<Int>): Int {
    return selectedIndex.value
}

internal fun writeSelectedIndex(selectedIndex: MutableState<Int>, value: Int) {
    selectedIndex.value = value
}

private fun readSelectedGridIndex(selectedGridIndex: MutableState<Int>): Int {
    return selectedGridIndex.value
}

internal fun writeSelectedGridIndex(selectedGridIndex: MutableState<Int>, value: Int) {
    selectedGridIndex.value = value
}

/**
 * Takes a read-only State, so this value can be read here but not changed.
 */
internal fun readEditMode(editMode: State<Boolean>): Boolean {
    return editMode.value
}

private fun readShowFullChord(showFullChord: State<Boolean>): Boolean {
    return showFullChord.value
}

private fun readToggleWithDegreeAndChord(toggleWithDegreeAndChord: MutableState<Boolean>): Boolean {
    return toggleWithDegreeAndChord.value
}

private fun writeToggleWithDegreeAndChord(toggleWithDegreeAndChord: MutableState<Boolean>, value: Boolean) {
    toggleWithDegreeAndChord.value = value
}

private fun readActiveIndex(activeIndex: State<Int>): Int {
    return activeIndex.value
}

/**
 * All three fields of the Triple are read together as one snapshot value.
 */
private fun readLoopState(loopState: State<Triple<Long, Long, Boolean>>): Triple<Long, Long, Boolean> {
    return loopState.value
}

/**
 * Only the width of the measured size is passed on; the height is dropped.
 */
private fun passGridWidth(onGridWidthMeasured: (Int) -> Unit, size: IntSize) {
    onGridWidthMeasured(size.width)
}

private fun readOptimColGrid(optimColGrid: State<Int>): Int {
    return optimColGrid.value
}

/**
 * This holds null until a width is stored through the matching setter.
 */
internal fun readInitialWidthPx(initialWidthPx: MutableState<Int?>): Int? {
    return initialWidthPx.value
}

internal fun writeInitialWidthPx(initialWidthPx: MutableState<Int?>, value: Int?) {
    initialWidthPx.value = value
}

private fun readHasResized(hasResized: MutableState<Boolean>): Boolean {
    return hasResized.value
}

/**
 * Writing true here lets readers of hasResized tell that a resize has already happened.
 */
internal fun writeHasResized(hasResized: MutableState<Boolean>, value: Boolean) {
    hasResized.value = value
}

private fun readGridCount(gridCount: State<Int>): Int {
    return gridCount.value
}
