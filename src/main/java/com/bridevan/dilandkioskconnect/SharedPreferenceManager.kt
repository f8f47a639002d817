package com.bridevan.dilandkioskconnect

import android.content.Context

/**
 * The user's choices, kept in the app's SharedPreferences so that they outlive the activity.
 */
class SharedPreferenceManager private constructor(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var multiPhotoDialogDontShowAgain: Boolean
        get() = preferences.getBoolean(MULTI_PHOTO_DIALOG_DONT_SHOW_AGAIN, false)
        set(value) = preferences.edit().putBoolean(MULTI_PHOTO_DIALOG_DONT_SHOW_AGAIN, value).apply()

    companion object {
        private const val PREFERENCES_NAME = "DiLandKioskConnect"
        private const val MULTI_PHOTO_DIALOG_DONT_SHOW_AGAIN = "MULTI_PHOTO_DIALOG_DONT_SHOW_AGAIN"

        // SharedPreferences are cached by the framework, so every instance reads the same values.
        fun getInstance(context: Context) = SharedPreferenceManager(context.applicationContext)
    }
}
