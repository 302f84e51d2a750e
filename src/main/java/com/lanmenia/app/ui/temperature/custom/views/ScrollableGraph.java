/*
 * Draws one day of temperature series as a line chart that the user can scroll sideways, pinch to
 * zoom horizontally and double-tap to zoom. Data space runs X from 0 to contentWidth, with the day
 * itself between halfColumnWidth and contentWidth minus halfColumnWidth, and Y from 0 to 1. The
 * viewport rectangle picks the visible part, and toPixelX and toPixelY map it into plotBounds.
 * setData stores the series, converts units if asked and computes yScale and yOffset, which turn
 * degrees into 0-1 values. Touches pass through the scale and gesture detectors into
 * scrollViewport, the OverScroller and the ZoomAnimator, which computeScroll advances each frame;
 * every onDraw then redraws grid, clipped lines, vignette, centre markers and labels, and reports
 * readings to the DataListener.
 */
package com.lanmenia.app.ui.temperature.custom.views;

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
import com.lanmenia.app.ui.temperature.graph.zoom.GestureSpanUtils;
import com.lanmenia.app.ui.temperature.graph.zoom.ZoomAnimator;
import com.lanmenia.app.utils.BitmapUtils;
import com.lanmenia.app.utils.DateUtils2;
import com.lanmenia.app.utils.ScreenUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScrollableGraph extends View {
	/**
	 * Gets the centre position on every draw and the readings whenever they change; while null,
	 * nothing is reported.
	 */
	private DataListener dataListener;
	/**
	 * One raw reading per series at the viewport centre, refilled by drawValueMarkers; -1000 marks
	 * a series with no data there.
	 */
	double[] degrees;
	/**
	 * Series labels, index-parallel to degrees and passed to the listener with them.
	 */
	String[] labels;


	private float gridThickness;
	private float labelTextSize;
	private float dataThickness;
	private float indicatorThickness;
	private int triangleHeight;
	private int labelHeight;
	/**
	 * circleRadius divided by the view width, recomputed in onMeasure and onSizeChanged; valueAt
	 * and degreeAt widen their accepted X range by halfColumnWidth times this.
	 */
	private float pixelScale;
	/**
	 * Static, so all instances share it; each init overwrites it with the same dimension.
	 */
	private static float circleRadius;

	private Context context;

	/**
	 * Each view keeps its own, so zooming one view leaves the others' column width. At .12 the day
	 * spans .12 to 1.12 out of 1.24.
	 */
	private float halfColumnWidth = .12f;
	/**
	 * Must be recomputed whenever halfColumnWidth changes, because scrollViewport, clampViewport,
	 * fillContentSize and formatTime all read it.
	 */
	private float contentWidth = (halfColumnWidth * 2) + 1;
	/**
	 * Series i takes colour i; past the end, the index wraps by subtracting the array length once.
	 */
	public int[] colorResources = new int[]{
			draugiemgroup.mapon.R.color.graph_data_1,
			draugiemgroup.mapon.R.color.graph_data_2,
			draugiemgroup.mapon.R.color.graph_data_3,
			draugiemgroup.mapon.R.color.graph_data_4,
			draugiemgroup.mapon.R.color.graph_data_5,
			draugiemgroup.mapon.R.color.graph_data_6,
			draugiemgroup.mapon.R.color.graph_data_7
	};
	/**
	 * Index-parallel to colorResources; initPaints decodes each into circleIcons for the centre
	 * markers.
	 */
	public int[] iconResources = new int[]{
			draugiemgroup.mapon.R.drawable.ic_graph_circle_1,
			draugiemgroup.mapon.R.drawable.ic_graph_circle_2,
			draugiemgroup.mapon.R.drawable.ic_graph_circle_3,
			draugiemgroup.mapon.R.drawable.ic_graph_circle_4,
			draugiemgroup.mapon.R.drawable.ic_graph_circle_5,
			draugiemgroup.mapon.R.drawable.ic_graph_circle_6,
			draugiemgroup.mapon.R.drawable.ic_graph_circle_7
	};


	private Bitmap[] circleIcons;
	private Bitmap supplyIcon;
	private Bitmap setpointIcon;
	private Bitmap returnIcon;
	private Bitmap cargoReturnIcon;
	private Paint backgroundPaint;
	private Paint transparentPaint;
	private Paint gridPaint;
	private Paint labelBgPaint;
	private Paint labelPaint;
	private Paint indicatorPaint;

	private Paint[] dataPaints;
	private Paint supplyPaint;
	private Paint returnPaint;
	private Paint setpointPaint;
	private Paint cargoReturnPaint;

	/**
	 * Has no shader until onSizeChanged gives it a radial gradient sized to the view.
	 */
	private Paint shadePaint;

	/**
	 * Visible window in data coordinates; top holds the lower Y value, since data Y grows upward.
	 */
	private RectF viewport = new RectF(0f, 0f, contentWidth, 1f);
	/**
	 * Pixel area of the chart, set in onSizeChanged; it excludes the time-label strip below.
	 */
	private Rect plotBounds = new Rect();

	private GestureDetectorCompat gestureDetector;
	/**
	 * Data-space point that animated zooms keep in place, set by a double tap or by animateZoom.
	 */
	private PointF focusPoint = new PointF();
	/**
	 * Viewport snapshot taken when a touch, fling or animated zoom starts; computeScroll scales
	 * the zoom from it.
	 */
	private RectF savedViewport = new RectF();
	/**
	 * Segments drawn per series, one per three screen pixels; a 1080 px wide screen gives 360.
	 * Static, so it is fixed once for all instances.
	 */
	private static final int sampleCount = ScreenUtils.Companion.getScreenWidth() / 3;
	private ScaleGestureDetector scaleDetector;
	private ZoomAnimator zoomAnimator;

	private OverScroller scroller;

	/**
	 * These four buffers are reused across frames and only grown in drawGrid, so their length can
	 * exceed the tick count.
	 */
	private float[] xPixels = new float[0];
	private float[] yPixels = new float[0];
	private float[] verticalLines = new float[0];
	private float[] horizontalLines = new float[0];

	/**
	 * Four floats (x0, y0, x1, y1) per segment, plus one leading entry that seeds the first
	 * segment's start.
	 */
	private float[] lineSegments = new float[(sampleCount + 1) * 4];

	private final TickSet xTicks = new TickSet();
	private final TickSet yTicks = new TickSet();

	/**
	 * Pixel size the whole content would have at the current zoom; the scroller works in these
	 * pixels.
	 */
	private Point contentSize = new Point();

	private List<GraphData> graphs = null;

	/**
	 * Set in setData to 70% of a time label's width; starting at 1 keeps drawGrid's division by it
	 * nonzero before then.
	 */
	private int labelOffset = 1;
	private int labelSeparation;

	public ScrollableGraph(Context context) {
		super(context);
		init(context);
	}
	/**
	 * Readings last sent to the listener; starts null, so the first draw with data always
	 * notifies.
	 */
	private double[] lastDegrees;
	@Override
	public void computeScroll() {
		// Advances the fling and the animated zoom by one frame and requests another frame while
		// either needs it.
		super.computeScroll();

		boolean needsInvalidate = false;
		if (scroller.computeScrollOffset()) {
			fillContentSize(contentSize);

			int newScrollX = scroller.getCurrX();
			int newScrollY = scroller.getCurrY();

			// Asks for another frame when the fling position has passed an edge of the scroll
			// range, unless the viewport already spans the whole content on that axis.
			boolean viewportHorizontallyInRange = viewport.left > 0 || viewport.right < contentWidth;
			boolean viewportVerticallyInRange = viewport.top > 0 || viewport.bottom < 1;
			if (viewportHorizontallyInRange && newScrollX < 0 ||
					viewportHorizontallyInRange && newScrollX > contentSize.x - plotBounds.width()) {
				needsInvalidate = true;
			}
			if (viewportVerticallyInRange && newScrollY < 0 ||
					viewportVerticallyInRange && newScrollY > contentSize.y - plotBounds.height()) {
				needsInvalidate = true;
			}

			// Maps content pixels back to data X; with contentSize.x 2480 and contentWidth 1.24,
			// scroll 1240 gives 0.62.
			float currentLeft = 0f + (contentWidth - 0f) * newScrollX / contentSize.x;
			// Pixel scroll counts down from the top while data Y grows upward, hence 1 minus;
			// scrollViewport treats the result as the upper data edge.
			float currentTop = 1f - 1f * newScrollY / contentSize.y;
			scrollViewport(currentLeft, currentTop);
		}

		if (zoomAnimator.computeZoom()) {
			// The animator's zoom grows from 0 toward its target, so a 0.25 zoom leaves 0.75 of
			// the saved width.
			float targetZoom = 1 - zoomAnimator.getCurrZoom();
			float newWidth = savedViewport.width() * targetZoom;
			// Returning here also skips an invalidate that the fling may have requested above.
			if (isZoomOutOfRange(newWidth)) {
				return;
			}
			float newHeight = savedViewport.height();
			// The focus's relative position inside the saved viewport; keeping it fixed keeps the
			// focus at the same screen spot while the width changes.
			float relativeZoomX = (focusPoint.x - savedViewport.left) / savedViewport.width();
			float relativeZoomY = (focusPoint.y - savedViewport.top) / savedViewport.height();
			viewport.set(focusPoint.x - newWidth * relativeZoomX,
					focusPoint.y - newHeight * relativeZoomY,
					focusPoint.x + newWidth * (1 - relativeZoomX),
					focusPoint.y + newHeight * (1 - relativeZoomY));
			// The column padding follows the zoom: half the new width becomes the strip before and
			// after the day, so the focus-based left edge moves by the padding's change.
			// contentWidth must be recomputed before scrollViewport and clampViewport, because
			// both clamp against it.
			halfColumnWidth = newWidth / 2;
			contentWidth = 1 + (2 * halfColumnWidth);
			scrollViewport(viewport.left + (newWidth - savedViewport.width()) / 2, 0f);
			clampViewport();
			needsInvalidate = true;
		}
		if (needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawGrid(canvas);

		// Only the curves are clipped to plotBounds; the vignette, markers and labels drawn after
		// the restore may extend beyond it.
		int count = canvas.save();
		canvas.clipRect(plotBounds);
		drawGraphLines(canvas);
		canvas.restoreToCount(count);
		drawVignette(canvas);
		
		drawValueMarkers(canvas);
		
		drawYLabels(canvas);
	}

	/**
	 * A degree d is drawn at (d + yOffset) / yScale; both are set by computeScale.
	 */
	private double yScale;

	private double yOffset;
	private String unitSuffix;
	private Calendar todayCalendar;
	/**
	 * Set from setData's gotoToday; it cuts the curves off at the current time and changes the
	 * initial zoom in resetZoom.
	 */
	private boolean todayMode;

	/**
	 * Returns the elapsed part of the current day (0-1) according to the today calendar.
	 */
	private float getTodayFullPercentage() {
		// At 18:00 this gives 1080 / 1440 = 0.75.
		return ((todayCalendar.get(Calendar.HOUR_OF_DAY) * 60) + (todayCalendar.get(Calendar.MINUTE))) / 1440f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for at least the axis size plus padding, label room and triangle height, and lets
		// resolveSize apply the parent's constraints.
		int axisSize = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_min_size);
		pixelScale = circleRadius / getWidth();
		setMeasuredDimension(
				Math.max(getSuggestedMinimumWidth(), resolveSize(getPaddingLeft() + axisSize + labelOffset + triangleHeight + getPaddingRight(), widthMeasureSpec)),
				Math.max(getSuggestedMinimumHeight(), resolveSize(axisSize + getPaddingTop() + labelHeight + triangleHeight + getPaddingBottom(), heightMeasureSpec)));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		pixelScale = circleRadius / w;
		// Centred circle with a radius of half the width; CLAMP repeats the edge colour outside
		// that radius, filling the plot's corners.
		RadialGradient grad = new RadialGradient(w / 2, h / 2, w / 2, ContextCompat.getColor(context, draugiemgroup.mapon.R.color.white_transp), ContextCompat.getColor(context, draugiemgroup.mapon.R.color.white_95), Shader.TileMode.CLAMP);
		shadePaint.setShader(grad);
		// Leaves labelHeight plus triangleHeight below the plot for the time labels.
		plotBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - labelHeight - triangleHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean eventConsumed = scaleDetector.onTouchEvent(event);
		// The gesture detector is called before the || check, so it sees every event even when the
		// scale detector already consumed it.
		eventConsumed = gestureDetector.onTouchEvent(event) || eventConsumed;
		return eventConsumed || super.onTouchEvent(event);
	}

	public void setDataListener(DataListener listener) {
		dataListener = listener;
	}

	/**
	 * Draws a vignette over the plot area.
	 */
	private void drawVignette(Canvas canvas) {
		// Covers only the plot's height, leaving the label strip unshaded.
		canvas.drawRect(getLeft(), plotBounds.top, getRight(), plotBounds.bottom, shadePaint);

	}

	private void scrollToToday() {
		if (degrees != null && degrees.length > 0) {
			// Puts the viewport's left edge at the elapsed fraction; at 12:00 with width 0.24 the
			// left is 0.5 and the centre 0.62, which is 0.5 in day terms, so the centre marker
			// sits at the current time.
			scrollViewport(getTodayFullPercentage(), 0f);
		}
	}

	private void convertToFahrenheit() {
		for (GraphData graph : graphs) {
			for (GraphDataValue value : graph.getGraphDataValues()) {
				// Writes each converted value back through setDegree rather than into a copy; 20
				// becomes 68.
				value.setDegree(value.getDegree() * 1.8 + 32.0);
			}
		}
	}



	private float toPixelX(float dataX) {
		// With viewport 0.5 to 0.74 on a 1000 px plot starting at 0, dataX 0.62 maps to 500.
		return plotBounds.left + plotBounds.width() * (dataX - viewport.left) / viewport.width();
	}

	private void initPaints(Context context) {

		backgroundPaint = new Paint();
		backgroundPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_bg));

		gridPaint = new Paint();
		gridPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_grid));
		gridPaint.setStrokeWidth(gridThickness);
		gridPaint.setStyle(Paint.Style.STROKE);

		labelBgPaint = new Paint();
		labelBgPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_label_bg));
		labelBgPaint.setStrokeWidth(gridThickness * 2);

		labelPaint = new Paint();
		labelPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_label));
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setStyle(Paint.Style.STROKE);
		// The font's top metric is negative above the baseline, so its absolute value is the label
		// height in pixels.
		labelHeight = (int) Math.abs(labelPaint.getFontMetrics().top);

		indicatorPaint = new Paint();
		indicatorPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_indicator));
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Paint.Style.STROKE);
		indicatorPaint.setStrokeWidth(indicatorThickness);

		transparentPaint = new Paint();
		transparentPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));

		shadePaint = new Paint();
		shadePaint.setDither(true);

		dataPaints = new Paint[colorResources.length];
		for (int i = 0; i < colorResources.length; i++) {
			Paint paint = new Paint();
			paint.setColor(ContextCompat.getColor(context, colorResources[i]));
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dataThickness);
			paint.setStrokeCap(Paint.Cap.ROUND);
			dataPaints[i] = paint;
		}

		circleIcons = new Bitmap[iconResources.length];

		supplyPaint = new Paint();
		supplyPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_color_supply));
		supplyPaint.setAntiAlias(true);
		supplyPaint.setStyle(Paint.Style.STROKE);
		supplyPaint.setStrokeWidth(dataThickness);
		supplyPaint.setStrokeCap(Paint.Cap.ROUND);

		returnPaint = new Paint();
		returnPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_color_return));
		returnPaint.setAntiAlias(true);
		returnPaint.setStyle(Paint.Style.STROKE);
		returnPaint.setStrokeWidth(dataThickness);
		returnPaint.setStrokeCap(Paint.Cap.ROUND);

		setpointPaint = new Paint();
		setpointPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_color_setpoint));
		setpointPaint.setAntiAlias(true);
		setpointPaint.setStyle(Paint.Style.STROKE);
		setpointPaint.setStrokeWidth(dataThickness);
		setpointPaint.setStrokeCap(Paint.Cap.ROUND);

		cargoReturnPaint = new Paint();
		cargoReturnPaint.setColor(ContextCompat.getColor(context, draugiemgroup.mapon.R.color.graph_color_cargo_return));
		cargoReturnPaint.setAntiAlias(true);
		cargoReturnPaint.setStyle(Paint.Style.STROKE);
		cargoReturnPaint.setStrokeWidth(dataThickness);
		cargoReturnPaint.setStrokeCap(Paint.Cap.ROUND);


		for (int i = 0; i < iconResources.length; i++) {
			circleIcons[i] = BitmapUtils.Companion.drawableToBitmap(ContextCompat.getDrawable(context, iconResources[i]));
		}

		supplyIcon = BitmapUtils.Companion.drawableToBitmap(ContextCompat.getDrawable(context, draugiemgroup.mapon.R.drawable.ic_graph_circle_supply));
		setpointIcon = BitmapUtils.Companion.drawableToBitmap(ContextCompat.getDrawable(context, draugiemgroup.mapon.R.drawable.ic_graph_circle_setpoint));
		returnIcon = BitmapUtils.Companion.drawableToBitmap(ContextCompat.getDrawable(context, draugiemgroup.mapon.R.drawable.ic_graph_circle_return));
		cargoReturnIcon = BitmapUtils.Companion.drawableToBitmap(ContextCompat.getDrawable(context, draugiemgroup.mapon.R.drawable.ic_graph_circle_cargo_return));
		// Vertical room between the plot's bottom and the time-label baseline, used by drawGrid.
		labelSeparation = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_label_separation);
	}

	private void drawYLabels(Canvas canvas) {

		// Writes every second horizontal line's degree, from index 1, inset by labelOffset and
		// vertically centred on its line.
		labelBgPaint.setStyle(Paint.Style.FILL);

		labelPaint.setTextAlign(Paint.Align.CENTER);

		for (int i = 1; i < yTicks.count; i += 2) {

			canvas.drawText(yTicks.labels[i], plotBounds.left + labelOffset, yPixels[i] + labelHeight / 2, labelPaint);
		}
	}

	private void clampViewport() {
		// Keeps the viewport inside 0 to contentWidth by 0 to 1; nextUp keeps width and height
		// above zero, so divisions by them stay finite.
		viewport.left = Math.max(0f, viewport.left);
		viewport.top = Math.max(0f, viewport.top);
		viewport.bottom = Math.max(Math.nextUp(viewport.top), Math.min(1f, viewport.bottom));
		viewport.right = Math.max(Math.nextUp(viewport.left), Math.min(contentWidth, viewport.right));
	}

	private static float roundToSignificant(double range) {
		// Rounds to one significant digit: 0.0347 gives log10 -1.46, exponent 2 and scale 100, so
		// 3.47 rounds to 3 and the result is 0.03.
		int exponent = 1 - (int) Math.ceil((float) Math.log10(range < 0 ? -range : range));
		float scale = (float) Math.pow(10, exponent);
		return Math.round(range * scale) / scale;
	}

	/**
	 * Unit conversion runs before computeScale so the scale fits the converted values; degrees and
	 * labels are sized before any draw indexes them.
	 */
	public void setData(List<GraphData> graphData, boolean gotoToday, boolean convertToFahrenheit, TimeZone tz, boolean preserveHalfColumnWidth) {
		todayMode = gotoToday;
		graphs = graphData;

		// The formatted midnight time serves as the reference label width.
		double longest = labelPaint.measureText(DateUtils2.Companion.formatSeconds(0, context, null));

		labelOffset = (int) (longest * .7);
		// Stops any running fling so it cannot move the viewport over the new data.
		scroller.forceFinished(true);
		if (gotoToday) {
			// Taken once here, so the today cut-off stays put until the next setData.
			todayCalendar = Calendar.getInstance(tz);

		}
		degrees = new double[graphs.size()];
		labels = new String[graphs.size()];
		if (convertToFahrenheit) {
			convertToFahrenheit();
			unitSuffix = "° F";
		} else {
			unitSuffix = "° C";
		}

		computeScale(convertToFahrenheit);
		// initialized stays true afterwards, so later calls keep the user's zoom and scroll and
		// only redraw.
		if (!preserveHalfColumnWidth && gotoToday && !initialized) {
			resetZoom();
			scrollToToday();
			initialized = true;
		} else {
			ViewCompat.postInvalidateOnAnimation(this);
		}

	}
	private boolean initialized = false;

	private float toPixelY(float dataY) {
		// Data Y grows upward and pixel Y downward; with viewport 0 to 1 and a plot from 0 to 800
		// px, 0.25 maps to 600.
		return plotBounds.bottom - plotBounds.height() * (dataY - viewport.top) / viewport.height();
	}

	private void drawGraphLines(Canvas canvas) {

		if (graphs == null) {
			return;
		}
		for (Paint paint : dataPaints) {
			paint.setStyle(Paint.Style.STROKE);
		}
		for (int i = 0; i < graphs.size(); i++) {
			GraphDataValue[] values = graphs.get(i).getGraphDataValues();
			// The seed entry only supplies the start of the first segment.
			lineSegments[0] = viewport.left;
			lineSegments[1] = toPixelY(valueAt(lineSegments[0], values));
			lineSegments[2] = lineSegments[0];
			lineSegments[3] = lineSegments[1];
			for (int j = 1; j <= sampleCount; j++) {
				float dataX = viewport.left + viewport.width() / sampleCount * j;
				float degree = valueAt(dataX, values);
				// Each segment starts where the previous one ended.
				lineSegments[j * 4 + 0] = lineSegments[(j - 1) * 4 + 2];
				lineSegments[j * 4 + 1] = lineSegments[(j - 1) * 4 + 3];
				lineSegments[j * 4 + 2] = toPixelX(dataX);
				lineSegments[j * 4 + 3] = toPixelY(degree);
				Paint color;
				// valueAt returns -1 where there is no data, which toPixelY puts far below the
				// view; testing the start's pixel Y also hides the segment that climbs out of such
				// a gap.
				if (degree == -1 || lineSegments[j * 4 + 1] > getHeight()) {
					color = transparentPaint;
				} else {
					// Wraps the colour index once past the end, as drawValueMarkers does.
					if (i > dataPaints.length - 1) {
						color = dataPaints[i - dataPaints.length];
					} else {
						color = dataPaints[i];
					}

					// Tank series replace the indexed colour with their fixed tank paint.
					if (isTankGraph(graphs.get(i))) {
						color = getTankPaint(graphs.get(i));
					}
				}
				canvas.drawLine(lineSegments[j * 4 + 0], lineSegments[j * 4 + 1], lineSegments[j * 4 + 2], lineSegments[j * 4 + 3], color);
			}
		}
	}

	public ScrollableGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void computeScale(boolean isFahrenheit) {
		// Builds a range symmetric around zero: the largest absolute degree plus 20%, rounded and
		// raised to a multiple of 5. Values from -3 to 18 give 18, 21.6, 22 and then 25, so yScale
		// 50 and yOffset 25 put -25 at 0 and 25 at 1. With no values the sentinels survive and the
		// range becomes plus or minus 12000.
		double minV = 10000;
		double maxV = -10000;

		for (GraphData graph : graphs) {
			GraphDataValue vals[] = graph.getGraphDataValues();
			for (GraphDataValue value : vals) {
				if (value.getDegree() > maxV) {
					maxV = value.getDegree();
				}
				if (value.getDegree() < minV) {
					minV = value.getDegree();
				}
			}
		}

		minV = Math.abs(minV);
		maxV = Math.abs(maxV);
		double maxAbs = Math.max(maxV, minV);
		maxAbs += (maxAbs * 0.2f);

		maxAbs = Math.round(maxAbs);
		// round up to a multiple of 5, at least 5
		while (maxAbs == 0 || (maxAbs / 5f) % 1 != 0) {
			maxAbs++;
		}
		yScale = maxAbs * 2d;
		// Fahrenheit widens the span by 64 degrees while the offset stays, so the range reaches
		// further above zero than below.
		if (isFahrenheit) {
			yScale += 64f;
		}
		yOffset = maxAbs * 1d;

	}

	private Bitmap getTankIcon(String tankName) {
		// Unknown names fall back to the first circle icon.
		if (tankName.equals("return")) {
			return returnIcon;
		} else if (tankName.equals("supply")) {
			return supplyIcon;
		} else if (tankName.equals("setpoint")) {
			return setpointIcon;
		} else if (tankName.equals("cargowatch_return")) {
			return cargoReturnIcon;
		} else {
			return circleIcons[0];
		}
	}

	private void init(Context context) {
		// Called from every constructor; reads the dimensions, then builds paints, detectors, the
		// scroller and the zoom animator.
		this.context = context;
		gridThickness = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_grid_thickness);


		labelTextSize = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_label_textsize);
		dataThickness = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_data_thickness);
		indicatorThickness = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_indicator_thickness);
		circleRadius = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_circle_radius);
		pixelScale = getWidth() / circleRadius;
		getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_label_bg_padding);
		getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_label_bg_padding_top);
		triangleHeight = getResources().getDimensionPixelSize(draugiemgroup.mapon.R.dimen.graph_triangle_height);


		getResources().getDimensionPixelOffset(draugiemgroup.mapon.R.dimen.graph_triangle_width);
		initPaints(context);

		// The listener fields are instance initializers, which run after super() and before this
		// call, so they are already set here.
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetectorCompat(context, touchListener);
		// Quick scale, which is available from API 19, is turned off so a double tap reaches
		// onDoubleTap instead of starting a drag-zoom.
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

	private void drawGrid(Canvas canvas) {
		canvas.drawColor(backgroundPaint.getColor());
		// Allows at most plot width / labelOffset / 2 time ticks, in integer division; 1000 px
		// with labelOffset 70 gives 7.
		buildXTicks(viewport.left, viewport.right, plotBounds.width() / labelOffset / 2, xTicks);
		buildYTicks(viewport.top, viewport.bottom, 10, yTicks);
		// Grows the buffers only when the tick count exceeds their length.
		if (xPixels.length < xTicks.count) {
			xPixels = new float[xTicks.count];
		}

		if (yPixels.length < yTicks.count) {
			yPixels = new float[yTicks.count];
		}

		if (verticalLines.length < (xTicks.count * 4)) {
			verticalLines = new float[(xTicks.count * 4)];
		}

		if (horizontalLines.length < (yTicks.count * 4)) {
			horizontalLines = new float[(yTicks.count * 4)];
		}

		for (int i = 0; i < xTicks.count; i++) {
			xPixels[i] = toPixelX(xTicks.values[i]);
		}
		for (int j = 0; j < yTicks.count; j++) {
			yPixels[j] = toPixelY(yTicks.values[j]);
		}

		//draw vertical lines
		for (int j = 0; j < xTicks.count; j++) {
			// Flooring to whole pixels keeps grid lines aligned to the pixel grid.
			verticalLines[(j * 4) + 0] = (float) Math.floor(xPixels[j]);
			verticalLines[(j * 4) + 1] = plotBounds.top;
			verticalLines[(j * 4) + 2] = (float) Math.floor(xPixels[j]);
			verticalLines[(j * 4) + 3] = plotBounds.bottom;
		}

		canvas.drawLines(verticalLines, 0, xTicks.count * 4, gridPaint);

		//draw horizontal lines
		for (int j = 0; j < yTicks.count; j++) {
			horizontalLines[(j * 4) + 0] = plotBounds.left;
			horizontalLines[(j * 4) + 1] = (float) Math.floor(yPixels[j]);
			horizontalLines[(j * 4) + 2] = plotBounds.right;
			horizontalLines[(j * 4) + 3] = (float) Math.floor(yPixels[j]);
		}

		canvas.drawLines(horizontalLines, 0, yTicks.count * 4, gridPaint);

		//the bounds of the label section
		labelBgPaint.setStyle(Paint.Style.FILL);

		canvas.drawRect(
				plotBounds.left,
				plotBounds.bottom + labelHeight + labelSeparation,
				getWidth(),
				plotBounds.bottom, labelBgPaint);

		labelPaint.setTextAlign(Paint.Align.CENTER);

		for (int i = 0; i < xTicks.count; i++) {
			// Each time label is centred under its grid line.
			canvas.drawText(xTicks.labels[i], xPixels[i], plotBounds.bottom + labelHeight + labelSeparation / 2, labelPaint);
		}


		labelBgPaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(plotBounds.left, plotBounds.bottom / 2, plotBounds.right, plotBounds.bottom / 2, gridPaint);
		indicatorPaint.setStrokeWidth(indicatorThickness);
		indicatorPaint.setStyle(Paint.Style.STROKE);
		// The vertical indicator sits at the plot's horizontal centre, which is where
		// drawValueMarkers reads its values.
		canvas.drawLine((plotBounds.width() + plotBounds.left * 2) / 2, plotBounds.bottom, (plotBounds.width() + plotBounds.left * 2) / 2, 0, indicatorPaint);

	}

	@TargetApi(21)
	public ScrollableGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void buildYTicks(float min, float max, int maxTicks, TickSet ticks) {
		// Picks the tick spacing and first tick the same way as buildXTicks and labels the ticks
		// with formatDegree.
		double range = max - min;
		if (maxTicks == 0 || range <= 0) {
			ticks.values = new float[0];
			ticks.labels = new String[0];
			ticks.count = 0;
			return;
		}
		double tickSpacing = roundToSignificant(range / maxTicks);
		double tickSpacingMod = Math.pow(10, (int) Math.log10(tickSpacing));
		int tickSpacingDec = (int) (tickSpacing / tickSpacingMod);
		if (tickSpacingDec > 5) {
			tickSpacing = Math.floor(10 * tickSpacingMod);
		}

		double first = Math.ceil(min / tickSpacing) * tickSpacing;
		double last = Math.nextUp(Math.floor(max / tickSpacing) * tickSpacing);

		for (double f = first; f <= last; f += tickSpacing) {
		}
		ticks.count = 10;
		if (ticks.values.length < 10) {
			ticks.values = new float[10];
			ticks.labels = new String[10];
		}
		for (int i = 0; i < 10; ++i) {
			ticks.values[i] = (float) first;
			ticks.labels[i] = formatDegree(first);
			first += tickSpacing;
		}

		// Number of decimals the spacing needs; 0.03 gives ceil(1.52) = 2.
		if (tickSpacing < 1) {
			ticks.decimals = (int) Math.ceil(-Math.log10(tickSpacing));
		} else {
			ticks.decimals = 0;
		}
	}

	private String formatDegree(double degree) {
		// Inverts the normalisation: with yScale 50 and yOffset 25, tick 0.5 becomes 0 and the
		// label "0° C".
		double scaled = degree * yScale;
		if (yOffset > 0)
			scaled -= yOffset;
		else
			scaled += yOffset;

		int rounded = (int) (double) Math.round(scaled);

		return rounded + unitSuffix;
	}
	private boolean isTankGraph(GraphData graphData) {
		return isTankName(graphData.getTank());
	}

	/**
	 * Exact, case-sensitive match against four names; tankName must not be null.
	 */
	public boolean isTankName(String tankName) {
		return tankName.equals("return") || tankName.equals("supply") || tankName.equals("setpoint") || tankName.equals("cargowatch_return");

	}

	private void buildXTicks(float min, float max, int maxTicks, TickSet ticks) {
		// Yields no ticks when the range is empty or reversed or maxTicks is 0.
		double range = max - min;
		if (maxTicks == 0 || range <= 0) {
			ticks.values = new float[0];
			ticks.labels = new String[0];
			ticks.count = 0;
			return;
		}

		// A spacing whose leading digit is above 5 becomes the next power of ten: range 8 with 1
		// tick gives 8, its power of ten is 1 and the digit 8, so spacing becomes 10.
		double tickSpacing = roundToSignificant(range / maxTicks);
		double tickSpacingMod = Math.pow(10, (int) Math.log10(tickSpacing));
		int tickSpacingDec = (int) (tickSpacing / tickSpacingMod);
		if (tickSpacingDec > 5) {
			tickSpacing = Math.floor(10 * tickSpacingMod);
		}

		// The first and last multiples of the spacing inside the range; with 0.5 to 0.74 and
		// spacing 0.03 they are 0.51 and 0.72, which gives 8 ticks. nextUp lets the counting loop
		// reach the last tick despite summing error.
		double first = Math.ceil(min / tickSpacing) * tickSpacing;
		double last = Math.nextUp(Math.floor(max / tickSpacing) * tickSpacing);

		int count = 0;
		for (double f = first; f <= last; f += tickSpacing) {
			++count;
		}
		ticks.count = count;
		// Arrays are only grown, so only the first count entries are valid.
		if (ticks.values.length < count) {
			ticks.values = new float[count];
			ticks.labels = new String[count];
		}
		for (int i = 0; i < count; ++i) {
			ticks.values[i] = (float) first;
			ticks.labels[i] = formatTime(first);
			first += tickSpacing;
		}

		if (tickSpacing < 1) {
			ticks.decimals = (int) Math.ceil(-Math.log10(tickSpacing));
		} else {
			ticks.decimals = 0;
		}
	}

	/**
	 * Draws selection (focus) points and calculates their degrees
	 */
	private void drawValueMarkers(Canvas canvas) {
		if (graphs == null) {
			return;
		}
		// Centre of the viewport in data coordinates, the same X as the indicator line.
		float offsetCenter = (float) ((viewport.right - viewport.left) / 2) + viewport.left;
		// Switched to fill for the bitmaps; drawGraphLines sets stroke again on the next draw.
		for (Paint p:dataPaints) {
			p.setStyle(Paint.Style.FILL);
		}
		String[] tanks = new String[graphs.size()];
		for (int i = 0; i < graphs.size(); i++) {
			Bitmap graphicResource;
			if (!isTankName(graphs.get(i).getTank())) {
				if (i > circleIcons.length - 1) {
					graphicResource = circleIcons[i - circleIcons.length];
				} else {
					graphicResource = circleIcons[i];
				}

			} else {
				graphicResource = getTankIcon(graphs.get(i).getTank());
			}


			Paint color;

			if (i > dataPaints.length - 1) {
				color = dataPaints[i - dataPaints.length];
			} else {
				color = dataPaints[i];
			}

			float degree = valueAt(offsetCenter, graphs.get(i).getGraphDataValues());

			// Centres the icon on the curve's pixel position; a -1 value puts it far below the
			// plot.
			canvas.drawBitmap(graphicResource, toPixelX(offsetCenter) - (graphicResource.getWidth() / 2), toPixelY(degree) - (graphicResource.getHeight() / 2), color);

			labels[i] = graphs.get(i).getLabel();
			// Stores the raw degree from degreeAt, not the normalised value used for drawing.
			degrees[i] = degreeAt(offsetCenter, graphs.get(i).getGraphDataValues());
			tanks[i] = graphs.get(i).getTank();
		}
		if (dataListener != null) {
			// Sent on every draw and shifted into day coordinates: centre 0.62 with padding 0.12
			// reports 0.5, noon.
			dataListener.onPositionChanged(offsetCenter - halfColumnWidth);
		}
		// Compares by value; the clone keeps a separate copy, so changes that drawValueMarkers
		// writes into degrees are detected.
		if (!Arrays.equals(degrees, lastDegrees)) {
			notifyDataListener(tanks);
			lastDegrees = degrees.clone();
		}
	}

	private String formatTime(double dataX) {
		// Removes the padding, converts the day fraction to whole minutes and then seconds: 0.62
		// with padding 0.12 gives 720 minutes, 43200 s. Ticks in the padding get empty labels.
		double seconds = Double.valueOf((dataX - halfColumnWidth) * 1440).longValue() * 60;
		return (dataX < halfColumnWidth || dataX > contentWidth - halfColumnWidth) ? "" : DateUtils2.Companion.formatSeconds((long) seconds, context, null);
	}

	private Paint getTankPaint(GraphData graph) {
		// Unknown names fall back to the first data paint.
		String tankName = graph.getTank();
		if (tankName.equals("return")) {
			return returnPaint;
		} else if (tankName.equals("supply")) {
			return supplyPaint;
		} else if (tankName.equals("setpoint")) {
			return setpointPaint;
		} else if (tankName.equals("cargowatch_return")) {
			return cargoReturnPaint;
		} else {
			return dataPaints[0];
		}
	}

	/**
	 * Looks up the value shown at the given X data point: the degree of the closest data point
	 * on its left side, normalized to the Y scale. If no point lies on the left, the first or the
	 * last value is used depending on which half of the day the X point is in.
	 * @param dataPoint  The X lookup point.
	 * @param values     Valued data
	 * @return Normalized value at x. Returns -1 if there are no values or x is outside
	 * the input range.
	 */
	private float valueAt(float dataPoint, GraphDataValue[] values) {
		if (values.length == 0) {
			return -1;
		}
		float HALF_WIDTH = halfColumnWidth;

		// Accepts X slightly beyond the day, by halfColumnWidth times pixelScale; with padding
		// 0.12 and pixelScale 0.01 the lower bound is 0.1188.
		if (dataPoint < (HALF_WIDTH - HALF_WIDTH * pixelScale) || dataPoint > HALF_WIDTH * pixelScale + contentWidth - HALF_WIDTH) {
			return -1;
		}
		// From here dataPoint is in day coordinates, 0 to 1.
		dataPoint -= halfColumnWidth;
		float todayDegree = 0f;
		if (todayMode) {
			todayDegree = getTodayFullPercentage();
		} else {
			// contentWidth minus both paddings is 1, so outside today mode the limit is just past
			// the end of the day.
			todayDegree = (contentWidth - 2 * halfColumnWidth) + HALF_WIDTH * pixelScale;
		}
		if (dataPoint > todayDegree) {
			return -1;
		}

		
		// Search for the closest point on the left
		float distance = 1f;
		float value = -1f;
		for (int i = 0; i < values.length; ++i) {
			// Only points strictly left of X count, and starting distance 1 admits only those
			// within a day; the nearest one wins.
			if (dataPoint - values[i].getTimePercentage() > 0 && ((dataPoint - values[i].getTimePercentage()) < distance)) {
				double degree = values[i].getDegree();
				distance = dataPoint - values[i].getTimePercentage();
				value = (float) ((degree + yOffset) / yScale);
			}

		}

		if (value == -1 && values.length > 0) {

			// no point on the left: use the last or the first value
			if (dataPoint >= todayDegree / 2f) {
				value = (float) ((values[values.length - 1].getDegree() + yOffset) / yScale);
			} else {
				value = (float) ((values[0].getDegree() + yOffset) / yScale);
			}

		}
		return value;
	}
	/**
	 * Only the first count entries of values and labels are valid; the arrays are reused across
	 * frames.
	 */
	private static class TickSet {
		float[] values = new float[0];
		String[] labels = new String[0];
		int count;
		int decimals;
	}

    /**
     * Converts screen coordinates to data coordinates.
     *
     * @param screenX The X screen coordinate.
     * @param screenY The Y screen coordinate.
     * @param out     Receives the data coordinates.
     * @return True if the data coordinates were mapped, false if the screen coordinates were outside
     *         the chart's data area.
     */
    private boolean screenToData(float screenX, float screenY, PointF out) {
        // Both coordinates are truncated to int before the bounds test.
        if (!plotBounds.contains((int) screenX, (int) screenY)) {
            return false;
        }

        float dataX = viewport.left + viewport.width() * (screenX - plotBounds.left) / plotBounds.width();

        // The sign flip turns pixel Y into data Y, so the bottom pixel row maps to viewport.top,
        // the smallest data Y.
        float dataY = viewport.top + viewport.height() * (screenY - plotBounds.bottom) / -plotBounds.height();

        out.set(dataX, dataY);
        return true;
    }
    private void fling(int velocityX, int velocityY) {
        // Converts the viewport position into content pixels for the scroller; computeScroll
        // converts each fling step back.
        fillContentSize(contentSize);
        savedViewport.set(viewport);

        // A 1000 px plot at width 0.24 has a content width of 5166 px, so left 0.5 starts at 2083.
        int startX = (int)(contentSize.x * (savedViewport.left - 0f) / (contentWidth - 0f));
        int startY = (int)(contentSize.y * (1f - savedViewport.bottom) / 1f);
        scroller.forceFinished(true);
        // Limits scrolling to content size minus plot size and allows half a plot of overscroll on
        // each axis.
        scroller.fling(
                startX,
                startY,
                velocityX,
                velocityY,
                0, contentSize.x - plotBounds.width(),
                0, contentSize.y - plotBounds.height(),
                plotBounds.width() / 2,
                plotBounds.height() / 2
        );
        ViewCompat.postInvalidateOnAnimation(this);
    }
    private void fillContentSize(Point out) {
        // The plot's pixel width scaled by how many viewports fit in the content: 1000 px at width
        // 0.24 with contentWidth 1.24 gives 5166.
        out.set((int) (plotBounds.width() * (contentWidth - 0f) / viewport.width()),
                (int) (plotBounds.height() * (1f - 0f) / viewport.height()));
    }

	/**
	 * Zooms only horizontally and keeps the viewport height.
	 */
	private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		private float lastSpanX;
		private PointF focusData = new PointF();

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			float spanX = GestureSpanUtils.getCurrentSpanX(scaleGestureDetector);

			float oldWidth = viewport.width();
			// Width scales by the inverse of the span change; fingers spreading from 200 to 400 px
			// halve the width.
			float newWidth = lastSpanX / spanX * viewport.width();
			float newHeight = viewport.height();

			// Returning without updating lastSpanX measures the next event against the last
			// accepted span.
			if (isZoomOutOfRange(newWidth)) {
				return true;
			}

			float focusX = scaleGestureDetector.getFocusX();
			float focusY = scaleGestureDetector.getFocusY();
			// Keeps the data point under the fingers fixed; a focus outside the plot leaves
			// focusData at its earlier value.
			screenToData(focusX, focusY, focusData);

			viewport.set(
					focusData.x - (focusX - plotBounds.left) * newWidth / plotBounds.width(),
					focusData.y - (plotBounds.bottom - focusY) * newHeight / plotBounds.height(),
					0f,
					0f);

			viewport.right = viewport.left + newWidth;
			viewport.bottom = viewport.top + newHeight;

			// The padding follows the width here too, as in computeScroll.
			halfColumnWidth = newWidth / 2;
			contentWidth = 1 + (2 * halfColumnWidth);
			scrollViewport(viewport.left + (newWidth - oldWidth) / 2, 0f);
			clampViewport();

			ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);

			lastSpanX = spanX;
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
			// Baseline span that the first onScale compares against.
			lastSpanX = GestureSpanUtils.getCurrentSpanX(scaleGestureDetector);
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener touchListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent motionEvent) {
			// Stops any fling and saves the viewport, which a following double-tap zoom scales
			// from; returning true lets the detector deliver the rest of the gesture.
			savedViewport.set(viewport);
			scroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent motionEvent) {
			// Cancels any running zoom; a new 25% zoom toward the tap starts only when the tap
			// lies inside the plot.
			zoomAnimator.forceFinished(true);
			if (screenToData(motionEvent.getX(), motionEvent.getY(), focusPoint)) {
				zoomAnimator.startZoom(.25f);
			}
			ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
			// Turns the pixel distance into data units, with Y negated because pixels grow
			// downward; 100 px on a 1000 px plot at width 0.24 is 0.024.
			float viewportDistanceX = distanceX * viewport.width() / plotBounds.width();
			float viewportDistanceY = -distanceY * viewport.height() / plotBounds.height();
			fillContentSize(contentSize);
			float currentX = viewport.left + viewportDistanceX;
			float currentY = viewport.bottom + viewportDistanceY;
			scrollViewport(currentX, currentY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Negated because the content moves opposite to the finger.
			fling((int) -velocityX, (int) -velocityY);
			return true;
		}

	};
	private void scrollViewport(float currentX, float currentY) {
		// Keeps the viewport size and clamps the left edge to 0 through contentWidth minus width,
		// and the upper edge to height through 1; width 0.24 with contentWidth 1.24 caps left at
		// 1.0.
		float currentWidth = viewport.width();
		float currentHeight = viewport.height();

		float minLeft = 0f;
		float maxLeft = contentWidth - currentWidth;
		float actualLeft = Math.max(minLeft, Math.min(currentX, maxLeft));

		float maxTop = 0f + currentHeight;
		float minTop = 1f;
		float actualTop = Math.max(maxTop, Math.min(currentY, minTop));

		viewport.set(actualLeft, actualTop - currentHeight, actualLeft + currentWidth, actualTop);
		ViewCompat.postInvalidateOnAnimation(this);

	}

	/**
	 * Starts an animated zoom by the given relative amount around the centre of the viewport.
	 *
	 * @param relativeZoom The relative zoom amount.
	 */
	public void animateZoom(float relativeZoom) {
		// The viewport is saved before starting, because computeScroll scales every step from this
		// snapshot around the centre focus.
		savedViewport.set(viewport);
		zoomAnimator.forceFinished(true);
		zoomAnimator.startZoom(relativeZoom);
		focusPoint.set((viewport.right + viewport.left) / 2, (viewport.bottom + viewport.top) / 2);
		ViewCompat.postInvalidateOnAnimation(this);
	}

    /**
     * Resets the viewport to the default zoom level.
     */
    public void resetZoom() {
		// Restores the default padding before sizing the viewport.
		halfColumnWidth = .12f;
		contentWidth = (halfColumnWidth * 2) + 1;
		// In today mode the width equals both paddings, so scrollToToday can put the current time
		// under the centre; otherwise the whole day is shown first.
		float viewportRight = todayMode ? halfColumnWidth * 2 * 1f : 1f;
		viewport.set(0f, 0f, viewportRight, 1f);
		clampViewport();
		ViewCompat.postInvalidateOnAnimation(ScrollableGraph.this);

		if (!todayMode) {
			// If the animator's zoom reaches 0.75, the width ends at 0.25 of a day.
			animateZoom(.75f);
		}
	}

	private boolean isZoomOutOfRange(float newWidth) {
		// 0.027 of a day is about 39 minutes; the upper bound is 1.2 days.
		return newWidth < .027f || newWidth > 1.2f;
	}

	/**
	 * onValuesChanged gets the arrays the view reuses on later draws, so their contents change
	 * after the call returns.
	 */
	public interface DataListener {
		void onPositionChanged(float position);
		void onValuesChanged(String[] labels, double[] degrees, String unitSuffix, String[] tanks);
	}
	private void notifyDataListener(String[] tanks) {
		if (dataListener != null) {
			dataListener.onValuesChanged(labels, degrees, unitSuffix, tanks);
		}
	}
	
	
	/**
	 * Same lookup as valueAt but returns the raw degree, with -1000 instead of -1 as the no-data
	 * marker.
	 */
	private double degreeAt(float dataPoint, GraphDataValue[] values) {
		if (values.length == 0) {
			return -1000; //no data
		}
		float HALF_WIDTH = halfColumnWidth;

		if (dataPoint < (HALF_WIDTH - HALF_WIDTH * pixelScale) || dataPoint > HALF_WIDTH * pixelScale + contentWidth - HALF_WIDTH) {
			return -1000;
		}
		dataPoint -= halfColumnWidth;
		float todayDegree = 0f;
		if (todayMode) {
			todayDegree = getTodayFullPercentage();
		} else {
			todayDegree = (contentWidth - 2 * halfColumnWidth) + HALF_WIDTH * pixelScale;
		}
		if (dataPoint > todayDegree) {
			return -1000;
		}

		
		// Search for the closest point on the left
		float distance = 1f;
		double value = -1000;
		for (int i = 0; i < values.length; ++i) {
			// Only points strictly left of X count, and the nearest one within a day wins.
			if (dataPoint - values[i].getTimePercentage() > 0 && ((dataPoint - values[i].getTimePercentage()) < distance)) {
				double degree = values[i].getDegree();
				distance = dataPoint - values[i].getTimePercentage();
				value = degree;
			}

		}
		if (value == -1000 && values.length > 0) {
			if (dataPoint >= todayDegree / 2f) {
				value = values[values.length - 1].getDegree();
			} else {
				value = values[0].getDegree();
			}

		}
		return value;
	}

	public int getIconResource(String tank) {
		// Returns the resource behind the matching tank bitmap, or the first circle icon for other
		// names.
		if (tank.equals("return")) {
			return draugiemgroup.mapon.R.drawable.ic_graph_circle_return;
		} else if (tank.equals("supply")) {
			return draugiemgroup.mapon.R.drawable.ic_graph_circle_supply;
		} else if (tank.equals("setpoint")) {
			return draugiemgroup.mapon.R.drawable.ic_graph_circle_setpoint;
		} else if (tank.equals("cargowatch_return")) {
			return draugiemgroup.mapon.R.drawable.ic_graph_circle_cargo_return;
		} else {
			return iconResources[0];
		}
	}

	public int getIconResAt(int i) {
		// Wraps the index the same way drawValueMarkers picks circle icons, so index i matches the
		// marker drawn for series i.
		if (i > iconResources.length - 1) {
			return iconResources[i - iconResources.length];
		} else {
			return iconResources[i];
		}

	}
}
