/*
 * Renders text as a square QR code bitmap. ZXing encodes the text as UTF-8 at error-correction
 * level M with a one-module margin into a size-by-size bit matrix. That matrix is then copied into
 * opaque black-and-white ARGB pixels.
 */
package br.com.sytalor.contain

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal object QrCodeGenerator {
    fun create(text: String, size: Int): Bitmap {
        // Blank text or a size of zero or less throws IllegalArgumentException.
        require(text.isNotBlank())
        require(size > 0)

        val encoded = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
        )

        // Pixels are row-major, so in a 4-pixel-wide image index 5 is x 1, y 1; set bits are
        // black.
        val pixels = IntArray(size * size) { index ->
            val x = index % size
            val y = index / size
            if (encoded[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }

        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
