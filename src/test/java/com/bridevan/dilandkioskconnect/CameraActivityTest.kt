package com.bridevan.dilandkioskconnect

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private val main by lazy { launchMain().get() }

    private fun read(camera: CameraActivity) =
        shadowOf(camera).resultIntent?.getParcelableExtra("READ_WIFI", WiFiNetwork::class.java)?.let { it.ssid to it.password }

    private fun scanned(text: String): Pair<String, String>? {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        showToCamera(camera, qrCodeFrame(text))
        return read(camera)
    }

    @Test
    fun wifiQrCodeEndsScanAndMainActivityConnects() {
        val camera = scan(main, qrCodeFrame("WIFI:T:WPA;S:Kiosk 7;P:pass word;;"))

        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertEquals("Kiosk 7" to "pass word", read(camera))
        assertEquals("Connecting to Kiosk 7…", message(main, R.id.txt_messages))
    }

    @Test
    fun wifiFieldsAreReadInAnyOrderWithEscapesAndOptionalPassword() {
        assertEquals("Ki;osk" to """a;b\c:d,e"f""", scanned("""WIFI:P:a\;b\\c\:d\,e\"f;H:false;S:Ki\;osk;T:WPA;;"""))
        assertEquals("Open kiosk" to "", scanned("WIFI:S:Open kiosk;T:nopass;;"))
    }

    @Test
    fun framesWithoutWifiQrCodeAreSkippedUntilTheUserGoesBack() {
        scan(main, nv21Frame(300, 300) { _, _ -> 255 }, qrCodeFrame("https://example.org/"), qrCodeFrame("WIFI:T:WPA;P:secret12;;"))

        assertEquals("No valid QR code found", snackbar(main))
    }

    @Test
    fun refusedCameraPermissionGivesReason100AndMainActivitySaysSo() {
        val request = startedIntent(main)!!
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request).setup().get()
        val permissions = shadowOf(camera).lastRequestedPermission
        camera.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(100, shadowOf(camera).resultIntent.getIntExtra("RESULT_CANCELED_REASON", 0))
        shadowOf(main).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle()
        assertEquals("Camera permission denied", snackbar(main))
    }
}
