package com.bridevan.dilandkioskconnect.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The Wi-Fi network read from the kiosk's QR code.
 */
class WiFiNetwork(val ssid: String, val password: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ssid)
        parcel.writeString(password)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<WiFiNetwork> {
        override fun createFromParcel(parcel: Parcel) = WiFiNetwork(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<WiFiNetwork>(size)
    }
}
