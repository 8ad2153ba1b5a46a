/*
 * Tests the export and import screens reached from settings: plain otpauth lines and JSON shared
 * through a chooser, JSON pasted back with and without duplicates, and a password-protected export
 * that round-trips into an emptied app. settings opens the preference screen from a fresh main
 * screen, open taps a row and returns the screen it starts, share presses OK and unwraps the
 * ACTION_SEND intent from the chooser, and closeResult reads and dismisses the result message. A
 * system property makes spinners report a selection only after layout; it is cleared after each
 * test so other tests keep Robolectric's default.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.models.db.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OtpExportImportTest extends AppDriver {

    private static final String PASSWORD = "correct horse battery";
    /**
     * Robolectric reads this property to decide how Spinner selection events are delivered.
     */
    private static final String SPINNER = "robolectric.useRealSpinnerSelection";

    /** As on a device, a spinner reports its selection once laid out, not inside setSelection. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty(SPINNER, "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty(SPINNER);
    }

    @Test
    public void exportWithoutPasswordSharesOtpauthLines() {
        insertOtp(5, "O&O", "alice", 0);
        insertOtp(3, "O&O", "bob", 4);
        Activity export = open(settings(), R.id.pref_export_layout);
        export.findViewById(R.id.export_nopassword_checkbox).performClick();
        Intent send = share(export);
        assertEquals(export.getString(R.string.export_subject_filename_txt), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // '&' in the issuer is percent-encoded as %26 in both the label and the issuer parameter,
        // and only the HOTP line carries its counter.
        assertEquals("otpauth://totp/O%26O:alice?secret=JBFHX9CSUMMI2IFV&issuer=O%26O&algorithm=SHA1&digits=6&period=30\n"
                + "otpauth://hotp/O%26O:bob?secret=JBFHX9CSUMMI2IFV&issuer=O%26O&algorithm=SHA1&digits=6&period=30&counter=4\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pastedJsonSkipsDuplicatesUnlessTheBoxIsChecked() {
        // '&' is stored escaped: the duplicate check must find the account all the same.
        insertOtp(5, "O&O", "alice", 0);
        insertOtp(3, "O&O", "bob", 4);
        Activity pref = settings();
        Activity export = open(pref, R.id.pref_export_layout);
        export.findViewById(R.id.export_nopassword_checkbox).performClick();
        ((Spinner) export.findViewById(R.id.export_format_spinner)).setSelection(0);
        String json = share(export).getStringExtra(Intent.EXTRA_TEXT);

        Activity in = open(pref, R.id.pref_import_layout);
        ((EditText) in.findViewById(R.id.import_text)).setText(json);
        in.findViewById(R.id.btn_ok_import).performClick();
        // Both accounts already exist, so the first import adds none; with the duplicate box
        // checked both are added again, giving 4.
        assertEquals(in.getString(R.string.import_no_account), closeResult(in));
        in.findViewById(R.id.import_duplicate_checkbox).performClick();
        in.findViewById(R.id.btn_ok_import).performClick();
        assertEquals(in.getString(R.string.import_more_one_account, 2), closeResult(in));
        assertTrue(in.isFinishing());
        assertEquals(4, accounts().size());
    }

    @Test
    public void pastedJsonWithABrokenEntryImportsTheOthersOnly() {
        Activity in = open(settings(), R.id.pref_import_layout);
        ((EditText) in.findViewById(R.id.import_text)).setText("{\"accounts\":[\"broken\","
                + "{\"type\":5,\"accountname\":\"alice\",\"issuer\":\"Acme\",\"secret\":\"JBFHX9CSUMMI2IFV\"}]}");
        in.findViewById(R.id.btn_ok_import).performClick();
        assertEquals(in.getString(R.string.import_one_account), closeResult(in));
        assertEquals(1, accounts().size());
    }

    @Test
    public void protectedExportImportsBackIntoAnEmptiedApp() {
        insertOtp(3, "Example", "bob", 7);
        Activity pref = settings();
        Activity export = open(pref, R.id.pref_export_layout);
        EditText password = export.findViewById(R.id.export_password);
        EditText confirm = export.findViewById(R.id.export_confirm_password);
        password.setText("short");
        export.findViewById(R.id.btn_ok_export).performClick();
        // A too-short password starts no share.
        assertNull(shadowOf(export).getNextStartedActivity());
        password.setText(PASSWORD);
        confirm.setText(PASSWORD + "!");
        export.findViewById(R.id.btn_ok_export).performClick();
        // A confirmation that differs puts the error on the confirmation field.
        assertEquals(export.getString(R.string.export_password_not_same), String.valueOf(confirm.getError()));
        confirm.setText(PASSWORD);
        Intent send = share(export);
        assertEquals(export.getString(R.string.export_subject_filename_json_otp_protected), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String data = send.getStringExtra(Intent.EXTRA_TEXT);
        // The protected export is a single Base64 string rather than readable JSON.
        assertTrue(data, data.matches("[A-Za-z0-9+/]+=*"));

        Account before = accounts().get(0);
        // Deleting all accounts ends with a result dialog that must be dismissed before going on.
        pref.findViewById(R.id.pref_delete_account_layout).performClick();
        closeResult(pref);
        assertTrue(accounts().isEmpty());
        Activity in = open(pref, R.id.pref_import_layout);
        ((EditText) in.findViewById(R.id.import_text)).setText(data);
        in.findViewById(R.id.btn_ok_import).performClick();
        // Import asks for a password first, then refuses a wrong one, and only the export password
        // restores the account.
        assertEquals(in.getString(R.string.import_error_password_needed), closeResult(in));
        EditText importPassword = in.findViewById(R.id.import_password);
        importPassword.setText("wrong password!");
        in.findViewById(R.id.btn_ok_import).performClick();
        assertEquals(in.getString(R.string.import_error_bad_password), closeResult(in));
        importPassword.setText(PASSWORD);
        in.findViewById(R.id.btn_ok_import).performClick();
        assertEquals(in.getString(R.string.import_one_account), closeResult(in));
        Account after = accounts().get(0);
        // The restored account matches the deleted one field by field, HOTP counter included.
        assertEquals(before.secret, after.secret);
        assertEquals(before.counter, after.counter);
        assertEquals(before.issuer, after.issuer);
        assertEquals(before.accountName, after.accountName);
        assertEquals(before.type, after.type);
    }

    @Test
    public void aProtectedExportThatCannotBeEncryptedIsNotShared() {
        insertOtp(3, "Example", "bob", 7);
        Activity export = open(settings(), R.id.pref_export_layout);
        EditText password = export.findViewById(R.id.export_password);
        password.setText(PASSWORD);
        ((EditText) export.findViewById(R.id.export_confirm_password)).setText(PASSWORD);
        // With "BC" withheld during the OK tap, no share starts and the password field shows the
        // internal error.
        withoutProvider("BC", () -> export.findViewById(R.id.btn_ok_export).performClick());
        assertNull(shadowOf(export).getNextStartedActivity());
        assertEquals(export.getString(R.string.error_internal), String.valueOf(password.getError()));
    }

    @Test
    public void importScreenClosesWhenTheDeviceCannotCipher() {
        // The import screen must finish at once when started under withoutProvider("BC").
        withoutProvider("BC", () -> assertTrue(start(new Intent(context, ImportOTPKeyActivity.class)).isFinishing()));
    }

    private Activity settings() {
        AuthenticatorActivity main = firstLaunch();
        // Settings is opened through the menu item and must be a PrefActivity.
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        Activity pref = follow(main);
        assertTrue(pref instanceof PrefActivity);
        return pref;
    }

    private Activity open(Activity pref, int row) {
        pref.findViewById(row).performClick();
        return follow(pref);
    }

    /** Presses OK on the export screen and returns the text handed to the share chooser. */
    private static Intent share(Activity export) {
        export.findViewById(R.id.btn_ok_export).performClick();
        // The export is handed to an ACTION_CHOOSER whose EXTRA_INTENT is the ACTION_SEND carrying
        // the subject and text.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Reads the message dialog and presses its OK. */
    private static String closeResult(Activity activity) {
        // The short idles let the dialog fragment appear before the lookup and let the dismissal
        // finish before the next step.
        idle(10);
        // The message dialog lives in the framework fragment manager, not the support one.
        MessageDialogFragment dialog = (MessageDialogFragment) activity.getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        String message = ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        return message;
    }
}
