// Stand-in for the TutoShowcase library (not served by any registry): a dimmed tutorial overlay that circles a view and closes on tap.
package com.github.florent37.tutoshowcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TutoShowcase {
    private static final int OVERLAY_COLOR = 0xB0000000;

    private final Activity activity;
    private final List<ViewActions> actions = new ArrayList<>();
    private int contentLayoutRes;
    private int fadeDuration;

    private TutoShowcase(Activity activity) {
        this.activity = activity;
    }

    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase(activity);
    }

    public TutoShowcase setContentView(int layoutRes) {
        this.contentLayoutRes = layoutRes;
        return this;
    }

    public ViewActions on(int viewId) {
        ViewActions viewActions = new ViewActions(viewId);
        actions.add(viewActions);
        return viewActions;
    }

    private void display() {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(OVERLAY_COLOR);
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(overlay);
            }
        });

        for (ViewActions viewActions : actions) {
            if (viewActions.circle) {
                overlay.addView(new CircleView(activity, viewActions),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        if (contentLayoutRes != 0) {
            LayoutInflater.from(activity).inflate(contentLayoutRes, overlay, true);
        }

        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (fadeDuration > 0) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(fadeDuration);
            overlay.startAnimation(fade);
        }
    }

    public class ViewActions {
        private final int viewId;
        private boolean circle;
        private boolean border;

        ViewActions(int viewId) {
            this.viewId = viewId;
        }

        public ViewActions addCircle() {
            circle = true;
            return this;
        }

        public ViewActions withBorder(boolean border) {
            this.border = border;
            return this;
        }

        /**
         * One duration is shared by the whole overlay, so the last fadeIn call before show wins.
         */
        public ViewActions fadeIn(int durationMs) {
            fadeDuration = durationMs;
            return this;
        }

        public TutoShowcase show() {
            display();
            return TutoShowcase.this;
        }
    }

    /**
     * Draws a highlight circle around the target view, located at draw time.
     */
    private class CircleView extends View {
        private final ViewActions viewActions;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float padding;
        private final int[] targetLocation = new int[2];
        private final int[] ownLocation = new int[2];

        CircleView(Context context, ViewActions viewActions) {
            super(context);
            this.viewActions = viewActions;
            float density = context.getResources().getDisplayMetrics().density;
            padding = 8 * density;
            fillPaint.setColor(0x40FFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3 * density);
        }

        /**
         * The circle is a translucent white fill painted over the dimmed overlay, not a cleared
         * hole as in the library. The target is looked up on every draw, so a view that is missing
         * or not yet laid out gets no circle.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View target = activity.findViewById(viewActions.viewId);
            if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
                return;
            }
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            float cx = targetLocation[0] - ownLocation[0] + target.getWidth() / 2f;
            float cy = targetLocation[1] - ownLocation[1] + target.getHeight() / 2f;
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + padding;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            if (viewActions.border) {
                canvas.drawCircle(cx, cy, radius, borderPaint);
            }
        }
    }
}
