/*
 * Plays view animations that tint a view with the action color while they run and put a saved
 * color back when they end. startAnimation drives one view. startAnimations starts several views
 * at once and keeps one boolean flag per index in PrefsManager to find the last one to end before
 * it calls the callback. At animation start, both read the prior color: an ImageView's
 * ColorDrawable background color or a TextView's text color. A value of -1 means no color was
 * read, and colorIconWhite is restored instead. Views of other types are animated but never
 * recolored.
 */
package com.dallavan.weatherapp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tplay.local.weatherpro.R;

public class AnimationHelper {
    /**
     * Flag keys are this prefix plus the view's index, so three views use "anim0", "anim1" and
     * "anim2". Any other group started through startAnimations shares those same keys.
     */
    private static final String ANIM_PREFIX = "anim";

    public interface AnimationCallback {
        void onComplete();
    }

    /**
     * Animate a single view
     *
     * @param context  context
     * @param view     the view to animate
     * @param animId   the animation to apply
     * @param callback animation callback
     */
    public static void startAnimation(final Context context, final View view, int animId, final AnimationCallback callback) {
        Animation animation = AnimationUtils.loadAnimation(context, animId);
        // Each listener holds its own originalColor, so the value saved in onAnimationStart is the
        // one restored in onAnimationEnd for this view only.
        animation.setAnimationListener(new Animation.AnimationListener() {
            // Holds the color read from the view, or -1 when none was read.
            private int originalColor = -1;

            @Override
            @SuppressLint("ResourceAsColor")
            public void onAnimationStart(Animation animation) {
                @ColorInt final int colorAsInt = ContextCompat.getColor(context, R.color.colorAction);
                if (view instanceof ImageView) {
                    originalColor = getBackgroundColor((ImageView) view);
                    setImageTint((ImageView) view, colorAsInt);


                } else if (view instanceof TextView) {
                    originalColor = ((TextView) view).getCurrentTextColor();

                    ((TextView) view).setTextColor(colorAsInt);
                }
            }

            @Override
            @SuppressLint("ResourceAsColor")
            public void onAnimationEnd(Animation animation) {
                // The callback runs before the color is restored, so it still sees the view in the
                // action color.
                if (callback != null) {
                    callback.onComplete();
                }

                // -1 is what getBackgroundColor returns when the background could not be read as a
                // ColorDrawable; colorIconWhite is restored then.
                if (originalColor == -1) {
                    originalColor = ContextCompat.getColor(context, R.color.colorIconWhite);
                }
                @ColorInt int restoreColor = originalColor;

                setViewColor(view, restoreColor);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);

    }

    /**
     * Applies the color the way onAnimationStart tinted it: a MULTIPLY color filter on an
     * ImageView, the text color on a TextView. Other views are left as they are.
     */
    private static void setViewColor(View view, int restoreColor) {
        if (view instanceof ImageView) {
            setImageTint((ImageView) view, restoreColor);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(restoreColor);
        }
    }

    /**
     * Returns -1 when the background is null or not a ColorDrawable, because the cast or the call
     * then throws and the exception is only printed.
     */
    private static int getBackgroundColor(ImageView view) {
        @ColorInt int color = -1;
        try {
            color = ((ColorDrawable) view.getBackground()).getColor();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * MULTIPLY scales each image pixel's channels by the color's, so an opaque white filter leaves
     * the image unchanged and darker colors darken it.
     */
    private static void setImageTint(ImageView view, @ColorInt int restoreColor) {
        view.setColorFilter(restoreColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Start all animations at once; the callback runs after every animation has finished.
     *
     * @param context  context
     * @param views    views to add animation to
     * @param animIds  animation ids
     * @param callback callback
     */
    public static void startAnimations(final Context context, final View[] views, final int[] animIds, final AnimationCallback callback) {

        // Null arrays or unequal lengths start nothing and never call the callback. Two empty
        // arrays pass this check but also start nothing, so the callback never runs for them
        // either.
        if (views == null || animIds == null || (views.length != animIds.length)) {
            return;
        }
        // reset animation flag to false
        resetAnimationFlags(views.length);
        for (int i = 0; i < views.length; i++) {
            final int index = i;
            final View view = views[i];
            Animation anim = AnimationUtils.loadAnimation(context, animIds[i]);
            anim.setAnimationListener(new Animation.AnimationListener() {
                private int originalColor = -1;

                @Override
                @SuppressLint("ResourceAsColor")
                public void onAnimationStart(Animation animation) {
                    @ColorInt final int colorAsInt = ContextCompat.getColor(context, R.color.colorAction);

                    if (view instanceof ImageView) {

                        originalColor = getBackgroundColor((ImageView) view);
                        setImageTint((ImageView) view, colorAsInt);
                    } else if (view instanceof TextView) {
                        originalColor = ((TextView) view).getCurrentTextColor();

                        ((TextView) view).setTextColor(colorAsInt);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {


                    if (originalColor == -1) {
                        originalColor = ContextCompat.getColor(context, R.color.colorIconWhite);
                    }
                    @ColorInt int colorAsInt = originalColor;
                    if (view instanceof ImageView) {
                        setImageTint((ImageView) view, colorAsInt);
                    } else if (view instanceof TextView) {
                        ((TextView) view).setTextColor(colorAsInt);
                    }

                    // mark this animation as finished
                    PrefsManager.getInstance().putBoolean(ANIM_PREFIX + index, true);
                    Logger.debug("THREADHANDLER", "thread at " + index);
                    // Every end scans all flags and returns at the first false, so only the last
                    // animation to end gets past the loop. With two views, if view 1 ends first it
                    // sets anim1 and stops at anim0; when view 0 ends, both flags are true and the
                    // callback runs.
                    for (int j = 0; j < views.length; j++) {
                        boolean isAnimFinish = PrefsManager.getInstance().getBoolean(ANIM_PREFIX + j, false);
                        Logger.debugValues("THREADHANDLER", j, isAnimFinish);
                        if (!isAnimFinish) {
                            return;
                        }
                    }
                    Logger.debug("THREADHANDLER", "all loaded");
                    //all animations are finished
                    if (callback != null) {
                        // Here colors are restored before the callback, unlike in startAnimation.
                        // The flags are cleared only when a callback is present; with a null
                        // callback they stay true until the next startAnimations call clears them
                        // at its start.
                        callback.onComplete();
                        resetAnimationFlags(views.length);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(anim);

        }
    }

    /**
     * Writes false under anim0 through anim(num-1). Clearing at the start of startAnimations keeps
     * true values left by an earlier run from counting as finished.
     */
    private static void resetAnimationFlags(int num) {
        for (int i = 0; i < num; i++) {
            PrefsManager.getInstance().putBoolean(ANIM_PREFIX + i, false);
        }
    }
}
