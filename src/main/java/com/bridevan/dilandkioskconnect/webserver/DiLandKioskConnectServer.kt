/*
 * Runs an embedded NanoHTTPD server on port 52000 that lets a kiosk read the photos selected in
 * PhotosManager. A request is routed by the prefix of its URI. Parameters come after the path,
 * joined by '&', and parseQueryString reads them. A kiosk can list the selected photos as XML,
 * fetch each file by id, and confirm receipt, which removes that photo from the manager. Every
 * text reply goes through createStringResponse.
 */
package com.bridevan.dilandkioskconnect.webserver

import android.util.Log
import android.util.Xml
import com.bridevan.dilandkioskconnect.Photo
import com.bridevan.dilandkioskconnect.PhotosManager
import com.bridevan.dilandkioskconnect.helpers.attribute
import com.bridevan.dilandkioskconnect.helpers.document
import com.bridevan.dilandkioskconnect.helpers.element
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.net.BindException
import java.net.ServerSocket
import java.util.LinkedList

class DiLandKioskConnectServer(private val photosManager: PhotosManager) : NanoHTTPD(PORT) {

    companion object {
        private const val PORT = 52000
        /**
         * Checks that the port is free by briefly binding and closing a ServerSocket; a
         * BindException means the port is taken and gives false, while other IO errors propagate.
         */
        fun canRun() = try {
            ServerSocket(PORT).use {
                if (!it.isClosed)
                    it.close()
                true
            }
        } catch(e: BindException) {
            false
        }
    }

    /**
     * Routes by URI prefix only, so anything after the matched prefix is ignored unless a branch
     * parses it.
     */
    override fun serve(session: IHTTPSession?): Response {
        session?.let {
            Log.d("KioskConnectServer", it.uri)
            when {
                it.uri.startsWith("/test") -> {
                    return createStringResponse("OK TEST")
                }
                it.uri.startsWith("/sendKioskIp") -> {
                    val q = parseQueryString(it.uri.replace("/sendKioskIp&", ""))
                    Log.d("KioskConnectServer" , "Kiosk name: ${q["kioskName"]} - Kiosk IP: ${q["kioskIp"]}")
                    return createStringResponse("200 OK")
                }
                it.uri.startsWith("/getSelectedPhotos") -> {
                    return createStringResponse(Response.Status.OK, "text/xml", generateSelectedPhotosXmlString(photosManager.selectedPhotos))
                }
                it.uri.startsWith("/getPhoto") -> {
                    val photoId = parseQueryString(it.uri.replace("/getPhoto&", ""))["photoId"]
                    // A missing photoId gives 400, an id not among the selected photos gives 404,
                    // and a match streams its file as a chunked binary body.
                    photoId?.let { photoIdFilterValue ->
                        val photo = photosManager.selectedPhotos.find { photo -> photo.id == photoIdFilterValue }
                        photo?.let { photoValue ->
                            return newChunkedResponse(Response.Status.OK, "application/octet-stream", photoValue.fileStream)
                        } ?: return createStringResponse(Response.Status.NOT_FOUND, "text/plain", "PHOTO NOT FOUND")
                    } ?: return createStringResponse(Response.Status.BAD_REQUEST, "text/plain", "PhotoId QUERY STRING PARAMETER IS MISSING")
                }
                it.uri.startsWith("/sendPhotoReceptionConfirmation") -> {
                    // A missing photoId answers 404, otherwise the photo is removed from
                    // PhotosManager before replying.
                    val photoId = parseQueryString(it.uri.replace("/getPhoto&", ""))["photoId"]
                    photoId?.let {  photoIdValue ->
                        photosManager.removePhoto(photoIdValue)
                        return createStringResponse("200 OK")
                    } ?: return createStringResponse(Response.Status.NOT_FOUND, "text/plain", "PHOTO NOT FOUND")
                }
                else -> {
                    return createStringResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND")
                }
            }
        }

        // Reached only when the session is null.
        return createStringResponse(Response.Status.INTERNAL_ERROR, "text/plain", "ERROR")
    }

    private fun createStringResponse(str: String): Response {
        return createStringResponse(Response.Status.OK, "text/plain", str)
    }

    /**
     * Encodes with Java's UTF-16 charset, which writes a byte-order mark, so "OK TEST" becomes 2 +
     * 14 = 16 bytes and the declared length matches that.
     */
    private fun createStringResponse(status: Response.IStatus, mimeType: String, str: String): Response {
        return with(str.toByteArray(Charsets.UTF_16)) {
            newFixedLengthResponse(
                status,
                mimeType,
                ByteArrayInputStream(this),
                this.size.toLong()
            )
        }
    }

    /**
     * Removes every '?', splits on '&', and keeps only pairs that contain '=' after a non-empty
     * key. Each pair keeps the text before its second '='. When a key repeats, the last value
     * wins.
     */
    private fun parseQueryString(query: String) : HashMap<String, String> {
        val parms = query.replace("?", "").split("&")
            .filter { it.isNotEmpty() }
            .filter { it.contains("=") }
            .filter { it[0] != '=' }
            .map { it.split("=") }
            .map{ p -> p[0] to p[1] }
            .toMap()

        return HashMap(parms)
    }

    /**
     * Builds Data > Albums > one Album named "Selected", with one Photo element carrying Id and
     * Name for each selected photo, in list order.
     */
    private fun generateSelectedPhotosXmlString(selectedPhotos: LinkedList<Photo>): String {
        return Xml.newSerializer().document {
            element("Data") {
                element("Albums") {
                    element("Album") {
                        attribute("Name", "Selected")
                        selectedPhotos.forEach { photo ->
                            element("Photo") {
                                attribute("Id", photo.id)
                                attribute("Name", photo.name)
                            }
                        }
                    }
                }
            }
        }
    }

}
