/*
 * Animates a layout change. Callers capture each view's frame, alpha, scale and rotation, then
 * call animate with a runnable that applies the new layout at once. animate reads the new values
 * as end states, keeps only those that differ, and runs a ValueAnimator whose TransitionUpdater
 * moves each view from its start to its end. endAction runs when the animation ends, or right away
 * when there is nothing to animate, and the captured state is cleared either way. Views changed by
 * the runnable must have been captured first.
 */
package app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.FloatEvaluator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View

/**
 * Animates changes in the size and position of views.
 */
class ViewTransition {
    /**
     * A duration of zero or less skips animation: the runnable's changes simply stay as applied.
     */
    @JvmField var duration: Long = 0
    @JvmField var interpolator: TimeInterpolator? = null
    @JvmField var endAction: Runnable? = null

    /**
     * Set while an animation is running and reset to null in onAnimationEnd.
     */
    @JvmField var animator: ValueAnimator? = null
    /**
     * Capturing a view twice adds it to this list twice, but each map keeps only its latest start
     * value.
     */
    @JvmField val views = ArrayList<View>()
    @JvmField val startFrames = LinkedHashMap<View, Bounds>()
    @JvmField val startAlphas = LinkedHashMap<View, Float>()
    @JvmField val startScales = LinkedHashMap<View, Float>()
    @JvmField val startRotations = LinkedHashMap<View, Float>()
    /**
     * End maps hold only properties that changed, so TransitionUpdater leaves unchanged properties
     * alone.
     */
    @JvmField val endFrames = LinkedHashMap<View, Bounds>()
    @JvmField val endAlphas = LinkedHashMap<View, Float>()
    @JvmField val endScales = LinkedHashMap<View, Float>()
    @JvmField val endRotations = LinkedHashMap<View, Float>()

    /**
     * Captures the current layout of [view].
     */
    fun capture(view: View?) {
        // A null view is ignored, so optional views can be passed without checks.
        if (view != null) {
            views += view
            startFrames[view] = Bounds.get(view)
            startAlphas[view] = view.alpha
            startScales[view] = view.scaleX
            startRotations[view] = view.rotation
        }
    }

    /**
     * Changes the layout of the views captured separately. By calling this, all
     * position changes that occur while executing [runnable] are animated.
     */
    fun animate(runnable: Runnable) {
        // Apply the change instantly.
        runnable.run()

        if (duration <= 0) {
            endAction?.run()
            clearCaptured()
        } else {
            for (view in views) {
                // The !! relies on capture filling views and all four start maps together.
                val startFrame = startFrames[view]!!
                val endFrame = Bounds.get(view)
                if (startFrame != endFrame) {
                    endFrames[view] = endFrame
                }

                val startAlpha = startAlphas[view]!!
                val endAlpha = view.alpha
                if (startAlpha != endAlpha) {
                    endAlphas[view] = endAlpha
                }

                val startScale = startScales[view]!!
                val endScale = view.scaleX
                if (startScale != endScale) {
                    endScales[view] = endScale
                }

                val startRotation = startRotations[view]!!
                val endRotation = view.rotation
                if (startRotation != endRotation) {
                    endRotations[view] = endRotation
                }
            }

            // If nothing changed, endAction still runs, so callers get the same completion signal
            // either way.
            if (endFrames.isEmpty() && endAlphas.isEmpty() && endScales.isEmpty() && endRotations.isEmpty()) {
                // Nothing to animate.
                endAction?.run()
                clearCaptured()
            } else {
                // After the runnable the views already show their end layout. Update frames
                // blending from 0 to 1 then carry them from their start values back to that end
                // layout.
                animator = ValueAnimator.ofObject(FloatEvaluator(), 0f, 1f)
                animator!!.run {
                    duration = this@ViewTransition.duration
                    startDelay = 0
                    interpolator = this@ViewTransition.interpolator
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // endAction runs before the maps are cleared, while the captured state
                            // still exists.
                            endAction?.run()

                            animator = null
                            views.clear()
                            startFrames.clear()
                            startAlphas.clear()
                            endFrames.clear()
                            endAlphas.clear()
                            startScales.clear()
                            endScales.clear()
                            startRotations.clear()
                            endRotations.clear()
                        }
                    })
                    // The updater reads the maps on every frame, which is why clearing waits for
                    // the end listener.
                    addUpdateListener(TransitionUpdater(this@ViewTransition))
                    start()
                }
            }
        }
    }

    /** Without an animation the captured views and start values are dropped at once. */
    private fun clearCaptured() {
        // The end maps are not touched here, because this path is reached only when they are
        // empty.
        views.clear()
        startFrames.clear()
        startAlphas.clear()
        startScales.clear()
        startRotations.clear()
    }
}
