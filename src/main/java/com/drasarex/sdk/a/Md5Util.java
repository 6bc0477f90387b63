/*
 * Turns a string into the lowercase hex MD5 digest of its UTF-8 bytes.
 */
package com.drasarex.sdk.a;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String string) {
        // Null, empty or whitespace-only input comes back unchanged, as does any input whose
        // digest throws.
        if (string != null && !string.trim().equals("")) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
                byte[] digestBytes = messageDigest.digest(string.getBytes("UTF8"));
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < digestBytes.length; i++) {
                    // Each byte gives two hex chars, high nibble first, so 16 digest bytes give 32
                    // chars; byte 0xA7 gives 'a' then '7'.
                    builder.append(hexDigits[(digestBytes[i] & 0xf0) >>> 4]);
                    builder.append(hexDigits[digestBytes[i] & 0xf]);
                }

                string = builder.toString();

            } catch (NoSuchAlgorithmException e){

            } catch(Exception e){
            }
        }
        return string;
    }
}
