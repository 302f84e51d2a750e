/*
 * Draws a zoomable, horizontally scrollable line chart of one day of readings. Each GraphData
 * series is sampled across the visible window and drawn as line segments, with time ticks along
 * the bottom and value ticks on the left. Content x runs from 0 to contentWidth, and content y
 * from 0 to 1 is a degree divided by degreeScale; viewport holds the visible window in these
 * units, and toScreenX/toScreenY map it into graphRect pixels. Touches go to a scale detector and
 * a gesture detector: drags call scrollTo, while flings and zooms run an OverScroller and a
 * ZoomAnimator that computeScroll advances each frame. setData must run before data is drawn, and
 * each onDraw reads every series at the viewport centre and reports it through DataListener.
 */
package com.lanmenia.app.ui.fuel.fragments.graph.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.lanmenia.app.ui.temperature.domain.model.GraphData;
import com.lanmenia.app.ui.temperature.domain.model.GraphDataValue;
import com.lanmenia.app.ui.temperature.domain.model.GraphIcon;
import com.lanmenia.app.ui.temperature.views.graph.ScaleDetectorUtils;
import com.lanmenia.app.ui.temperature.views.graph.ZoomAnimator;
import com.lanmenia.app.utils.MarkerIconGenerator;
import com.lanmenia.app.utils.BitmapUtils;
import com.lanmenia.app.utils.DateUtils2;
import com.lanmenia.app.utils.ScreenUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import draugiemgroup.mapon.R;

public class ScrollableGraph extends View {
    /**
     * Appended to every value-axis label by formatValue and handed unchanged to
     * DataListener.onValuesChanged.
     */
    private String unit;
    /**
     * Top of the value axis in degrees, set by computeDegreeScale; dividing a degree by it gives
     * the 0..1 content y, and formatValue multiplies back.
     */
    private double degreeScale;
    /**
     * Each view keeps its own. Content x runs from 0 to contentWidth, and the day
     * occupies [visibleHalfWidth, visibleHalfWidth + 1]. That leaves half a window of padding on
     * each side, so the centre indicator can reach both ends of the day.
     */
    private float visibleHalfWidth = 0.12f;
    /**
     * Created only in setData when showToday is true, and read only on paths guarded by showToday.
     */
    private Calendar calendar;
    private boolean showToday;
    /**
     * Being static, it is shared by all instances and overwritten by each init call.
     */
    private static float circleRadius;
    /**
     * Segments drawn per series, one per three pixels of screen width, fixed at class load: a 1080
     * px screen gives 360 segments.
     */
    private static final int sampleCount = ScreenUtils.Companion.getScreenWidth() / 3;
    /**
     * Must stay declared after visibleHalfWidth, which it reads at construction; with 0.12 it is
     * 1.24. computeScroll, onScale and resetZoom recompute it whenever they change visibleHalfWidth.
     */
    private float contentWidth = (1 + 2 * visibleHalfWidth);
    /**
     * Pixels reserved under the plot, beside labelHeight, by both onMeasure and onSizeChanged.
     */
    private int triangleHeight;
    private float gridThickness;
    private float labelTextSize;
    private float dataThickness;
    private float indicatorThickness;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    private ZoomAnimator zoomAnimator;
    private OverScroller scroller;
    private DataListener dataListener;
    /**
     * One bitmap per palette icon; drawDataPoints uses entry i as the marker for series i.
     */
    private Bitmap[] iconBitmaps;
    private Paint backgroundPaint;
    private Paint gridPaint;
    private Paint labelPaint;
    private Paint labelBgPaint;
    /**
     * One stroke paint per palette colour; series i uses entry i, and the draw methods switch the
     * style between STROKE and FILL before use.
     */
    private Paint[] dataPaints;
    /**
     * Lets drawCurves draw no-data segments through the same drawLine call, invisibly.
     */
    private Paint transparentPaint;
    private Paint indicatorPaint;
    /**
     * Gets its radial shader in onSizeChanged, so it is drawn only after the first size pass.
     */
    private Paint vignettePaint;
    /**
     * Visible window in content units. Because toScreenY maps top to graphRect.bottom, top is the
     * lower value and bottom the upper one.
     */
    private RectF viewport = new RectF(0, 0, contentWidth, 1);
    private int labelHeight;
    /**
     * A zero here would make the integer division in drawGrid throw ArithmeticException.
     */
    private int labelWidth = 1;
    private int labelSeparation;
    /**
     * Plot area in pixels: the view minus padding, with labelHeight and triangleHeight also taken
     * off the bottom.
     */
    private Rect graphRect = new Rect();
    /**
     * Content point the animated zoom keeps fixed; set by onDoubleTap or zoomTo.
     */
    private PointF focusPoint = new PointF();
    /**
     * Snapshot of viewport taken when a gesture, fling or zoom starts. computeScroll scales from
     * it, so each zoom step is relative to the starting width rather than cumulative.
     */
    private RectF savedViewport = new RectF();
    /**
     * This buffer and the next three are reallocated only when too small, so their length can
     * exceed the tick counts in use.
     */
    private float[] xTickScreen = new float[0];
    private float[] yTickScreen = new float[0];
    private float[] gridVerticalLines = new float[0];
    private float[] gridHorizontalLines = new float[0];
    /**
     * Four floats (x0, y0, x1, y1) per segment for sampleCount + 1 entries; entry 0 only seeds the
     * first segment's start.
     */
    private float[] curvePoints = new float[(sampleCount + 1) * 4];
    /**
     * Reused on every draw through computeTimeTicks and computeValueTicks.
     */
    private final AxisTicks xTicks = new AxisTicks();
    private final AxisTicks yTicks = new AxisTicks();
    private Context context;
    private boolean hideIcons;
    private List<GraphIcon> icons;
    /**
     * Pixel size the whole content would have at the current zoom, refilled by computeContentSize
     * before scroller math.
     */
    private Point contentSize = new Point();
    /**
     * Stays null until setData; drawCurves and drawDataPoints skip drawing while it is null.
     */
    private List<GraphData> graphData = null;
    /**
     * Built lazily on the first setData, which also requests both marker bitmaps up front.
     */
    private MarkerIconGenerator markerIconGenerator;
    /**
     * Set to circleRadius divided by the view width in onMeasure and onSizeChanged.
     * normalizedValueAt and degreeAt widen the accepted x range by visibleHalfWidth times this on
     * each side.
     */
    private float scaleRatio;

