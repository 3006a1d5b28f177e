package com.sydalio.avldelivery.utils

import android.graphics.Bitmap

/**
 * Receives the signature drawn in DeliverySignature when the driver taps done.
 */
interface OnSignedCaptureListener {
    fun onSignatureCaptured(bitmap: Bitmap, fileUri: String)
}
