// Stand-in for the device camera (there is no camera here): a screen showing the camera opens it
// and gets the frames handed to deliver, as a camera preview would; a taken picture is the frame
// the camera sees last.
package app.camera

import android.graphics.Bitmap
import android.graphics.Color

object CameraStandIn {

    fun interface FrameListener {
        fun onFrame(frame: Bitmap)
    }

    private var listener: FrameListener? = null

    /** The frame the camera sees now; null before the first. */
    var currentFrame: Bitmap? = null
        private set

    /** Starts the preview for the listener; it replaces the preview open before. */
    fun open(listener: FrameListener) {
        this.listener = listener
    }

    fun close(listener: FrameListener) {
        if (this.listener === listener) this.listener = null
    }

    /** What the camera sees: it becomes the current frame and goes to the open preview. */
    fun deliver(frame: Bitmap) {
        currentFrame = frame
        listener?.onFrame(frame)
    }

    /** A picture of the current frame (a white 640x480 one before any frame), free to draw on. */
    fun takePicture(): Bitmap =
        currentFrame?.copy(Bitmap.Config.ARGB_8888, true)
            ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.WHITE) }
}
