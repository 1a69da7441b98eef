package motion;

import android.animation.TimeInterpolator;

/**
 * Timing of one animated property in a MotionSpec: start delay, duration, interpolator and
 * repeat settings, as read from its ObjectAnimator. Two timings are equal when all five match,
 * the interpolators by class, so MotionSpec.equals can compare specs by their timings.
 */
public final class MotionTiming {
    /** Start delay in milliseconds. */
    public long delay;
    /** Duration in milliseconds. */
    public long duration;
    /** Interpolator of the animation. */
    public TimeInterpolator interpolator;
    /** Repeat count; 0 plays the animation once. */
    public int repeatCount = 0;
    /** Repeat mode; 1 is ValueAnimator.RESTART, 2 is ValueAnimator.REVERSE. */
    public int repeatMode = 1;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MotionTiming)) return false;
        MotionTiming other = (MotionTiming) o;
        return delay == other.delay && duration == other.duration
                && repeatCount == other.repeatCount && repeatMode == other.repeatMode
                && interpolatorClass() == other.interpolatorClass();
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(delay);
        result = 31 * result + Long.hashCode(duration);
        result = 31 * result + (interpolator == null ? 0 : interpolator.getClass().hashCode());
        result = 31 * result + repeatCount;
        return 31 * result + repeatMode;
    }

    @Override
    public String toString() {
        return "{delay: " + delay + " duration: " + duration
                + " interpolator: " + interpolatorClass()
                + " repeatCount: " + repeatCount + " repeatMode: " + repeatMode + "}";
    }

    private Class<?> interpolatorClass() {
        return interpolator == null ? null : interpolator.getClass();
    }
}
