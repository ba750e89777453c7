/*
 * Draws a temperature chart for several days. Each ChartColumn gets a time label, a high point, a
 * low point and a filled band between the low and high polylines. setData copies the columns,
 * picks a column spacing that fills the given width and flags a layout. The next onDraw reads the
 * real view size, finds the temperature range, derives pixels per degree and assigns each column's
 * coordinates. If the height cannot give at least 3 pixels per degree, a Toast is shown and
 * nothing is drawn. Each successful draw records icon positions and then notifies the
 * DrawListener.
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
import android.widget.Toast;

import com.tplay.local.weatherpro.R;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.WeatherUtils;

import java.util.ArrayList;

public class DailyChart extends FrameLayout {

    private static final String TAG = DailyChart.class.getSimpleName();
    /**
     * Static, so every DailyChart shares one value, and readAttributes in any instance overwrites
     * it for all of them.
     */
    public static int iconSize = 100;
    private Paint strokePaint, fillPaint, gridPaint;
    private TextPaint textPaint;
    private int textColor = Color.WHITE;
    private int gridColor, fillColor;
    private final int margin = 10;
    private ArrayList<ChartColumn> dataPoints;
    private int chartWidth;
    private int chartHeight;
    private final int labelGap = 15;
    private float textSize = 48;
    private int maxValue = Integer.MIN_VALUE;
    private int minValue = Integer.MAX_VALUE;
    private int distance2Cols;
    /**
     * Pixels per degree, recomputed in computeScale.
     */
    private int scaleFactor;
    private final String unitSuffix = "°";
    /**
     * Height of the top band that holds the time labels. It is set to half the column spacing.
     */
    private int topOffset = 0;
    /**
     * Set by setData and consumed by onDraw, because the real width and height are only known once
     * the view has been laid out.
     */
    private boolean needsLayout = false;
    private DrawListener drawListener;
    private int availableHeight;
    private boolean canDraw = true;
    /**
     * Cleared and refilled on each drawChart, one entry per column in column order.
     */
    private ArrayList<PointF> iconCoords = new ArrayList<PointF>();
    private float iconOffset = 0;

    public DailyChart(@NonNull Context context) {
        super(context);
        // Without attributes, the text stays white and fillColor stays 0, which makes the fill
        // fully transparent.
        init();
    }

    public DailyChart(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // readAttributes must run before init, because initPaints copies textColor, fillColor and
        // textSize into the paints.
        readAttributes(context, attrs);
        init();
    }

    public DailyChart(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    private void init() {
        // A FrameLayout skips onDraw unless told otherwise, and the chart draws itself.
        setWillNotDraw(false);
        dataPoints = new ArrayList<ChartColumn>();
        distance2Cols = 200;
        scaleFactor = 20;
        // Asked for in onMeasure until the first draw takes the real height.
        chartHeight = 450;
        initPaints();
    }

    private void initPaints() {
        // The grid color is fixed and is not read from attributes.
        gridColor = Color.parseColor("#f9d4e1");
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        strokePaint.setColor(textColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 15 pixels drawn, 15 skipped.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{15, 15, 15, 15}, 0));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
    }

    public void setData(ArrayList<ChartColumn> dataPoints, int chartWidth) {
        Logger.debug(TAG, "set data=" + dataPoints.size());
        // Copies into this view's own list, so later changes to the caller's list do not show
        // here. The ChartColumn objects are shared, though, and assignPositions writes coordinates
        // into them.
        this.dataPoints.clear();
        this.dataPoints.addAll(dataPoints);
        needsLayout = true;
        // Spacing depends on the new column count, so it must be computed after the copy.
        fitWidth(chartWidth);
        // Requests a new measure so onMeasure can report the new chartWidth as the desired width.
        requestLayout();
        invalidate();
    }

    private void computeScale() {
        scaleFactor = 15;
        // Label heights are measured on the sample text 22°, which stands for a typical two-digit
        // label.
        int heightLabelX = measureText(22 + unitSuffix).height();
        int heightLabelY = measureText(22 + unitSuffix).height() + labelGap * 2;
        // Worked example: availableHeight 450 and topOffset 100 give spaceAbove 350. With iconSize
        // 100, a label height of 35 and a gap of 15, spaceBelow is 150 and heightLabelY is 65,
        // which leaves 135 pixels for the curve.
        int spaceAbove = availableHeight - topOffset;
        int spaceBelow = iconSize + heightLabelX + labelGap;
        int availableSpace = spaceAbove - spaceBelow - heightLabelY;
        int requiredSpace = (maxValue - minValue) * scaleFactor;
        int minSpaceNeeded = (maxValue - minValue) * 3;

        Logger.debugValues("xxxuuuuu", availableSpace, spaceAbove, spaceBelow, heightLabelY);
        Logger.debugValues("xxxuuuuu", requiredSpace, minSpaceNeeded, maxValue, minValue, scaleFactor);

        /* If there's enough space, we can draw the graph */
        canDraw = true;
        // Needs at least 3 pixels per degree. In the example, a range of 20 to 30 needs 30 pixels,
        // fits in 135, and gives a scaleFactor of 135 / 10 = 13.
        if (availableSpace >= minSpaceNeeded) {
            // Equal max and min give a zero range, which is divided as one degree.
            scaleFactor = availableSpace / Math.max(maxValue - minValue, 1);
            assignPositions();
        } else {
            canDraw = false;
            // Shown on every layout that fails the test. canDraw stays false until a later setData
            // leads to a layout that fits.
            Toast.makeText(getContext(), "Can not display the chart. Please increase the height of view.", Toast.LENGTH_LONG).show();
        }
        Logger.debugValues("cccdddd", scaleFactor, minValue, maxValue);

    }


    private void assignPositions() {
        ArrayList<ChartColumn> updatedColumns = new ArrayList<ChartColumn>();
        int labelHeight;
        for (int i = 0; i < dataPoints.size(); i++) {
            ChartColumn column = dataPoints.get(i);
            // Centers each point in its column. With a spacing of 200, column 2 sits at x = 500.
            column.setX((i * distance2Cols + (distance2Cols / 2)));

            labelHeight = measureText(22 + unitSuffix).height() + labelGap * 2;

            // Y is measured up from the bottom, leaving labelHeight for the low label. A low equal
            // to minValue lands at chartHeight - labelHeight, and higher values rise by
            // scaleFactor pixels per degree.
            int y = chartHeight - (toPixelY(column.getLowTemp()) + labelHeight);
            int highY = chartHeight - (labelHeight + toPixelY(column.getHighTemp()));

            column.setY(y);
            column.setLabelY(highY);
            Logger.debugValues(TAG, i + "xxxxxxx ", toPixelY(column.getLowTemp()), toPixelY(column.getHighTemp()), minValue);

            updatedColumns.add(column);
        }

        // The rebuilt list holds the same column objects in the same order.
        dataPoints.clear();
        dataPoints.addAll(updatedColumns);
    }

    private int toPixelY(int val) {
        return (val - minValue) * scaleFactor;
    }

    /**
     * maxValue is taken from high temperatures and minValue from low temperatures, so the range
     * spans these two series.
     */
    private void computeRange() {
        // Reset on each call, so the range reflects only the current data.
        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MAX_VALUE;

        for (ChartColumn column : dataPoints) {
            int value = column.getHighTemp();
            if (maxValue < value) {
                maxValue = value;
            }

            value = column.getLowTemp();
            if (minValue > value) {
                minValue = value;
            }
        }

        Logger.debugValues(TAG + "xxxx", minValue, maxValue);
    }


    /*
     * Widens the columns so that the chart fills at least the available width.
     */
    private void fitWidth(int availableWidth) {
        // Starts from the default column width for every data set. Widens columns to fill the
        // view when there are few points; an empty list takes the whole width as one column.
        distance2Cols = 200;
        // Example: 3 columns make 600 pixels. On a width of 1080 that is too narrow, so the
        // spacing becomes 1080 / 3 = 360.
        chartWidth = dataPoints.size() * distance2Cols;
        if (chartWidth < availableWidth) {
            chartWidth = availableWidth;
            // Math.max keeps an empty list from dividing by zero.
            distance2Cols = chartWidth / Math.max(dataPoints.size(), 1);
        }
        adjustColumnWidth();
    }

    private void adjustColumnWidth() {
        int maxLabelDistance = 0;
        for (int i = 0; i < dataPoints.size(); i++) {
            int w = measureText(dataPoints.get(i).getTime()).width();
            if (maxLabelDistance < w) {
                maxLabelDistance = w;
            }
        }

        // A time label at least as wide as a column widens every column to the label width plus
        // 20. chartWidth then grows to match and can exceed the available width.
        if (maxLabelDistance >= distance2Cols) {
            distance2Cols = maxLabelDistance + 20;
            chartWidth = distance2Cols * dataPoints.size();
        }
    }

    private Rect measureText(String text) {
        // Measures with a copy, so textPaint itself is not changed.
        TextPaint p = new TextPaint(textPaint);
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Done on the first draw after setData, when getWidth and getHeight return the laid-out
        // size.
        if (needsLayout) {
            prepareLayout();
            needsLayout = false;
        }

        if (canDraw) {
            drawChart(canvas);

            // Called only after a successful draw, when iconCoords holds one position per column.
            if (drawListener != null) {
                drawListener.onDrawFinished();
            }
        }
    }

    private void prepareLayout() {
        // From here on, chartHeight and chartWidth are the real view size instead of the requested
        // one.
        chartHeight = getHeight();
        chartWidth = getWidth();
        // With a spacing of 360, the time band is 180 pixels tall.
        topOffset = distance2Cols / 2;
        availableHeight = chartHeight;

        computeRange();
        computeScale();
    }

    private void drawChart(Canvas canvas) {
        drawGridLines(canvas);

        //draw horizontal lines
        drawHorizontalLine(canvas, 0);
        drawHorizontalLine(canvas, chartHeight);
        // Marks the bottom of the time-label band.
        drawHorizontalLine(canvas, topOffset);

        iconCoords.clear();
        Path path = new Path();
        // Builds a closed outline. It runs from the first low point through each following low
        // point, up to the last high point, back through the highs, and closes to the first low.
        // For three columns the order is L0, L1, L2, H2, H1, H0. One column gives a vertical
        // segment with no area.
        for (int i = 0; i < dataPoints.size(); i++) {
            drawPoint(canvas, i);
            ChartColumn column = dataPoints.get(i);
            if (i == 0) {
                path.moveTo(column.getX(), column.getY());
            }

            if (i + 1 < dataPoints.size()) {
                ChartColumn nextPoint = dataPoints.get(i + 1);
                path.lineTo(nextPoint.getX(), nextPoint.getY());
            } else {
                path.lineTo(column.getX(), column.getLabelY());
                for (int j = dataPoints.size() - 1; j >= 0; j--) {
                    if (j - 1 >= 0) {
                        ChartColumn previous = dataPoints.get(j - 1);
                        path.lineTo(previous.getX(), previous.getLabelY());
                    } else {
                        path.close();
                        break;
                    }
                }
                break;
            }
        }

        // The fill is drawn last, so it lies over the circles and labels.
        canvas.drawPath(path, fillPaint);

    }

    private void drawGridLines(Canvas canvas) {
        for (int i = 1; i < dataPoints.size(); i++) {
            // Lines fall on the column borders, so there is none before the first column or after
            // the last.
            int xPosition = i * distance2Cols;
            Logger.debug(TAG, i + "_" + xPosition);
            drawVerticalLine(canvas, xPosition);
        }
    }


    private void drawVerticalLine(Canvas canvas, int x) {
        Path path = new Path();
        path.moveTo(x, 0);
        // The control point lies on the line itself, so the quadratic curve is a straight vertical
        // line from top to bottom.
        path.quadTo(x, chartHeight / 2, x, chartHeight);
        canvas.drawPath(path, gridPaint);
    }

    private void drawHorizontalLine(Canvas canvas, int y) {
        float w = strokePaint.getStrokeWidth();
        // The stroke width is raised to 4 only for this line and then restored, so the circles
        // drawn with the same paint keep their width.
        strokePaint.setStrokeWidth(4f);
        canvas.drawLine(0, y, chartWidth, y, strokePaint);
        strokePaint.setStrokeWidth(w);

    }

    private void drawPoint(Canvas canvas, int i) {
        // The time label is centered on the column's x. Its baseline sits half its text height
        // below the middle of the top band, which roughly centers it vertically in that band.
        ChartColumn column = dataPoints.get(i);
        //draw time
        canvas.drawText(column.getTime(), column.getX() - measureText(column.getTime()).width() / 2,
                (topOffset + 0) / 2 + measureText(column.getTime()).height() / 2, textPaint);

        //draw circle
        canvas.drawCircle(column.getX(), column.getLabelY(), 8f, strokePaint);
        canvas.drawCircle(column.getX(), column.getY(), 8f, strokePaint);

        //draw temperatures
        String highT = "" + column.getHighTemp();
        float x = column.getX() - measureText(highT).width() / 2;
        // The high label's baseline is 15 pixels above the high point.
        float y = column.getLabelY() - 15f;
        canvas.drawText(highT, x, y, textPaint);

        // -999 marks a missing low temperature and is shown as "--".
        String lowT = column.getLowTemp() != WeatherUtils.INVALID_INT ? "" + column.getLowTemp() : "--" + "";
        float lowX = column.getX() - measureText(lowT).width() / 2;
        // The low label goes 15 pixels below the low point plus its own height, because text is
        // drawn from its baseline.
        float lowY = column.getY() + 15f + measureText(lowT).height();
        canvas.drawText(lowT, lowX, lowY, textPaint);
        Logger.debug(TAG, "max: x=" + x + "_y=" + y);
        Logger.debug(TAG, "min: x=" + lowX + "_y=" + lowY);

        //store icon position
        float iconX = column.getX() - DailyChart.iconSize / 2;
        // Icons are placed relative to the high-temperature label.
        float iconY = column.getLabelY() - 15f - measureText("" + column.getHighTemp()).height();
        Logger.debug("xxxxffff", "iconY=" + iconY + "_maxY=" + y);
        // The stored x is the left edge of an icon centered on the column. The stored y is about
        // the top of the high-temperature text.
        iconCoords.add(new PointF(iconX, iconY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.debugValues(TAG, chartWidth, chartHeight);
        // Asks for chartWidth by chartHeight, clipped by the parent's specs. The height is 450
        // until a draw after setData replaces it with the laid-out height.
        setMeasuredDimension(resolveSize(chartWidth, widthMeasureSpec),
                resolveSize(chartHeight, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the data but keeps the list, so setData or a redraw after reattaching works.
        releaseData();
        super.onDetachedFromWindow();
    }

    private void releaseData() {
        if (dataPoints != null) {
            dataPoints.clear();
        }
        recyclePaints(strokePaint, textPaint, gridPaint, fillPaint);
    }

    private void recyclePaints(Object... objects) {
        for (Object o : objects) {
            o = null;
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DailyChartStyle);
            // Attribute indices 0 to 3 are text color, fill color, icon size and text size. The
            // dimensions are read in pixels.
            textColor = typedArray.getColor(0, Color.WHITE);
            fillColor = typedArray.getColor(1, Color.parseColor("#66FFFFFF"));
            // Writes the static field, so this changes the icon size for every DailyChart.
            DailyChart.iconSize = (int) typedArray.getDimension(2, 100);
            textSize = (int) typedArray.getDimension(3, 48);

            typedArray.recycle();
        }
    }

    /**
     * Returns 450 until the first layout after setData, then the view's real height.
     */
    public int getHeightView() {
        return chartHeight;
    }

    public int getDistance2Cols() {
        return distance2Cols;
    }

    /**
     * Returns the live list, which is cleared and refilled on each draw; read it in
     * onDrawFinished.
     */
    public ArrayList<PointF> getListIconCoords() {
        return iconCoords;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public DailyChart setDrawListener(DrawListener listener) {
        drawListener = listener;
        return this;
    }

    public interface DrawListener {
        void onDrawFinished();
    }

}
