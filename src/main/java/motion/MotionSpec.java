/*
 * Turns animator definitions into per-property tables of values and timing. fromResource inflates
 * an animator resource, flattens a top-level set into its direct children and passes them to
 * fromAnimators. fromAnimators records each ObjectAnimator's values and its delay, duration,
 * interpolator and repeat settings under its property name, and swaps the platform interpolators
 * for the replacements in MotionUtils. Equality and hashing use only the timing table.
 */
package motion;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

public final class MotionSpec {
    private static final String TAG = "MotionSpec";

    /**
     * Both maps are keyed by property name and filled together, so a name in one is always in the
     * other. A later animator for the same property overwrites the earlier entry in both maps.
     */
    public final SimpleArrayMap<String, MotionTiming> timings    = new SimpleArrayMap<>(0);
    public final SimpleArrayMap<String, PropertyValuesHolder[]> propertyValues = new SimpleArrayMap<>(0);

    /** Loads a MotionSpec from an animator resource file. */
    public static MotionSpec fromResource(Context context, int resId) {
        // Any failure, including the IllegalArgumentException from fromAnimators, is logged and
        // yields null instead of propagating.
        try {
            Animator animator = AnimatorInflater.loadAnimator(context, resId);
            if (animator instanceof AnimatorSet) {
                AnimatorSet set = (AnimatorSet) animator;
                // Only direct children are taken. A nested AnimatorSet among them is not an
                // ObjectAnimator, so fromAnimators throws and this method returns null.
                ArrayList<Animator> childAnimators = set.getChildAnimations();
                return fromAnimators(childAnimators);
            }
            if (animator != null) {
                ArrayList<Animator> animatorList = new ArrayList<>();
                animatorList.add(animator);
                return fromAnimators(animatorList);
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't load animation resource ID #0x" + Integer.toHexString(resId), e);
        }
        // Also reached when inflation returns null without throwing.
        return null;
    }

    /** Converts a list of animators to a MotionSpec. */
    public static MotionSpec fromAnimators(ArrayList<Animator> animatorList) {
        MotionSpec motionSpec = new MotionSpec();
        for (int i = 0, count = animatorList.size(); i < count; i++) {
            Animator animator = animatorList.get(i);
            // A single non-ObjectAnimator aborts the whole conversion, leaving no partial result.
            if (!(animator instanceof ObjectAnimator)) {
                throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
            }
            ObjectAnimator objectAnimator = (ObjectAnimator) animator;
            String propertyName = objectAnimator.getPropertyName();
            PropertyValuesHolder[] propertyValuesHolders = objectAnimator.getValues();
            motionSpec.propertyValues.put(propertyName, propertyValuesHolders);

            // Create and store timing for this animator
            long startDelay = objectAnimator.getStartDelay();
            long duration   = objectAnimator.getDuration();
            TimeInterpolator interpolator = objectAnimator.getInterpolator();
            // AccelerateDecelerate, Accelerate and Decelerate interpolators, and a missing one,
            // map to the shared MotionUtils instances. Any other type, such as LinearInterpolator,
            // is stored unchanged.
            if (interpolator instanceof AccelerateDecelerateInterpolator || interpolator == null) {
                interpolator = MotionUtils.accelerateDecelerateInterpolator;
            } else if (interpolator instanceof android.view.animation.AccelerateInterpolator) {
                interpolator = MotionUtils.accelerateInterpolator;
            } else if (interpolator instanceof android.view.animation.DecelerateInterpolator) {
                interpolator = MotionUtils.decelerateInterpolator;
            }
            MotionTiming timing = new MotionTiming();
            timing.delay = startDelay;
            timing.duration = duration;
            timing.interpolator = interpolator;
            timing.repeatCount = objectAnimator.getRepeatCount();
            timing.repeatMode = objectAnimator.getRepeatMode();
            motionSpec.timings.put(propertyName, timing);
        }
        return motionSpec;
    }

    /**
     * Two specs with equal timings but different property values compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MotionSpec)) return false;

        MotionSpec motionSpec = (MotionSpec) o;
        // Checks only for timing, assuming the property names are the same.
        return timings.equals(motionSpec.timings);
    }

    /**
     * Hashes the same map that equals compares, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return timings.hashCode();
    }

    /**
     * The identity hash tells instances apart in logs even when they are equal.
     */
    @Override
    public String toString() {
        return "\n"
                + getClass().getName()
                + '{'
                + Integer.toHexString(System.identityHashCode(this))
                + " timings: "
                + timings
                + "}\n";
    }
}
