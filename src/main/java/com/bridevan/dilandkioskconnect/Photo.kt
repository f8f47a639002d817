package com.bridevan.dilandkioskconnect

import java.io.InputStream

/**
 * A photo picked by the user. The stream stays open until the kiosk server sends it.
 */
class Photo(val id: String, val name: String, val fileStream: InputStream?)
