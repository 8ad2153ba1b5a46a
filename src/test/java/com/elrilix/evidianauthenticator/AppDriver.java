package com.elrilix.evidianauthenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.DatabaseService;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.oath.OathIssuerIcons;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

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

    /** First launch as a user goes through it: Skip on the welcome, master PIN "1234" twice. */
    protected AuthenticatorActivity firstLaunch() {
        return (AuthenticatorActivity) unlockedWithNewPin("1234");
    }

    /** The texts a view shows, joined by new lines. */
    protected static String texts(android.view.View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    /** Hands the finished activity's result to the one that started it, as the host does. */
    protected void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(200);
    }

    /** Runs the main looper for the given time (the list loads after 80 ms, the TOTP task ticks). */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores an OTP account (type 5 TOTP, 3 HOTP) with the key JBSWY3DPEHPK3PXP. */
    protected void insertOtp(long type, String issuer, String user, long counter) {
        Account account = new Account();
        account.type = type;
        account.issuer = account.serverName = issuer;
        account.accountName = account.mUserID = user;
        account.secret = "JBSWY3DPEHPK3PXP";
        account.counter = counter;
        ModelManager db = new ModelManager(context);
        db.insertAccount(account);
        db.close();
    }

    /** The stored accounts, newest first. */
    protected List<Account> accounts() {
        ModelManager db = new ModelManager(context);
        List<Account> accounts = db.getAllAccounts(null);
        db.close();
        return accounts;
    }

    /** Lets time pass on the main looper until the condition holds; network answers arrive from other threads. */
    protected void await(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The arguments (title, message, message2) of the newest message dialog, or null. */
    protected android.os.Bundle dialog(Activity activity) {
        android.app.Fragment f = activity.getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        return f instanceof MessageDialogFragment && f.isAdded() ? f.getArguments() : null;
    }

    /** Whether a shown view of the activity has a text that contains the given one. */
    protected boolean shows(Activity activity, String text) {
        ShadowLooper.idleMainLooper();
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(android.view.View view, String text) {
        if (!view.isShown())
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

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

    /** Presses OK on the shown dialog. */
    protected void confirm(Activity activity) {
        shownDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shownDialog(activity);
    }

    /** Relaunches the app as after a pause longer than the PIN grace period. */
    protected Activity relaunchLater() throws Exception {
        context.getSharedPreferences("ElrilixAuthenticatorPref", 0).edit().putLong("lastGoodPin", 0).commit();
        clearSingletons();
        return launch();
    }

    /** Runs the steps on a device whose security providers lack the named one. */
    protected void withoutProvider(String name, Runnable steps) {
        java.security.Provider provider = java.security.Security.getProvider(name);
        int position = java.util.Arrays.asList(java.security.Security.getProviders()).indexOf(provider) + 1;
        java.security.Security.removeProvider(name);
        try {
            steps.run();
        } finally {
            java.security.Security.insertProviderAt(provider, position);
        }
    }
}
