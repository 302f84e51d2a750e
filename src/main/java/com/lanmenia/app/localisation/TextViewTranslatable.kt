package com.lanmenia.app.localisation

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/** A text view whose text, set in the layout, is already in the user's language (see localize). */
class TextViewTranslatable @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
