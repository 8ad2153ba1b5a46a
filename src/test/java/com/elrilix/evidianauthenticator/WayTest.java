/*
 * Starts a WAY request on the replacement server, opens its link in the app and waits for the
 * app's answer to reach the server. With one enrolled push account, the request is approved at
 * once under that user. With two, a username chooser appears and is answered by clicking the row
 * with the user's name. An unknown request id ends with the server's error.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.SelectUsernameDialogFragment;

import org.junit.Test;

import authserver.AuthServer;

public class WayTest extends ServerDriver {

    @Test
    public void wayLinkIsApprovedWithTheOnePushAccount() {
        enrol(firstLaunch(), "alice");
        AuthServer.Way way = server.startWay("alice");
        Activity main = open(way.link());
        // The answer is sent in the background; the wait ends once the server's state leaves
        // PENDING and a dialog is up.
        await("the WAY answer", () -> !AuthServer.PENDING.equals(way.state) && dialog(main) != null);
        assertEquals(AuthServer.ACCEPTED, way.state);
        assertEquals("alice", way.username);
        assertEquals(main.getString(R.string.network_way_success), dialog(main).getString("message"));
        // opened by a link: the screen closes once the approval is sent
        assertTrue(main.isFinishing());
    }

    @Test
    public void wayLinkThatTheServerRefusesEndsWithItsError() {
        enrol(firstLaunch(), "alice");
        // The link names a WAY id the server never created.
        Activity main = open(AuthServer.SCHEME + "way/?wayid=unknown");
        String error = main.getString(R.string.ERROR_MOBILE_WAY_NOT_FOUND);
        await("the WAY error", () -> main.isFinishing() && dialog(main) != null && error.equals(dialog(main).getString("message2")));
    }

    @Test
    public void severalPushAccountsAskForTheUsername() {
        AuthenticatorActivity first = firstLaunch();
        enrol(first, "alice");
        enrol(first, "bob");
        AuthServer.Way way = server.startWay("bob");
        Activity main = open(way.link());
        DialogFragment chooser = (DialogFragment) main.getFragmentManager().findFragmentByTag(SelectUsernameDialogFragment.TAG);
        // The chooser's rows are found by their text in the dialog's view tree.
        click(chooser.getDialog().getWindow().getDecorView(), "bob");
        await("the WAY answer", () -> !AuthServer.PENDING.equals(way.state));
        assertEquals(AuthServer.ACCEPTED, way.state);
        assertEquals("bob", way.username);
    }

    /**
     * Searches depth-first for a TextView whose text equals the given one and clicks its parent;
     * if performClick returns false, the search goes on to later matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return ((View) view.getParent()).performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
