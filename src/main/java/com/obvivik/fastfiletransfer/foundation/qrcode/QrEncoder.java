/*
 * Encodes text as a QR code with the ZXing Encoder and scales its module matrix into a BitMatrix
 * with a quiet-zone margin. encode checks its arguments and picks the error-correction level, then
 * hands the resulting QRCode to renderMatrix.
 */
package com.obvivik.fastfiletransfer.foundation.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QrEncoder {

  private static BitMatrix renderMatrix(QRCode code, int width, int height) {
    ByteMatrix matrix = code.getMatrix();
    if (matrix == null) {
      throw new IllegalStateException();
    }
    int matrixW = matrix.getWidth();
    int matrixH = matrix.getHeight();
    final int quietZone = 5;
    int qzW = matrixW + 2 * quietZone;
    int qzH = matrixH + 2 * quietZone;
    int outW = Math.max(width, qzW);
    int outH = Math.max(height, qzH);
    // The output is at least the matrix plus 5 blank modules on each side, and multiple is the
    // largest whole scale that fits both axes. For example, a 21x21 matrix asked for at 25x25
    // gives qzW 31, outW 31, multiple 1 and padding (31-21)/2 = 5.
    int multiple = Math.min(outW / qzW, outH / qzH);
    int leftPadding = (outW - (matrixW * multiple)) / 2;
    int topPadding = (outH - (matrixH * multiple)) / 2;
    BitMatrix output = new BitMatrix(outW, outH);
    // Each dark module becomes a square of multiple by multiple pixels; light modules are left
    // unset.
    for (int inputY = 0, outputY = topPadding; inputY < matrixH; inputY++, outputY += multiple) {
      for (int inputX = 0, outputX = leftPadding; inputX < matrixW; inputX++, outputX += multiple) {
        if (matrix.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
      Map<EncodeHintType,?> hints) throws WriterException {

    if (contents.length() == 0) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    // Zero is accepted and simply yields the minimum size, the matrix plus its quiet zone.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
          height);
    }

    // Stays at L unless the hints carry ERROR_CORRECTION; any other type of value under that key
    // throws ClassCastException.
    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;

    if (hints != null) {
      ErrorCorrectionLevel requestedLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
      if (requestedLevel != null) {
        errorCorrectionLevel = requestedLevel;
      }
    }

    QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
    return renderMatrix(code, width, height);
  }

}
