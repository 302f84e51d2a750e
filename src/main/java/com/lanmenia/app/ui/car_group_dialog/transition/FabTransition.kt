package com.lanmenia.app.ui.car_group_dialog.transition

import android.transition.ChangeBounds

/** The shared-element transition by which a dialog grows out of the floating button of this colour and icon. */
class FabTransition(val color: Int, val icon: Int) : ChangeBounds()
