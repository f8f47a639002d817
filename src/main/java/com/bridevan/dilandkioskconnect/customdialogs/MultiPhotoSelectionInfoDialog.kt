package com.bridevan.dilandkioskconnect.customdialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.bridevan.dilandkioskconnect.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Tells the user how to pick several photos at once. OK hands the "Don't show again" choice to
 * the hosting activity.
 */
class MultiPhotoSelectionInfoDialog : DialogFragment() {

    interface MultiPhotoSelectionInfoDialogListener {
        fun onConfirm(dontShowAgain: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_multi_photo_selection_info, null)
        val dontShowAgain = view.findViewById<CheckBox>(R.id.chk_dont_show_again)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.multi_photo_selection_info_title)
            .setMessage(R.string.multi_photo_selection_info_message)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (activity as MultiPhotoSelectionInfoDialogListener).onConfirm(dontShowAgain.isChecked)
            }
            .create()
    }

    companion object {
        fun newInstance() = MultiPhotoSelectionInfoDialog()
    }
}
