/*
 * Drives the push sign-in flow end to end against the replacement server from ServerDriver: a user
 * is enrolled by scan, the server queues a push for that enrolment, and deliver hands its data to
 * the messaging service. Whether the app is in front decides the path. In front, the push opens
 * PushAuthActivity and no notification is posted. After leave, notification 1 is posted, or, with
 * the auto-open preference, the request screen is started directly. Each test then checks the
 * server's recorded answer and the event and push message stored under the push's token.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrilix.evidianauthenticator.models.db.Event;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.util.Map;

import authserver.AuthServer;

public class PushTest extends ServerDriver {

    /**
     * The tests look up notification id 1 through this manager's shadow and expect every push in
     * them to use that id.
     */
    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The user leaves the app: the screen is stopped. */
    private void leave(Activity main) {
        // Pause comes before stop as in a real exit; with the screen stopped, a delivered push is
        // shown as a notification or auto-opened instead of opening the request screen at once.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
    }

    @Test
    public void pushIsStoredNotifiedAndReachesTheRunningApp() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.Enrolment alice = enrol(main, "alice");
        Map<String, String> push = server.queuePushAuth(alice.authid, "Sign-in", "Sign in to the portal?", "");
        deliver(push);

        // The push is stored before anything is shown: its message is found by the token the
        // server put in the payload, and it carries alice's authid.
        assertEquals(alice.authid, main.getModelManager().getPushMsgByToken(main.getResources(), push.get("token")).authid);
        // the screen that opens takes the place of the notification
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals(PushAuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheNotificationThenAcceptSendsTheAuthCode() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.Enrolment alice = enrol(main, "alice");
        leave(main);
        Map<String, String> push = server.queuePushAuth(alice.authid, "Sign-in", "Sign in to the portal?", "");
        deliver(push);
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(R.layout.custom_notification_more_than2, notification.contentView.getLayoutId());
        assertEquals(Notification.PRIORITY_MAX, notification.priority);
        // Tapping goes through SplashActivity rather than straight to the request screen; start
        // follows that hop, so the activity it returns is PushAuthActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        Activity pushAuth = start(tap);
        assertTrue(pushAuth instanceof PushAuthActivity);
        // the certificate warning (plain http) is the main screen's: no dialog covers Accept and Decline
        assertNull(dialog(pushAuth));
        // Accept stays disabled until the request's details are loaded, so the test waits for it
        // before reading the screen.
        await("the request", () -> pushAuth.findViewById(R.id.pushauth_accept).isEnabled());
        assertTrue(shows(pushAuth, "alice"));

        // The last good PIN time is reset to 0 before Accept, and the step after the click expects
        // a PIN dialog.
        AuthenticatorContext.getInstance().getSettingsSaved().setLastGoodPin(0, context);
        pushAuth.findViewById(R.id.pushauth_accept).performClick();
        enterPin(pinDialog(pushAuth), "1234");
        await("the answer", () -> pushAuth.isFinishing());
        // An accepted answer leaves three traces: the server's state for the token, a successful
        // event, and no push message left stored under the token.
        assertEquals(AuthServer.ACCEPTED, server.message(push.get("token")).state);
        Event event = main.getModelManager().getAuthEventByToken(main.getResources(), push.get("token"));
        assertTrue(event.issuccess);
        assertNull(main.getModelManager().getPushMsgByToken(main.getResources(), push.get("token")));
    }

    @Test
    public void autoOpenedRequestDeclined() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.Enrolment alice = enrol(main, "alice");
        // prefAuthAutoOpen is written with commit, which writes synchronously, so it is in place
        // before the push arrives and the stopped app starts the request screen without a tap.
        context.getSharedPreferences("AuthenticatorActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("prefAuthAutoOpen", true).commit();
        leave(main);
        Map<String, String> push = server.queuePushAuth(alice.authid, "Sign-in", "Sign in to the portal?", "");
        deliver(push);
        // The request screen is started by the application, not by the stopped main screen, so it
        // is read from the application's shadow.
        Activity pushAuth = start(shadowOf(main.getApplication()).getNextStartedActivity());
        await("the request", () -> pushAuth.findViewById(R.id.pushauth_decline).isEnabled());
        pushAuth.findViewById(R.id.pushauth_decline).performClick();
        // The refusal is sent in the background, so the test polls the server's state rather than
        // checking it right after the click.
        await("the refusal", () -> AuthServer.DECLINED.equals(server.message(push.get("token")).state));
        assertTrue(pushAuth.isFinishing());
        // A declined request is still logged, as an event whose issuccess is false.
        assertFalse(main.getModelManager().getAuthEventByToken(main.getResources(), push.get("token")).issuccess);
    }
}
