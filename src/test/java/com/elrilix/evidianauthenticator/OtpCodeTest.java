/*
 * Checks OtpProvider's 6-digit codes against the published HOTP and TOTP vectors with SHA-1,
 * building accounts directly with no database or screens.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;

import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.oath.OtpProvider;
import com.elrilix.evidianauthenticator.oath.TotpClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The codes of the published vectors (RFC 4226 appendix D, RFC 6238 appendix B with SHA-1), 6 digits. */
@RunWith(RobolectricTestRunner.class)
public class OtpCodeTest {

    /** Base32 of the RFCs' ASCII secret "12345678901234567890". */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void hotpCodesFollowRfc4226FromTheCounterAfterTheStoredOne() throws Exception {
        // rfc4226[i] is the code for counter i; getNextCode on a stored counter c yields the code
        // for c + 1, so counters 0 to 8 check entries 1 to 9.
        String[] rfc4226 = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        Account account = account(3);
        // HOTP needs no clock here, so null is passed for it.
        OtpProvider provider = new OtpProvider(OtpProvider.DEFAULT_INTERVAL, null, null);
        for (int counter = 0; counter < 9; counter++) {
            account.counter = counter;
            assertEquals(rfc4226[counter + 1], provider.getNextCode(account));
        }
    }

    @Test
    public void totpCodesFollowRfc6238() throws Exception {
        // Each time in seconds pairs with the code at the same index; with a 30 s step, 59 s falls
        // in step 1, which is why its code equals rfc4226[1].
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] rfc6238 = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < seconds.length; i++) {
            final long millis = seconds[i] * 1000;
            // A fresh provider per vector, its clock fixed at that instant in milliseconds.
            OtpProvider provider = new OtpProvider(OtpProvider.DEFAULT_INTERVAL, null, new TotpClock(null) {
                @Override
                public long currentTimeMillis() {
                    return millis;
                }
            });
            assertEquals(rfc6238[i], provider.getNextCode(account(5)));
        }
    }

    /**
     * Type 3 is checked against HOTP vectors and type 5 against TOTP ones.
     */
    private static Account account(long type) {
        Account account = new Account();
        account.type = type;
        account.secret = SECRET;
        return account;
    }
}
