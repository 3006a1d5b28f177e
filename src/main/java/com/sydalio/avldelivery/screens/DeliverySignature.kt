/*
 * Shows a dialog fragment where a signature is drawn and then handed off as a bitmap. onCreateView
 * inflates the layout and binds the views, and onViewCreated wires the buttons. The back button
 * dismisses, clear wipes the pad, and done passes the pad's bitmap with an empty string to the
 * listener before dismissing. The fragment also listens to the SignatureView so the drawing prompt
 * hides once signing starts and returns after a clear.
 */
package com.sydalio.avldelivery.screens

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.sydalio.avldelivery.R
import com.sydalio.avldelivery.utils.OnSignedCaptureListener
import com.sydalio.avldelivery.utils.SignatureView

/**
 * Runnables posted here run on the main thread, where views may be updated.
 */
val handler = Handler(Looper.getMainLooper())

/**
 * The no-argument form is the one the fragment manager uses to restore the dialog; the host
 * activity is then the listener.
 */
class DeliverySignature(private val onSignedListener: OnSignedCaptureListener? = null) : DialogFragment(),
    SignatureView.OnSignedListener {

    /**
     * Assigned in onCreateView; reading them before that throws UninitializedPropertyAccessException.
     */
    lateinit var lblDrawSign: TextView
    lateinit var signatureView: SignatureView
    lateinit var btnDone: ImageView
    lateinit var btnClear: TextView
    lateinit var btnGoback: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With isCancelable false, back presses and taps outside do not close the dialog, so it
        // closes only through the back or done buttons.
        isCancelable = false
        val v = inflater.inflate(R.layout.activity_delivery_signature, container, false)
        lblDrawSign = v.findViewById(R.id.lblDrawSign)
        signatureView = v.findViewById(R.id.signatureView)
        btnDone = v.findViewById(R.id.btnDone)
        btnClear = v.findViewById(R.id.btnClear)
        btnGoback = v.findViewById(R.id.btnGoback)
        return v
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnGoback.setOnClickListener {
            this.dismiss()
        }
        btnClear.setOnClickListener {
            signatureView.clear()
        }
        // The constructor listener takes precedence. Without one, the host activity is cast, which
        // throws ClassCastException if it does not implement OnSignedCaptureListener. The bitmap
        // is delivered before dismiss() runs.
        btnDone.setOnClickListener {
            (onSignedListener ?: requireActivity() as OnSignedCaptureListener).onSignatureCaptured(signatureView.signatureBitmap, "")
            this.dismiss()
        }

        signatureView.setOnSignedListener(this)
    }

    override fun onStartSigning() {
        lblDrawSign.text = ""
    }

    override fun onClear() {
        lblDrawSign.text = this.resources.getString(R.string.lang_draw_sign)
    }

    override fun onSigned() {
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so the animation style is applied here rather than
        // in onCreateView.
        dialog?.window?.setWindowAnimations(R.style.DialogAnim)
    }
}
