/*
 * Contract for OTP generation: next code or challenge response per account, plus its clock and
 * counter.
 */
package com.elrilix.evidianauthenticator.oath;

import com.elrilix.evidianauthenticator.models.db.Account;

public interface OtpSource {
    String getNextCode(final Account account) throws OtpSourceException;
    String respondToChallenge(final Account account,String challenge) throws OtpSourceException;
    TotpClock getTotpClock();
    TotpCounter getTotpCounter();
}
