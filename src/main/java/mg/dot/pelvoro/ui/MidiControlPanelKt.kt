/*
 * Private accessors that unwrap Compose state holders: plain functions read the current value, and
 * extension properties on MutableState forward both reads and writes to value.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import mg.dot.pelvoro.solfa.TimeUnitObject

private fun loopValue(loopState: State<Triple<Long, Long, Boolean>>) = loopState.value

private fun activeBpmValue(activeBpm: State<Float>) = activeBpm.value

/**
 * Assigning through this property writes MutableState.value, so composables that read this state
 * are recomposed.
 */
private var MutableState<Float>.currentBpmValue: Float
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isPianoSelectedValue: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.showSATBToolsValue: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.expandedCtlValue: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun State<Int>.activeIndexValue() = value

private fun State<List<Long>>.tuoTimestampsValue() = value

private fun State<List<TimeUnitObject>>.tuoListValue() = value

/**
 * The state type is nullable, so this can return null and callers must handle it.
 */
private fun State<Int?>.targetAutoScrollYValue() = value
