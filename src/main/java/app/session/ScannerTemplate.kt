package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.camera.CameraStandIn
import app.container.Container
import app.style.Theme
import app.widget.Bounds
import com.alsator.template.valueObjects.ContainerScanner
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * The QR scanner: shows the camera while it is the top screen and hands the text of each new QR
 * code it reads to the scanner's result command.
 */
@SuppressLint("ViewConstructor")
class ScannerTemplate(container: Container, frame: Bounds, context: Context) :
    BaseTemplate(container, frame, context), CameraStandIn.FrameListener {

    lateinit var previewView: ImageView
    lateinit var textView: TextView
    /** The last text read; the same code seen again is not handed on twice. */
    var lastText: String? = null

    override fun initViews() {
        super.initViews()
        previewView = ImageView(context)
        previewView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(previewView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        textView = TextView(context)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Theme.colorText)
        textView.setBackgroundColor(Theme.colorSurface)
        addView(textView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun onResume() {
        super.onResume()
        CameraStandIn.open(this)
    }

    override fun onPause() {
        CameraStandIn.close(this)
        super.onPause()
    }

    override fun onFrame(frame: Bitmap) {
        post {
            previewView.setImageBitmap(frame)
            val text = decode(frame)
            if (text != null && text != lastText) {
                lastText = text
                textView.text = text
                (container as ContainerScanner).result?.execute(text, false)
            }
        }
    }

    /** The text of the QR code in the frame, or null when there is none. */
    fun decode(frame: Bitmap): String? {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
