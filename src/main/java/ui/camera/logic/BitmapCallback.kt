package ui.camera.logic

import android.graphics.Bitmap

/**
 * Presenter for a captured photo: the screen hands it the bitmap and the presenter reports the
 * outcome back through its listener.
 */
abstract class BitmapCallback(protected val listener: Listener) {

    /** Drops whatever work an earlier bitmap started. */
    abstract fun onLoadStarted()

    /** Starts work on the captured bitmap. */
    abstract fun onBitmapLoaded(bitmap: Bitmap)

    interface Listener {
        /** The job succeeded; result may be null. */
        fun onItemSelected(result: Any?)

        /** The job ended without success; a String is a message to show, null a plain failure. */
        fun onItemAction(action: Any?)
    }
}
