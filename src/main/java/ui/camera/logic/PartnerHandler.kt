/*
 * Takes a loaded bitmap through a chain of asynchronous steps: fetch an upload server, write the
 * bitmap to a JPEG file, post it as multipart, save the upload as a message photo, then poll a
 * check request until the photo is processed. Each step starts the next one from a success
 * callback or from inside a coroutine, and the failure paths report to the listener through
 * onItemAction(null). State passes through private fields: the bitmap and upload server are set
 * before startUploadFlow reads them, and the jobs and requests are kept so onLoadStarted can
 * cancel a flow still running before a new load begins.
 */
package ui.camera.logic

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import app.net.CheckCameraPhotoRequest
import app.net.GetMessagesUploadServerRequest
import app.net.SaveMessagesPhotoRequest
import com.vk.quiz.R
import com.vk.quiz.api.SceneService
import com.vk.quiz.helpers.DebugLog
import com.vk.quiz.helpers.MultipartUploader
import com.vk.quiz.helpers.QuizUtils
import com.vk.quiz.widgets.AlertDialogWrapper
import com.vk.sdk.VKUIHelper
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import models.CheckPhotoResponse
import models.MessagesUploadServer
import models.Photo
import models.UploadResult
import org.json.JSONObject

/**
 * Uploads the captured bitmap, saves it as a message photo and polls the photo check.
 */
class PartnerHandler(listener: Listener): BitmapCallback(listener) {

    /**
     * Set by onBitmapLoaded and read later by saveBitmap on the IO dispatcher.
     */
    private var bitmap: Bitmap? = null

    /**
     * Set only in the upload server request's success callback; uploadFile returns null while it
     * is unset.
     */
    private var uploadServer: MessagesUploadServer? = null

    private var startJob: Job? = null
    private var checkJob: Job? = null

    private var uploadServerRequest: GetMessagesUploadServerRequest? = null
    private var savePhotoRequest: SaveMessagesPhotoRequest? = null
    private var checkPhotoRequest: CheckCameraPhotoRequest? = null

    /**
     * Cancels both coroutines and all three pending requests so a new load does not run alongside
     * an earlier flow; fields that are still null are skipped.
     */
    override fun onLoadStarted() {
        startJob?.cancel()
        checkJob?.cancel()
        checkPhotoRequest?.cancel()
        uploadServerRequest?.cancel()
        savePhotoRequest?.cancel()
    }

    override fun onBitmapLoaded(bitmap: Bitmap) {
        this.bitmap = bitmap
        // The bitmap must be stored before this call, because the flow it starts reads the field
        // rather than taking a parameter.
        requestUploadServer()
    }

    private fun requestUploadServer() {
        uploadServerRequest = GetMessagesUploadServerRequest(-162729615)
        // On success the server is stored and the upload coroutine starts; on error the flow ends
        // with onItemAction(null).
        uploadServerRequest?.executeAsync({
            uploadServer = it
            startUploadFlow()
        }, {
            QuizUtils.noop("Get upload server error: ${it.errorCode} ${it.message}")
            listener.onItemAction(null)
        })
    }

