package com.bridevan.dilandkioskconnect

import com.bridevan.dilandkioskconnect.webserver.DiLandKioskConnectServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class KioskServerTest {

    private val photosManager = PhotosManager.getInstance(RuntimeEnvironment.getApplication())
    private val server = DiLandKioskConnectServer(photosManager)

    @Before
    fun start() {
        photosManager.selectedPhotos.clear()
        photosManager.addPhoto("p1", "one.jpg", ByteArrayInputStream(byteArrayOf(1, 2)))
        photosManager.addPhoto("p2", "two.jpg", null)
        server.start()
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun kioskFetchesTheSelectedPhotosAndConfirmsThem() {
        assertEquals(200 to "OK TEST", kioskText("/test"))
        assertEquals(200 to "200 OK", kioskText("/sendKioskIp&kioskName=K&kioskIp=127.0.0.1"))

        val xml = kioskText("/getSelectedPhotos").second
        assertTrue(xml, xml.startsWith("<?xml") && xml.endsWith("<Data><Albums><Album Name=\"Selected\">" +
            "<Photo Id=\"p1\" Name=\"one.jpg\" /><Photo Id=\"p2\" Name=\"two.jpg\" /></Album></Albums></Data>"))
        assertEquals(200 to listOf<Byte>(1, 2), kiosk("/getPhoto&photoId=p1").let { it.first to it.second.toList() })
        assertEquals(200 to "200 OK", kioskText("/sendPhotoReceptionConfirmation&photoId=p1"))
        assertEquals(listOf("p2"), photosManager.selectedPhotos.map { it.id })
    }

    @Test
    fun wrongRequestsGetErrors() {
        assertEquals(404 to "PHOTO NOT FOUND", kioskText("/getPhoto&photoId=p9"))
        assertEquals(400, kiosk("/getPhoto").first)
        assertEquals(404 to "NOT FOUND", kioskText("/photos"))
    }
}
