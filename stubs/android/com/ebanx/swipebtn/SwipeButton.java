// Stand-in for the swipe button library (not served by any registry): a "Swipe to unlock" bar that activates on a long rightward swipe.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {
    private static final float ACTIVATE_FRACTION = 0.7f;

    private OnStateChangeListener onStateChangeListener;
    private float downX;

    public SwipeButton(Context context) {
        super(context);
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The label is fixed here and the attributes are never read, unlike the library's button,
     * which takes its text and look from XML attributes.
     */
    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF333333);
        background.setCornerRadius(24 * density);
        setBackground(background);

        TextView label = new TextView(context);
        label.setText("Swipe to unlock");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        label.setPadding(padding, padding, padding, padding);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.onStateChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            // Nothing slides in this stub: the listener gets true only when a touch ends at least
            // 70% of the width to the right of where it went down, and it never gets false.
            case MotionEvent.ACTION_UP:
                int width = getWidth();
                if (width > 0 && event.getX() - downX >= ACTIVATE_FRACTION * width) {
                    if (onStateChangeListener != null) {
                        onStateChangeListener.onStateChange(true);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
