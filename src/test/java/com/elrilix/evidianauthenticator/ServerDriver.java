package com.elrilix.evidianauthenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.net.NetManagerURL;
import com.elrilix.evidianauthenticator.services.NotificationMessagingService;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import authserver.AuthServer;

/**
 * Runs the jobs that talk to the authentication server against the replacement server, started
 * on a free port of 127.0.0.1 for each test and named to the app through the server setting.
 */
public abstract class ServerDriver extends AppDriver {

    protected AuthServer server;

    @Before
    public void startServer() throws Exception {
        // the screens of earlier tests are never stopped: their push receivers go with the manager
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = new AuthServer(0).start();
        System.setProperty(NetManagerURL.SERVER_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(NetManagerURL.SERVER_PROPERTY);
        server.stop();
    }

    /** Opens a link as the browser does (a VIEW intent resolved to the app), with the PIN if asked. */
    protected Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
        ActivityInfo target = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Activity activity = start(intent.setClassName(target.packageName, target.name));
        PinDialogFragment pin = pinDialog(activity);
        if (pin != null)
            enterPin(pin, "1234");
        // without the PIN, the unlocked screen goes on 180 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /** Hands a scanned text to the activity as zxing's IntentIntegrator returns it. */
    protected void scan(AuthenticatorActivity main, String text) {
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
        ShadowLooper.idleMainLooper();
    }

    /** Presses OK on the newest message dialog. */
    protected void pressOk(Activity activity) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Enrols a device of the user by a scanned link and closes the success dialog. */
    protected AuthServer.Enrolment enrol(AuthenticatorActivity main, String user) {
        AuthServer.Enrolment enrolment = server.createEnrolment(user, user, 1);
        scan(main, enrolment.link());
        await("the enrolment", () -> AuthServer.ENROLLED.equals(enrolment.state) && dialog(main) != null);
        pressOk(main);
        return enrolment;
    }

    /** Hands a push's data to the app's messaging service as FCM does. */
    protected void deliver(Map<String, String> payload) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, NotificationMessagingService.class);
        payload.forEach(intent::putExtra);
        Robolectric.buildService(NotificationMessagingService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }
}
