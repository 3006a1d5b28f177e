package com.sydalio.avldelivery.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.sydalio.avldelivery.R
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Photo helpers shared by CompleteOrder and ImageGalleryDelivery: the camera folder and file
 * (ImagInfo._dir, ImagInfo._file), reading a picked or captured image into a bitmap, and the add
 * tile of the photo grid.
 */
class ImageUtils {
    companion object {
        val cVersion: Int = Build.VERSION.SDK_INT

        //Longest side a decoded photo keeps before the callers scale it further
        private const val MAX_SIZE = 1280

        /**
         * Sets ImagInfo._dir to the app's own pictures folder (shared through the FileProvider's
         * external-files-path) and creates it.
         */
        fun createDirectoryForCamera(context: Context) {
            try {
                val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
                ImagInfo._dir = File(baseDir, ConstantValues.appName)
                if (!ImagInfo._dir!!.exists()) {
                    ImagInfo._dir!!.mkdirs()
                }
            } catch (e: Exception) {
                println(e)
            }
        }

        /**
         * The uri of the capture file ImagInfo._file, where the camera wrote the photo: a
         * FileProvider uri from API 28, a file uri below. Without a capture file, picUri is kept.
         */
        fun getCaptureImageOutputUri(context: Context, picUri: Uri?): Uri? {
            var outputUri: Uri? = picUri
            try {
                ImagInfo._file?.let {
                    outputUri = if (cVersion < Build.VERSION_CODES.P) {
                        Uri.fromFile(it)
                    } else {
                        FileProvider.getUriForFile(context, context.packageName + ".provider", it)
                    }
                }
            } catch (e: Exception) {
                println(e)
            }
            return outputUri
        }

        /**
         * Reads the image downsampled to about MAX_SIZE and turned upright after its EXIF
         * orientation. A camera shot is read from the capture file, a library pick (isGallery)
         * through its uri. Null when nothing can be read.
         */
        fun compressImage(context: Context, imageUri: Uri?, isGallery: Boolean): Bitmap? {
            try {
                val file = ImagInfo._file
                val open: () -> InputStream? = {
                    if (!isGallery && file != null && file.exists()) FileInputStream(file)
                    else imageUri?.let { context.contentResolver.openInputStream(it) }
                }
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                open()?.use { BitmapFactory.decodeStream(it, null, options) }
                var sampleSize = 1
                while (options.outWidth / (sampleSize * 2) >= MAX_SIZE || options.outHeight / (sampleSize * 2) >= MAX_SIZE) {
                    sampleSize *= 2
                }
                options.inJustDecodeBounds = false
                options.inSampleSize = sampleSize
                val bitmap = open()?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null

                val orientation = open()?.use {
                    ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
                val degrees = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
                if (degrees == 0f) return bitmap
                val matrix = Matrix()
                matrix.postRotate(degrees)
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } catch (e: Exception) {
                println(e)
                return null
            }
        }

        /**
         * Deletes the files left in the camera folder once the photo is held as a bitmap.
         */
        fun deleteAllFolderContents(context: Context) {
            try {
                ImagInfo._dir?.listFiles()?.forEach { it.deleteRecursively() }
            } catch (e: Exception) {
                println(e)
            }
        }

        /**
         * The file path of a picked image: the path of a file uri, else the MediaStore DATA column.
         */
        fun getPathToImage(context: Context, uri: Uri?): String? {
            var path: String? = null
            try {
                if (uri == null) return null
                if (uri.scheme == "file") return uri.path
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                    }
                }
            } catch (e: Exception) {
                println(e)
            }
            return path
        }

        /**
         * The add tile of the photo grid: the camera icon drawn into a bitmap.
         */
        fun drawableToBitmap(context: Context): Bitmap? {
            try {
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_camera) ?: return null
                val size = (48 * context.resources.displayMetrics.density).toInt()
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else size
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else size
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, width, height)
                drawable.draw(canvas)
                return bitmap
            } catch (e: Exception) {
                println(e)
                return null
            }
        }
    }
}
