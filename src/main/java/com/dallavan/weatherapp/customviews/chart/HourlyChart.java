/*
 * Draws a line chart of hourly temperatures whose width may exceed its parent. setData copies the
 * items, sizes the columns from the parent width and the widest time label, and flags new data.
 * The next onDraw reads the real height, finds min and max, places each point, may shrink the
 * vertical scale, and then draws two dashed grid lines, an x axis, segments, time labels, dots and
 * temperature text. onMeasure reports contentWidth and viewHeight, and each draw refills the icon
 * anchor list before notifying the listener.
 */
package com.dallavan.weatherapp.customviews.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tplay.local.weatherpro.R;
import com.dallavan.weatherapp.core.Logger;

import java.util.ArrayList;

public class HourlyChart extends FrameLayout {

    /**
     * The listener runs at the end of every onDraw, after the icon anchor list is refilled.
     */
    public interface OnDrawListener {
        void onDrawn();
    }

    private static final String TAG = HourlyChart.class.getSimpleName();
    /**
     * Gives a dash pattern of 15 pixels on and 15 pixels off.
     */
    private final int DASH_LENGTH = 15;
    private final int labelOffset = 10;
    private final String degreeSymbol = "°";
    private static final float LINE_WIDTH = 5;
    private int xOffset = 0;
    /**
     * bottomMargin also acts as the reserved label width in column spacing and as the icon box
     * size in drawPoint.
     */
    private int bottomMargin = 100;
    private int columnWidth = 150;
    private int gridStep = 150;
    /**
     * yScale is in pixels per degree. It resets to 20 for each data set, and adjustScale may lower
     * it.
     */
    private int yScale = 20;
    private ArrayList<ChartItem> items = new ArrayList<>();

    private int contentWidth = 0;
    // Three default grid steps, asked for in onMeasure until the first draw takes the real height.
    private int viewHeight = 450;

    private float valueTextSize = 48;
    private float labelTextSize = 36;

    private int maxValue = Integer.MIN_VALUE;
    private int minValue = Integer.MAX_VALUE;

    private int baselineY = 0; // y coordinate of x-axis (bottom)

    /**
     * setData sets this flag and the next onDraw consumes it, so the layout runs once per data set
     * with the height known at draw time.
     */
    private boolean dataChanged = false;

    private Paint linePaint;
    private TextPaint labelPaint;
    private Paint gridPaint;
    private int lineColor = Color.WHITE;
    private int accentColor = Color.GRAY;
    private ArrayList<PointF> iconCoords = new ArrayList<>();
    /**
     * Both bounds stay null until the first computeLayout; computeBaseline, adjustScale and
     * drawPoint depend on them.
     */
    private Rect tempBounds;
    private Rect timeBounds;
    private OnDrawListener drawListener;



    public HourlyChart(@NonNull Context context) {
        super(context);
        init();
    }

    public HourlyChart(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so the paints are created with the XML colors.
        readAttributes(context, attrs);
        init();
    }

