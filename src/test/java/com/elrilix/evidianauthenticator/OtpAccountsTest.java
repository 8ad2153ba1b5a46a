/*
 * Exercises the account flows of the main screen through Robolectric: adding a key by hand with
 * its validation, filling the add form from a scanned or linked otpauth URI, editing a row, and
 * the codes the list shows as time passes or as the HOTP counter advances. Scans are simulated by
 * catching the intent for ScanCaptureActivity and posting its result back the way zxing's capture
 * screen would. sheetAction reaches the add buttons through the sheet behind the floating action
 * button. In these tests an account of type 5 is TOTP and type 3 is HOTP.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.FabDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.oath.OtpProvider;
import com.elrilix.evidianauthenticator.oath.TotpClock;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class OtpAccountsTest extends AppDriver {

    /**
     * A valid sixteen-character base32 secret; the tests compare it against shorter or altered
     * variants.
     */
    private static final String KEY = "JBSWY3DPEHPK3PXP";
    /**
     * A TOTP link with issuer, used both as an ACTION_VIEW data URI and as a scanned result.
     */
    private static final String LINK = "otpauth://totp/carol?secret=" + KEY + "&issuer=Example";

    @Test
    public void addByHandChecksTheKeyThenListsTheAccountWithItsCode() {
        AuthenticatorActivity main = firstLaunch();
        sheetAction(main, R.id.btn_enter_key);
        Activity add = follow(main);
        AutoCompleteTextView issuer = add.findViewById(R.id.otp_key_issuer);
        EditText key = add.findViewById(R.id.otp_key_value);
        View ok = add.findViewById(R.id.btn_ok_otp);
        issuer.setText("GitHub");
        // Calls the suggestion listener directly, as if the first dropdown item were picked, so
        // the issuer's help link becomes available to the open button.
        issuer.getOnItemClickListener().onItemClick(null, null, 0, 0);
        add.findViewById(R.id.issuer_url_open).performClick();
        assertEquals("https://help.github.com/articles/about-two-factor-authentication",
                shadowOf(add).getNextStartedActivity().getDataString());
        ((EditText) add.findViewById(R.id.otp_key_username)).setText("alice");
        ok.performClick();
        // An empty key is refused as too short when OK is pressed.
        assertEquals(add.getString(R.string.otp_key_too_short), String.valueOf(key.getError()));
        key.setText("JBSWY3DP1");
        // '1' is outside the base32 alphabet; the error changes on the text change itself, without
        // pressing OK.
        assertEquals(add.getString(R.string.otp_key_bad_character), String.valueOf(key.getError()));
        key.setText("JBSWY3DPEHPK3PX");
        ok.performClick();
        // Fifteen valid characters are still too short; the sixteen-character KEY is accepted and
        // the screen finishes.
        assertEquals(add.getString(R.string.otp_key_too_short), String.valueOf(key.getError()));
        key.setText(KEY);
        ok.performClick();
        assertTrue(add.isFinishing());

        Account saved = accounts().get(0);
        assertEquals("GitHub", saved.issuer);
        // A hand-entered key is saved as type 5, and the event log gets a comment naming the user.
        assertEquals(5L, saved.type);
        ModelManager db = new ModelManager(context);
        assertEquals(add.getString(R.string.otp_key_manual_insert_comment, "alice"), db.getAllEvents(null).get(0).comment);
        db.close();
        returnTo(main, add);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The first account sits at child 1 of the recycler view; its code is shown as two groups
        // of three digits.
        TextView code = list.getChildAt(1).findViewById(R.id.account_oath_code);
        assertTrue(code.getText().toString().matches("\\d{3} \\d{3}"));
    }

    @Test
    public void scannedCodeFillsTheFormAndABadCodeIsRefused() {
        AuthenticatorActivity main = firstLaunch();
        main.findViewById(R.id.btn_scan2).performClick();
        // A secret of "1" gives the bad QR code toast.
        Activity add = scanResult(main, "otpauth://totp/bob?secret=1");
        assertEquals(add.getString(R.string.otp_code_error_bad_qrcode), ShadowToast.getTextOfLatestToast());

        sheetAction(main, R.id.btn_scan);
        // An HOTP URI fills the issuer and hides the key field, since the secret came from the
        // code; the counter 5 is stored as given.
        add = scanResult(main, "otpauth://hotp/bob?secret=" + KEY + "&issuer=Example&counter=5");
        assertEquals("Example", ((TextView) add.findViewById(R.id.otp_key_issuer)).getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.otp_key_value).getVisibility());
        add.findViewById(R.id.btn_ok_otp).performClick();
        Account saved = accounts().get(0);
        assertEquals(3L, saved.type);
        assertEquals(KEY, saved.secret);
        assertEquals(5L, saved.counter);
    }

    @Test
    public void scannedCodeWithNonNumericDigitsIsRefused() {
        AuthenticatorActivity main = firstLaunch();
        main.findViewById(R.id.btn_scan2).performClick();
        // A digits value that is not a number is refused like any other bad code.
        Activity add = scanResult(main, "otpauth://totp/bob?secret=" + KEY + "&digits=six");
        assertEquals(add.getString(R.string.otp_code_error_bad_qrcode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkOrShortcutScanOpensTheFilledForm() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        // The activity that resolves the link is named explicitly, so start launches it directly
        // with the link as data.
        link.setClassName(context, context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity main = start(link);
        // The PIN dialog is answered twice before the link's add form appears.
        enterPin(pinDialog(main), "1234");
        enterPin(pinDialog(main), "1234");
        Activity add = follow(main);
        assertEquals("carol", ((TextView) add.findViewById(R.id.otp_key_username)).getText().toString());

        // The first broadcast the app sent carries a launcher shortcut; its intent opens
        // SplashScanActivity, which goes straight to the scanner and forwards the scanned text to
        // the main screen as AUTHENTICATOR.EXTRA_URL.
        Intent shortcut = shadowOf(main.getApplication()).getBroadcastIntents().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Activity splashScan = Robolectric.buildActivity(SplashScanActivity.class, shortcut).setup().get();
        Intent scan = shadowOf(splashScan).getNextStartedActivity();
        assertEquals(ScanCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(splashScan).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, LINK));
        Intent next = shadowOf(splashScan).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LINK, next.getStringExtra("AUTHENTICATOR.EXTRA_URL"));
        // No log line from the whole test may contain the secret.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(KEY));
    }

    @Test
    public void tappingARowEditsTheAccount() {
        insertOtp(5, "Example", "carol", 0);
        AuthenticatorActivity main = firstLaunch();
        // Lets the list load the inserted account before its rows are read.
        idle(200);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.getChildAt(1).performClick();
        Activity edit = follow(main);
        assertEquals(edit.getString(R.string.edit_otp_key), ((TextView) edit.findViewById(R.id.add_key_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.otp_key_username)).setText("dave");
        edit.findViewById(R.id.btn_ok_otp).performClick();
        List<Account> accounts = accounts();
        // Saving an edited account updates it in place: there is still one account, with the new
        // name.
        assertEquals(1, accounts.size());
        assertEquals("dave", accounts.get(0).accountName);
    }

    @Test
    public void codesAreLiveCopiedAndHotpGivesTheNextCode() {
        insertOtp(3, "Example", "bob", 0);
        insertOtp(5, "Example", "alice", 0);
        // The device clock, here Robolectric's, so that running the looper moves it.
        ReflectionHelpers.setStaticField(OtpProvider.class, "instance", new OtpProvider(30, null, new TotpClock(context) {
            @Override
            public long currentTimeMillis() {
                return SystemClock.uptimeMillis();
            }
        }));
        AuthenticatorActivity main = firstLaunch();
        idle(200);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        View totp = list.getChildAt(1);
        View hotp = list.getChildAt(2);
        TextView totpCode = totp.findViewById(R.id.account_oath_code);
        String first = totpCode.getText().toString();
        // mPhase is the share of the period left on the countdown: 3 s of 30 s is 0.1, so after
        // idle(3000) it must have dropped by 0.1, within 0.01.
        double phase = ReflectionHelpers.getField(totp.findViewById(R.id.account_oath_code_countdown), "mPhase");
        idle(3000);
        assertEquals(phase - 0.1, ReflectionHelpers.<Double>getField(totp.findViewById(R.id.account_oath_code_countdown), "mPhase"), 0.01);
        // Another 30 s always crosses a period boundary, so the TOTP code must change.
        idle(30000);
        assertNotEquals(first, totpCode.getText().toString());

        totp.findViewById(R.id.account_oath_code_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the code without the display space.
        assertEquals(totpCode.getText().toString().replace(" ", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TextView hotpCode = hotp.findViewById(R.id.account_oath_code);
        String before = hotpCode.getText().toString();
        View reload = hotp.findViewById(R.id.account_oath_code_reload);
        // Reload moves the HOTP counter from 0 to 1 and shows the next code, then stays disabled
        // for a while; 10 s of idling re-enables it.
        reload.performClick();
        assertNotEquals(before, hotpCode.getText().toString());
        assertFalse(reload.isEnabled());
        assertEquals(1L, accounts().get(1).counter);
        idle(10000);
        assertTrue(reload.isEnabled());
    }

    @Test
    public void addScreenClosesWhenTheDeviceCannotCipher() {
        // Run inside withoutProvider("BC"), the add screen must finish as soon as it starts.
        withoutProvider("BC", () -> assertTrue(start(new Intent(context, AddOTPKeyActivity.class)).isFinishing()));
    }

    private void sheetAction(AuthenticatorActivity main, int button) {
        // The FAB opens a sheet dialog fragment; idle(100) lets it show before its button is
        // looked up in its dialog.
        main.findViewById(R.id.fab).performClick();
        idle(100);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(FabDialogFragment.TAG);
        sheet.getDialog().findViewById(button).performClick();
    }

    /** Returns the scanned text to the main screen the way zxing's capture screen does. */
    private Activity scanResult(AuthenticatorActivity main, String contents) {
        // The main screen must have started the scanner; the result is posted back with the text
        // under Intents.Scan.RESULT, the extra zxing uses, and follow picks up the add screen main
        // opens next.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        return follow(main);
    }
}
