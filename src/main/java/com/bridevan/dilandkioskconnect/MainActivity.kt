/*
 * Runs a three-step kiosk handoff: scan a QR code in CameraActivity to get a Wi-Fi network, join
 * that network, then start the embedded HTTP server and let the user pick photos that are handed
 * to PhotosManager. currentStep holds the step, and updateGUI turns it into visible controls, so
 * each transition sets currentStep and then calls updateGUI. The connection path runs from the
 * camera result, through an optional location permission on API 26 to 28, to connectToWifi and
 * then connectToNetwork. From there, API 29+ uses a WifiNetworkSpecifier request and older devices
 * use a WifiManager configuration with a polling timer. Both branches end in onWiFiConnected or
 * onWiFiConnectionFailed, and onDestroy releases the timer, the network callback and the server.
 */
package com.bridevan.dilandkioskconnect

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.bridevan.dilandkioskconnect.customdialogs.MultiPhotoSelectionInfoDialog
import com.bridevan.dilandkioskconnect.databinding.ActivityMainBinding
import com.bridevan.dilandkioskconnect.models.WiFiNetwork
import com.bridevan.dilandkioskconnect.webserver.DiLandKioskConnectServer
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.net.BindException
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

class MainActivity : AppCompatActivity(), MultiPhotoSelectionInfoDialog.MultiPhotoSelectionInfoDialogListener {

    /**
     * Screens of the flow in the order they are reached; every failure path sends the user back to
     * TO_SCAN_QR_CODE.
     */
    enum class AppStep {
        TO_SCAN_QR_CODE, CONNECTING_TO_NETWORK, READY_TO_SEND
    }
    private lateinit var binding: ActivityMainBinding
    /**
     * Starts at TO_SCAN_QR_CODE, so the first updateGUI in onCreate shows only the scan and exit
     * buttons.
     */
    private var currentStep: AppStep = AppStep.TO_SCAN_QR_CODE

    /**
     * Set only on the pre-API-29 path, so on newer devices it stays null and the cancel in
     * onDestroy does nothing.
     */
    private var checkWiFiTimer: Timer? = null
    /**
     * Milliseconds counted by the polling timer's ticks, reset to 0 on success or timeout so the
     * next attempt starts from zero.
     */
    private var checkWiFiTimerExecutionTime: Long = 0
    /**
     * Network decoded from the QR code and cleared by onWiFiConnectionFailed; connectToNetwork
     * dereferences it with !!, so it must be set before that method runs.
     */
    private var wifiNetwork: WiFiNetwork? = null
    /**
     * Kept so onDestroy can unregister the request; it is set when requestNetwork is called and
     * cleared in onUnavailable.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Built in onCreate but only started in onWiFiConnected, after the device has joined the
     * scanned network.
     */
    private lateinit var httpServer: DiLandKioskConnectServer

    /**
     * Only RESULT_OK with non-null data moves on to CONNECTING_TO_NETWORK; RESULT_OK without data
     * does nothing, and any other result shows a snackbar.
     */
    private val openCameraActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                wifiNetwork = IntentCompat.getParcelableExtra(data, "READ_WIFI", WiFiNetwork::class.java)
                currentStep = AppStep.CONNECTING_TO_NETWORK
                updateGUI()