    public HourlyChart(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    private void init() {
        // A FrameLayout skips onDraw unless told otherwise, and the chart draws itself.
        setWillNotDraw(false);
        initPaints();
    }

    private void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint.setColor(lineColor);
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        labelPaint.setColor(lineColor);
        gridPaint = new Paint();
        gridPaint.setColor(accentColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{DASH_LENGTH, DASH_LENGTH, DASH_LENGTH, DASH_LENGTH}, 0));
    }


    /**
     * The list is copied but the items are shared, and their x and y get overwritten.
     * requestLayout follows because contentWidth may have changed.
     */
    public void setData(ArrayList<ChartItem> items, int parentWidth) {
        Logger.debug(TAG, "set data=" + items.size());
        this.items.clear();
        this.items.addAll(items);
        dataChanged = true;

        updateLayout(parentWidth);

        requestLayout();
        invalidate();
    }

    // adjust scale to make sure the graph fits within the view
    private void adjustScale() {
        // y is the top of the highest point's icon box, less labelOffset, using the same terms as
        // drawPoint; a negative value means the box would start above the view.
        int y = viewHeight - (gridStep + scaleY(maxValue) + tempBounds.height() + bottomMargin + 20);
        Logger.debug(TAG, "y=" + y);
        // equal values leave no range to spread the points over
        if (y < 0 && maxValue > minValue) {
            // Integer division: with height 450, gridStep 150, margin 100, text 34 and
            // temperatures 10..30, (300 - 100 - 34) / 20 = 8. A range wider than the numerator
            // gives 0, which flattens all points.
            yScale = (2 * gridStep - bottomMargin - tempBounds.height()) / (maxValue - minValue);
            computePositions();
        }
    }

    private void computePositions() {
        // compute x,y position of each value
        ChartItem item;
        int x;
        int y;
        ArrayList<ChartItem> updatedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            x = xOffset + columnOffset(item.getIndex());
            // The minimum lands 10 pixels below the lower grid line. With height 450, min 10, temp
            // 15 and scale 20: 450 - (150 + 100) + 10 = 210.
            y = viewHeight - (gridStep + scaleY(item.getTemperature())) + labelOffset;


            Logger.debug(TAG, "y" + i + "=" + y);


            item.setX(x);
            item.setY(y);
            updatedItems.add(item);
        }
        // The list is refilled with the same objects in the same order; the positions were already
        // set in place.
        items.clear();
        items.addAll(updatedItems);
    }

    private int columnOffset(int index) {
        return columnWidth * index;
    }

    private int scaleY(int value) {
        return (value - minValue) * yScale;
    }

    // fix position of baseline (x axis)
    private void computeBaseline() {
        int textHeight = timeBounds.height();

        // This leaves room at the bottom for the time text plus two offsets. With height 450 and
        // text 26, 450 - 26 - 20 = 404.
        baselineY = viewHeight - textHeight - labelOffset * 2;
    }

    // find min/max temperatures
    private void computeMinMax() {
        // find min and max first
        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MAX_VALUE;
        for (ChartItem item : items) {
            int value = item.getTemperature();
            if (maxValue < value) {
                maxValue = value;
            }
            if (minValue > value) {
                minValue = value;
            }
        }
    }

    private void updateLayout(int parentWidth) {
        int offsetCount = items.size();
        int labelWidth = bottomMargin;

        // Recomputed for every data set. Spreads items across the parent width less the label
        // width, plus 30px, and the content covers every column. Example: width 1080, margin 100,
        // 8 items gives 980/7 + 30 = 170 and 8 * 170 = 1360 wide. One item counts as one gap.
        columnWidth = (parentWidth - labelWidth) / Math.max(offsetCount - 1, 1) + 30; // extra pad
        this.contentWidth = Math.max(parentWidth, offsetCount * columnWidth);
        // compute maximum label text length

        fitColumnWidth();
    }

    // in case the text is too long we need to expand column width (wider spacing between columns)
    private void fitColumnWidth() {
        int maxLabelWidth = 0;
        int labelWidth;
        for (int i = 0; i < items.size(); i++) {
            Rect textBounds = measureText(items.get(i).getTimeLabel(), true);
            labelWidth = textBounds.width();
            if (maxLabelWidth < labelWidth) {
                maxLabelWidth = labelWidth;
            }
        }

        // Once the widest label reaches the column width, columns become label + 30 and xOffset is
        // half a label, so the first label is not cut off at the left. A widest label of 200 with
        // 8 items gives 230 and 1840.
        if ( maxLabelWidth >= columnWidth) { // re-layout columns
            xOffset = maxLabelWidth / 2;
            columnWidth = maxLabelWidth + 30; // extra pad
            contentWidth = items.size() * columnWidth;
        }
    }

    private Rect measureText(String text, boolean isLabel) {
        // The paint is copied so changing the size does not touch the shared labelPaint.
        TextPaint textPaint = new TextPaint(labelPaint);
        textPaint.setTextSize(isLabel ? labelTextSize : valueTextSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout waits for a draw because getHeight is only known after layout.
        if (dataChanged) {
            computeLayout();
            dataChanged = false;
        }

        drawChart(canvas);
        if (drawListener != null) {
            drawListener.onDrawn();
        }
    }

    private void computeLayout() {
        // onMeasure reports this real height from here on.
        viewHeight = getHeight();
        // Each data set starts from the default scale; adjustScale shrinks it when needed.
        yScale = 20;

        // Splits the height into three equal bands, with grid lines at one and two thirds.
        gridStep = getHeight() / 3;

        Logger.debugValues(TAG, gridStep);

        // make sample text to measure
        timeBounds = measureText("12:00", true);
        tempBounds = measureText("16" + degreeSymbol, false);

        // Use dynamic bounds
        if (items != null && items.size() > 0) {
            ChartItem item = items.get(0);
            // Only the first item is measured, so every label and value is centred using its
            // width.
            timeBounds = measureText(item.getTimeLabel(), true);
            tempBounds = measureText(item.getTemperature() + degreeSymbol, false);
        }
        // Order matters: scaleY needs minValue, and adjustScale places the points again after
        // changing the scale.
        computeMinMax();
        computeBaseline();
        computePositions();
        adjustScale();
    }

    private void drawCurve(Canvas canvas, int baseY) {
        Path path = new Path();
        path.moveTo(0, baseY);
        // The control point lies on the line, so the dashed path is straight.
        path.quadTo(contentWidth / 2, baseY, contentWidth, baseY);
        canvas.drawPath(path, gridPaint);
    }

    // draw elements:
    // - 2 horizontal (dotted) lines as grid
    // - a timelabel/value point per item, in each:
    // + small circle icon
    // + value (temp) text
    private void drawChart(Canvas canvas) {
        // draw grid lines
        drawGridLines(canvas);

        // draw x axis
        linePaint.setColor(accentColor);
        canvas.drawLine(0, baselineY, contentWidth, baselineY, linePaint);

        linePaint.setColor(lineColor);
        // The list is cleared so it holds one anchor per item, in item order, for this draw only.
        iconCoords.clear();
        // draw lines connecting points
        for (int i = 0; i < items.size(); i++) {
            // draw segment (previous item -> current item)
            if (i > 0) {
                drawSegment(i, canvas);
            }
            // draw point
            drawPoint(i, canvas);
        }
    }

    private void drawGridLines(Canvas canvas) {
        // Draws two lines, at gridStep and 2 * gridStep; for height 450 that is 150 and 300.
        for (int i = 1; i < 3; i++) {
            drawCurve(canvas, gridStep * i);
        }
    }

    private void drawSegment(int index, Canvas canvas) {
        ChartItem currentItem = items.get(index);
        ChartItem prevItem = items.get(index - 1);
        // The width is restored so the axis and dots keep the default stroke.
        float backupStroke = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(LINE_WIDTH);
        canvas.drawLine(prevItem.getX(), prevItem.getY(), currentItem.getX(), currentItem.getY(), linePaint);
        linePaint.setStrokeWidth(backupStroke);

    }

    private void drawPoint(int index, Canvas canvas) {
        ChartItem item = items.get(index);
        // draw time label
        labelPaint.setColor(accentColor);
        labelPaint.setTextSize(labelTextSize);
        // The label sits textHeight + labelOffset below the axis, centred on x.
        canvas.drawText(item.getTimeLabel(), item.getX() - timeBounds.width() / 2, baselineY + timeBounds.height() + labelOffset, labelPaint);
        labelPaint.setColor(lineColor);

        // draw timeline point
        linePaint.setColor(accentColor);
        canvas.drawCircle(item.getX(), baselineY, 4, linePaint);

        linePaint.setColor(lineColor);

        // draw point icon
        float offsetX = item.getX() - bottomMargin / 2;
        float offsetY = item.getY() - tempBounds.height() - bottomMargin - 20;
        // The anchor is the top-left of a bottomMargin-wide box centred on x, above the
        // temperature text.
        iconCoords.add(new PointF(offsetX, offsetY));
        canvas.drawCircle(item.getX(), item.getY(), 10, linePaint);

        // draw temperature
        labelPaint.setTextSize(valueTextSize);
        // The temperature is drawn 20 pixels above the dot.
        canvas.drawText(item.getTemperature() + degreeSymbol, item.getX() - tempBounds.width() / 2, item.getY() - 20, labelPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resolveSize lets an exact parent spec override the wanted size and an at-most spec cap
        // it.
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(viewHeight, heightMeasureSpec));
    }


    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Clears the items; the list stays, so a later setData or draw after reattaching works.
     */
    private void release() {
        if (items != null) {
            items.clear();
        }
        releaseAll(linePaint, labelPaint, gridPaint, tempBounds, timeBounds);
    }

    private void releaseAll(Object... obj) {
        for (Object o : obj) {
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        // Attributes are read by position 0..4 in the styleable. Text sizes are truncated to whole
        // pixels, and the accent default differs from the Color.GRAY used without attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HourlyChartStyle);
        lineColor = a.getColor(0, Color.WHITE);
        accentColor = a.getColor(1, Color.parseColor("#f9d4e1"));
        bottomMargin = (int) a.getDimension(2, 100);
        valueTextSize = (int) a.getDimension(3, 48);
        labelTextSize = (int) a.getDimension(4, 36);
        a.recycle();
    }

    public ArrayList<PointF> getListIconCoords(){
        // Returns the live list, which is refilled on every draw.
        return iconCoords;
    }

    public int getHeightView() {
        return viewHeight;
    }

    public int getDistance2Cols() {
        // Gives the x distance between neighbouring points.
        return columnWidth;
    }

    public HourlyChart setDrawListener(OnDrawListener listener) {
        this.drawListener = listener;
        // Returns this so the call can be chained.
        return this;
    }
}
