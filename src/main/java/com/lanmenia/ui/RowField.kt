package com.lanmenia.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import databinding.RowFieldBinding

class RowField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var binding: RowFieldBinding
    private var isEmpty = true
    private var placeholder = ""

    init {
        binding = RowFieldBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setPlaceholder(placeholderText: String) {
        // The value view stays hidden until setValue is called with non-empty text.
        binding.tvValue.visibility = View.GONE
        this.placeholder = placeholderText
    }

    fun setValue(s: String?) {
        // Null and "" are treated alike: both show the placeholder in the hint and hide the value
        // and placeholder views. A value shows under the placeholder, with the hint left blank.
        isEmpty = s.isNullOrEmpty()
        binding.tvHint.text = if (isEmpty) placeholder else ""
        binding.tvValue.text = s
        binding.tvPlaceholder.text = placeholder
        updateFieldVisibility()
        updateLabelVisibility()
        onLayoutChanged()
    }

    private fun updateFieldVisibility() {
        binding.tvValue.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun updateLabelVisibility() {
        binding.tvPlaceholder.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun onLayoutChanged() {
        // Do nothing
    }
}
