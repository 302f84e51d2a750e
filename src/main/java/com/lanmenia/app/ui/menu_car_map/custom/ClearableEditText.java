/*
 * Extends an edit text with a clear icon in its left or right compound drawable slot, shown only
 * while the field has focus and holds text. Tapping the icon empties the field and notifies a
 * ClearListener. The view registers itself as its own touch and focus listener. The overridden
 * setters store outside listeners, so those run alongside its own handling instead of replacing
 * it. Visibility is tracked by whether the icon's slot holds a drawable, and the text watcher,
 * focus handler and tap handler all change it through setClearIconVisible.
 */
package com.lanmenia.app.ui.menu_car_map.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import draugiemgroup.mapon.R;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    public enum Location {
        /**
         * idx is the position in the array from getCompoundDrawables, which is ordered left, top,
         * right, bottom.
         */
        LEFT(0), RIGHT(2);

        final int idx;

        Location(int idx) {
            this.idx = idx;
        }
    }

    public interface ClearListener {
        void onClear();
    }


    private Location iconLocation = Location.RIGHT;
    private Drawable iconDrawable;

    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;

    private ClearListener clearListener;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // These calls go to super because the overridden setters only store outside listeners;
        // this keeps the view's own handlers attached.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        setMaxLines(1);

        // textWatcher is already set here, because field initializers run right after the super
        // constructor returns and before init.
        addTextChangedListener(textWatcher);

        refreshIcon();
        // A drawable already in the icon slot, such as one from layout attributes, becomes the
        // clear icon in refreshIcon and is then hidden until the field has focus and text.
        setClearIconVisible(false);
    }

    private void refreshIcon() {
        Drawable newDrawable = null;
        if (iconLocation != null) {
            newDrawable = getCompoundDrawables()[iconLocation.idx];
        }

        // With no drawable in the slot, the default close icon is used.
        if (newDrawable == null) {
            newDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_close);
        }
        iconDrawable = newDrawable;
        // setCompoundDrawables draws each drawable at its own bounds, so they are set here. The
        // minimum height keeps the icon from being clipped.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        int minHeight = getPaddingTop() + iconDrawable.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < minHeight) {
            setMinimumHeight(minHeight);
        }
    }

    /**
     * A non-null result means the icon is shown; setClearIconVisible and onTouch use this as the
     * visibility state.
     */
    private Drawable getDisplayedDrawable() {
        Drawable result = null;
        if (iconLocation != null) {
            result = getCompoundDrawables()[iconLocation.idx];
        }
        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else
            setClearIconVisible(false);

        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (getDisplayedDrawable() != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Example: a width of 500, right padding of 16 and a 48-pixel icon give a right-side
            // hit area from x 436 to 500 over the full height. On the left, the area runs from 0
            // to the left padding plus the icon width.
            int left = (iconLocation == Location.LEFT)?
                    0 : (getWidth() - getPaddingRight() - iconDrawable.getIntrinsicWidth());
            int right = (iconLocation == Location.LEFT)?
                    getPaddingLeft() + iconDrawable.getIntrinsicWidth(): getWidth();
            boolean isTap = x >= left && x <= right && y >= 0 && y <= (getBottom() - getTop());
            if (isTap) {
                // Every event in the area is consumed, but the text is cleared only on ACTION_UP.
                // setText then fires the text watcher, which hides the icon while the field is
                // focused.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (clearListener != null)
                        clearListener.onClear();
                }
                result = true;
            }
        }
        // The outside touch listener receives only the events the icon area did not consume.
        if (!result && touchListener != null)
            result = touchListener.onTouch(v, event);
        return result;
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable[] compoundDrawables = getCompoundDrawables();
        boolean wasVisible = getDisplayedDrawable() != null;
        if (visible != wasVisible) {
            // super is called so the overriding setCompoundDrawables does not run refreshIcon.
            // Hiding empties the slot, and refreshIcon would then swap a custom icon for the
            // default one. The other slots are passed through unchanged.
            super.setCompoundDrawables(
                    (iconLocation == Location.LEFT)? (visible ? iconDrawable : null) : compoundDrawables[0],
                    compoundDrawables[1],
                    (iconLocation == Location.RIGHT)? (visible ? iconDrawable : null) : compoundDrawables[2],
                    compoundDrawables[3]);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        // Drawables set from outside are re-read, so the one now in the icon slot becomes the
        // clear icon.
        refreshIcon();
    }

    public void setIconLocation(Location location) {
        // The icon leaves the old slot and shows in the new one by the same rule as on focus.
        setClearIconVisible(false);
        // Hiding must come before this change, because setClearIconVisible uses iconLocation to
        // pick the slot to clear.
        iconLocation = location;
        refreshIcon();
        setClearIconVisible(isFocused() && !TextUtils.isEmpty(getText()));
    }

    public void setListener(ClearListener listener) {
        clearListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        focusListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Edits made without focus leave the icon hidden; onFocusChange shows it again when
            // focus returns.
            if (isFocused()) {
                setClearIconVisible(!TextUtils.isEmpty(s));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
