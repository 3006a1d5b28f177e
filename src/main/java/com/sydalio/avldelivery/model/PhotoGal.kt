/*
 * A gallery entry that Java serialization can save. docId and isAddicon are written by default,
 * and the photo is handled by the private writeObject and readObject hooks.
 */
package com.sydalio.avldelivery.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class PhotoGal : Serializable {

    var docId: String? = null
    /**
     * A Bitmap is not Serializable, so the photo is written and read as PNG bytes.
     */
    @Transient var photo: Bitmap? = null
    var isAddicon = false

    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        // This is written after the default fields, so readObject must read it in that same
        // position, and a null photo is written as null.
        out.writeObject(photo?.let { ByteArrayOutputStream().also { s -> it.compress(Bitmap.CompressFormat.PNG, 100, s) }.toByteArray() })
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        photo = (input.readObject() as ByteArray?)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
}
