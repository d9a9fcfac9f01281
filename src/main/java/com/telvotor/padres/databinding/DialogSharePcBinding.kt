/*
 * Binds the share dialog layout. It inflates dialog_share_pc without a parent and looks up the
 * link text and its three buttons once; a missing id fails at once with a NullPointerException.
 */
package com.telvotor.padres.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.telvotor.padres.R

// Enlace de vistas de dialog_share_pc.xml (lo que generaría View Binding)
class DialogSharePcBinding private constructor(val root: View) {
    val tvPcUrl: TextView = root.findViewById(R.id.tvPcUrl)!!
    val btnCopyPcLink: Button = root.findViewById(R.id.btnCopyPcLink)!!
    val btnShareWhatsApp: Button = root.findViewById(R.id.btnShareWhatsApp)!!
    val btnClosePcDialog: Button = root.findViewById(R.id.btnClosePcDialog)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogSharePcBinding(inflater.inflate(R.layout.dialog_share_pc, null, false))
    }
}
