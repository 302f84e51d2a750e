/*
 * A card-styled button widget with three looks, each set by a public call: light background with
 * dark text (disable), dark background with light text and a tinted icon (setActiveStyle), and a
 * loading look (setLoadingStyle). The size attribute read from XML decides whether the Basic or
 * Small text style is used in every look. Root clicks reach onRootClick only after setActiveStyle
 * has attached it, and are passed on to the ClickListener only while the enabled flag is set. The
 * label set through setText is kept in a field so that showProgress(false) can put it back after
 * the spinner.
 */
package com.lanmenia.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.support.v4.content.ContextCompat
import databinding.ButtonBinding
import java.util.Locale
import styling.ViewStyler

class Button @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stays BASIC when the size attribute is absent.
     */
    private var size: Size = Size.BASIC
    var binding: ButtonBinding
    /**
     * Only setText updates this, so text written straight to the view, as uppercaseText does, is
     * lost when showProgress(false) restores it.
     */
    private var text = ""
    private var listener: ClickListener? = null
    /**
     * Checked in onRootClick: disable sets it from clickable, while setActiveStyle and
     * setLoadingStyle set it true.
     */
    private var enabled = false
    /**
     * SRC_IN keeps the icon's alpha shape but paints it entirely in colorTxtLight; built once and
     * applied by setActiveStyle.
     */
    private val tintFilter = PorterDuffColorFilter(
        context.getColor(R.color.colorTxtLight),
        PorterDuff.Mode.SRC_IN
    )

    init {
        binding = ButtonBinding.inflate(LayoutInflater.from(context), this, true)
        attrs?.let {
            val ta = context.obtainStyledAttributes(
                it,
                R.styleable.Button,
                0,
                0
            )
            // When the attribute is missing, the icon keeps the visibility given in the layout.
            if (ta.hasValue(R.styleable.Button_showIcon)) {
                val showIcon = ta.getBoolean(R.styleable.Button_showIcon, false)
                binding.ivIcon.visibility = if (showIcon) View.VISIBLE else View.GONE
            }
            if (ta.hasValue(R.styleable.Button_size)) {
                // Size.fromValue maps 0 to SMALL and 1 to BASIC.
                val sizeAttr = ta.getInteger(R.styleable.Button_size, 0)
                size = Size.fromValue(sizeAttr)
            }

            binding.cvButton.setCardBackgroundColor(resources.getColor(R.color.colorBtnLightBg, null))
            ViewStyler.setTextAppearance(
                binding.cbButton, if (size == Size.BASIC) {
                    R.style.BtnTxtDarkBasic
                } else {
                    R.style.BtnTxtDarkSmall
                }
            )
        }
    }

    /**
     * With clickable true, the ripple stays and enabled is set, so clicks still reach the listener
     * if setActiveStyle has already attached the root handler; hideIcon only hides the icon and
     * never shows it again.
     */
    fun disable(hideIcon: Boolean? = false, clickable: Boolean = false) {
        binding.cvButton.setCardBackgroundColor(resources.getColor(R.color.colorBtnLightBg, null))
        ViewStyler.setTextAppearance(
            binding.cbButton, if (size == Size.BASIC) {
                R.style.BtnTxtDarkBasic
            } else {
                R.style.BtnTxtDarkSmall
            }
        )
        enabled = clickable
        binding.clRoot.background = if (clickable) ContextCompat.getDrawable(context, R.drawable.ripple) else null
        if (hideIcon!!) {
            binding.ivIcon.visibility = View.GONE
        }
    }

    fun setActiveStyle() {
        binding.cvButton.setCardBackgroundColor(resources.getColor(R.color.colorBtnDarkBg, null))
        ViewStyler.setTextAppearance(
            binding.cbButton, if (size == Size.BASIC) {
                R.style.BtnTxtLightBasic
            } else {
                R.style.BtnTxtLightSmall
            }
        )
        enabled = true
        binding.clRoot.background = ContextCompat.getDrawable(context, R.drawable.ripple)
        // Until this runs, root clicks never reach onRootClick.
        binding.clRoot.setOnClickListener(this::onRootClick)
        binding.ivIcon.colorFilter = tintFilter
    }

    /**
     * true swaps the card background for a drawable, false puts back the light color; neither
     * branch changes the click handler.
     */
    fun setLoadingStyle(startAnim: Boolean) {
        if (startAnim) {
            binding.cvButton.background = ContextCompat.getDrawable(context, R.drawable.shape_btn_light_bg)
        } else {
            binding.cvButton.setCardBackgroundColor(resources.getColor(R.color.colorBtnLightBg, null))
        }
        ViewStyler.setTextAppearance(binding.cbButton, if (size == Size.BASIC) {
            R.style.BtnTxtDarkBasicBtm
        } else {
            R.style.BtnTxtDarkSmallBtm
        })
        enabled = true
    }

    /**
     * tintLight is a color resource id, not a color value; showing the spinner blanks the label so
     * only the spinner is visible.
     */
    fun showProgress(visible: Boolean, tintLight: Int = R.color.colorTxtLight) {
        if (visible) {
            binding.progress.indeterminateTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, tintLight))
            binding.progress.visibility = View.VISIBLE
            binding.cbButton.text = ""
        } else {
            binding.progress.visibility = View.GONE
            binding.cbButton.text = text
        }
    }

    fun uppercaseText() {
        binding.cbButton.text = binding.cbButton.text.toString().uppercase(Locale.getDefault())
    }

    /**
     * Only stores the listener for onRootClick and attaches nothing to a view.
     */
    fun setOnClickListener(listener: ClickListener) {
        this.listener = listener
    }

    fun setText(s: String) {
        this.text = s
        binding.cbButton.text = s
    }

    /**
     * A missing listener is logged; a present listener with enabled false is skipped silently.
     */
    private fun onRootClick(v: View) {
        listener?.let {
            if (enabled) {
                it.onClick()
            }
        } ?: run {
            Log.d("Button", "Set button listener first")
        }
    }

    interface ClickListener {
        fun onClick() {}
    }

    enum class Size(val value: Int) {
        SMALL(0), BASIC(1);

        companion object {
            /**
             * first throws NoSuchElementException for any value other than 0 or 1, e.g. 2.
             */
            fun fromValue(value: Int) = values().first { it.value == value }
        }
    }
}
