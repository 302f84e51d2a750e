/*
 * Draws a count badge on a floating action button. The badge is a filled, outlined circle with a
 * shadow layer at the top-right corner of the button's content area, with the count centred
 * inside. setCount clamps and stores the count, and updateCountText turns it into the displayed
 * string. onDraw paints the badge only when the count is at least 1 or the animator is running.
 * The badge size is fixed in the constructor from the widest text it can show, so every count uses
 * the same circle.
 */
package com.lanmenia.app.ui.menu_car_map.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.IntRange;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.view.animation.OvershootInterpolator;

import draugiemgroup.mapon.R;

public class CounterFab extends FloatingActionButton {

    private static final int SHADOW_COLOR = Color.parseColor("#33000000");

    static {
        new OvershootInterpolator();
    }

    private int count = 0;
    /**
     * scale multiplies the badge radius and the text size in onDraw; 1 draws the badge at full
     * size.
     */
    private float scale;

    private ObjectAnimator animator;

    private final Paint textPaint;
    private final Paint circlePaint;
    private final Paint shadowPaint;
    private final Rect badgeRect;
    private final Rect contentRect;

    private final float textSize;

    private float textHeight;
    private int fillColor;
    private int strokeColor;

    private String countText;

    public CounterFab(Context context) {
        this(context, null);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CounterFab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        new Property<CounterFab, Float>(Float.class, "animation") {
            @Override
            public Float get(CounterFab counterFab) {
                return 0f;
            }

            @Override
            public void set(CounterFab counterFab, Float value) {
                scale = value;
                postInvalidateOnAnimation();
            }
        };

        float density = getResources().getDisplayMetrics().density;

        // Sizes are given in dp and converted to pixels, so at density 2 the text is 22 px and the
        // margin 4 px.
        textSize = 11 * density;
        float margin = 2 * density;

        getResources().getInteger(android.R.integer.config_shortAnimTime);

        scale = 1.f;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        fillColor = ContextCompat.getColor(context, R.color.graph_grid);
        strokeColor = ContextCompat.getColor(context, R.color.divider_gray);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.dp_1));
        circlePaint.setColor(fillColor);
        circlePaint.setAntiAlias(true);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(SHADOW_COLOR);

        Rect textBounds = new Rect();
        // "99+" is the longest string updateCountText produces, so measuring it sizes the badge
        // for every count, and the larger of its width and height sets the diameter. Example: a 30
        // px width at density 2 gives a radius of 15 + 4 = 19 and a 38 by 38 badge.
        textPaint.getTextBounds("99+", 0, "99+".length(), textBounds);
        textHeight = textBounds.height();
        float textWidth = Math.max(textPaint.measureText("99+"), textHeight);

        float radius = (textWidth / 2f) + margin;
        badgeRect = new Rect(0, 0, (int) (radius * 2), (int) (radius * 2));

        contentRect = new Rect();

        updateCountText();
    }

    private void updateCountText() {
        // Example: 150 is shown as 99+, and 7 as 7.
        if (count > 99) {
            countText = "99+";
        } else {
            countText = String.valueOf(count);
        }
    }

    public int getCount() {
        return count;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A count below 1 draws no badge unless the animator is running.
        if (count < 1 && !isAnimating()) return;

        //move badge to the top right corner of the content area
        if (this.getContentRect(contentRect)) {
            // Example: a content left of 10 and a width of 112 with a 38 px badge put its left
            // edge at 84, so its right edge meets the content's right edge. When getContentRect
            // returns false, the badge keeps its last position.
            badgeRect.offsetTo((contentRect.left + contentRect.width()) - badgeRect.width(), contentRect.top);
        }

        float x = badgeRect.centerX();
        float y = badgeRect.centerY();
        float radius = (badgeRect.width() / 2f) * scale;

        //draw circle
        circlePaint.setStyle(Paint.Style.FILL);
        // One paint serves for both fill and stroke, so its style and colour are reset on every
        // draw instead of relying on the state the last draw left.
        circlePaint.setColor(fillColor);
        canvas.drawCircle(x, y, radius, circlePaint);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(strokeColor);
        canvas.drawCircle(x, y, radius, circlePaint);
        //draw shadow
        canvas.drawCircle(x, y, radius, shadowPaint);
        //draw text
        textPaint.setTextSize(textSize * scale);
        // Adding half the measured text height lowers the baseline, so the text sits centred on
        // the circle.
        canvas.drawText(countText, x, y + textHeight/2f, textPaint);
    }

    private boolean isAnimating() {
        return (animator != null && animator.isRunning());
    }

    public void setCount(@IntRange(from = 0) int count) {
        // A negative value is clamped to 0 only after this equality test, so setCount(-5) on a
        // count of 0 still passes the test and requests a redraw.
        if (count == this.count) return;

        if (count < 0) count = 0;
        this.count = count;
        updateCountText();

        // Before the first layout no redraw is requested, and the first draw shows the new text.
        if (ViewCompat.isLaidOut(this)) {
            invalidate();
        }
    }
}
