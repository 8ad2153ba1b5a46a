/*
 * Generates one-time passcodes for accounts through a process-wide instance that getOtpProvider
 * creates with a 30-second interval and a TotpClock. getCurrentCode picks the moving factor: the
 * time step for TOTP, or the stored counter plus one for HOTP. computePin then signs it with the
 * HMAC-SHA1 signer built from the account's base32 secret, giving six digits, or nine when a
 * challenge is mixed in.
 */
package com.elrilix.evidianauthenticator.oath;

import android.content.Context;

import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class OtpProvider implements OtpSource {

    public static final int DEFAULT_INTERVAL=30;
    private static final int REFLECTIVE_PIN_LENGTH = 9;
    private static final int PIN_LENGTH = 6;

    private final TotpCounter mTotpCounter;
    private final TotpClock mTotpClock;
    private final Account account;
    static OtpSource instance=null;


    /**
     * Synchronized so that concurrent first calls create only one instance; the first caller's
     * context builds the clock, and later contexts are ignored.
     */
    public static synchronized OtpSource getOtpProvider(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new OtpProvider(DEFAULT_INTERVAL, null, new TotpClock(context));
        return instance;
    }

    @Override
    public String getNextCode(Account a) throws OtpSourceException {
        return getCurrentCode(a,null);
    }

    @Override
    public String respondToChallenge(Account a,String challenge) throws OtpSourceException {
        // Without a challenge the result equals getNextCode; a challenge is encoded as UTF-8
        // bytes.
        if (challenge==null) return getCurrentCode(a,null);

        try {
            return getCurrentCode(a,challenge.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public TotpCounter getTotpCounter() {
        return mTotpCounter;
    }

    @Override
    public TotpClock getTotpClock() {
        return mTotpClock;
    }



    private String getCurrentCode(Account a,byte[] challenge) throws OtpSourceException {
        if (a==null) throw new OtpSourceException("No account");

        // Account types other than TOTP and HOTP sign state 0.
        long otp_state=0L;

        // type 5 is TOTP, type 3 is HOTP
        if (a.type== Account.AUTHTYPE_TOTP) {
                otp_state = mTotpCounter.getValueAtTime(MainUtil.millisToSeconds(mTotpClock.currentTimeMillis()));
            } else if (a.type == Account.AUTHTYPE_HOTP) {
            // The account's counter is not changed here, so calling again before it is advanced
            // gives the same code; a counter of 4 signs state 5.
            otp_state=a.counter+1; //move from current counter
        }

        return computePin(a.secret, otp_state,challenge);
    }

    public OtpProvider(int interval,Account a, TotpClock clock) {
        account=a;
        mTotpCounter = new TotpCounter(interval);
        mTotpClock = clock;
    }

    private String computePin(final String secret, final long otp_state,byte[] challenge)
            throws OtpSourceException {
        // A null or empty secret is rejected before any key is built.
        if (secret == null || secret.length() == 0) {
            throw new OtpSourceException("Null or empty secret");
        }

        try {
            PasscodeGenerator.Signer signer = OathUtil.getSigningOracle(secret);
            PasscodeGenerator pcg = new PasscodeGenerator(signer,
                        challenge==null ? PIN_LENGTH : REFLECTIVE_PIN_LENGTH);
            return challenge==null
                    ? pcg.generateResponseCode(otp_state) : pcg.generateResponseCode(otp_state, challenge);

        } catch (GeneralSecurityException e) {
            // Crypto errors are rethrown as OtpSourceException with the original cause attached.
            throw new OtpSourceException("Crypto failure", e);
        }
    }
}
