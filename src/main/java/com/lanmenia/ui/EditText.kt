/*
 * A text input widget whose XML type attribute sets it up as an email field, a password field with
 * a visibility toggle, or a numeric code field capped at six characters. A text watcher added at
 * inflation shows the small hint once text exists and, after each change, reports whether the text
 * is valid for that type to the ChangeListener. setLabel shows an error label and turns the text
 * red; the watcher's beforeTextChanged calls updateColors, which clears that error look on the
 * next edit. setImeAction chooses the keyboard action key and restarts input so the change takes
 * effect.
 */
package com.lanmenia.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat
import databinding.EditTextBinding

class EditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var changeListener: ChangeListener? = null
    var binding: EditTextBinding
    /**
     * Read from the hintVisible attribute, default true; decides whether the label is hidden as
     * INVISIBLE (keeping its space) or GONE.
     */
    private var showHint = true

    init {
        binding = EditTextBinding.inflate(LayoutInflater.from(context), this, true)

        attrs?.let {
            val ta = context.obtainStyledAttributes(
                it,
                R.styleable.EditText,
                0,
                0
            )

            // The watcher below captures this value, so every later change is validated against
            // the type read here.
            lateinit var type: EditType

            if (ta.hasValue(R.styleable.EditText_type)) {
                val typeAttr = ta.getInteger(R.styleable.EditText_type, 0)
                // 0 is EMAIL, 1 is PASSWORD and 2 is NUMBER_CODE.
                type = EditType.fromValue(typeAttr)
            }
            when (type) {
                EditType.EMAIL -> {
                    binding.etValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    // A null transformation shows the characters as typed.
                    binding.etValue.transformationMethod = null
                }
                EditType.PASSWORD -> {
                    binding.etValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    binding.etValue.transformationMethod = PasswordTransformationMethod.getInstance()
                    binding.tiValue.isPasswordVisibilityToggleEnabled = true
                }
                EditType.NUMBER_CODE -> {
                    binding.etValue.inputType = InputType.TYPE_CLASS_NUMBER
                    // The six-character cap means the length check in isSixDigitCode passes only
                    // for a complete code; this array replaces any filters already on the field.
                    val maxLength = 6
                    val fArray = arrayOfNulls<InputFilter>(1)
                    fArray[0] = InputFilter.LengthFilter(maxLength)
                    binding.etValue.filters = fArray
                    binding.etValue.transformationMethod = null

                }
            }
            showHint = ta.getBoolean(R.styleable.EditText_hintVisible, true)

            binding.etValue.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // INVISIBLE rather than GONE, so the layout does not shift when the first
                    // character is typed.
                    binding.tvHint.visibility = if (s.toString().isEmpty()) View.INVISIBLE else View.VISIBLE
                    if (changeListener != null) {
                        // The listener is looked up on each change, so it may be set after
                        // inflation; changes made before that are only logged.
                        notifyValidity(s.toString(), type)
                    } else {
                        Log.d("EditText", "Set edittext listener first")
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Runs before every edit, so an error shown by setLabel disappears as soon as
                    // the text changes.
                    updateColors()
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })

            ta.recycle()
        }
    }

    /**
     * Only the length is checked: "123456" passes, "12345" does not.
     */
    private fun isSixDigitCode(text: String): Boolean {
        return text.length == 6
    }

    private fun isNonEmpty(text: String): Boolean {
        return text.isNotEmpty()
    }
    /**
     * Any non-empty password is reported as valid.
     */
    private fun isNonEmptyPassword(text: String): Boolean {
        return text.isNotEmpty()
    }

    /**
     * Restarting input makes an already open keyboard pick up the new imeOptions.
     */
    private fun restartInputMethod() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.restartInput(binding.etValue)
    }

    /**
     * Goes through the watcher like typing, so the listener is told the empty text is invalid.
     */
    fun clearText() {
        binding.etValue.setText("")
    }

    fun updateColors() {
        binding.tvLabel.visibility = if (showHint) View.INVISIBLE else View.GONE
        binding.tvHint.setTextColor(ContextCompat.getColor(context, R.color.colorDarkTxtHint))
        binding.etValue.setTextColor(ContextCompat.getColor(context, R.color.colorDarkTxtEditField))
    }

    val text: String
        get() = binding.etValue.text.toString()

    interface ChangeListener {
        fun onEmailChanged(validity: Boolean) {}
        fun onCodeChanged(validity: Boolean) {}
        fun onPasswordChanged(validity: Boolean) {}
    }

    fun notifyValidity(text: String, type: EditType) {
        when (type) {
            EditType.EMAIL -> changeListener!!.onEmailChanged(isNonEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches())
            EditType.PASSWORD -> changeListener!!.onPasswordChanged(isNonEmptyPassword(text))
            EditType.NUMBER_CODE -> changeListener!!.onCodeChanged(isSixDigitCode(text))
        }
    }

    /**
     * Error look: label shown when showHint allows it, with hint and text in the error color until
     * the next edit.
     */
    fun setLabel(text: String) {
        binding.tvLabel.text = text
        binding.tvLabel.visibility = if (showHint) View.VISIBLE else View.GONE
        binding.tvHint.setTextColor(ContextCompat.getColor(context, R.color.colorTxtError))
        binding.etValue.setTextColor(ContextCompat.getColor(context, R.color.colorTxtError))
    }

    /**
     * nextFocus true gives a Done key whose press runs imeActionDone and consumes the event; false
     * gives a Next key and adds no listener, leaving any earlier one in place.
     */
    fun setImeAction(nextFocus: Boolean, imeActionDone: () -> Unit = {}) {
        if (nextFocus) {
            binding.etValue.imeOptions = EditorInfo.IME_ACTION_DONE
            binding.etValue.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    imeActionDone()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        } else {
            binding.etValue.imeOptions = EditorInfo.IME_ACTION_NEXT
        }
        restartInputMethod()
    }

    fun setHintText(hint: String) {
        binding.etValue.hint = hint
        binding.tvHint.text = hint
    }

    fun setOnChangeListener(listener: ChangeListener) {
        changeListener = listener
    }

    /**
     * Fires the watcher, so the listener gets a validity update as for typed text.
     */
    fun setText(newText: String) {
        binding.etValue.setText(newText)
    }

    enum class EditType(val value: Int) {
        EMAIL(0), PASSWORD(1), NUMBER_CODE(2);

        companion object {
            fun fromValue(value: Int) = values().first { it.value == value }
        }
    }
}
