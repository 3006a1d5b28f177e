package com.sydalio.avldelivery.model

import android.graphics.Bitmap

import java.io.Serializable

class PhotoGal : Serializable {

    var docId: String? = null
    var photo: Bitmap? = null
    /**
     * Marks the entry used as the add button rather than a photo.
     */
    var isAddicon = false
}
