package com.elrilix.evidianauthenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.models.DatabaseService;
import com.elrilix.evidianauthenticator.oath.OathIssuerIcons;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Runs the app as its host would for the job tests: launches activities from their intents,
 * follows the ones the app starts, and presses keys on the PIN dialog. The app keeps singletons
 * in static fields, which outlive a test in Robolectric's sandbox; they are cleared before each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearSingletons() throws Exception {
        clear(AuthenticatorActivity.class, "instance");
        clear(AuthenticatorContext.class, "authenticatorContext");
        clear(AuthenticatorContext.class, "mContext");
        clear(DatabaseService.class, "mInstance");
        clear(com.elrilix.evidianauthenticator.oath.OtpProvider.class, "instance");
        OathIssuerIcons.instance = null;
        AuthenticatorActivity.IsClosingActivities = false;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the app from the launcher intent of its manifest and follows it. */
    protected Activity launch() {
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity the intent names, then each activity it starts in turn. */
    protected Activity start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return follow(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Follows the activities the given one starts; returns the last. */
    protected Activity follow(Activity activity) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : start(next);
    }

    protected PinDialogFragment pinDialog(Activity activity) {
        ShadowLooper.idleMainLooper();
        return (PinDialogFragment) activity.getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
    }

    /** Clears the input, presses the keys that show the PIN's digits (their order is shuffled), then OK. */
    protected void enterPin(PinDialogFragment pin, String digits) {
        AlertDialog dialog = (AlertDialog) pin.getDialog();
        dialog.findViewById(R.id.kbd_delete).performClick();
        for (char digit : digits.toCharArray()) {
            for (int key : KEYS) {
                TextView view = dialog.findViewById(key);
                if (view.getText().toString().equals(String.valueOf(digit))) {
                    view.performClick();
                    break;
                }
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static final int[] KEYS = {R.id.kbd_0, R.id.kbd_1, R.id.kbd_2, R.id.kbd_3, R.id.kbd_4,
            R.id.kbd_5, R.id.kbd_6, R.id.kbd_7, R.id.kbd_8, R.id.kbd_9};

    /** Launches the app, skips the welcome slides and creates the master PIN; returns the accounts screen. */
    protected Activity unlockedWithNewPin(String digits) {
        Activity welcome = launch();
        welcome.findViewById(R.id.btn_skip).performClick();
        Activity main = follow(welcome);
        enterPin(pinDialog(main), digits);
        enterPin(pinDialog(main), digits);
        return main;
    }

    /** Taps an item of the main screen's drawer. */
    protected void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last under the app's dialog tag, or null. */
    protected AlertDialog shownDialog(Activity activity) {
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment shown = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    /** Relaunches the app as after a pause longer than the PIN grace period. */
    protected Activity relaunchLater() throws Exception {
        context.getSharedPreferences("ElrilixAuthenticatorPref", 0).edit().putLong("lastGoodPin", 0).commit();
        clearSingletons();
        return launch();
    }
}
