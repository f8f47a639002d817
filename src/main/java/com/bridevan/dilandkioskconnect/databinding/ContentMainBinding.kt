package com.bridevan.dilandkioskconnect.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bridevan.dilandkioskconnect.R

/**
 * The view binding of layout/content_main.xml, written as Android's view binding generates it.
 */
class ContentMainBinding private constructor(
    val root: LinearLayout,
    val btnChooseImage: Button,
    val btnExit: Button,
    val btnScanQrCode: Button,
    val progressBar: ProgressBar,
    val txtMessages: TextView
) {
    companion object {
        fun bind(rootView: View) = ContentMainBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.btn_choose_image),
            rootView.findViewById(R.id.btn_exit),
            rootView.findViewById(R.id.btn_scan_qr_code),
            rootView.findViewById(R.id.progress_bar),
            rootView.findViewById(R.id.txt_messages)
        )
    }
}
