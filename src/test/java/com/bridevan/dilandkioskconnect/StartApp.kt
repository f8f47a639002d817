package com.bridevan.dilandkioskconnect

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.imageio.ImageIO

/**
 * Starts the app as a user would, with Robolectric as its host, which plays the camera, the Wi-Fi
 * network and the photo picker. Left out of `mvn test`; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun show(main: MainActivity, step: String) = println("[$step] message: ${message(main, R.id.txt_messages)}" +
        " | buttons: ${visibleButtons(main)} | snackbar: ${snackbar(main)} | dialog: ${dialogTitle(latestDialog())}")

    @Test
    fun run() {
        val qrCode = ImageIO.read(File(System.getProperty("qr")))
        val photos = System.getProperty("photos").split(',').map(::File)
        val controller = launchMain()
        val main = controller.get()
        show(main, "start")

        val frame = nv21Frame(qrCode.width, qrCode.height) { x, y ->
            qrCode.getRGB(x, y).let { ((it shr 16 and 255) * 299 + (it shr 8 and 255) * 587 + (it and 255) * 114) / 1000 }
        }
        scan(main, frame, width = qrCode.width, height = qrCode.height)
        show(main, "QR code shown to the camera")
        joinWiFi(main)
        show(main, "Wi-Fi network available")
        press(main, R.id.btn_choose_image)
        show(main, "Choose pressed")
        latestDialog()?.let(::pressOk)
        pickPhotos(main, photos.map { it.name to it.inputStream() })
        show(main, "photos picked")

        PhotosManager.getInstance(main).selectedPhotos.forEach { println("photo ${it.id}: ${it.name}") }
        val seconds = System.getProperty("seconds", "60").toLong()
        println("The kiosk server answers on port 52000 for $seconds s")
        Thread.sleep(seconds * 1000)
        press(main, R.id.btn_exit)
        controller.pause().stop().destroy()
        println("[Exit pressed] finishing: ${main.isFinishing}")
    }
}
