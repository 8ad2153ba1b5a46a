/*
 * Opens the settings screen from the drawer of an unlocked app and checks that changes are kept
 * once the screen is left through its home button. Switch values are read back from the
 * "AuthenticatorActivity" preferences and through the messaging service and the security summary.
 * Ringtone choices come back through a stubbed picker result, and cleanup and delete actions are
 * checked in the model manager's tables. Other cases cover saved last-good times, the PIN change,
 * and the screen closing when the BC provider is missing.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.SettingsSaved;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.services.NotificationMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The settings screen (drawer → Settings): saved on leaving, read back where the app uses them. */
public class SettingsTest extends AppDriver {

    /**
     * The unlocked main screen, made on first use and reused when a test opens the settings twice.
     */
    private Activity main;

    private Activity settings() {
        // Unlocking with a new PIN happens once per test instance; a second call goes straight to
        // the drawer.
        if (main == null) main = unlockedWithNewPin("1234");
        drawer(main, R.id.nav_settings);
        return follow(main);
    }

    private void leave(Activity pref) {
        // The action bar's home button leaves the screen, which is where the tests expect the
        // settings to be saved.
        shadowOf(pref).clickMenuItem(android.R.id.home);
        assertTrue(pref.isFinishing());
    }

    @Test
    public void switchesAreSavedOnLeavingAndReadByTheServiceAndTheSummary() {
        Activity pref = settings();
        int[] ids = {R.id.pref_silent_auth_switch, R.id.pref_vibrate_auth_switch, R.id.pref_auth_notif_auto_open_switch,
                R.id.pref_auth_decline_pending_auth_switch, R.id.pref_silent_iam_switch, R.id.pref_vibrate_iam_switch,
                R.id.pref_iam_notif_auto_open_switch, R.id.pref_graceperiod_switch};
        String[] keys = {"prefSilentAuth", "prefAuthVibrate", "prefAuthAutoOpen", "prefAuthAutodeclinePending",
                "prefSilentIAM", "prefIAMVibrate", "prefIAMAutoOpen", "prefUseGracePeriod"};
        // Each switch is clicked once from whatever state it starts in, so the expected saved
        // value is the opposite of the recorded one.
        boolean[] was = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            CompoundButton button = pref.findViewById(ids[i]);
            was[i] = button.isChecked();
            button.performClick();
        }
        // After the clicks, both ringtone fields are hidden.
        assertEquals(View.GONE, pref.findViewById(R.id.pref_auth_ringtone_field).getVisibility());
        assertEquals(View.GONE, pref.findViewById(R.id.pref_iam_ringtone_field).getVisibility());
        leave(pref);
        SharedPreferences prefs = context.getSharedPreferences("AuthenticatorActivity", Context.MODE_PRIVATE);
        for (int i = 0; i < ids.length; i++) {
            // The default given to getBoolean is the old value, so a key that was never written
            // fails the check as well.
            assertEquals(keys[i], !was[i], prefs.getBoolean(keys[i], was[i]));
        }

