/*
 * Lays out a centered ticket in the scroll content: the user's formatted name, the project name
 * below it, and a square QR code of the user's QrCode metadata value below that. setData must
 * store the ticket before initViews reads it, and createCode renders the code bitmap with ZXing.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import app.container.Container
import app.model.ProfileFields
import app.style.Theme
import app.widget.BaseFrameView
import app.widget.Bounds
import app.widget.TextLabel
import com.alsator.template.valueObjects.ContainerTicket
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The user's ticket: name, project and the QR code of the user's code (metadata QrCode). */
@SuppressLint("ViewConstructor")
class TicketTemplate(container: Container, bounds: Bounds, context: Context) : BaseTemplate(container, bounds, context) {

    lateinit var ticket: ContainerTicket

    override fun setData(data: Any?) {
        super.setData(data)
        ticket = data as ContainerTicket
    }

    override fun initViews() {
        super.initViews()
        val width = _viewScrollContent.frame.width
        val name = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewScrollContent
            text = ProfileFields.NameFormatter.formatName(ticket.user)
            typeface = Theme.fontBold
            styleId = 5
            gravity = Gravity.CENTER
            topMargin = Theme.sizeXs * 2
        })
        val project = TextLabel(context, TextLabel.LabelParams().apply {
            anchor = _viewScrollContent
            text = ticket.project.name
            gravity = Gravity.CENTER
            topMargin = BaseFrameView.getViewFrame(name).let { it.topMargin + it.height } + Theme.sizeXs
        })
        // The code is the content width minus four large paddings and is centered, leaving two
        // paddings on each side. For example, a width of 1080 with a padding of 48 gives an 888 px
        // code at x 96.
        val size = width - Theme.paddingLarge * 4
        val code = ImageView(context)
        code.setImageBitmap(createCode(ticket.user.getMetadataValueFor(ProfileFields.ProfileField.QrCode) ?: "", size))
        _viewScrollContent.addView(code)
        val top = BaseFrameView.getViewFrame(project).let { it.topMargin + it.height } + Theme.sizeXs * 2
        BaseFrameView.setViewFrame(code, Bounds((width - size) / 2, top, size, size))
        // The scroll content ends a double gap below the code.
        _viewScrollContent.frame = Bounds(0, 0, width, top + size + Theme.sizeXs * 2)
    }

    /** A black on white QR code of the value, size pixels square. */
    fun createCode(value: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
        // Pixels are laid out row by row, as createBitmap expects, while the matrix is indexed by
        // x then y. With a size of 3, index 5 reads matrix[2, 1].
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
