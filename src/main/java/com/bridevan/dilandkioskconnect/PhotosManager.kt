package com.bridevan.dilandkioskconnect

import android.content.Context
import java.io.InputStream
import java.util.LinkedList

/**
 * The photos picked for the kiosk, one list for the whole app: the activity adds to it and the
 * kiosk server reads and removes from it.
 */
class PhotosManager private constructor() {

    val selectedPhotos = LinkedList<Photo>()

    fun addPhoto(id: String, name: String, fileStream: InputStream?) {
        selectedPhotos.add(Photo(id, name, fileStream))
    }

    fun removePhoto(id: String) {
        selectedPhotos.removeAll { it.id == id }
    }

    companion object {
        @Volatile
        private var instance: PhotosManager? = null

        fun getInstance(context: Context): PhotosManager =
            instance ?: synchronized(this) {
                instance ?: PhotosManager().also { instance = it }
            }
    }
}
