/*
 * Shows a terms or privacy document loaded from an HTML asset, with agree and disagree buttons
 * stacked below it in a scrolling container. setData stores the ContainerTerms, whose type picks
 * both the asset and the title. initViews then builds the views and sizes the scroll content to
 * fit them. Each button runs one of the container's commands when clicked.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.container.Container
import app.style.Theme
import app.widget.BadgeContainer
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.ButtonStyle
import app.widget.ButtonView
import app.widget.Point2
import app.widget.TextLabel
import com.dgtl.events.R
import com.alsator.template.valueObjects.ContainerTerms

@SuppressLint("ViewConstructor")
class TermsView(container: Container, bounds: Bounds, context: Context) : BaseTemplate(container, bounds, context) {

    /**
     * Assigned only in setData, while initViews and getTitle read it. setData must therefore run
     * before either of them, or the lateinit access throws.
     */
    lateinit var _termsContainer: ContainerTerms

    lateinit var _buttonAgree: ButtonView
    lateinit var _buttonDisagree: ButtonView

    override fun initViews() {
        super.initViews()
        // The label and both buttons are stacked inside a BadgeContainer wrapping the scroll
        // content, and each is placed through a topOffset measured from the view above it.
        val box = BadgeContainer(_viewScrollContent!!)
        val terms = _termsContainer
        // Type 1 is the terms of use; any other type shows the privacy policy, here and in the title.
        val assetPath = when (terms.type) {
            1 -> "terms.html"
            else -> "privacy.html"
        }
        val label = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = box
            linksEnabled = true
            filePath = assetPath
            horizontalMargin = BadgeContainer.defaultSize
        })

        _buttonAgree = createButton(ButtonView.ButtonBuilder().apply {
            anchor = box
            setStyle(ButtonStyle.Core)
            text = context.resources.getString(R.string.terms_button_agree)
            horizontalMargin = BadgeContainer.defaultSize
            // Agree sits two sizeXs below the label's bottom, and disagree then sits one sizeXs
            // below agree.
            topOffset = BaseFrameView.getViewFrame(label).topMargin + BaseFrameView.getViewFrame(label).height + Theme.sizeXs * 2
        })

        _buttonDisagree = createButton(ButtonView.ButtonBuilder().apply {
            anchor = box
            setStyle(ButtonStyle.Muted)
            text = context.resources.getString(R.string.terms_button_disagree)
            horizontalMargin = BadgeContainer.defaultSize
            size = BadgeContainer.defaultSize
            topOffset = _buttonAgree.frame.topMargin + _buttonAgree.frame.height + Theme.sizeXs
        })

        // arrange must run before box.frame is read, because the scroll content's height is taken
        // from the box's bottom edge.
        box.arrange()

        _viewScrollContent!!.frame = (
            Bounds(
                0, 0,
                BaseFrameView.getViewFrame(_viewScroll!!).width,
                box.frame.topMargin + box.frame.height
            )
        )

        // Only the horizontal center moves, to the box center x. The vertical center stays.
        _buttonDisagree.center = (
            Point2(
                box.bounds.center().x,
                _buttonDisagree.center.y
            )
        )
    }

    override fun getTitle(): String? {
        return when(_termsContainer.type) {
            1 -> context.resources.getString(R.string.terms_navigation_title_terms)
            else -> context.resources.getString(R.string.terms_navigation_title_privacy)
        }
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        when (button) {
            _buttonAgree -> {
                // Agree runs the container's summary command and disagree runs its text command,
                // both with false; a null command does nothing.
                _termsContainer.summary?.execute(null, false)
            }
            _buttonDisagree -> {
                _termsContainer.text?.execute(null, false)
            }
        }
    }

    override fun setData(container: Any?) {
        super.setData(container)
        // The cast fails on null or on any type other than ContainerTerms.
        _termsContainer = container as ContainerTerms
    }

}
