/*
 * Draws the body of the main top bar, switching between a search field and the song title. All
 * state is hoisted: the caller supplies the text value, focus requester, keyboard mode and
 * interaction source, and gets edits, focus changes and icon taps back through callbacks. Focus
 * changes are passed to onSearchFocusChanged together with onFieldFocused. On Android with the
 * numeric keypad on, the field cannot be edited directly, and a tap on its text area calls
 * onEnableNumericClick.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the main top bar: the search field while searching, the song title otherwise.
@Composable
private fun AnimatedContentScope.MainTopBarContent(
    scrollState: ScrollState,
    isAndroid: Boolean,
    isNumericKeyboard: Boolean,
    focusRequester: FocusRequester,
    onFieldFocused: () -> Unit,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    onEnableNumericClick: () -> Unit,
    sharedInteractionSource: MutableInteractionSource,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    songTitle: String,
    searchActive: Boolean,
) {
    // focusRequester is attached only in this branch. Any requestFocus call must happen while
    // searchActive is true, because Compose throws on a requester that is not attached to a node.
    if (searchActive) {
        // fillMaxHeight with centred content places the 38dp field in the vertical middle of the
        // bar, whatever the bar's height.
        Box(
            modifier = Modifier.fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // The field is fully controlled: it shows textInput, and each edit goes only to
            // onTextChanged. If the caller does not feed the new value back, typing has no visible
            // effect. The decoration gets the same value and flags, and it must place
            // innerTextField for the text to appear.
            BasicTextField(
                value = textInput,
                onValueChange = onTextChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .focusRequester(focusRequester)
                    .onFocusChanged { onSearchFocusChanged(onFieldFocused, it) }
                    .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(20.dp)),
                // The on-screen numeric keypad feeds the field instead of the system keyboard
                readOnly = isAndroid && isNumericKeyboard,
                textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    SearchFieldDecoration(
                        textInput,
                        sharedInteractionSource,
                        isAndroid,
                        onToggleNumericKeyboard,
                        onClearSearch,
                        isNumericKeyboard,
                        innerTextField
                    )
                }
            )
            // This Box comes after the field, so it is drawn on top and takes taps first. Its own
            // remembered interaction source and null indication mean a tap shows no ripple.
            // Because the field is readOnly here, tapping would not open the system keyboard
            // anyway.
            if (isAndroid && isNumericKeyboard) {
                // Transparent overlay over the text area, leaving the trailing icons reachable
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth()
                        .padding(end = 80.dp)
                        .height(38.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onEnableNumericClick
                        )
                )
            }
        }
    } else {
        // The title column scrolls with the caller's scrollState. Arrangement.Center keeps a title
        // that fits centred vertically.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Center
        ) {
            Row {
                // weight(1f) gives the title all the remaining width of the Row. softWrap off, one
                // line and Ellipsis mean a title wider than the bar is cut at the edge with an
                // ellipsis instead of wrapping.
                Text(
                    text = songTitle,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineLarge
                )
            }
        }
    }
}
