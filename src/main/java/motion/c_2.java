package motion;

import android.animation.TimeInterpolator;

/**
 * Timing of one animated property in a MotionSpec: start delay, duration, interpolator and
 * repeat settings, as read from its ObjectAnimator. Two timings are equal when all five match,
 * the interpolators by class, so MotionSpec.equals can compare specs by their timings.
 */
public final class c_2 {
    /** Start delay in milliseconds. */
    public long a;
    /** Duration in milliseconds. */
    public long b;
    /** Interpolator of the animation. */
    public TimeInterpolator c;
    /** Repeat count; 0 plays the animation once. */
    public int d = 0;
    /** Repeat mode; 1 is ValueAnimator.RESTART, 2 is ValueAnimator.REVERSE. */
    public int e = 1;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof c_2)) return false;
        c_2 other = (c_2) o;
        return a == other.a && b == other.b && d == other.d && e == other.e
                && interpolatorClass() == other.interpolatorClass();
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(a);
        result = 31 * result + Long.hashCode(b);
        result = 31 * result + (c == null ? 0 : c.getClass().hashCode());
        result = 31 * result + d;
        return 31 * result + e;
    }

    @Override
    public String toString() {
        return "{delay: " + a + " duration: " + b + " interpolator: " + interpolatorClass()
                + " repeatCount: " + d + " repeatMode: " + e + "}";
    }

    private Class<?> interpolatorClass() {
        return c == null ? null : c.getClass();
    }
}
