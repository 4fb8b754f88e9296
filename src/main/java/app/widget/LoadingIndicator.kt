/*
 * Shows a small platform ProgressBar centered in a square frame. The square's side comes from
 * LoadingParams or defaults to four times sizeXs. The params arrive through setData, configureView
 * sizes the bar to its own measured size, and every view event recenters it.
 */
package app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import app.style.Theme

@SuppressLint("ViewConstructor")
class LoadingIndicator(context: Context, parameters: LoadingParams?) : BaseFrameView(context, data = parameters) {
    private lateinit var parameters: LoadingParams
    private lateinit var indicatorView: ProgressBar

    class LoadingParams {
        var size: Int? = null
    }

    override fun configureView() {
        super.configureView()

        val size = parameters.size ?: (Theme.sizeXs * 4)
        frame = Bounds(0, 0, size, size)

        indicatorView = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
        addView(indicatorView)

        // Unspecified specs let the bar report its natural size, which becomes its frame at the
        // origin.
        indicatorView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        setViewFrame(indicatorView, Bounds(Point2(), Size(indicatorView.measuredWidth, indicatorView.measuredHeight)))
    }
    override fun onViewEvent(event: BaseFrameView.ViewEvent) {
        setViewCenter(indicatorView, bounds.center())
    }

    /**
     * Hiding uses GONE, so a stopped indicator also gives up its layout space.
     */
    fun setAnimating(animating: Boolean) {
        this.visibility = if (animating) View.VISIBLE else View.GONE
        indicatorView.visibility = this.visibility
    }

    override fun setData(data: Any?) {
        parameters = data as LoadingParams
    }
}
