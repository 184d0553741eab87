package com.calbevex.iplan.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Accessors that read and write the gallery's remembered state holders.

private fun flag1(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value invalidates every composition scope that has read this state, so those readers
 * recompose; the other setFlag accessors work the same way.
 */
private fun setFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag2(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * intValue reads the Int without boxing, unlike going through a State<Int>.
 */
private fun count1(state: MutableIntState): Int = state.intValue

/**
 * The list is returned as held, so observers see a change only when a new list is assigned to the
 * state; changing the object in place notifies nobody.
 */
private fun items1(state: MutableState<List<String>>): List<String> = state.value

private fun flag3(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag4(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag5(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text1(state: MutableState<String>): String = state.value

private fun count2(state: MutableIntState): Int = state.intValue

private fun count3(state: MutableIntState): Int = state.intValue

private fun count4(state: MutableIntState): Int = state.intValue

private fun count5(state: MutableIntState): Int = state.intValue

private fun flag6(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag7(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun flag8(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text2(state: MutableState<String>): String = state.value

private fun flag9(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text3(state: MutableState<String>): String = state.value

private fun text4(state: MutableState<String>): String = state.value

private fun flag10(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text5(state: MutableState<String>): String = state.value

private fun flag11(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun text6(state: MutableState<String>): String = state.value
