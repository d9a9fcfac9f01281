/*
 * Binds the settings dialog layout. It inflates dialog_settings with no parent and fetches its two
 * text fields and three buttons once, failing at inflation if any id is missing.
 */
package com.telvotor.padres.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.telvotor.padres.R

// Enlace de vistas de dialog_settings.xml (lo que generaría View Binding)
class DialogSettingsBinding private constructor(val root: View) {
    val etServerUrl: EditText = root.findViewById(R.id.etServerUrl)!!
    val etFamilyId: EditText = root.findViewById(R.id.etFamilyId)!!
    val btnTestAlert: Button = root.findViewById(R.id.btnTestAlert)!!
    val btnCancel: Button = root.findViewById(R.id.btnCancel)!!
    val btnSave: Button = root.findViewById(R.id.btnSave)!!

    companion object {
        /**
         * The private constructor makes this the only way to create the binding.
         */
        fun inflate(inflater: LayoutInflater) = DialogSettingsBinding(inflater.inflate(R.layout.dialog_settings, null, false))
    }
}
