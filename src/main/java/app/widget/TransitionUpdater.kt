/*
 * Drives the frames of a ViewTransition animation, where the animated value runs from 0 to 1. On
 * each frame it linearly blends every view's frame, alpha, scale and rotation between the captured
 * start value and the recorded end value. Only views present in an end map are touched, and each
 * such view needs a matching start entry, or the !! throws.
 */
package app.widget

import android.animation.ValueAnimator

/**
 * Updates the layout of a transition animation on each animation frame.
 */
class TransitionUpdater(private val transition: ViewTransition) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Float

        for (view in transition.endFrames.keys) {
            val startFrame = transition.startFrames[view]!!
            val endFrame = transition.endFrames[view]!!
            // Each edge and size is blended separately and then truncated by toInt. For example, a
            // start left of 0, an end left of 100 and v = 0.25 give 25.
            val left = (startFrame.leftMargin + (endFrame.leftMargin - startFrame.leftMargin) * v).toInt()
            val top = (startFrame.topMargin + (endFrame.topMargin - startFrame.topMargin) * v).toInt()
            val width = (startFrame.width + (endFrame.width - startFrame.width) * v).toInt()
            val height = (startFrame.height + (endFrame.height - startFrame.height) * v).toInt()

            Bounds.set(view, Bounds(left, top, width, height))
        }

        for (view in transition.endAlphas.keys) {
            val startAlpha = transition.startAlphas[view]!!
            val endAlpha = transition.endAlphas[view]!!
            view.alpha = startAlpha + (endAlpha - startAlpha) * v
        }

        for (view in transition.endScales.keys) {
            val start = transition.startScales[view]!!
            val end = transition.endScales[view]!!
            view.scaleX = (start + (end - start) * v)
            // Scale is animated uniformly: scaleY copies scaleX, which is also the only scale that
            // capture records.
            view.scaleY = view.scaleX
        }

        for (view in transition.endRotations.keys) {
            var start = transition.startRotations[view]!!
            val end = transition.endRotations[view]!!

            // Transform into the same coordinates system.
            if (start > 270f && end < 90f) {
                start -= 360f
            } else if (start < 90f && end > 270f) {
                start += 360f
            }

            // At v = 1 the rotation lands exactly on end, even when start was shifted by 360.
            view.rotation = start + (end - start) * v
        }
    }
}
