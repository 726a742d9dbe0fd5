// Draw-pass block of TimeUnitComposable (TimeUnitObjectKt.kt) that belongs to another version: it needs
// TimeUnitObject.partMP, BaseNoteEnum, SolfaNoteEnum, ItLi, headerKey and lineNumberWithinStanza, which this project lacks.
// The built TimeUnitComposable calls drawUnderlines instead.
                        // This zoom factor only matters when no measured character width is
                        // available.
                        val zoomFactor = tuo.partMP?.parallelVoiceType?.zoomFactor ?: 1f
                        // Annotations are cached outside the draw pass
                        val annotations = annotationsCache
                        // searchFrom makes repeated annotations match successive occurrences. For
                        // annotations ["ab","ab"] in "ab xab", the first is found at 0, searchFrom
                        // becomes 1, and the second is found at 4.
                        var searchFrom = 0
                        val finalOffsetMap = mutableMapOf<Int, Offset>()

                        annotations.forEach { txt ->
                            var start = multiLineText.indexOf(txt, searchFrom)
                            // If no occurrence lies after the previous match, the search falls
                            // back to the first occurrence anywhere in the text; a string not
                            // present at all is skipped.
                            if (start == -1) start = multiLineText.indexOf(txt)
                            if (start != -1) {
                                searchFrom = start + 1
                                val end = start + txt.length
                                val startOffset = textLayoutResult?.getBoundingBox(start) ?: Rect.Zero
                                val endOffset = textLayoutResult?.takeIf { end < it.layoutInput.text.length }?.getBoundingBox(end) ?: Rect.Zero
                                // Each annotation start is anchored at the bottom-left of its
                                // first character. The end is only recorded when it lies on a
                                // lower line (a larger top), and then it sits at x 0 on that
                                // line's bottom.
                                finalOffsetMap[start] = Offset(startOffset.left, startOffset.bottom)
                                if (endOffset.top > startOffset.top) finalOffsetMap[end] = Offset(0f, endOffset.bottom)
                            }
                        }

                        // Vertical 6th / 7th detection
                        val textCharWidthPx = textLayoutResult?.let { 
                            // Width is measured as the horizontal span of the box for character
                            // index 20. A non-positive span, or no layout yet, falls back to 16
                            // times the density times the zoom factor; with density 2 and zoom 1
                            // that gives 32 px.
                            val boundingBox = if (it.layoutInput.text.length > 20) it.getBoundingBox(20) else Rect.Zero
                            val calculatedWidth = (boundingBox.bottomRight - boundingBox.topLeft).x
                            // Fallback: base char width * zoomFactor
                            if (calculatedWidth > 0f) calculatedWidth else (16f * currentDensity.density * zoomFactor)
                        } ?: (16f * currentDensity.density * zoomFactor)
                        // With a 32 px character, lineVFactor is 28.8 px. At density 2 that
                        // converts to 14.4 dp, and times 1.2 gives a 17.28 dp tick, about 34.56 px
                        // once toPx() is applied.
                        val lineVFactor = textCharWidthPx * 0.9f
                        val lineHairpinPx = lineVFactor.toDp() * 1.2f

                        // Each character whose uppercase form is a base note looks ahead 6 to 18
                        // characters on the same line. The first character found to be its
                        // transposition in headerKey gets a connecting line and tick marks.
                        rawLines.forEachIndexed { lineIndex, rawLine ->
                            var charIndex = 0
                            while (charIndex < rawLine.length) {
                                val out = rawLine[charIndex]
                                val upperOut = out.uppercaseChar()
                                val outDown = BaseNoteEnum.getBaseNoteEnum(upperOut)
                                if (outDown != null) {
                                    for (offset in 6..18) {
                                        // Stops the look-ahead at the end of the line, so pairs
                                        // never span two lines.
                                        if (charIndex + offset >= rawLine.length) break
                                        val inn = rawLine[charIndex + offset]
                                        val innDown = inn.lowercaseChar()
                                        // The later character is compared in lowercase and the
                                        // earlier one in uppercase, so the pair is matched
                                        // regardless of how each was typed.
                                        if (SolfaNoteEnum.isSolfaNoteEnumTranspositionOf(innDown, upperOut, headerKey)) {
                                            // Offsets into the whole text: the line's start plus the index within it.
                                            val startCharIndex = (textLayoutResult?.getLineStart(lineIndex) ?: 0) + charIndex
                                            val endCharIndex = startCharIndex + offset
                                            
                                            val startWidth = textLayoutResult?.getBoundingBox(startCharIndex) ?: Rect.Zero
                                            val endWidth = textLayoutResult?.getBoundingBox(endCharIndex) ?: Rect.Zero
                                            
                                            // Annotation anchors recorded above take priority.
                                            // Otherwise the bottom-left of the character box is
                                            // used, which is (0, 0) while no layout exists.
                                            val startOffset = finalOffsetMap[startCharIndex] ?: startWidth.bottomLeft
                                            val endOffset = finalOffsetMap[endCharIndex] ?: endWidth.bottomLeft

                                            // The connecting line runs from the base note to its
                                            // matched transposition.
                                            drawLine(
                                                color = colorUnderline,
                                                start = startOffset,
                                                end = endOffset,
                                                strokeWidth = 2f
                                            )
                                            val yOffsetPx = startOffset.y
                                            val startXpx = startOffset.x
                                            val endXpx = endOffset.x

                                            val positionNeeded: Int
                                            var majorOrMinor: String? = null
                                            // The interval tests run in order and the first true
                                            // one wins. Its number is passed to itli.place, and
                                            // "6" or "7" decides which end gets the vertical tick.
                                            if (SolfaNoteEnum.isSolfaTranspositionMajor6th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 26; majorOrMinor = "6"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionMinor6th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 25; majorOrMinor = "6"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionMinor7th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 38; majorOrMinor = "7"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionMajor7th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 37; majorOrMinor = "7"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionAugmented6th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 72; majorOrMinor = "6"
                                            } else if (charIndex + 6 < rawLine.length) {
                                                positionNeeded = 72; majorOrMinor = "6"
                                            } else {
                                                positionNeeded = 0
                                            }

                                            // Only a look-ahead character of 'i' or 'l' selects a
                                            // specific ItLi entry. The index is twice the base
                                            // note's relative root in headerKey, so a relative
                                            // root of 3 selects entries[6]; every other character
                                            // uses ItLi.X0.
                                            val itli = if (innDown.uppercaseChar() in listOf('I', 'L')) {
                                                val canonicalRoot = rawLine[charIndex].uppercaseChar()
                                                val i = BaseNoteEnum.relativeRoot(canonicalRoot, headerKey) * 2
                                                ItLi.entries[i]
                                            } else {
                                                ItLi.X0
                                            }

                                            // The corrected placement feeds yOffsetLine, which
                                            // scales with lineNumberWithinStanza and the character
                                            // width.
                                            val currentPlaceCorrected = itli.place(positionNeeded)
                                            val yOffsetLine = lineNumberWithinStanza * textCharWidthPx * (currentPlaceCorrected.e.toFloat())

                                            if (majorOrMinor != null) {
                                                var lineHairpinPxAdjusted = lineHairpinPx
                                                // The tick is drawn from the start for "6" and from
                                                // the end for "7". With isTaille the length is
                                                // negated, so the tick points upward, since negative
                                                // y is up in Compose.
                                                if (itli != ItLi.X0) {
                                                    if (itli.isTaille) {
                                                        lineHairpinPxAdjusted = -lineHairpinPx
                                                    }
                                                    val majorOrMinorStartOffset = when (majorOrMinor) {
                                                        "6" -> startOffset
                                                        "7" -> endOffset
                                                        else -> startOffset
                                                    }
                                                    drawLine(
                                                        color = colorUnderline,
                                                        start = majorOrMinorStartOffset,
                                                        end = majorOrMinorStartOffset + Offset(0f, lineHairpinPxAdjusted.toPx()),
                                                        strokeWidth = 2f
                                                    )
                                                }
                                                // For "6" a second segment joins the start to the
                                                // tick's corner. With isTaille the endpoints are
                                                // swapped, so the segment spans the same upward
                                                // distance; with ItLi.X0 the length stays positive
                                                // and the segment hangs below the start.
                                                if (majorOrMinor == "6") {
                                                    // Return to reference line: Corner to Start
                                                    drawLine(
                                                        color = colorUnderline,
                                                        start = if (itli.isTaille) startOffset + Offset(0f, lineHairpinPxAdjusted.toPx()) else startOffset,
                                                        end = if (itli.isTaille) startOffset else startOffset + Offset(0f, lineHairpinPxAdjusted.toPx()),
                                                        strokeWidth = 2f
                                                    )
                                                }
                                            } else {
                                                val lineHairpinPxAdjusted = lineHairpinPx
                                                val endYOffset = if (itli == ItLi.X0) yOffsetPx else yOffsetPx + yOffsetLine

                                                drawLine(color = colorUnderline, start = Offset(startXpx, endYOffset), end = Offset(startXpx, endYOffset + lineHairpinPxAdjusted.toPx()), strokeWidth = 2f)
                                                drawLine(color = colorUnderline, start = Offset(endXpx, endYOffset), end = Offset(endXpx, endYOffset + lineHairpinPxAdjusted.toPx()), strokeWidth = 2f)
                                                drawLine(color = colorUnderline, start = Offset(startXpx, endYOffset + lineHairpinPxAdjusted.toPx()), end = Offset(endXpx, endYOffset + lineHairpinPxAdjusted.toPx()), strokeWidth = 2f)
                                            }
                                            
                                            // Skips to the matched character, and the increment
                                            // below moves past it. A base at index 2 matched at
                                            // offset 7 resumes scanning at 10, so the matched note
                                            // is never reused as a start.
                                            charIndex += offset
                                            break
                                        }
                                    }
                                }
                                charIndex++
                            }
                        }