                // On API 26 to 28 without coarse location, a dialog asks first, and
                // requestLocationPermission resumes at connectToWifi once permission is granted.
                if (deviceRequiresLocationPermission && !isLocationPermissionGranted()) {
                    showLocationPermissionInstructionsAlert()
                } else {
                    connectToWifi()
                }
            }
        }
        else {
            var message = getString(R.string.no_valid_qr_code_found)
            // A missing reason extra reads as 0, which keeps the generic "no valid QR code"
            // message.
            if (result.data?.getIntExtra("RESULT_CANCELED_REASON", 0) == CameraActivity.CAMERA_PERMISSION_DENIED) {
                message = getString(R.string.camera_permission_denied)
            }
            Snackbar.make(binding.mainLayout, message, Snackbar.LENGTH_SHORT).setGestureInsetBottomIgnored(true).show()
        }
    }

    /**
     * A grant continues at connectToWifi, the same point the camera callback reaches when
     * permission is already held.
     */
    private val requestLocationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            connectToWifi()
        }
        else {
            Snackbar.make(binding.mainLayout, getString(R.string.location_permission_denied), Snackbar.LENGTH_SHORT).setGestureInsetBottomIgnored(true).show()
        }
    }

    /**
     * The result code is ignored, and the Wi-Fi state is read again after the settings panel
     * closes; if Wi-Fi is still off, the flow returns to the scan step.
     */
    private val openWifiSettingsPanel = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled) {
            connectToNetwork()
        }
        else {
            Snackbar.make(binding.mainLayout, R.string.wifi_not_enabled, Snackbar.LENGTH_SHORT).setGestureInsetBottomIgnored(true).show()
            currentStep = AppStep.TO_SCAN_QR_CODE
            updateGUI()
        }
    }

    /**
     * A null list returns early, and an empty selection loops zero times. Each URI is queried for
     * its display name, and its opened stream is passed on with the decoded URI string.
     */
    private val openImagePickerActivity = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        Log.d(TAG, "$uris")
        if (uris == null) return@registerForActivityResult
        for (uri in uris) {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The display name is read from the first row of the query result.
                cursor.moveToFirst()
                val fileName = cursor.getString(fileNameIndex)
                val fileInputStream = contentResolver.openInputStream(uri)
                // Photos go to the same PhotosManager.getInstance call that supplies the server in
                // onCreate.
                PhotosManager.getInstance(this).addPhoto(Uri.decode(uri.toString()), fileName, fileInputStream)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        // The port check runs before the camera opens; if it fails, only the port alert is shown
        // and the user can still start scanning with the button.
        if (DiLandKioskConnectServer.canRun()) {
            openCameraActivity.launch(Intent(this, CameraActivity::class.java))
        }
        else {
            showServerPortAlreadyInUseAlert()
        }

        // The first time, the info dialog opens, and its onConfirm stores the preference and
        // launches the picker; once the flag is set, the picker opens directly.
        binding.content.btnChooseImage.setOnClickListener {
            if (SharedPreferenceManager.getInstance(this).multiPhotoDialogDontShowAgain) {
                openImagePickerActivity.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            else {
                showMultiPhotoSelectionInfoAlert()
            }
        }

        binding.content.btnScanQrCode.setOnClickListener {
            openCameraActivity.launch(Intent(this, CameraActivity::class.java))
        }


        // Exit goes through the back dispatcher, so it behaves the same as the system back action.
        binding.content.btnExit.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        httpServer = DiLandKioskConnectServer(PhotosManager.getInstance(this))

        updateGUI()
    }

    override fun onDestroy() {
        super.onDestroy()

        // stop is called whether or not start ever ran or succeeded.
        httpServer.stop()

        checkWiFiTimer?.cancel()
        // Unregistering the callback also withdraws the network request made in connectToNetwork.
        networkCallback?.let { (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
    }


    /**
     * Only CONNECTING_TO_NETWORK shows the message with the SSID; exit is hidden in that step, and
     * the photo button appears only in READY_TO_SEND.
     */
    private fun updateGUI() {
        when (currentStep) {
            AppStep.TO_SCAN_QR_CODE -> {
                binding.content.btnExit.visibility = View.VISIBLE
                binding.content.btnScanQrCode.visibility = View.VISIBLE
                binding.content.btnChooseImage.visibility = View.GONE

                binding.content.txtMessages.visibility = View.GONE
                binding.content.txtMessages.text = ""
                binding.content.progressBar.visibility = View.GONE
            }
            AppStep.CONNECTING_TO_NETWORK -> {
                binding.content.btnExit.visibility = View.GONE
                binding.content.btnScanQrCode.visibility = View.GONE
                binding.content.btnChooseImage.visibility = View.GONE

                binding.content.txtMessages.visibility = View.VISIBLE
                binding.content.txtMessages.text = getString(R.string.connecting_to_network, wifiNetwork?.ssid)
                // The spinner appears only on the pre-API-29 path, where the polling timer is
                // waiting.
                binding.content.progressBar.visibility = if (deviceSupportsNewConnectionAPI) View.GONE else View.VISIBLE
            }
            AppStep.READY_TO_SEND -> {
                binding.content.btnExit.visibility = View.VISIBLE
                binding.content.btnScanQrCode.visibility = View.GONE
                binding.content.btnChooseImage.visibility = View.VISIBLE

                binding.content.txtMessages.visibility = View.GONE
                binding.content.txtMessages.text = ""
                binding.content.progressBar.visibility = View.GONE
            }
        }
    }


    /**
     * If Wi-Fi is on, it connects right away. If Wi-Fi is off on API 29+, the user turns it on
     * through the settings panel. On older devices, the app enables Wi-Fi itself and then
     * connects.
     */
    private fun connectToWifi() {
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled) {
            connectToNetwork()
        }
        else if (deviceSupportsNewConnectionAPI) {
            showEnableWiFiInstructionsAlert()
        }
        else {
            wifiManager.isWifiEnabled = true
            connectToNetwork()
        }
    }

    /**
     * If the device is already on the scanned SSID, it skips straight to onWiFiConnected, so the
     * server can start without reconnecting.
     */
    private fun connectToNetwork() {
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!isConnectedToScannedWiFiNetwork()) {
            if (deviceSupportsNewConnectionAPI) {
                // The specifier sets only a WPA2 passphrase, so this branch asks for a
                // WPA2-personal network with that SSID.
                val networkSpecifier = WifiNetworkSpecifier.Builder()
                    .setSsid(wifiNetwork!!.ssid)
                    .setWpa2Passphrase(wifiNetwork!!.password)
                    .build()

                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(networkSpecifier)
                    .build()

                val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Connectivity callbacks do not run on the main thread, so both of them post to
                // the UI thread before touching views or state.
                connectivityManager.requestNetwork(request, object: ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        runOnUiThread { onWiFiConnected() }
                    }
                    override fun onUnavailable() {
                        super.onUnavailable()
                        // The system has already released the request, so onDestroy must not unregister it.
                        runOnUiThread { networkCallback = null; onWiFiConnectionFailed() }
                    }
                }.also { networkCallback = it })
            } else {
                val wifiConfig = WifiConfiguration()
                // WifiConfiguration expects quoted strings for text SSIDs and keys; for example,
                // Kiosk becomes "Kiosk" with the quotes included.
                wifiConfig.SSID = "\"" + wifiNetwork!!.ssid + "\""
                wifiConfig.preSharedKey = "\"" + wifiNetwork!!.password + "\""

                // The network the device is currently on is removed before the scanned one is
                // added.
                @SuppressLint("MissingPermission")
                wifiManager.removeNetwork(wifiManager.connectionInfo.networkId)
                wifiManager.saveConfiguration()
                // The id returned here is used by enableNetwork both now and on each timer tick.
                val networkId = wifiManager.addNetwork(wifiConfig)
                wifiManager.disconnect()
                wifiManager.enableNetwork(networkId, true)
                wifiManager.reconnect()
                wifiManager.saveConfiguration()

                // Polls the connection, re-enabling the network on every tick, until connected or timed out
                checkWiFiTimer = fixedRateTimer("WaitWiFiConnectionTimer", false, 0, CHECK_WIFI_TIMER_INTERVAL) {
                    // Ticks run on the timer's thread starting at delay 0, so UI work is posted
                    // with runOnUiThread.
                    val isConnected = isConnectedToScannedWiFiNetwork()
                    Log.d(TAG, "WaitWiFiConnectionTimer tick - isConnected: $isConnected")
                    if (isConnected) {
                        cancel()
                        checkWiFiTimerExecutionTime = 0
                        runOnUiThread {
                            onWiFiConnected()
                        }
                    } else {
                        wifiManager.enableNetwork(networkId, true)
                    }

                    // With a 500 ms interval, 120 failed ticks add up to 60000 and trigger the
                    // timeout; after a success the counter was reset to 0, so the 500 added here
                    // stays below the limit.
                    checkWiFiTimerExecutionTime += CHECK_WIFI_TIMER_INTERVAL

                    if (checkWiFiTimerExecutionTime >= CHECK_WIFI_TIMER_TIMEOUT) {
                        cancel()
                        checkWiFiTimerExecutionTime = 0
                        runOnUiThread {
                            onWiFiConnectionFailed()
                        }
                    }
                }
            }
        }
        else {
            onWiFiConnected()
        }
    }

    /**
     * The check returns false when no network has been scanned or the supplicant is not COMPLETED.
     * The system reports the SSID wrapped in quotes, so "Kiosk" with quotes is trimmed to Kiosk
     * before it is compared.
     */
    private fun isConnectedToScannedWiFiNetwork(): Boolean {
        if (wifiNetwork == null) return false
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val currentConnectedWifiSSID = if (wifiManager.connectionInfo.supplicantState == SupplicantState.COMPLETED)
            wifiManager.connectionInfo.ssid.trim('"')
        else
            ""
        return wifiNetwork!!.ssid == currentConnectedWifiSSID
    }

    /**
     * Moves to READY_TO_SEND first, so the UI changes even when start throws a BindException and
     * the port alert is shown.
     */
    private fun onWiFiConnected() {
        currentStep = AppStep.READY_TO_SEND
        updateGUI()
        try {
            httpServer.start()
        }
        catch (e: BindException) {
            showServerPortAlreadyInUseAlert()
        }
        // The success snackbar is shown only on the pre-API-29 path.
        if (!deviceSupportsNewConnectionAPI) {
            Snackbar.make(binding.mainLayout, R.string.wifi_successfully_connected, Snackbar.LENGTH_SHORT)
                .setGestureInsetBottomIgnored(true).show()
        }
    }

    /**
     * Clearing wifiNetwork makes isConnectedToScannedWiFiNetwork return false until a new QR code
     * is scanned.
     */
    private fun onWiFiConnectionFailed() {
        currentStep = AppStep.TO_SCAN_QR_CODE
        updateGUI()
        wifiNetwork = null
        if (!deviceSupportsNewConnectionAPI) {
            Snackbar.make(binding.mainLayout, R.string.wifi_connection_failed, Snackbar.LENGTH_SHORT)
                .setGestureInsetBottomIgnored(true).show()
        }
    }

    /**
     * The alert is only informational; OK just closes it.
     */
    private fun showServerPortAlreadyInUseAlert() {
        val buildDialog = MaterialAlertDialogBuilder(this)
        buildDialog.setTitle(R.string.server_port_already_in_use_title)
        buildDialog.setMessage(R.string.server_port_already_in_use_title_message)
        buildDialog.setPositiveButton(android.R.string.ok) { _, _ ->
            //do nothing
        }
        buildDialog.show()
    }

    /**
     * OK opens the system Wi-Fi panel, and its return is handled in openWifiSettingsPanel.
     */
    private fun showEnableWiFiInstructionsAlert() {
        val buildDialog = MaterialAlertDialogBuilder(this)
        buildDialog.setTitle(R.string.enable_wifi_dialog_title)
        buildDialog.setMessage(R.string.enable_wifi_dialog_message)
        buildDialog.setPositiveButton(android.R.string.ok) { _, _ ->
            openWifiSettingsPanel.launch(Intent(Settings.Panel.ACTION_WIFI))
        }
        buildDialog.show()
    }

    /**
     * Cancel is handled like a failed connection and returns to the scan step.
     */
    private fun showLocationPermissionInstructionsAlert() {
        val buildDialog = MaterialAlertDialogBuilder(this)
        buildDialog.setTitle(getString(R.string.location_permission_required_title))
        buildDialog.setMessage(getString(R.string.location_permission_required_message))
        buildDialog.setPositiveButton(android.R.string.ok) { _, _ ->
            requestLocationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        buildDialog.setNegativeButton(android.R.string.cancel) { _, _ ->
            onWiFiConnectionFailed()
        }
        buildDialog.show()
    }

    private fun showMultiPhotoSelectionInfoAlert() {
        MultiPhotoSelectionInfoDialog
            .newInstance()
            .show(supportFragmentManager, MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT)
    }

    /**
     * Stores the checkbox value first, so the next tap on the photo button skips the dialog if the
     * user asked for that.
     */
    override fun onConfirm(dontShowAgain: Boolean) {
        SharedPreferenceManager.getInstance(this).multiPhotoDialogDontShowAgain = dontShowAgain
        openImagePickerActivity.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun isLocationPermissionGranted(): Boolean {
        // Only coarse location is checked, which matches the permission requested in
        // showLocationPermissionInstructionsAlert.
        return ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * API 29 (Q) is the threshold for the specifier request, the settings panel, the spinner and
     * the success and failure snackbars.
     */
    private val deviceSupportsNewConnectionAPI: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private val deviceRequiresLocationPermission: Boolean
        get() = listOf(26, 27, 28).contains(Build.VERSION.SDK_INT)


    companion object {
        private const val TAG = "MainActivity"
        // With a 500 ms interval and a 60000 ms timeout, the legacy path polls at most 120 times.
        private const val CHECK_WIFI_TIMER_INTERVAL: Long = 500
        private const val CHECK_WIFI_TIMER_TIMEOUT: Long = 60000

        // Tag under which the multi-photo info dialog is added to the fragment manager.
        const val MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT = "MULTI_PHOTO_SELECTION_INFO_DIALOG_FRAGMENT"
    }
}
