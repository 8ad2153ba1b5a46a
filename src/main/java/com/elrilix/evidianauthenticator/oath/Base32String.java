package com.elrilix.evidianauthenticator.oath;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Decoder for the RFC 4648 Base32 alphabet (A-Z, 2-7) used by OATH secrets. Case, spaces, dashes
 * and trailing '=' padding are ignored; bits left over after the last whole byte are dropped, so
 * 16 characters give 10 bytes.
 */
public class Base32String {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("Null secret");
        }
        String s = encoded.replace(" ", "").replace("-", "").toUpperCase(Locale.US);
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < end; i++) {
            int value = ALPHABET.indexOf(s.charAt(i));
            if (value < 0) {
                throw new DecodingException("Illegal character: " + s.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