        NotificationMessagingService service = Robolectric.buildService(NotificationMessagingService.class).create().get();
        Map<String, String> push = new HashMap<>();
        push.put("msg", "Sign in?");
        push.put("type", "0");
        // A type "0" push is built by hand and handed straight to onMessageReceived; with the
        // switches changed, its notification gets default priority.
        service.onMessageReceived(new RemoteMessage(push));
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(Notification.PRIORITY_DEFAULT, shown.priority);
        DeviceSecuritySummary summary = new DeviceSecuritySummary(AuthenticatorContext.getInstance(), main, new ModelManager(main));
        // With the grace period switch flipped, the summary computes a grace delay of 2 * 60 *
        // 1000 = 120000 ms.
        assertEquals(2 * 60 * 1000L, summary.getCurrentComputedDelaiGrace());
    }

    @Test
    public void alarmCycleOpensThePickerAndBothPickersShowTheTitleCut() {
        Activity pref = settings();
        TextView auth = pref.findViewById(R.id.pref_auth_ringtone_field);
        View sound = pref.findViewById(R.id.pref_sound);
        // The sound button cycles the auth ringtone field: alarm 1, then alarm 2, then after two
        // more clicks the default value, and one more click opens the ringtone picker.
        assertEquals(pref.getString(R.string.pref_alarm1), auth.getText().toString());
        sound.performClick();
        assertEquals(pref.getString(R.string.pref_alarm2), auth.getText().toString());
        sound.performClick();
        sound.performClick();
        assertEquals(pref.getString(R.string.pref_auth_notif_sound_default_value), auth.getText().toString());
        sound.performClick();
        String title = "A_ringtone_whose_file_name_is_longer_than_the_settings_field_shows";
        // The title is 66 characters long; the field shows its first 48 followed by "...", 51
        // characters in all.
        String cut = title.substring(0, 48) + "...";
        pick(pref, "file:///sdcard/Ringtones/" + title);
        assertEquals(cut, auth.getText().toString());
        // Tapping the IAM ringtone field opens the picker directly.
        pref.findViewById(R.id.pref_iam_ringtone_field).performClick();
        pick(pref, "file:///sdcard/Ringtones/Chime");
        leave(pref);

        // A second settings screen on the same main screen reads both choices back from what was
        // saved on leaving.
        pref = settings();
        assertEquals(cut, ((TextView) pref.findViewById(R.id.pref_auth_ringtone_field)).getText().toString());
        assertEquals("Chime", ((TextView) pref.findViewById(R.id.pref_iam_ringtone_field)).getText().toString());
    }

    /** Answers the ringtone picker the screen started with a sound that is on the device. */
    private void pick(Activity pref, String picked) {
        // The screen must have started the system ringtone picker; the result is then delivered
        // against that same intent.
        Intent started = shadowOf(pref).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.getAction());
        Uri uri = Uri.parse(picked);
        // The URI is registered with the media player shadow, with a duration of 1000 ms, so the
        // picked sound can be loaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(pref).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
    }

    @Test
    public void lastGoodFingerprintAndCardTimesOutliveTheSettingsReload() {
        SettingsSaved saved = new SettingsSaved("token", context);
        saved.setLastGoodBio(1714570200000L, context);
        saved.setLastGoodOtCard(1714570300000L, context);
        saved.setLastGoodMyID(1714570400000L, context);
        // A new SettingsSaved with the same first argument reloads the stored values, so the reads
        // below come from storage and not from the object that wrote them.
        saved = new SettingsSaved("token", context);
        assertEquals(1714570200000L, saved.getLastGoodBio());
        assertEquals(1714570300000L, saved.getLastGoodOtCard());
        assertEquals(1714570400000L, saved.getLastGoodMyID());
    }

    @Test
    public void cleanEventsOlderThanAMonthThenAWeek() {
        Activity pref = settings();
        ModelManager models = new ModelManager(context);
        // Events are dated 40, 10 and 1 days back: removing those older than a month leaves 2, and
        // then removing those older than a week leaves 1.
        for (int days : new int[]{40, 10, 1}) {
            Event event = new Event();
            // days * 24 * 3600 stays within int (40 days gives 3,456,000) before the
            // multiplication by 1000L widens it to long.
            event.eventDate = new Date(System.currentTimeMillis() - days * 24 * 3600 * 1000L);
            models.insertEvent(event);
        }
        pref.findViewById(R.id.pref_cleanup_remove_month_layout).performClick();
        // Each cleanup asks for confirmation, and the rows are gone only after confirm.
        confirm(pref);
        assertEquals(2, models.getAllEvents(context.getResources()).size());
        pref.findViewById(R.id.pref_cleanup_remove_week_layout).performClick();
        confirm(pref);
        assertEquals(1, models.getAllEvents(context.getResources()).size());
    }

    @Test
    public void deleteAllAccountsAndEventsShowsTheWelcomeAgain() {
        Activity pref = settings();
        ModelManager models = new ModelManager(context);
        // One account is imported and one event stored, so the delete has something to remove in
        // both tables.
        models.importJSONOATH("{\"accounts\":[{\"accountname\":\"alice\",\"issuer\":\"Acme\",\"secret\":\"JBFHX9CSUMMI2IFV\",\"type\":5}]}",
                false, context.getResources());
        models.insertEvent(new Event());
        pref.findViewById(R.id.pref_delete_account_layout).performClick();
        confirm(pref);
        assertEquals(Collections.emptyList(), models.getAllAccounts(context.getResources()));
        assertEquals(Collections.emptyList(), models.getAllEvents(context.getResources()));
        leave(pref);
        // With no account left, the next launch goes to the welcome screen again.
        assertTrue(launch() instanceof WelcomeActivity);
    }

    @Test
    public void settingsCloseWhenTheDeviceCannotCipher() {
        // With the provider named BC removed while the screen starts, the screen closes at once.
        withoutProvider("BC", () -> assertTrue(start(new Intent(context, PrefActivity.class)).isFinishing()));
    }

    @Test
    public void changeMasterPinThenTheOldOneNoLongerOpensTheApp() throws Exception {
        Activity pref = settings();
        // The PIN change asks for confirmation, then the current PIN, then the new PIN twice; no
        // PIN dialog remains after the second entry.
        pref.findViewById(R.id.pref_change_pin_layout).performClick();
        confirm(pref);
        enterPin(pinDialog(pref), "1234");
        enterPin(pinDialog(pref), "5678");
        enterPin(pinDialog(pref), "5678");
        assertNull(pinDialog(pref));
        leave(pref);

        // After a relaunch, the old PIN leaves the PIN dialog open and only the new one closes it.
        Activity again = relaunchLater();
        enterPin(pinDialog(again), "1234");
        assertNotNull(pinDialog(again));
        enterPin(pinDialog(again), "5678");
        assertNull(pinDialog(again));
    }
}
