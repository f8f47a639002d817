package com.bridevan.dilandkioskconnect

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// The host's part, played through Robolectric: camera, Wi-Fi, photo picker, user and screen.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun startedIntent(activity: Activity): Intent? = shadowOf(activity).nextStartedActivityForResult?.intent

fun press(activity: Activity, id: Int) {
    activity.findViewById<View>(id).performClick()
    idle()
}

fun pressOk(dialog: Dialog?) {
    (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

fun visibleButtons(main: MainActivity) = listOf(R.id.btn_scan_qr_code, R.id.btn_choose_image, R.id.btn_exit)
    .map { main.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

fun message(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

fun snackbar(activity: Activity) = message(activity, com.google.android.material.R.id.snackbar_text)

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogTitle(dialog: Dialog?) = dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

/** An NV21 frame: the luminance plane, then neutral chroma. */
fun nv21Frame(width: Int, height: Int, luminance: (Int, Int) -> Int) =
    ByteArray(width * height * 3 / 2) { i -> if (i < width * height) luminance(i % width, i / width).toByte() else -128 }

fun qrCodeFrame(text: String) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    .let { matrix -> nv21Frame(300, 300) { x, y -> if (matrix[x, y]) 0 else 255 } }

/** The camera hands [frame] to the activity's preview callback. */
@Suppress("DEPRECATION")
fun showToCamera(cameraActivity: CameraActivity, frame: ByteArray, width: Int = 300, height: Int = 300) {
    val camera = Camera.open()
    camera.parameters = camera.parameters.apply { setPreviewSize(width, height) }
    cameraActivity.onPreviewFrame(frame, camera)
}

/** Shows [frames] to the camera that [main] started (the user goes back if none ends the scan). */
fun scan(main: MainActivity, vararg frames: ByteArray, width: Int = 300, height: Int = 300): CameraActivity {
    val request = startedIntent(main)!!
    shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
    val camera = Robolectric.buildActivity(CameraActivity::class.java, request).setup().get()
    frames.forEach { showToCamera(camera, it, width, height) }
    if (!camera.isFinishing) camera.onBackPressedDispatcher.onBackPressed()
    shadowOf(main).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    idle()
    return camera
}

fun networkCallbacks(main: MainActivity): Set<ConnectivityManager.NetworkCallback> =
    shadowOf(main.getSystemService(ConnectivityManager::class.java)).networkCallbacks

fun networkCallback(main: MainActivity) = networkCallbacks(main).last()

fun joinWiFi(main: MainActivity) {
    networkCallback(main).onAvailable(ShadowNetwork.newInstance(1))
    idle()
}

/** Picks photos (display names and bytes) in the picker that [main] opened. */
fun pickPhotos(main: MainActivity, photos: List<Pair<String, InputStream>>) {
    val resolver = shadowOf(main.contentResolver)
    val uris = photos.mapIndexed { i, (name, stream) ->
        Uri.parse("content://picker/photos/$i").also {
            resolver.setCursor(it, DisplayNameCursor(name))
            resolver.registerInputStream(it, stream)
        }
    }
    val clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(main).receiveResult(startedIntent(main), Activity.RESULT_OK, Intent().apply { setClipData(clipData) })
}

class DisplayNameCursor(private val name: String) : BaseCursor() {
    override fun getColumnIndex(columnName: String) = 0
    override fun moveToFirst() = true
    override fun getString(columnIndex: Int) = name
    override fun close() {}
}

/** The kiosk's request to the app's server: status and body. */
fun kiosk(path: String): Pair<Int, ByteArray> {
    val connection = URL("http://127.0.0.1:52000$path").openConnection() as HttpURLConnection
    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
    return connection.responseCode to stream.use { it.readBytes() }
}

fun kioskText(path: String) = kiosk(path).let { (status, body) -> status to String(body, Charsets.UTF_16) }
