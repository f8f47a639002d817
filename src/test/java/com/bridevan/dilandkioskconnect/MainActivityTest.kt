package com.bridevan.dilandkioskconnect

import android.app.Activity
import android.net.wifi.WifiManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller by lazy { launchMain() }
    private val main by lazy { controller.get() }
    private val scanStep = listOf("Scan QR code", "Exit")

    @After
    fun destroy() {
        if (!main.isDestroyed) controller.pause().stop().destroy()
    }

    private fun scanned() = scan(main, qrCodeFrame("WIFI:S:Kiosk;T:WPA;P:secret12;;"))

    @Test
    fun startOpensCameraOnScanStep() {
        assertEquals(CameraActivity::class.java.name, startedIntent(main)?.component?.className)
        assertEquals(scanStep, visibleButtons(main))
    }

    @Test
    fun startWithPortTakenShowsAlertAndNoCamera() {
        ServerSocket(52000).use { main }

        assertEquals("Port already in use", dialogTitle(latestDialog()))
        assertEquals(null, startedIntent(main))
    }

    @Test
    fun availableNetworkServesUntilExit() {
        scanned()
        joinWiFi(main)

        assertEquals(listOf("Choose photos", "Exit"), visibleButtons(main))
        assertEquals(200 to "OK TEST", kioskText("/test"))
        press(main, R.id.btn_exit)
        assertTrue(main.isFinishing)
        destroy()
        ServerSocket(52000).close()
        assertTrue(networkCallbacks(main).isEmpty())
    }

    @Test
    fun unavailableNetworkGoesBackToScanStepWhoseScanOpensCameraAgain() {
        scanned()
        networkCallback(main).onUnavailable()
        idle()

        assertEquals(scanStep, visibleButtons(main))
        press(main, R.id.btn_scan_qr_code)
        assertEquals(CameraActivity::class.java.name, startedIntent(main)?.component?.className)
    }

    @Test
    fun wifiOffAsksToEnableItAndGoesBackToScanStepWhenStillOff() {
        main.getSystemService(WifiManager::class.java).isWifiEnabled = false
        scanned()

        assertEquals("Enable Wi-Fi", dialogTitle(latestDialog()))
        pressOk(latestDialog())
        val panel = startedIntent(main)!!
        assertEquals(Settings.Panel.ACTION_WIFI, panel.action)
        shadowOf(main).receiveResult(panel, Activity.RESULT_CANCELED, null)
        idle()

        assertEquals("Wi-Fi not enabled", snackbar(main))
        assertEquals(scanStep, visibleButtons(main))
    }
}
