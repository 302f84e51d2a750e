/*
 * Gives every screen a helper that sets the status bar colour from a colour resource.
 */
package com.lanmenia.app.base;

import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen.
 */
public abstract class BaseActivity2 extends AppCompatActivity {

    /**
     * The argument is a resource id, which ContextCompat resolves to a colour value.
     */
    public void setStatusBarColor(@ColorRes int color) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, color));
    }
}
