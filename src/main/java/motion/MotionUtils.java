package motion;

import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Holds only static members and is never instantiated.
 */
public abstract class MotionUtils
{
    /**
     * Controls the progress of an animation over time linearly, i.e. without any form of velocity.
     */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    /**
     * Used in place of an AccelerateDecelerateInterpolator or a missing interpolator.
     */
    public static final FastOutSlowInInterpolator accelerateDecelerateInterpolator =
            new FastOutSlowInInterpolator();

    /**
     * Used in place of an AccelerateInterpolator.
     */
    public static final FastOutLinearInInterpolator accelerateInterpolator = new FastOutLinearInInterpolator();

    /**
     * Used in place of a DecelerateInterpolator.
     */
    public static final LinearOutSlowInInterpolator decelerateInterpolator =
            new LinearOutSlowInInterpolator();

    /**
     * Linearly interpolates between a start and end value.
     * @param startValue     the start value
     * @param endValue       the end value
     * @param fraction       a value between 0 and 1 indicating our current point
     *     of interpolation with 0 being at the start value and 1 being at the end value.
     */
	public static float lerp(
            float startValue,
            float endValue,
            float fraction) {
        // The fraction is not clamped, so values outside 0..1 extrapolate past the ends. For
        // example, lerp(10, 20, 0.25) = 12.5 and lerp(10, 20, 1.5) = 25.
        return startValue + fraction * (endValue - startValue);
    }

    /**
     * Linearly interpolates between a start and end value within a sub-range.
     * @param startValue       the start value
     * @param endValue         the end value
     * @param startFraction    the start fraction
     * @param endFraction      the end fraction
     * @param fraction         a value between 0 and 1 indicating our current point
     *     of interpolation with 0 being at the start value and 1 being at the end value.
     */
    public static float lerpInRange(
            float startValue,
            float endValue,
            float startFraction,
            float endFraction,
            float fraction) {
        // These two early returns also cover startFraction >= endFraction, so the division below
        // is never reached with a zero or negative span.
        if (fraction <= startFraction) return startValue;
        if (fraction >= endFraction) return endValue;
        
        // This maps the sub-range onto 0..1. With startFraction 0.2, endFraction 0.6 and fraction
        // 0.4, the result is 0.5.
        float normalizedProgress = (fraction - startFraction) / (endFraction - startFraction);
        
        return lerp(startValue, endValue, normalizedProgress);
    }

    /**
     * Linearly interpolates between a start and end value.
     * @param startValue     the start value
     * @param endValue       the end value
     * @param fraction       a value between 0 and 1 indicating our current point
     *     of interpolation with 0 being at the start value and 1 being at the end value.
     */
	public static int lerpInt(
            int startValue,
            int endValue,
            float fraction) {
        // Only the delta is rounded, half up, before startValue is added. For example, lerpInt(5,
        // 10, 0.5) gives round(2.5) = 3, so the result is 8.
        return Math.round(fraction * (endValue - startValue)) + startValue;
    }
}
