/*
 * A hand-written view binding for the main screen. It inflates activity_main once, and its
 * constructor looks up every view at that moment, so each later access is a plain field read.
 * Because every lookup ends in !!, an id missing from the layout fails during inflate with a
 * NullPointerException instead of later at the first use. Kotlin's cast at each assignment makes a
 * view of a different class fail there too.
 */
package com.telvotor.padres.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.telvotor.padres.R

// Enlace de vistas de activity_main.xml (lo que generaría View Binding)
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Declared with the widget type; the tests read and change these views through the fields, for
     * example banner visibility and text.
     */
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)!!
    val btnRefresh: Button = root.findViewById(R.id.btnRefresh)!!
    val btnSharePc: Button = root.findViewById(R.id.btnSharePc)!!
    val btnSettings: Button = root.findViewById(R.id.btnSettings)!!
    val btnLogout: Button = root.findViewById(R.id.btnLogout)!!
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)!!
    val cardAlertBanner: CardView = root.findViewById(R.id.cardAlertBanner)!!
    val tvAlertIcon: TextView = root.findViewById(R.id.tvAlertIcon)!!
    val tvAlertTitle: TextView = root.findViewById(R.id.tvAlertTitle)!!
    val tvAlertMessage: TextView = root.findViewById(R.id.tvAlertMessage)!!
    val btnCloseAlert: Button = root.findViewById(R.id.btnCloseAlert)!!
    val btnSafeCompanion: Button = root.findViewById(R.id.btnSafeCompanion)!!
    val cardUpdateBanner: CardView = root.findViewById(R.id.cardUpdateBanner)!!
    val tvUpdateTitle: TextView = root.findViewById(R.id.tvUpdateTitle)!!
    val tvUpdateMessage: TextView = root.findViewById(R.id.tvUpdateMessage)!!
    val btnCloseUpdate: Button = root.findViewById(R.id.btnCloseUpdate)!!
    val btnApplyUpdate: Button = root.findViewById(R.id.btnApplyUpdate)!!
    val webView: WebView = root.findViewById(R.id.webView)!!

    companion object {
        /**
         * Inflated with no parent, so the root's layout attributes are not applied until the
         * caller places root in a window.
         */
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
