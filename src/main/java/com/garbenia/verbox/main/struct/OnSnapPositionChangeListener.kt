/*
 * Callback interface with one method that takes the new snap position as an Int.
 */
package com.garbenia.verbox.main.struct

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
