/*
 * Drives the app's launch paths: the first run's welcome slides leading to creation of the master
 * PIN, a later run that asks for the PIN and imposes a wait after repeated wrong entries, and
 * PinDialogFragment used on its own, once with no handler or message and once with a handler that
 * must receive its cancel code exactly once. Waits are passed by idling the main looper for the
 * needed time.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The app's own classes are instrumented so that its clock is the host's, which the tests move on. */
@Config(instrumentedPackages = "com.elrilix.evidianauthenticator")
public class LaunchTest extends AppDriver {

    @Test
    public void firstLaunchShowsTheSlidesThenCreatesTheMasterPin() {
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        // The first launch must send exactly one broadcast, so a duplicate would fail this count.
        assertEquals(1, shadowOf(welcome.getApplication()).getBroadcastIntents().size());

        ViewPager pager = welcome.findViewById(R.id.view_pager);
        Button next = welcome.findViewById(R.id.btn_next);
        LinearLayout dots = welcome.findViewById(R.id.layoutDots);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Each dot's active colour is taken from the array at that page's index, so after one Next
        // the second dot must carry entry 1.
        int active = welcome.getResources().getIntArray(R.array.array_dot_active)[1];
        assertEquals(active, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        next.performClick();
        // On the last slide Next reads Start and Skip is hidden; the following click leaves the
        // welcome screen.
        assertEquals(welcome.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();

        Activity main = follow(welcome);
        assertTrue(main instanceof AuthenticatorActivity);
        PinDialogFragment pin = pinDialog(main);
        // Two digits are refused for length before any confirmation is asked.
        enterPin(pin, "12");
        TextView input = pin.getDialog().findViewById(R.id.kdb_input);
        assertEquals(main.getString(R.string.error_pin_length), String.valueOf(input.getError()));
        enterPin(pin, "1234");
        enterPin(pin, "4321");
        assertEquals(main.getString(R.string.error_pin_donotmatch), String.valueOf(input.getError()));
        // After the mismatch the first entry is kept and the confirmation is asked again, which is
        // why this 1234 closes the dialog instead of starting over.
        enterPin(pin, "1234");
        assertNull(pinDialog(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_start_account).getVisibility());
    }

    @Test
    public void laterLaunchAsksThePinAndWaitsAfterRepeatedWrongOnes() throws Exception {
        firstLaunch().finish();
        // Singletons are cleared so the next launch rebuilds its state from storage, and a minute
        // passes before it.
        clearSingletons();
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        Activity main = launch();
        assertTrue(main instanceof AuthenticatorActivity);
        PinDialogFragment pin = pinDialog(main);
        TextView input = pin.getDialog().findViewById(R.id.kdb_input);
        TextView message = pin.getDialog().findViewById(R.id.message);
        assertEquals(main.getString(R.string.pin_required), message.getText().toString());
        // Three wrong PINs each give the wrong-PIN error; the fourth entry, though correct, gets
        // the wait message instead, so the lockout starts after the third failure and refuses the
        // right PIN too.
        for (int i = 0; i < 3; i++) {
            enterPin(pin, "9999");
            assertEquals(main.getString(R.string.error_wrong_pin), String.valueOf(input.getError()));
        }
        enterPin(pin, "1234");
        String wait = main.getString(R.string.error_try_again_delay);
        // Only the text before the %s placeholder is compared, because the rest is the remaining
        // delay, which varies.
        assertTrue(message.getText().toString().startsWith(wait.substring(0, wait.indexOf("%s"))));
        // Idling 31 seconds outlasts the wait, after which the same PIN opens the app.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        enterPin(pin, "1234");
        assertNull(pinDialog(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_start_account).getVisibility());
    }

    @Test
    public void aPinDialogGivenNoMessageNorContextCountsWrongPinsAndWaitsThemOut() {
        AuthenticatorActivity main = firstLaunch();
        // A null handler and a null message, with the shared AuthenticatorContext attached
        // afterwards through the setter that returns the fragment.
        PinDialogFragment pin = PinDialogFragment.newInstance(null, PinDialogFragment.PIN_ASK_PIN, null, 0, 24, main)
                .setAuthenticatorContext(AuthenticatorContext.getInstance());
        pin.show(main.getFragmentManager(), "pin");
        // show only commits the fragment, so the looper is idled before getDialog can return the
        // dialog.
        ShadowLooper.idleMainLooper();
        TextView message = pin.getDialog().findViewById(R.id.message);
        // The fourth wrong entry brings the wait message, and after 31 seconds the message must be
        // cleared to an empty string.
        for (int i = 0; i < 4; i++)
            enterPin(pin, "9999");
        String wait = main.getString(R.string.error_try_again_delay);
        assertTrue(message.getText().toString().startsWith(wait.substring(0, wait.indexOf("%s"))));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals("", message.getText().toString());
    }

    @Test
    public void backOnThePinDialogSendsItsCancelActionOnce() {
        AuthenticatorActivity main = firstLaunch();
        List<Integer> sent = new ArrayList<>();
        // The handler records each message's what in arrival order, so a repeated cancel would
        // appear as a second element.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        };
        // 23 is the cancel code this handler is expected to receive.
        PinDialogFragment pin = PinDialogFragment.newInstance(handler, PinDialogFragment.PIN_ASK_PIN, "PIN?", 23, 24, main);
        pin.show(main.getFragmentManager(), "pin");
        ShadowLooper.idleMainLooper();
        // A full back press, down then up, must send code 23 once across both events, not once per
        // event.
        pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(23), sent);
    }
}
