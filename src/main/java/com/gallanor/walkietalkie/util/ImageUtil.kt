/*
 * Turns the image behind a content Uri into JPEG bytes whose longer side is at most MAX_DIM
 * pixels. It reads the stream twice. The first read gets only the dimensions, and sampleSize turns
 * them into a power-of-two subsample so the full-size image is never decoded. The second read
 * decodes the subsampled bitmap, which scaleDown shrinks to the exact limit before it is
 * compressed.
 */
package com.gallanor.walkietalkie.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * 圖片壓縮：從 Uri 載入、縮放、壓成 JPEG。
 */
object ImageUtil {

    private const val MAX_DIM = 1024
    private const val QUALITY = 70

    /**
     * 從 Uri 讀取圖片，縮放到最大邊 [MAX_DIM]，再壓成 JPEG 回傳。
     * 失敗或無法解碼時回傳 null。
     */
    fun compressFromUri(context: Context, uri: Uri): ByteArray? {
        return try {
            // This pass only fills outWidth and outHeight and allocates no pixels, so a second
            // stream is opened below.
            val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, boundsOpts)
            }
            val sampleSize = sampleSize(boundsOpts.outWidth, boundsOpts.outHeight)
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOpts)
            } ?: return null
            val scaled = scaleDown(bitmap)
            ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
                out.toByteArray()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun sampleSize(w: Int, h: Int): Int {
        var size = 1
        var maxDim = maxOf(w, h)
        // This halves only while the result stays at or above MAX_DIM. For example, 4000 px halves
        // to 2000, which passes, and 1000 does not, so the size is 2.
        while (maxDim / 2 >= MAX_DIM) {
            size *= 2
            maxDim /= 2
        }
        return size
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val maxDim = maxOf(w, h)
        if (maxDim <= MAX_DIM) return bitmap
        // For example, a 2000x1500 bitmap gives a scale of 0.512 and becomes 1024x768, because
        // toInt truncates the products.
        val scale = MAX_DIM.toFloat() / maxDim
        val newW = (w * scale).toInt()
        val newH = (h * scale).toInt()
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }
}
