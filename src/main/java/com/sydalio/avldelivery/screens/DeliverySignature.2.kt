package com.sydalio.avldelivery.screens

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.sydalio.avldelivery.utils.SignatureView

/**
 * Reading any of these before assignment throws UninitializedPropertyAccessException.
 */
lateinit var btnGoback:ImageView
lateinit var signatureView: SignatureView

lateinit var btnDone:ImageView
lateinit var btnClear: TextView
lateinit var lblDrawSign: TextView
/**
 * Runnables posted here run on the main thread, where these views may be updated.
 */
val handler = Handler(Looper.getMainLooper())