    private fun saveBitmap(): File {
        val wrapper = ContextWrapper(VKUIHelper.getApplicationContext())
        val dir = wrapper.getDir("images", Context.MODE_PRIVATE)
        if (!dir.exists()) {
            dir.mkdir()
        }
        // Always the same file name, so each capture overwrites the previous one. If the write
        // fails, the file is deleted before it is returned.
        val file = File(dir, "partner.jpg")
        try {
            // A null bitmap also makes this false, so that case deletes the file too; use closes
            // the stream on both paths.
            val written = FileOutputStream(file).use { fos ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos) == true
            }
            if (!written) file.delete()
        } catch (exception: Exception) {
            QuizUtils.noop("Image save error")
            DebugLog.errorWithThrowable("SAVE_IMAGE", exception.message, exception)
            file.delete()
        }
        // The file may already be deleted here, which is why uploadFile checks that it exists.
        return file
    }

    /**
     * Blocking call made from the IO dispatcher; returns null when the file is absent, the server
     * is unset, the response has no lines or its first line contains the text error.
     */
    private fun uploadFile(file: File?): UploadResult? {
        if (file == null || !file.exists()) return null
        return uploadServer?.let {
            val multipart = MultipartUploader(it.uploadURL,
                                              "UTF-8")
            multipart.setListener(object : MultipartUploader.UploadListener {
                override fun onFinished() {

                }

                override fun onProgress(progress: Int) {

                }

                override fun onError() {
                    QuizUtils.noop("Multipart error")
                }
            })
            multipart.addFilePart("photo", file)
            // Only the first response line is logged and parsed into the UploadResult.
            val lines = multipart.finish()
            if (lines.size > 0) {
                val line = lines[0]
                DebugLog.info("Partner", "Multipart response: $line")
                QuizUtils.noop("Multipart: $line")
                if (line.contains("error")) return null
                val uploadResult = UploadResult(JSONObject(lines[0]))
                uploadResult
            } else {
                null
            }
        }
    }

    /**
     * Turns the callback-based save request into a suspending call; an error resumes with null
     * instead of throwing, which lets startUploadFlow retry.
     */
    private suspend fun savePhoto(result: UploadResult): Photo? {
        return suspendCoroutine { cont ->
            savePhotoRequest = SaveMessagesPhotoRequest(result.photo!!, result.server,
                                                                  result.hash!!)
            this.savePhotoRequest?.executeAsync({
                cont.resume(it)
            }, {
                QuizUtils.noop("Save photo error: ${it.errorCode} ${it.message}")
                cont.resume(null)
            })
        }
    }

    /**
     * Uses the scene's current activity as the dialog context; it is called only inside the Main
     * context of the polling loop.
     */
    private fun showMessage(message: String) {
        val context = SceneService.getInstance()
            .activity as Context
        AlertDialogWrapper.DialogBuilder(context)
            .setIcon(R.drawable.ic_coin_72)
            .setMessage(message)
            .setNeutralButton(R.string.continue_text)
            .show()
    }

    /**
     * Errors resume with null, which the polling loop treats the same as an unprocessed photo.
     */
    private suspend fun checkPhotoAsync(photo: Photo): CheckPhotoResponse? {
        return suspendCoroutine { cont ->
            checkPhotoRequest = CheckCameraPhotoRequest(
                photo.id,
                photo.ownerID
            )
            checkPhotoRequest?.executeAsync({
                cont.resume(it)
            }, {
                QuizUtils.noop("Save photo error: ${it.errorCode} ${it.message}")
                cont.resume(null)
            })

        }
    }

    /**
     * Makes at most 14 checks (i from 0 to 13) about one second apart. A processed response ends
     * the loop: if correct, its text is shown in a dialog and onItemSelected(null) is called;
     * otherwise the text goes to onItemAction. Listener calls switch to Main.
     */
    private fun runCheckPhotoLoop(photo: Photo) {
        checkJob = GlobalScope.launch (Dispatchers.IO)  {
            for (i in 0..13) {
                val photoResponse = checkPhotoAsync(photo)
                if (photoResponse != null && photoResponse.processed) {
                    withContext(Dispatchers.Main) {
                        if (photoResponse.correct) {
                            showMessage(photoResponse.text)
                            listener.onItemSelected(null)
                        } else {
                            listener.onItemAction(photoResponse.text)
                        }
                    }
                    break
                } else {
                    // On the last pass the loop breaks before the delay, so no wait follows the
                    // fourteenth check, and onItemAction(null) reports the timeout.
                    if (i == 13) {
                        withContext(Dispatchers.Main) {
                            listener.onItemAction(null)
                        }
                        break
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Runs on Main and moves the file write and the upload to IO; savePhoto suspends until the
     * request callback fires.
     */
    private fun startUploadFlow() {
        startJob = GlobalScope.launch (Dispatchers.Main) {
            val file = withContext(Dispatchers.IO) { saveBitmap() }
            val uploadResult = withContext(Dispatchers.IO) { uploadFile(file) }
            if (uploadResult == null) {
                listener.onItemAction(null)
                return@launch
            }
            var photoResult = savePhoto(uploadResult)
            if (photoResult == null) {    // retry once
                photoResult = savePhoto(uploadResult)
            }
            if (photoResult == null) {
                listener.onItemAction(null)
                return@launch
            }
            runCheckPhotoLoop(photoResult)
        }
    }

}
