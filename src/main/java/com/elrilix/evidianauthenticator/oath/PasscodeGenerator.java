package com.elrilix.evidianauthenticator.oath;

import java.security.GeneralSecurityException;

/**
 * HOTP code generation (RFC 4226): the 8-byte big-endian state, followed by the challenge if any,
 * is signed, then dynamically truncated to a number of passCodeLength digits. With the state
 * taken from TotpCounter this gives TOTP (RFC 6238).
 */
public class PasscodeGenerator {

    /** Computes the MAC of the message (HMAC-SHA1 with the account secret, see OathUtil). */
    public interface Signer {
        byte[] sign(byte[] data) throws GeneralSecurityException;
    }

    private final Signer signer;
    private final int codeLength;

    public PasscodeGenerator(Signer signer, int passCodeLength) {
        this.signer = signer;
        this.codeLength = passCodeLength;
    }

    public String generateResponseCode(long state) throws GeneralSecurityException {
        return generateResponseCode(state, null);
    }

    public String generateResponseCode(long state, byte[] challenge) throws GeneralSecurityException {
        int challengeLength = challenge == null ? 0 : challenge.length;
        byte[] message = new byte[8 + challengeLength];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) (state & 0xFF);
            state >>>= 8;
        }
        if (challengeLength > 0) {
            System.arraycopy(challenge, 0, message, 8, challengeLength);
        }

        byte[] hash = signer.sign(message);
        int offset = hash[hash.length - 1] & 0x0F;
        int truncated = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);

        long code = truncated % (long) Math.pow(10, codeLength);
        StringBuilder result = new StringBuilder(Long.toString(code));
        while (result.length() < codeLength) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
