package com.belvovio.fourgate.ui.customviews

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Singleton class for showing a custom progress dialog.
 */
object CustomProgressDialog {
    var dialog: AlertDialog? = null

    /**
     * Shows a custom progress dialog with the given title and message, with the specified cancelable flag.
     * @param context the context to use when creating the dialog
     * @param title the title of the dialog
     * @param message the message to display in the dialog
     * @param cancelable the cancelable flag to set on the dialog
     * @param color the color to use for the progress bar in the dialog
     */
    fun show(context: Context, title: String, message: String, cancelable: Boolean, @ColorRes color: Int) {
        // Only one dialog is kept. A call while it is showing is ignored, so the first title and
        // message stay on screen.
        if (dialog != null && dialog!!.isShowing)
            return

        // A new builder on each call binds the dialog to the context passed in this time. It is
        // local, so the singleton keeps no context once hide() drops the dialog.
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(title)
        dialogBuilder.setCancelable(cancelable)

        val layout = LinearLayout(context)
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Padding, sizes and margins here are raw pixels, not dp.
        layout.setPadding(50, 50, 50, 50)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.orientation = LinearLayout.HORIZONTAL

        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge)
        progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context, color))
        // The spinner is a fixed 100x100 px square to the left of the message.
        val progressParams = LinearLayout.LayoutParams(100,100)

        val textView = TextView(context)
        textView.text = message
        textView.setTextColor(Color.BLACK)
        textView.textSize = 18f
        val textParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textParams.setMargins(50, 0, 0, 0)
        textView.layoutParams = textParams

        layout.addView(progressBar, progressParams)
        layout.addView(textView, textParams)

        dialogBuilder.setView(layout)
        // The reference is kept so hide() can dismiss this same dialog.
        dialog = dialogBuilder.create()
        dialog!!.show()
    }

    /**
     * Hides the custom progress dialog if it is currently showing.
     */
    fun hide() {
        // Dismisses only while showing, so a second hide() after dismissal does nothing. The
        // reference is dropped, so the dialog does not keep its activity alive.
        if (dialog?.isShowing == true)
            dialog!!.dismiss()
        dialog = null
    }
}
