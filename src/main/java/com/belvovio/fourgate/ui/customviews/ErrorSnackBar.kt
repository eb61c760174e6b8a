package com.belvovio.fourgate.ui.customviews

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.belvovio.fourgate.R
import com.google.android.material.snackbar.Snackbar

object ErrorSnackBar {
    /**
     * This function is used so that whenever we need to show an error snackbar in the UI we can directly call this.
     * @param context An instance of the Activity.
     * @param title The title of the error or general msg.
     * @param message A customized message for the user which will be displayed in the snackbar.
     */
    fun showSnackBar(context: Activity, title: String, message: String?) {
        //use of snackbar from com.google.android.material library
        val snackbar = Snackbar.make(
            context.window.decorView.findViewById(android.R.id.content),
            "", Snackbar.LENGTH_LONG
        )

        // This cast relies on the Material snackbar view being a SnackbarLayout.
        val snackBarLayout = snackbar.view as Snackbar.SnackbarLayout

        val textView = snackBarLayout.findViewById<TextView>(R.id.snackbar_text)
        // The stock text is hidden because the inflated layout shows both title and message.
        textView.visibility = View.INVISIBLE

        //inflating the created layout for snack bar
        val snackView = LayoutInflater.from(context).inflate(R.layout.error_layout_custom, null)
        val messageTV = snackView.findViewById<TextView>(R.id.errorMessage)
        // Title and message go on separate lines. A null message appears as the text "null".
        messageTV.text = "${title}\n${message}"

        snackBarLayout.setPadding(0, 0, 0, 0)

        // Index 0 places the custom view ahead of the stock content.
        snackBarLayout.addView(snackView, 0)

        // 3000 ms replaces the LENGTH_LONG passed to make().
        snackbar.duration = 3000
        snackbar.show() //finally showing the snackbar
    }
}
