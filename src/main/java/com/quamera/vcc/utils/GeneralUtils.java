package com.quamera.vcc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.quamera.vcc.R;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class GeneralUtils {

    /**
     * Shared by all callers. Values run from 1 to 0x00FFFFFF.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread advanced the counter between get and set, retry.
        // Each caller gets a distinct value until the counter wraps.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }



    /**
     * modulus and exponent are hexadecimal. Plaintext bytes use the platform default charset. With
     * PKCS#1 v1.5 padding they must fit in the key size minus 11 bytes, for example 245 bytes for
     * a 2048-bit key. A key or cipher failure is thrown as an IllegalStateException that carries
     * it. Base64.DEFAULT wraps lines and ends with a newline.
     */
    public static String encrypt(String modulus, String exponent, String plainMessage) {
        byte[] cipherData = null;
        BigInteger mod = new BigInteger(modulus, 16);
        BigInteger exp = new BigInteger(exponent, 16);

        PublicKey publicKey;

        /** Encrypt the string using the public key */
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);

            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            cipherData = cipher.doFinal(plainMessage.getBytes());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }


        return new String(Base64.encode(cipherData, Base64.DEFAULT));
    }

    /**
     * Unlike encrypt, the key parts here are decimal strings. The input is Base64 decoded with the
     * NO_PADDING flag. The result is decoded with the platform default charset. A failure is
     * thrown as in encrypt.
     */
    public static String decrypt(String modulusDec, String exponentDec, String ciphered) {
        byte[] cipherData = null;
        BigInteger mod = new BigInteger(modulusDec, 10);
        BigInteger exp = new BigInteger(exponentDec, 10);
        PrivateKey privateKey;

        try {
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(mod, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            cipherData = cipher.doFinal(Base64.decode(ciphered.getBytes(), Base64.NO_PADDING));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        return new String(cipherData);
    }

    /**
     * Also returns true while still connecting. Needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    /**
     * value is in cents. Example: 123456 gives "$1,234.56" and 5 gives "$0.05".
     */
    public static String formatCurrency(long value) {
        DecimalFormat f = new DecimalFormat("#,###,##0.00");
        return "$" + f.format(value / 100.0);
    }


    public static String formatCurrencyWithoutSymbol(long value) {
        DecimalFormat f = new DecimalFormat("#,###,##0.00");
        return f.format(value / 100.0);
    }

    /**
     * Convert date format from one format to another by String source, sourceFormat and targetFormat.
     *
     * @param source       string date to be convert.
     * @param sourceFormat from date format.
     * @param targetFormat to date format.
     * @return A target date format that return in type string.
     */
    public static String convertDate(String source, String sourceFormat, String targetFormat) {

        // A null, empty or unparsable source gives "". Both formats use the default locale.
        if (!TextUtils.isEmpty(source)) {
            DateFormat sourceDateFormat = new SimpleDateFormat(sourceFormat, Locale.getDefault());
            try {
                Date date = sourceDateFormat.parse(source);
                DateFormat targetDateFormat = new SimpleDateFormat(targetFormat, Locale.getDefault());
                return targetDateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }



    /**
     * Get error message according to the error code
     * @param context
     * @param errorCode
     * @return error message or unknown error
     */
    public static String getErrorMessage(Context context, int errorCode) {

        // Looks up a string resource by name. For example, code 101 looks for error_code_101. An
        // identifier of 0 means no such resource.
        int resourceId = context.getResources().getIdentifier("error_code_" + errorCode, "string", context.getPackageName());
        if (resourceId > 0) {
            return context.getString(resourceId);
        } else {
            return context.getString(R.string.unknown_error);
        }
    }

    /**
     * Get error message according to the error code
     * @param context
     * @param errorCode
     * @return error message or unknown error
     */
    public static String getErrorMessage(Context context, String errorCode) {

        // Same lookup with a text code. For example, "E1" looks for error_code_E1.
        int resourceId = context.getResources().getIdentifier("error_code_" + errorCode, "string", context.getPackageName());
        if (resourceId > 0) {
            return context.getString(resourceId);
        } else {
            return context.getString(R.string.unknown_error);
        }
    }

    /**
     * Groups are counted from the left. For example, ("1234567", ",", 3) gives "123,456,7" and
     * ("123456", ",", 3) gives "123,456". A multi-character insert comes out reversed.
     */
    public static String insertPeriodically(String text, String insert, int period) {
        StringBuilder builder = new StringBuilder(text);
        StringBuilder stringBuilder = builder.reverse();
        for (int i = text.length() - period; i > 0; i -= period) {
            stringBuilder.insert(i, insert);
        }
        builder = stringBuilder.reverse();
        return builder.toString();
    }


}
