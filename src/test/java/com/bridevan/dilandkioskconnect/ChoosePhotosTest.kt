package com.bridevan.dilandkioskconnect

import android.provider.MediaStore
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class ChoosePhotosTest {

    private val controller by lazy { launchMain() }
    private val main by lazy { controller.get() }
    private val photosManager by lazy { PhotosManager.getInstance(main) }

    @Before
    fun readyToSend() {
        photosManager.selectedPhotos.clear()
        scan(main, qrCodeFrame("WIFI:S:Kiosk;P:secret12;;"))
        joinWiFi(main)
    }

    @After
    fun destroy() {
        controller.pause().stop().destroy()
    }

    /** Presses Choose and answers the info dialog; returns its title, or null when none is shown. */
    private fun choose(dontShowAgain: Boolean): String? {
        press(main, R.id.btn_choose_image)
        val dialog = latestDialog() ?: return null
        dialog.findViewById<CheckBox>(R.id.chk_dont_show_again)!!.isChecked = dontShowAgain
        pressOk(dialog)
        return dialogTitle(dialog)
    }

    @Test
    fun chosenPhotosReachPhotosManagerAndTheDialogIsNotShownAgain() {
        assertEquals("Choose several photos", choose(dontShowAgain = true))
        pickPhotos(main, listOf("a.jpg" to ByteArrayInputStream(byteArrayOf(7)), "b.jpg" to ByteArrayInputStream(byteArrayOf())))

        assertEquals(listOf("content://picker/photos/0" to "a.jpg", "content://picker/photos/1" to "b.jpg"),
            photosManager.selectedPhotos.map { it.id to it.name })
        assertEquals(7, photosManager.selectedPhotos[0].fileStream!!.read())
        assertEquals(null, choose(dontShowAgain = false))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, startedIntent(main)?.action)
    }

    @Test
    fun okWithBoxClearKeepsTheDialog() {
        choose(dontShowAgain = false)
        assertEquals("Choose several photos", choose(dontShowAgain = false))
    }
}
