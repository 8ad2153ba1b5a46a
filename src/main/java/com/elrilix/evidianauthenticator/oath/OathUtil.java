package com.elrilix.evidianauthenticator.oath;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OathUtil {

    /**
     * provides a cypher to generate the OATH code based on the secret key
     *
     */

    static PasscodeGenerator.Signer getSigningOracle(String secret) {
        // Returns null instead of throwing when the secret is not valid Base32 or the key is
        // refused. oathParseSecret relies on this to reject secrets. Each call builds its own Mac,
        // so the returned signers share no state.
        try {
            byte[] keyBytes = decodeKey(secret);
            final Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));
            // Clients can only compute signatures, not change the key.
            return new PasscodeGenerator.Signer() {
                @Override
                public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };
        } catch (Base32String.DecodingException error) {
            Log.e("AUTHENTICATOR", error.getMessage()); return null;
        } catch (NoSuchAlgorithmException error) {
            Log.e("AUTHENTICATOR", error.getMessage()); return null;
        } catch (InvalidKeyException error) {
            Log.e("AUTHENTICATOR", error.getMessage()); return null;
        }
    }

    /**
     * decode base32 encoded secret key
     *
     */

    private static byte[] decodeKey(String secret) throws Base32String.DecodingException {
            return Base32String.decode(secret);
    }

    /**
     * Store the computed OTP Pin in Account Object
     *
     */

    public static String computeAndStoreAccountOTPPin(Context context, Account account, boolean generatenext)
                                                    throws OtpSourceException {

        // A null account gets the empty-pin placeholder and nothing is modified.
        String otppin=context.getString(R.string.empty_otppin);

        if (account==null) return otppin;

        // The pin is reset first, so an HOTP account not asked for a new code ends up with the
        // empty placeholder.
        account.currentotppin=context.getString(R.string.empty_otppin);
        account.hotpCodeGenerationAllowed=true;


        // HOTP (type 3) codes are only generated on request
        if (account.type!=Account.AUTHTYPE_HOTP || generatenext) {

            OtpSource otpProvider=OtpProvider.getOtpProvider(context);
            account.currentotppin=otpProvider.getNextCode(account);
            account.hotpCodeGenerationAllowed=true;

        }

        account.currentotppin= MainUtil.formatOTPPin(account.currentotppin);

        return account.currentotppin;
    }

    public static Account oathParseSecret(Uri uri)
    {
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase();
        String path = uri.getPath();
        String authority = uri.getAuthority();
        Account account = new Account();

        if (!"otpauth".equals(scheme)) {
            Log.e("AUTHENTICATOR", "oathParseSecret : Invalid or missing scheme in uri");return null;
        }

        if ("totp".equals(authority)) {
            account.type = Account.AUTHTYPE_TOTP;
            account.counter = 0;
        } else if ("hotp".equals(authority)) {
            account.type = Account.AUTHTYPE_HOTP;
            // An absent counter starts at 0, and a non-numeric one rejects the whole URI.
            String counter = uri.getQueryParameter("counter");
            if (counter != null) {
                try {
                    account.counter = Integer.parseInt(counter);
                } catch (NumberFormatException e) {
                    Log.e("AUTHENTICATOR", "oathParseSecret: Invalid counter in uri"); return null;
                }
            } else {
                account.counter = 0;
            }
        } else {
            Log.e("AUTHENTICATOR", "oathParseSecret: Invalid or missing authority in uri");return null;
        }

        account.accountName=account.mUserID = validateAndGetUserInPath(path);
        if (account.accountName==null) {
            Log.e("AUTHENTICATOR", "oathParseSecret: Missing user id in uri"); return null;
        }

        // An absent or empty digits value leaves the Account default in place, and a non-numeric
        // one rejects the whole URI.
        String digits = uri.getQueryParameter("digits");
        if (digits != null && (!digits.equals(""))) {
            try {
                account.digits=Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                Log.e("AUTHENTICATOR", "oathParseSecret: Invalid digits in uri"); return null;
            }
        }

        account.issuer = uri.getQueryParameter("issuer");
        account.secret = uri.getQueryParameter("secret");
        if (account.secret == null || account.secret.length() == 0) {
            Log.e("AUTHENTICATOR", "oathParseSecret: Secret key not found in URI"); return null;
        }

        // The secret is validated by building a signer, which is then discarded.
        if (OathUtil.getSigningOracle(account.secret)==null) {
            Log.e("AUTHENTICATOR", "oathParseSecret: Invalid secret key"); return null;
        }

        return account;
    }

    /**
     * If the given path is a well-formed URI path component, returns the path with the leading '/'
     * removed. Otherwise, returns {@code null}.
     *
     * @param path URI path component, starting with '/'
     *
     * @return path without the leading '/' or {@code null} if the path is malformed.
     */

    private static String validateAndGetUserInPath(String path) {
        // For example, "/ alice " gives "alice", while "/" or "/  " gives null. A path such as
        // "/Issuer:alice" is kept whole.
        if ((path == null) || (!path.startsWith("/"))) {
            // Path must start with '/' (even if there is no issuer)
            return null;
        }
        String userId = path.substring(1);

        // no leading or trailing whitespace
        userId = userId.trim();
        return (userId.length() == 0) ? null : userId;
    }

}
