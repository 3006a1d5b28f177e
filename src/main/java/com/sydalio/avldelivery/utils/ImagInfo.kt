/*
 * Holds one bitmap and two File references in global mutable slots that any code can read or
 * replace.
 */
package com.sydalio.avldelivery.utils

import android.graphics.Bitmap
import java.io.File

object ImagInfo {
    var bitmap:Bitmap? = null
    var _dir: File? = null
    var _file: File? = null
}
