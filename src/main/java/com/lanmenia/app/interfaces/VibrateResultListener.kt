package com.lanmenia.app.interfaces

/** The answer of the vibration pattern dialog: the chosen pattern's id (see VibrationPatterns). */
interface VibrateResultListener {
    fun onCancel()

    fun onResult(selectedPatternId: String)
}
