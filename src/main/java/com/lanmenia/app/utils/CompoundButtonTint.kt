package com.lanmenia.app.utils

import android.content.res.ColorStateList
import android.support.v4.widget.CompoundButtonCompat
import android.widget.CompoundButton

/** Tints the button's box or knob. */
fun CompoundButton.setLollipopTint(color: ColorStateList) = CompoundButtonCompat.setButtonTintList(this, color)
