/*
 * Enrols a user on the test server in two ways, by opening the enrolment link after a first launch
 * and by scanning it on the main screen. Both cases end in assertEnrolled: the server must reach
 * its enrolled state, the success dialog must show, and exactly one type-4 account must carry the
 * server's authid, with its title on screen.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrilix.evidianauthenticator.models.db.Account;

import org.junit.Test;

import java.util.ArrayList;

import authserver.AuthServer;

public class EnrolmentTest extends ServerDriver {

    @Test
    public void enrolByLinkThroughSplash() {
        firstLaunch();
        AuthServer.Enrolment enrolment = server.createEnrolment("alice", "Alice Liddell", 1);
        assertEnrolled((AuthenticatorActivity) open(enrolment.link()), enrolment);
    }

    @Test
    public void enrolByScannedLinkWithATwoPartKey() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.Enrolment enrolment = server.createEnrolment("bob", "Bob", 2);
        scan(main, enrolment.link());
        assertEnrolled(main, enrolment);
    }

    private void assertEnrolled(AuthenticatorActivity main, AuthServer.Enrolment enrolment) {
        // The server's state is awaited before the dialog, and neither is asserted at once, so the
        // checks wait for the enrolment to finish instead of racing it.
        await("the server's enrolment", () -> AuthServer.ENROLLED.equals(enrolment.state));
        await("the success dialog", () -> dialog(main) != null);
        assertEquals(main.getString(R.string.network_enrol_success), dialog(main).getString("message"));
        // Only type-4 accounts are counted, and there must be exactly one, so an enrolment that
        // stored a second account would fail here.
        ArrayList<Account> accounts = main.getModelManager().getAllAccountsByType(main.getResources(), 4);
        assertEquals(1, accounts.size());
        assertEquals(enrolment.authid, accounts.get(0).authid);
        assertTrue(shows(main, main.getString(R.string.account_authenticator_title, enrolment.userId)));
    }
}
