/*
 * Robolectric tests of how messages queued on the replacement server reach the main screen. Each
 * test enrols "alice" through a scanned link, then queues server messages for her authid. One test
 * lets time pass so a request screen opens; the other triggers the list's refresh listener
 * directly and waits for the results.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.elrilix.evidianauthenticator.models.db.Event;

import org.junit.Test;

import java.time.Duration;

import authserver.AuthServer;

public class PendingMessagesTest extends ServerDriver {

    @Test
    public void pollAfterResumeOpensThePendingRequest() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.Enrolment alice = enrol(main, "alice");
        server.queuePushAuth(alice.authid, "Sign-in", "Sign in to the portal?", "");
        // Advances the main looper's clock 30 seconds, so delayed work the screen has posted runs
        // now instead of after real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Peeking leaves the started intent queued, so the next line can still take it with
        // getNextStartedActivity.
        await("the request screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PushAuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullToRefreshBringsANotificationAndADeletion() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.Enrolment alice = enrol(main, "alice");
        server.queueNotification(alice.authid, "Password", "Your password expires in 3 days", "");
        server.queueDeletion(alice.authid);
        pull(main);
        await("the deletion", () -> main.getModelManager().getAllAccountsByType(main.getResources(), 4).isEmpty());
        await("the notification", () -> main.getModelManager().getIntervalEvents(main.getResources(), 0, 10, 4).size() == 1);
        Event event = main.getModelManager().getIntervalEvents(main.getResources(), 0, 10, 4).get(0);
        // the server's date, written with a 24-hour clock
        assertTrue(Math.abs(event.eventDate.getTime() - System.currentTimeMillis()) < 60000);
        // The screen must show the same formatted date the stored event carries.
        await("the notifications list", () -> shows(main, event.eventDateFormatted));
    }

    /** Pulls the list down: the layout then calls its refresh listener (its spinner animation does not run here). */
    private void pull(AuthenticatorActivity main) {
        try {
            // Reads the support layout's private listener field by reflection, because the tests
            // send no touch gesture to trigger a refresh.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }
}
