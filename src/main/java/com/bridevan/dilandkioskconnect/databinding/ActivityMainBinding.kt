package com.bridevan.dilandkioskconnect.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bridevan.dilandkioskconnect.R

/**
 * The view binding of layout/activity_main.xml, written as Android's view binding generates it.
 */
class ActivityMainBinding private constructor(
    val root: CoordinatorLayout,
    val content: ContentMainBinding,
    val mainLayout: CoordinatorLayout,
    val toolbar: Toolbar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val rootView = inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout
            return ActivityMainBinding(
                rootView,
                ContentMainBinding.bind(rootView.findViewById(R.id.content)),
                rootView,
                rootView.findViewById(R.id.toolbar)
            )
        }
    }
}
