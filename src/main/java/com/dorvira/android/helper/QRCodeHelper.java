/*
 * Renders text as a black-and-white QR bitmap, can stamp a small avatar in its centre, and can
 * derive the text from a secret and the current time. generateCodeWithSecret computes a time-based
 * HMAC string and passes it to generateCode. generateCode calls generateQrCode and then draws the
 * avatar on a mutable copy. The only shared state is the two size constants.
 */
package com.dorvira.android.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QRCodeHelper {
    /**
     * Requested QR edge in pixels. generateCode also uses it to centre the avatar, so it assumes
     * the rendered bitmap has this size.
     */
    public static final int QR_SIZE = 512;
    public static final int AVATAR_SIZE = 128 / 4;

    public static Bitmap generateQrCode(String myCodeText) throws WriterException {
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
        // Level H error correction lets the code still scan while the avatar covers its centre. A
        // margin of 0 drops the quiet zone so the modules fill the requested area.
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hintMap.put(EncodeHintType.MARGIN, 0);
        QRCodeWriter writer = new QRCodeWriter();
        // Make the BitMatrix
        BitMatrix bitMatrix = writer.encode(myCodeText, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hintMap);
        // The matrix is square, so its width serves for both axes.
        int WIDTH =  bitMatrix.getWidth();
        Bitmap img = Bitmap.createBitmap(WIDTH, WIDTH, Bitmap.Config.RGB_565);
        for (int i = 0; i < WIDTH; i++) {
            // equivalent to for y
            for (int j = 0; j < WIDTH; j++) {
                // equivalent to for x
                img.setPixel(j, i, bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE);
            }
        }
        return img;
    }

    public static Bitmap generateCode(String txt, Bitmap avatar) throws WriterException {
        Bitmap code = QRCodeHelper.generateQrCode(txt);
        // The copy is mutable so the canvas can draw on it without changing code. When avatar is
        // null the copy goes unused and the plain code is returned.
        Bitmap bmOverlay = code.copy(code.getConfig(), true);
        if (avatar == null) return code;

        Canvas canvas = new Canvas(bmOverlay);
        // Scales the whole avatar into the centre square: with 512 and 32 the square is (240,240)
        // to (272,272).
        canvas.drawBitmap(avatar, new Rect(0, 0, avatar.getWidth(), avatar.getHeight()),
                new Rect(
                        QR_SIZE/2 - AVATAR_SIZE/2, QR_SIZE/2 - AVATAR_SIZE/2,
                        QR_SIZE/2 + AVATAR_SIZE/2, QR_SIZE/2 + AVATAR_SIZE/2),
                null);

        return bmOverlay;
    }

    public static Bitmap generateCodeWithSecret(String secret, Bitmap avatar) throws InvalidKeyException, NoSuchAlgorithmException, WriterException {
        // Current Unix time in whole seconds; getTimeInMillis counts from the epoch, so the time
        // zone does not change it.
        long unixTs = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()/1000;
        // The seconds value, as eight little-endian bytes, is the HMAC message.
        ByteBuffer bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putLong(unixTs);

        Mac sha512_HMAC = Mac.getInstance("HmacSHA512");
        // The key bytes come from String.getBytes with the platform default charset.
        SecretKeySpec key = new SecretKeySpec(secret.getBytes(), "HmacSHA512");
        sha512_HMAC.init(key);

        byte[] hash = sha512_HMAC.doFinal(bytes.array());
        ByteBuffer wrapped = ByteBuffer.wrap(hash);
        // Reads the first 8 bytes of the 64-byte digest in ByteBuffer's default big-endian order.
        // They are printed as 16 zero-padded uppercase hex digits, so the text changes every
        // second.
        String hex = String.format("%016X", wrapped.getLong());

        return QRCodeHelper.generateCode(hex, avatar);
    }
}
