/*
 * A single-line text view that scrolls its text like a ticker when the text is wider than the
 * view. It draws the text itself at a horizontal offset, moves that offset left by speed pixels
 * each frame, and wraps it back to the right edge. Text that fits is drawn by the normal TextView
 * code. setText caches the text width and font descent that onDraw uses.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tplay.local.weatherpro.R;

public class RunningTextView extends AppCompatTextView {

    /**
     * Pixels the text moves on each frame when no speed attribute is given.
     */
    private final int defaultSpeed = 2;

    private int speed = defaultSpeed;
    /**
     * Current left edge of the drawn text. It starts at 0 and grows more negative as the text
     * scrolls.
     */
    private int offsetX = 0;
    // No initializers: they would run after the super constructor's setText and undo its values.
    private int textWidth;
    private float descent;

    public RunningTextView(Context context) {
        super(context);
        configureSingleLine();
    }

    public RunningTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        configureSingleLine();
    }

    public RunningTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        configureSingleLine();
    }

    // enable single line
    private void configureSingleLine() {
        setSingleLine(true);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RunningTextViewStyle);
            // Index 0 of the RunningTextViewStyle styleable holds the speed as an integer.
            speed = typedArray.getInteger(0, defaultSpeed);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // textWidth comes from the tight glyph bounds measured in setText. When the text fits,
        // offsetX is left unchanged and the standard drawing path runs.
        if (textWidth > getWidth()) {

            // paint with the current text color
            getPaint().setColor(getCurrentTextColor());

            // current scroll offset and baseline
            int x = offsetX;
            // The baseline sits one font descent above the bottom edge, so descenders end at the
            // bottom of the view.
            int y = (int) (getHeight() - descent);

            // draw text
            canvas.drawText(getText().toString(), x, y, getPaint());
            offsetX -= speed;

            // Wraps once the whole text has left the view on the left side. With a width of 300
            // and a textWidth of 500, the offset runs from 0 down past -500, then restarts at 300,
            // so the text re-enters from the right.
            if (offsetX < -textWidth) {
                offsetX = getWidth();
            }

            // Asks for another frame every time, so the scrolling keeps running as long as the
            // text overflows.
            invalidate();

        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        // Recomputed on every text change, including the call from the super constructor, so
        // onDraw's overflow test always matches the current text.
        textWidth = measureText(getText().toString()).width();
        descent = getPaint().getFontMetrics().descent;
    }

    private Rect measureText(String text) {
        Rect rect = new Rect();
        // getTextBounds gives the ink bounds of the glyphs, which can be slightly narrower than
        // the advance width.
        getPaint().getTextBounds(text, 0, text.length(), rect);
        return rect;
    }
}