    public ScrollableGraph(Context context) {
        super(context);
        init(context);
    }

    /**
     * Fraction of the day elapsed in the calendar's time zone: 14:30 gives 870 / 1440 ≈ 0.604. A
     * Calendar keeps the instant it was created with, so this is the time of the last setData with
     * showToday.
     */
    private float getTodayFullPercentage() {
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / 1440f) - 0;
    }

    /**
     * Runs on each draw pass to advance the fling scroller and the zoom animator. Fling steps
     * repaint through scrollTo's own invalidate, and zoom steps set needsInvalidate to request the
     * next frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        boolean needsInvalidate = false;

        if (scroller.computeScrollOffset()) {
            // Scroller positions are pixels in content space, so contentSize must match the
            // current zoom before they are converted back.
            computeContentSize(contentSize);

            int scrollX = scroller.getCurrX();
            int scrollY = scroller.getCurrY();

            boolean canScrollX = viewport.left > 0 || viewport.right < contentWidth;
            boolean canScrollY = viewport.top > 0 || viewport.bottom < 1;

            // Requests another frame while the scroller sits outside the scrollable pixel range on
            // an axis that can scroll.
            if (canScrollX && scrollX < 0 || canScrollX && scrollX > contentSize.x - graphRect.width()) {
                needsInvalidate = true;
            }

            if (canScrollY && scrollY < 0 || canScrollY && scrollY > contentSize.y - graphRect.height()) {
                needsInvalidate = true;
            }

            // Pixels back to content units: with contentSize.x 4000, scrollX 1000 and contentWidth
            // 1.24, the left edge becomes 0.31. The y term gives the upper value edge as 1 minus
            // the scrolled fraction, which scrollTo expects.
            scrollTo(
                    0 + (contentWidth - 0) * (scrollX) / (contentSize.x),
                    1 - 1f * (scrollY) / (contentSize.y)
            );
        }

        if (zoomAnimator.computeZoom()) {
            float currentWidth = this.savedViewport.width();
            // Only the width zooms. For a current zoom of 0.25 on a saved width of 0.8, the new
            // width is 0.6.
            float newWidth = (1.0f - zoomAnimator.getCurrZoom()) * this.savedViewport.width();

            if (this.isScaleOutOfRange(newWidth)) {
                // Returning here skips the invalidate request, so a width outside the zoom limits
                // leaves the viewport as it was for this frame.
                return;
            }

            float oldHeight = this.savedViewport.height();
            float newHeight = oldHeight;

            // Focus position as a fraction of the saved window, so the same content point keeps
            // its relative place on screen after resizing.
            float viewportFocusX = (focusPoint.x - this.savedViewport.left) / this.savedViewport.width();
            float viewportFocusY = (focusPoint.y - this.savedViewport.top) / this.savedViewport.height();

            viewport.set(
                    this.focusPoint.x - newWidth * (viewportFocusX),
                    this.focusPoint.y - newHeight * (viewportFocusY),
                    this.focusPoint.x + newWidth * (1 - viewportFocusX),
                    this.focusPoint.y + newHeight * (1 - viewportFocusY)
            );

            // The padding follows the zoom: a width of 0.6 makes visibleHalfWidth 0.3 and
            // contentWidth 1.6. A window centred on either end of the day then still fits inside
            // the content.
            visibleHalfWidth = newWidth / 2;
            contentWidth = (1 + 2 * visibleHalfWidth);

            // Shifts the focus-centred left edge by the padding's change, so the focus stays put. A
            // y of 0 re-anchors the value range at 0.
            this.scrollTo(viewport.left + (newWidth - currentWidth) / 2, 0);
            this.clampViewport();

            needsInvalidate = true;
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Drawing order matters. The grid paints the background first; curves and icons are clipped to
     * graphRect; the vignette then covers the plot rows; point markers and y labels go on top
     * unclipped. drawDataPoints also fills labels and values and calls the listener, so those
     * callbacks happen during drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);

        int clipSavedState = canvas.save();
        canvas.clipRect(graphRect);
        drawCurves(canvas);
        drawIcons(canvas);
        canvas.restoreToCount(clipSavedState);

        drawVignette(canvas);
        drawDataPoints(canvas);
        drawYLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis asks for graph_min_size plus padding and the label and triangle space, and
        // resolveSize then applies the parent's measure spec.
        int suggestedMinSize = getResources().getDimensionPixelSize(R.dimen.graph_min_size);
        scaleRatio = circleRadius / getWidth();
        setMeasuredDimension(
                Math.max(
                        getSuggestedMinimumWidth(),
                        resolveSize(
                                suggestedMinSize + getPaddingLeft() + labelWidth + triangleHeight + getPaddingRight(), widthMeasureSpec
                        )
                ),
                Math.max(
                        getSuggestedMinimumHeight(),
                        resolveSize(
                                suggestedMinSize + getPaddingTop() + labelHeight + triangleHeight + getPaddingBottom(), heightMeasureSpec
                        )
                )
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaleRatio = circleRadius / w;
        // Centred on the view with a radius of half its width, running from white_transp at the
        // centre to white_95 at the radius and clamped beyond it.
        RadialGradient radialGradient = new RadialGradient(
                (w / 2),
                (h / 2),
                (w / 2),
                ContextCompat.getColor(context, R.color.white_transp),
                ContextCompat.getColor(context, R.color.white_95),
                Shader.TileMode.CLAMP
        );
        vignettePaint.setShader(radialGradient);
        graphRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - labelHeight - triangleHeight);
    }

    /**
     * Both detectors see every event. The |= keeps the gesture detector fed even after the scale
     * detector consumed an event, which a short-circuiting || would skip.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = scaleDetector.onTouchEvent(event);
        eventConsumed |= gestureDetector.onTouchEvent(event);
        return eventConsumed || super.onTouchEvent(event);
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Maps viewport.left to graphRect.left and viewport.right to graphRect.right, linearly between
     * them.
     */
    private float toScreenX(float x) {
        return graphRect.left + graphRect.width() * (x - viewport.left) / viewport.width();
    }

    private void drawVignette(Canvas canvas) {
        canvas.drawRect(getLeft(), graphRect.top, getRight(), graphRect.bottom, vignettePaint);
    }

    /**
     * Moves the left edge to today's fraction. With the window at 2 * visibleHalfWidth wide from
     * resetZoom, its centre, where values are read, lands on the current time inside the day,
     * which starts at visibleHalfWidth.
     */
    private void scrollToToday() {
        if (values != null && values.length > 0) {
            float todayFullPercentage = getTodayFullPercentage();
            scrollTo(todayFullPercentage, 0);
        }

    }

    /**
     * Scans every value of every series for the maximum, then sets the top to round(1.2 × max)
     * raised to a positive multiple of five. A max of 23 gives 27.6, then 28, then 30. With no
     * values, max stays -10000 and the loop climbs to 5.
     */
    private void computeDegreeScale() {
        double maxDegree = -10000;
        double minDegree = 10000;

        for (GraphData graph : this.graphData) {
            for (GraphDataValue value : graph.getGraphDataValues()) {
                if (value.getDegree() > maxDegree) {
                    maxDegree = value.getDegree();
                }
                if (value.getDegree() < minDegree) {
                    minDegree = value.getDegree();
                }
            }
        }
        double multiplier = 0.2f;
        double top = Math.round(maxDegree + multiplier * maxDegree);

        // Round the top of the scale up to a multiple of five, at least five
        while (top <= 0 || top / 5 % 1 != 0) {
            top++;
        }

        degreeScale = top;


    }

    /**
     * Inverts y for screen pixels: viewport.top lands on graphRect.bottom and viewport.bottom on
     * graphRect.top.
     */
    private float toScreenY(float y) {
        return graphRect.bottom - graphRect.height() * (y - viewport.top) / viewport.height();
    }

    /**
     * Relies on init having read the thickness and text-size dimensions first. labelHeight comes
     * from the font's negative top metric.
     */
    private void initPaints(Context context) {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.graph_bg));
        gridPaint = new Paint();
        gridPaint.setColor(ContextCompat.getColor(context, R.color.graph_grid));
        gridPaint.setStrokeWidth(gridThickness);
        gridPaint.setStyle(Paint.Style.STROKE);
        labelBgPaint = new Paint();
        labelBgPaint.setColor(ContextCompat.getColor(context, R.color.graph_label_bg));
        labelBgPaint.setStrokeWidth(gridThickness * 2);
        labelPaint = new Paint();
        labelPaint.setColor(ContextCompat.getColor(context, R.color.graph_label));
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelHeight = (int) Math.abs(labelPaint.getFontMetrics().top);
        indicatorPaint = new Paint();
        indicatorPaint.setColor(ContextCompat.getColor(context, R.color.graph_indicator));
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(indicatorThickness);
        transparentPaint = new Paint();
        transparentPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
        vignettePaint = new Paint();
        vignettePaint.setDither(true);


        // Sized by the palette; series past the palette reuse colours in drawCurves and
        // drawDataPoints.
        dataPaints = new Paint[(GraphPalette.Companion.getColors()).length];
        for (int i = 0; i < (GraphPalette.Companion.getColors()).length; i++) {
            Paint dataPaint = new Paint();
            dataPaint.setColor(ContextCompat.getColor(context, GraphPalette.Companion.getColors()[i]));
            dataPaint.setAntiAlias(true);
            dataPaint.setStyle(Paint.Style.STROKE);
            dataPaint.setStrokeWidth(dataThickness);
            dataPaint.setStrokeCap(Paint.Cap.ROUND);
            dataPaints[i] = dataPaint;
        }


        iconBitmaps = new Bitmap[(GraphPalette.Companion.getIcons()).length];
        for (int i = 0; i < (GraphPalette.Companion.getIcons()).length; i++) {
            iconBitmaps[i] = BitmapUtils.Companion.drawableToBitmap(ContextCompat.getDrawable(context, GraphPalette.Companion.getIcons()[i]));
        }


        labelSeparation = getResources().getDimensionPixelSize(R.dimen.graph_label_separation);
    }

    /**
     * Each icon's day fraction is shifted by visibleHalfWidth into content x, and its height is
     * read from the first series. The marker is centred horizontally with its bottom edge on the
     * curve, so graphData needs at least one series whenever icons are set.
     */
    private void drawIcons(Canvas canvas) {
        if (icons != null && !hideIcons) {
            for (GraphIcon icon : icons) {
                float timePercentage = visibleHalfWidth + icon.getTimePercentage();
                float value = normalizedValueAt(timePercentage, graphData.get(0).getGraphDataValues());

                Bitmap iconBitmap;
                if (icon.getIconType() == GraphIcon.Companion.getTYPE_REFILL()) {
                    iconBitmap = markerIconGenerator.getMarkerBitmap(true);
                } else {
                    iconBitmap = markerIconGenerator.getMarkerBitmap(false);
                }

                canvas.drawBitmap(iconBitmap, toScreenX(timePercentage) - iconBitmap.getWidth() / 2,
                        toScreenY(value) - iconBitmap.getHeight(), dataPaints[0]);
            }
        }
    }

    /**
     * Labels only odd ticks, which with ten ticks are indices 1, 3, 5, 7 and 9. Each baseline is
     * lowered by half labelHeight so the text centres on its grid line.
     */
    private void drawYLabels(Canvas canvas) {
        labelBgPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 1; i < yTicks.count; i += 2) {
            canvas.drawText(yTicks.labels[i], graphRect.left + labelWidth, yTickScreen[i] + labelHeight / 2, labelPaint);
        }
    }

    /**
     * Sends the series labels and centre values gathered by drawDataPoints, plus the unit.
     */
    private void notifyDataListener() {
        if (dataListener != null) {
            dataListener.onValuesChanged(labels, values, unit);
        }
    }

    /**
     * Stores the series and flags, stops any fling, builds the calendar for today mode, sizes
     * labels and values, and computes degreeScale. Unless refreshOnly is set, it then resets zoom
     * and may scroll to now; otherwise it only repaints and keeps the viewport.
     */
    public void setData(List<GraphData> data, boolean showToday, String unit, TimeZone timeZone,
                        List<GraphIcon> icons, boolean hideIcons, boolean refreshOnly, FragmentManager supportFragmentManager) {
        if (markerIconGenerator == null) {
            markerIconGenerator = new MarkerIconGenerator(context);
            markerIconGenerator.getMarkerBitmap(false);
            markerIconGenerator.getMarkerBitmap(true);
        }

        this.showToday = showToday;
        this.hideIcons = hideIcons;
        this.graphData = data;
        this.icons = icons;


        // Seven tenths of the width of a formatted midnight time; drawGrid divides the plot width
        // by it to cap the number of time ticks.
        labelWidth = (int) (labelPaint.measureText(DateUtils2.Companion.formatTime(0L, context, null)) * 0.7);

        scroller.forceFinished(true);

        if (showToday) {
            calendar = Calendar.getInstance(timeZone);
        }

        // One slot per series, filled on each draw by drawDataPoints.
        values = new double[this.graphData.size()];
        labels = new String[this.graphData.size()];
        this.unit = unit;

        // Must come before any drawing, because normalizedValueAt and formatValue use degreeScale.
        computeDegreeScale();

        if (!refreshOnly) {
            resetZoom();

            if (showToday) {
                scrollToToday();
            }
        } else {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }


    /**
     * Rounds to one significant digit: 0.0372 gives log10 -1.43, ceil -1 and power 2, so
     * round(3.72) / 100 = 0.04. Both callers pass only positive steps.
     */
    private static float roundNice(double value) {
        int power = 1 - (int) (float) Math.ceil((float) Math.log10(value < 0 ? -value : value));
        float magnitude = (float) Math.pow(10, power);
        return (float) Math.round(value * magnitude) / magnitude;
    }

    /**
     * Clips the edges without shifting the window: left 0.5 and right 1.4 with contentWidth 1.24
     * become 0.5 to 1.24. nextUp keeps the width and height above zero.
     */
    private void clampViewport() {
        viewport.left = Math.max(0, viewport.left);
        viewport.top = Math.max(0, viewport.top);
        viewport.bottom = Math.max(Math.nextUp(viewport.top), Math.min(1, viewport.bottom));
        viewport.right = Math.max(Math.nextUp(viewport.left), Math.min(contentWidth, viewport.right));
    }

    /**
     * Samples each series at sampleCount + 1 evenly spaced x positions across the viewport. Each
     * segment runs from the previous sample's end to the new sample.
     */
    private void drawCurves(Canvas canvas) {
        if (graphData != null) {
            for (Paint paint : dataPaints) {
                paint.setStyle(Paint.Style.STROKE);
            }

            for (int i = 0; i < graphData.size(); i++) {
                GraphDataValue[] graphDataValues = graphData.get(i).getGraphDataValues();
                // Seeds entry 0 with the value at the viewport's left edge, so the loop's first
                // segment has a start point.
                curvePoints[0] = viewport.left;
                curvePoints[1] = toScreenY(normalizedValueAt(curvePoints[0], graphDataValues));
                curvePoints[2] = curvePoints[0];
                curvePoints[3] = curvePoints[1];

                for (int p = 1; p <= sampleCount; p++) {
                    float valueX = viewport.left + p * (viewport.width() / sampleCount);
                    float sample = normalizedValueAt(valueX, graphDataValues);
                    curvePoints[p * 4 + 0] = curvePoints[p * 4 - 4 + 2];
                    curvePoints[p * 4 + 1] = curvePoints[p * 4 - 4 + 3];
                    curvePoints[p * 4 + 2] = toScreenX(valueX);
                    curvePoints[p * 4 + 3] = toScreenY(sample);

                    Paint paint;
                    // Normal colour unless the sample is -1, the no-data result of
                    // normalizedValueAt, or the segment's start lies below the view's height.
                    if (sample != -1 && !(curvePoints[p * 4 + 1] > getHeight())) {
                        // Series i past the palette reuses colour i minus the palette length.
                        if (i > dataPaints.length - 1) {
                            paint = dataPaints[i - dataPaints.length];
                        } else {
                            paint = dataPaints[i];
                        }
                    } else {
                        paint = transparentPaint;
                    }
                    canvas.drawLine(curvePoints[p * 4 + 0], curvePoints[p * 4 + 1], curvePoints[p * 4 + 2], curvePoints[p * 4 + 3], paint);
                }
            }
        }
    }

    public ScrollableGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Reads the dimensions before initPaints because the paints use them. Quick scale exists only
     * from API 19, and turning it off leaves double taps to onDoubleTap instead of double-tap-drag
     * zooming.
     */
    private void init(Context context) {
        this.context = context;
        gridThickness = getResources().getDimensionPixelSize(R.dimen.graph_grid_thickness);
        labelTextSize = getResources().getDimensionPixelSize(R.dimen.graph_label_textsize);
        dataThickness = getResources().getDimensionPixelSize(R.dimen.graph_data_thickness);
        indicatorThickness = getResources().getDimensionPixelSize(R.dimen.graph_indicator_thickness);
        circleRadius = getResources().getDimensionPixelSize(R.dimen.graph_circle_radius);
        scaleRatio = getWidth() / circleRadius;
        float labelTouchBgPadding = getResources().getDimensionPixelSize(R.dimen.graph_label_bg_padding);
        float labelTouchBgPaddingTop = getResources().getDimensionPixelSize(R.dimen.graph_label_bg_padding_top);
        triangleHeight = getResources().getDimensionPixelSize(R.dimen.graph_triangle_height);
        int triangleWidth = getResources().getDimensionPixelOffset(R.dimen.graph_triangle_width);

        initPaints(context);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scaleDetector.setQuickScaleEnabled(false);
        }
        scroller = new OverScroller(context);
        zoomAnimator = new ZoomAnimator(context);
    }

    public ScrollableGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Pinch zoom changes only the width, by the ratio of the previous finger span to the current
     * one: a span going from 200 to 250 px turns a width of 0.5 into 0.4.
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private PointF scaleFocus = new PointF();
        private float previousSpan;

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            float span = ScaleDetectorUtils.getCurrentSpan(scaleGestureDetector);
            float currentWidth = viewport.width();
            float newWidth = previousSpan / span * viewport.width();
            float newHeight = viewport.height();

            if (isScaleOutOfRange(newWidth)) {
                return true;
            }

            float focusX = scaleGestureDetector.getFocusX();
            float focusY = scaleGestureDetector.getFocusY();
            mapTouchToViewport(focusX, focusY, scaleFocus);

            // Places the left edge so the content point under the focus stays under the fingers:
            // the focus content x minus the new width times the focus's fraction across graphRect.
            viewport.set(
                    scaleFocus.x - newWidth * (focusX - graphRect.left) / graphRect.width(),
                    scaleFocus.y - newHeight * (graphRect.bottom - focusY) / graphRect.height(),
                    0,
                    0
            );


            viewport.right = viewport.left + newWidth;
            viewport.bottom = viewport.top + newHeight;
            visibleHalfWidth = newWidth / 2;
            contentWidth = (1 + 2 * visibleHalfWidth);

            // As in the zoom animation, the focus-based left edge is shifted by the padding's
            // change.
            scrollTo(viewport.left + (newWidth - currentWidth) / 2, 0);
            clampViewport();
            ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);
            // Keeps each ratio incremental, relative to the last scale event instead of the start
            // of the pinch.
            previousSpan = span;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Starting span for the first ratio in onScale.
            previousSpan = ScaleDetectorUtils.getCurrentSpan(scaleGestureDetector);
            return true;
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // Snapshots the viewport and stops a running fling. Returning true marks the down event as
        // consumed, which the view needs to receive the rest of the gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            savedViewport.set(viewport);
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);
            return true;
        }

        // Zooms in by 0.25 around the tapped content point, and only when the tap lies inside
        // graphRect.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomAnimator.forceFinished(true);
            if (mapTouchToViewport(e.getX(), e.getY(), focusPoint)) {
                zoomAnimator.startZoom(0.25f);
            }
            ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);
            return true;
        }

        // Converts the pixel distances since the last event into content units. A finger moving
        // left gives a positive distanceX and moves the window right. The y argument is the
        // window's upper value edge, viewport.bottom.
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            float viewportOffsetX = distanceX * viewport.width() / graphRect.width();
            float viewportOffsetY = -distanceY * viewport.height() / graphRect.height();
            computeContentSize(contentSize);
            scrollTo(viewport.left + viewportOffsetX, viewport.bottom + viewportOffsetY);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Negated because the scroller's position grows opposite to the finger's motion.
            startFling((int) -velocityX, (int) -velocityY);
            return true;
        }

    };

    /**
     * Finds a step from roundNice of range / maxSteps, then emits ticks starting at the first
     * multiple at or above min. A viewport of 0 to 1 gives a step of 0.1 and ticks 0 to 0.9; with
     * degreeScale 30, the labels are 0, 3, … 27 plus the unit.
     */
    private void computeValueTicks(float min, float max, int maxSteps, AxisTicks ticks) {
        double range = max - min;
        if (maxSteps == 0 || range <= 0) {
            ticks.values = new float[0];
            ticks.labels = new String[0];
            ticks.count = 0;
            return;
        }
        double unroundedStep = range / maxSteps;
        double roundedStep = roundNice(unroundedStep);
        // The power of ten comes from truncating log10, so step 7 gets scale 1 and is raised to
        // 10. For 0.07, the truncation toward zero gives scale 0.1, and the quotient 0 is left
        // alone.
        double scale = Math.pow(10, (int) Math.log10(roundedStep));
        if ((int) (roundedStep / scale) > 5) {
            roundedStep = Math.floor(10 * scale);
        }

        // nextUp on the last multiple keeps floating-point error from dropping it from the <=
        // loop.
        double firstTickValue = Math.ceil(min / roundedStep) * roundedStep;
        double lastTickValue = Math.nextUp(Math.floor(max / roundedStep) * roundedStep);

        int numValues = 0;
        for (double current = firstTickValue; current <= lastTickValue; current += roundedStep) {
            ++numValues;
        }

        // The value axis always shows a fixed number of ticks
        numValues = 10;
        ticks.count = numValues;
        if (ticks.values.length < numValues) {
            ticks.values = new float[numValues];
            ticks.labels = new String[numValues];
        }

        for (int i = 0; i < numValues; ++i) {
            ticks.values[i] = (float) firstTickValue;
            ticks.labels[i] = formatValue(firstTickValue);
            firstTickValue += roundedStep;
        }

        // Decimal digits the step needs: 0.05 gives ceil(1.30) = 2.
        if (roundedStep < 1) {
            ticks.precision = (int) Math.ceil(-Math.log10(roundedStep));
        } else {
            ticks.precision = 0;
        }
    }

    /**
     * Recomputes both tick sets for the current viewport on every draw, maps them to pixels and
     * floors them to whole pixels. It then draws the grid lines, the time-label strip, the time
     * labels and the centre indicator.
     */
    private void drawGrid(Canvas canvas) {
        canvas.drawColor(backgroundPaint.getColor());
        // Integer division: 1000 px with 70 px labels gives 1000 / 70 / 2 = 7 steps. Before
        // setData labelWidth is 1, which allows far more.
        computeTimeTicks(viewport.left, viewport.right, graphRect.width() / labelWidth / 2, xTicks);
        computeValueTicks(viewport.top, viewport.bottom, 10, yTicks);

        if (xTickScreen.length < xTicks.count) {
            xTickScreen = new float[xTicks.count];
        }

        if (yTickScreen.length < yTicks.count) {
            yTickScreen = new float[yTicks.count];
        }

        if (gridVerticalLines.length < xTicks.count * 4) {
            gridVerticalLines = new float[xTicks.count * 4];
        }

        if (gridHorizontalLines.length < yTicks.count * 4) {
            gridHorizontalLines = new float[yTicks.count * 4];
        }

        for (int i = 0; i < xTicks.count; ++i) {
            xTickScreen[i] = toScreenX(xTicks.values[i]);
        }

        for (int i = 0; i < yTicks.count; ++i) {
            yTickScreen[i] = toScreenY(yTicks.values[i]);
        }

        for (int i = 0; i < xTicks.count; ++i) {
            gridVerticalLines[i * 4 + 0] = (float) Math.floor(xTickScreen[i]);
            gridVerticalLines[i * 4 + 1] = graphRect.top;
            gridVerticalLines[i * 4 + 2] = (float) Math.floor(xTickScreen[i]);
            gridVerticalLines[i * 4 + 3] = graphRect.bottom;

        }
        canvas.drawLines(gridVerticalLines, 0, xTicks.count * 4, gridPaint);

        for (int i = 0; i < yTicks.count; ++i) {
            gridHorizontalLines[i * 4 + 0] = graphRect.left;
            gridHorizontalLines[i * 4 + 1] = (float) Math.floor(yTickScreen[i]);
            gridHorizontalLines[i * 4 + 2] = graphRect.right;
            gridHorizontalLines[i * 4 + 3] = (float) Math.floor(yTickScreen[i]);
        }

        canvas.drawLines(gridHorizontalLines, 0, yTicks.count * 4, gridPaint);
        labelBgPaint.setStyle(Paint.Style.FILL);
        // Background for the strip of time labels just below graphRect.
        canvas.drawRect(
                graphRect.left,
                graphRect.bottom + labelHeight + labelSeparation,
                getWidth(),
                graphRect.bottom,
                labelBgPaint
        );

        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xTicks.count; ++i) {
            // Time labels are centred on their grid lines, below the plot by labelHeight plus half
            // the separation.
            canvas.drawText(xTicks.labels[i],
                    xTickScreen[i],
                    graphRect.bottom + labelHeight + labelSeparation / 2,
                    labelPaint);
        }

        labelBgPaint.setStyle(Paint.Style.STROKE);
        // Horizontal line at half of graphRect.bottom's pixel coordinate.
        canvas.drawLine(graphRect.left, graphRect.bottom / 2, graphRect.right, graphRect.bottom / 2, gridPaint);
        indicatorPaint.setStrokeWidth(indicatorThickness);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        // Half of this equals graphRect.left plus half the plot width, the screen x of the
        // viewport centre where drawDataPoints reads values.
        int width = graphRect.width() + graphRect.left * 2;
        canvas.drawLine(width / 2, graphRect.bottom, width / 2, 0, indicatorPaint);


    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollableGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Tick value times degreeScale, rounded: 0.3 with degreeScale 30 gives 9 followed by the unit.
     */
    private String formatValue(double value) {
        int degreeValue = (int) Math.round(degreeScale * value);
        return degreeValue + unit;

    }

    /**
     * Sized per series by setData and refilled on each draw by drawDataPoints.
     */
    String[] labels;
    double[] values;
    /**
     * Copy of values from the last notification, so onValuesChanged fires only on a change.
     */
    private double[] lastValues;

    /**
     * Reads every series at the viewport centre. Markers sit on the normalized curve height, while
     * values holds raw degrees from degreeAt. onPositionChanged fires on every draw with the
     * centre as a day fraction: a window of 0.30 to 0.54 gives 0.42 − 0.12 = 0.30.
     */
    private void drawDataPoints(Canvas canvas) {
        if (graphData != null) {
            float drawPointX = viewport.left + (viewport.right - viewport.left) / 2;
            for (Paint paint : dataPaints) {
                paint.setStyle(Paint.Style.FILL);
            }

            for (int i = 0; i < graphData.size(); i++) {
                Bitmap pointBitmap;
                Paint paint;

                if (i > iconBitmaps.length - 1) {
                    pointBitmap = iconBitmaps[i - iconBitmaps.length];
                } else {
                    pointBitmap = iconBitmaps[i];
                }

                if (i > dataPaints.length - 1) {
                    paint = dataPaints[i - dataPaints.length];
                } else {
                    paint = dataPaints[i];
                }


                float value = normalizedValueAt(drawPointX, graphData.get(i).getGraphDataValues());
                canvas.drawBitmap(pointBitmap, toScreenX(drawPointX) - pointBitmap.getWidth() / 2,
                        toScreenY(value) - pointBitmap.getHeight() / 2, paint);
                labels[i] = graphData.get(i).getLabel();
                values[i] = degreeAt(drawPointX, graphData.get(i).getGraphDataValues());


            }

            if (dataListener != null) {

                dataListener.onPositionChanged(drawPointX - visibleHalfWidth);
            }

            if (!Arrays.equals(values, lastValues)) {
                notifyDataListener();
                // Cloned so the in-place writes on the next draw do not change the snapshot.
                lastValues = values.clone();

            }


        }
    }

    /**
     * Returns the raw degree of the nearest sample strictly before x, or -1000 for no data. It
     * rejects x outside the day widened by visibleHalfWidth × scaleRatio, and rejects day
     * fractions past minX. In today mode with now 0.6, samples at 0.25, 0.375 and 0.5 and a day
     * fraction of 0.40, it returns the 0.375 sample.
     */
    private double degreeAt(float x, GraphDataValue[] graphDataValues) {
        if (graphDataValues.length == 0) {
            return -1000;
        }

        if (x < visibleHalfWidth - visibleHalfWidth * scaleRatio) {
            return -1000;
        }

        if (x > contentWidth + visibleHalfWidth * scaleRatio - visibleHalfWidth) {
            return -1000;
        }
        float newX = x - visibleHalfWidth;
        double minX;
        if (showToday) {
            minX = getTodayFullPercentage();
        } else {
            // Since contentWidth is 1 + 2 × visibleHalfWidth, this reduces to 1 + visibleHalfWidth
            // × scaleRatio.
            minX = contentWidth - visibleHalfWidth * 2.0f + visibleHalfWidth * scaleRatio;
        }
        float closestX = 1;
        double closestDeg = -1000;
        if (!(newX <= minX)) {
            return -1000.0000;
        }


        for (GraphDataValue value : graphDataValues) {
            if ((newX - value.getTimePercentage()) > 0 && ((newX - value.getTimePercentage()) < closestX)) {
                closestDeg = value.getDegree();
                closestX = newX - value.getTimePercentage();

            }
        }

        // Used when no sample lies within one day before x. With minX 0.6, a day fraction under
        // 0.3 takes the first sample; otherwise it takes the last.
        if (closestDeg == -1000 && graphDataValues.length > 0) {
            if (newX >= minX / 2.0f) {
                closestDeg = graphDataValues[graphDataValues.length - 1].getDegree();
            } else {
                closestDeg = graphDataValues[0].getDegree();
            }

        }
        return closestDeg;
    }

    /**
     * Uses the same step choice as computeValueTicks, but counts the real multiples between min
     * and max. A width of 0.24 across 1000 px with 70 px labels gives 7 steps and a step of 0.03,
     * about 43 minutes of the day.
     */
    private void computeTimeTicks(float min, float max, int maxSteps, AxisTicks ticks) {
        double range = max - min;
        if (maxSteps == 0 || range <= 0) {
            ticks.values = new float[0];
            ticks.labels = new String[0];
            ticks.count = 0;
            return;
        }
        double unroundedStep = range / maxSteps;
        double roundedStep = roundNice(unroundedStep);
        double scale = Math.pow(10, (int) Math.log10(roundedStep));
        if ((int) (roundedStep / scale) > 5) {
            roundedStep = Math.floor(10 * scale);
        }

        double firstTickValue = Math.ceil(min / roundedStep) * roundedStep;
        double lastTickValue = Math.nextUp(Math.floor(max / roundedStep) * roundedStep);

        int numValues = 0;
        for (double current = firstTickValue; current <= lastTickValue; current += roundedStep) {
            ++numValues;
        }

        ticks.count = numValues;
        if (ticks.values.length < numValues) {
            ticks.values = new float[numValues];
            ticks.labels = new String[numValues];
        }

        for (int i = 0; i < numValues; ++i) {
            ticks.values[i] = (float) firstTickValue;
            ticks.labels[i] = formatTime(firstTickValue);
            firstTickValue += roundedStep;
        }

        if (roundedStep < 1) {
            ticks.precision = (int) Math.ceil(-Math.log10(roundedStep));
        } else {
            ticks.precision = 0;
        }
    }

    /**
     * Ticks in the padding get an empty label. Otherwise content x becomes whole minutes and then
     * seconds for DateUtils2: 0.5 with padding 0.12 gives 0.38 × 1440 = 547 minutes, or 32820 s.
     */
    private String formatTime(double value) {
        if (value < visibleHalfWidth || value > (contentWidth - visibleHalfWidth)) {
            return "";
        }
        double correctValue = value - visibleHalfWidth;
        long seconds = (long) (correctValue * 1440) * 60;
        return DateUtils2.Companion.formatTime(seconds, context, null);
    }

    public int getPaletteColor(int i) {
        return GraphPalette.Companion.getColor(i);

    }

    /**
     * Same lookup as degreeAt, but returns the degree divided by degreeScale, with -1 as the
     * no-data result that drawCurves checks for. The fallback threshold here is minX / 1.3 instead
     * of minX / 2.
     */
    private float normalizedValueAt(float x, GraphDataValue[] graphDataValues) {
        if (graphDataValues.length == 0) {
            return -1;
        }

        if (x < visibleHalfWidth - visibleHalfWidth * scaleRatio) {
            return -1;
        }

        if (x > contentWidth + visibleHalfWidth * scaleRatio - visibleHalfWidth) {
            return -1;
        }
        float newX = x - visibleHalfWidth;
        double minX;
        if (showToday) {
            minX = getTodayFullPercentage();
        } else {
            minX = contentWidth - visibleHalfWidth * 2.0f + visibleHalfWidth * scaleRatio;
        }
        float closestX = 1;
        float closestValue = -1;

        if (!(newX <= minX)) {
            return -1;
        }


        for (GraphDataValue value : graphDataValues) {
            if ((newX - value.getTimePercentage()) > 0 && ((newX - value.getTimePercentage()) < closestX)) {
                closestValue = (float) ((value.getDegree()) / degreeScale);
                closestX = newX - value.getTimePercentage();
            }
        }


        if (closestValue == -1 && graphDataValues.length > 0) {
            if (newX >= minX / 1.3) {
                closestValue = (float) (graphDataValues[graphDataValues.length - 1].getDegree() / degreeScale);
            } else {
                closestValue = (float) (graphDataValues[0].getDegree() / degreeScale);
            }

        }
        return closestValue;
    }

    /**
     * Pixels to content units, with y inverted: a touch on graphRect.bottom maps to viewport.top.
     * Outside graphRect it returns false and leaves mapped untouched.
     */
    private boolean mapTouchToViewport(float x, float y, PointF mapped) {
        if (!graphRect.contains((int) x, (int) y)) {
            return false;
        }
        mapped.set(
                viewport.left + viewport.width() * (x - graphRect.left) / graphRect.width(),
                viewport.top + viewport.height() * (y - graphRect.bottom) / -graphRect.height()
        );
        return true;
    }

    /**
     * Converts the viewport to scroller pixels: x is the left edge's share of the content, and y
     * is the distance of the upper value edge below 1. The fling is bounded to the scrollable
     * range, with half a plot of overscroll on each axis.
     */
    private void startFling(int velocityX, int velocityY) {
        computeContentSize(contentSize);
        savedViewport.set(viewport);
        int startX = (int) (contentSize.x * (savedViewport.left - 0) / (contentWidth - 0));
        int startY = (int) (contentSize.y * (1 - savedViewport.bottom) / (1 - 0));
        scroller.forceFinished(true);
        scroller.fling(
                startX,
                startY,
                velocityX,
                velocityY,
                0,
                contentSize.x - graphRect.width(),
                0,
                contentSize.y - graphRect.height(),
                graphRect.width() / 2,
                graphRect.height() / 2
        );
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * A 1000 px plot showing 0.31 of content 1.24 wide gives 4000 px.
     */
    private void computeContentSize(Point viewportSize) {
        viewportSize.set(
                (int) (graphRect.width() * (contentWidth - 0) / viewport.width()),
                (int) (graphRect.height() * (1 - 0) / viewport.height())
        );
    }

    /**
     * x sets the left edge and y the upper value edge; width and height are kept. Left is clamped
     * to 0..contentWidth − width: width 0.24 and x 1.1 give left 1.0.
     */
    private void scrollTo(float x, float y) {
        float width = viewport.width();
        float height = viewport.height();
        float left = Math.max(0, Math.min(x, contentWidth - width));
        float top = Math.max(0 + height, Math.min(y, 1));
        viewport.set(left, top - height, left + width, top);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Zooms around the viewport centre. computeScroll turns the animator's current zoom z into a
     * width of (1 − z) times the saved width.
     */
    public void zoomTo(float ratio) {
        savedViewport.set(viewport);
        zoomAnimator.forceFinished(true);
        zoomAnimator.startZoom(ratio);
        focusPoint.set(
                (viewport.right + viewport.left) / 2,
                (viewport.bottom + viewport.top) / 2
        );

        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Restores the padding to 0.12 and contentWidth to 1.24. In today mode the window becomes 0.24
     * wide at the start of the content, ready for scrollToToday; otherwise it spans width 1, then
     * an animated zoom of 0.75 starts.
     */
    public void resetZoom() {
        visibleHalfWidth = 0.12f;
        contentWidth = (1 + 2 * visibleHalfWidth);
        float newWidth = showToday ? (visibleHalfWidth * 2) * 1.0f : 1.0f;
        viewport.set(0, 0, newWidth, 1);
        clampViewport();

        ViewCompat.postInvalidateOnAnimation(this);
        if (!showToday) {

            zoomTo(0.75f);
        }

    }

    /**
     * Allowed widths run from 0.027 to 1.2 content units. The day is 1 unit wide, so the narrowest
     * window is about 39 minutes.
     */
    private boolean isScaleOutOfRange(float newWidth) {
        final float MAX_ZOOM = 1.2f;
        final float MIN_ZOOM = 0.027f;
        float scale = newWidth / (1 - 0);
        return scale < MIN_ZOOM || scale > MAX_ZOOM;
    }

    /**
     * Only the first count entries are current; the arrays only grow, so later slots may hold
     * older ticks.
     */
    private static class AxisTicks {
        float[] values = new float[0];
        String[] labels = new String[0];
        int count;
        int precision;
    }

    /**
     * onValuesChanged gets the series labels, the degrees at the centre (-1000 where there is no
     * data) and the unit. onPositionChanged gets the centre as a day fraction, which falls outside
     * 0..1 in the padding.
     */
    public interface DataListener {
        void onValuesChanged(String[] valueKeys, double[] values, String unit);

        void onPositionChanged(float value);
    }
}
