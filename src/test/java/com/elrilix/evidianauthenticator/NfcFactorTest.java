/*
 * Drives the app's NFC second factor through Robolectric with a simulated reader. The tests cover
 * a settings switch that turns on only after the PIN, up to three tag slots filled by holding
 * tags, renaming and deleting with confirmation dialogs, and an unlock that waits for a registered
 * tag after the PIN. nfcReaderOn makes the adapter present and enabled before each test. hold
 * builds a tag and delivers it as an ACTION_TAG_DISCOVERED intent to whichever activity enabled
 * foreground dispatch, and register and confirm chain those steps with the dialogs the screens
 * show. Stored results are read back from the "AuthenticatorActivity" shared preferences.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrilix.evidianauthenticator.nfc.NFCFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** NFC tags as a second factor: registered in the settings, then asked for after the PIN. */
public class NfcFactorTest extends AppDriver {

    /**
     * Tag ids handed to hold; the settings screen names a tag from its id in uppercase hex, so
     * BADGE's bytes 04, A1, B2 show up as "Tag NFCA,04A1B2".
     */
    private static final byte[] BADGE = {0x04, (byte) 0xA1, (byte) 0xB2};
    private static final byte[] KEYRING = {0x04, 0x11};
    /**
     * In the unlock test CARD is a tag that was never registered, so holding it must leave the PIN
     * dialog up.
     */
    private static final byte[] CARD = {0x05, 0x22};

    @Before
    public void nfcReaderOn() {
        // Hardware, the FEATURE_NFC system feature and the enabled flag are set in turn, so the
        // code under test finds an adapter that reports itself enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Holds a tag (NfcA, the given id) to the reader: the foreground dispatch hands it to the activity that asked. */
    private void hold(byte[] id) {
        ShadowNfcAdapter reader = shadowOf(NfcAdapter.getDefaultAdapter(context));
        // createMockTag is a hidden Tag factory reached by reflection; tech list {1} is NfcA,
        // which is why names read "NFCA", with one empty extras bundle to match it and a service
        // handle of 0.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}), ClassParameter.from(long.class, 0L));
        // The saved intent is the one the activity wrapped in the PendingIntent it gave to
        // foreground dispatch, so the new intent targets that same activity and carries the tag
        // and its raw id as a real discovery would.
        Intent intent = new Intent(shadowOf(reader.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
        // Delivered through onNewIntent, the path foreground dispatch uses, to the activity that
        // enabled it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(reader.getEnabledActivity(), intent);
        // Runs the posted work so the toast, dialog or unlock the tag triggers has happened before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the reading fragment, or null once it has closed; the looper is idled first so
     * pending fragment transactions are committed before the lookup.
     */
    private NFCFragment reader(Activity activity) {
        ShadowLooper.idleMainLooper();
        return (NFCFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
    }

    /** Taps the add button and holds the tag while the reader waits. */
    private void register(Activity pref, byte[] id) {
        pref.findViewById(R.id.nfc_tag_add).performClick();
        // Fails early if the add tap did not open the reader, before a tag is held to it.
        assertNotNull(reader(pref));
        hold(id);
    }

    private String message(AlertDialog dialog) {
        // R.id.message is the support AlertDialog's own message view, reached through the merged
        // resource ids.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Checks the dialog text before pressing the positive button, so an unexpected dialog at this
     * step fails the test instead of being accepted.
     */
    private void confirm(Activity activity, String message) {
        AlertDialog dialog = shownDialog(activity);
        assertEquals(message, message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchOnAfterPinThenRegisterRenameAndDeleteTags() {
        Activity main = unlockedWithNewPin("1234");
        drawer(main, R.id.nav_settings);
        Activity pref = follow(main);
        CompoundButton nfc = pref.findViewById(R.id.pref_nfc_switch);
        View add = pref.findViewById(R.id.nfc_tag_add);
        // The tap asks for the PIN first, so the switch stays off until the right PIN is entered.
        nfc.performClick();
        assertFalse(nfc.isChecked());
        enterPin(pinDialog(pref), "1234");
        assertTrue(nfc.isChecked());

        // A successful read closes the reader, toasts success and, for the first tag, shows the
        // one-tag warning.
        register(pref, BADGE);
        assertNull(reader(pref));
        assertEquals(pref.getString(R.string.fragment_nfc_tag_read_ok), ShadowToast.getTextOfLatestToast());
        confirm(pref, pref.getString(R.string.fragment_nfc_warning_one));
        EditText name1 = pref.findViewById(R.id.nfc_tag_name1);
        // The new tag's name field takes focus so it can be edited at once.
        assertEquals("Tag NFCA,04A1B2", name1.getText().toString());
        assertTrue(name1.hasFocus());
        // The same id again is refused with the already-read toast and takes no slot, so KEYRING
        // lands in slot 2.
        register(pref, BADGE);
        assertEquals(pref.getString(R.string.fragment_nfc_tag_read_already), ShadowToast.getTextOfLatestToast());
        register(pref, KEYRING);
        assertTrue(((EditText) pref.findViewById(R.id.nfc_tag_name2)).hasFocus());
        register(pref, CARD);
        // The third tag fills the last slot, so the add button disappears.
        assertEquals(View.GONE, add.getVisibility());

        name1.setText("Badge");
        name1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pref.findViewById(R.id.nfc_tag_delete3).performClick();
        confirm(pref, pref.getString(R.string.fragment_nfc_warning_delete, "Tag NFCA,0522"));
        pref.findViewById(R.id.nfc_tag_delete2).performClick();
        confirm(pref, pref.getString(R.string.fragment_nfc_warning_delete, "Tag NFCA,0411"));
        // Deleting down to a single tag brings the one-tag warning back, after the delete
        // confirmation.
        confirm(pref, pref.getString(R.string.fragment_nfc_warning_one));
        // Leaving through home stores the slots: slot 1 keeps the new name and the id as tech,hex
        // without the "Tag " prefix, and an emptied slot is stored as an empty string.
        shadowOf(pref).clickMenuItem(android.R.id.home);
        SharedPreferences prefs = context.getSharedPreferences("AuthenticatorActivity", 0);
        assertEquals("Badge", prefs.getString("prefNFCRecordName1", null));
        assertEquals("NFCA,04A1B2", prefs.getString("prefNFCRecordNFCid1", null));
        assertEquals("", prefs.getString("prefNFCRecordNFCid2", null));

        drawer(main, R.id.nav_settings);
        pref = follow(main);
        assertEquals("Badge", ((EditText) pref.findViewById(R.id.nfc_tag_name1)).getText().toString());
        pref.findViewById(R.id.nfc_tag_delete1).performClick();
        confirm(pref, pref.getString(R.string.fragment_nfc_warning_delete, "Badge"));
        // Removing the last tag shows the delete confirmation, then the no-more-activated warning,
        // and brings the add button back.
        confirm(pref, pref.getString(R.string.fragment_nfc_warning_nomore_activated));
        assertEquals(View.VISIBLE, pref.findViewById(R.id.nfc_tag_add).getVisibility());
    }

    @Test
    public void unlockingNeedsThePinThenARegisteredTag() throws Exception {
        unlockedWithNewPin("1234");
        // Turns the factor on by writing the preference keys the settings screen writes, skipping
        // the registration screens.
        context.getSharedPreferences("AuthenticatorActivity", 0).edit().putBoolean("prefNFC", true)
                .putString("prefNFCRecordName1", "Badge").putString("prefNFCRecordNFCid1", "NFCA,04A1B2").commit();
        Activity main = relaunchLater();
        enterPin(pinDialog(main), "1234");
        // The right PIN alone does not unlock: the PIN dialog stays and the reader opens.
        assertNotNull(pinDialog(main));
        assertNotNull(reader(main));
        // An unregistered tag changes nothing: the PIN dialog stays and the overlay still covers
        // the accounts.
        hold(CARD);
        assertNotNull(pinDialog(main));
        View hidden = main.findViewById(R.id.fragment_accounts_overlay);
        assertEquals(View.VISIBLE, hidden.getVisibility());
        // The registered tag closes the PIN dialog and hides the overlay.
        hold(BADGE);
        assertNull(pinDialog(main));
        assertEquals(View.GONE, hidden.getVisibility());
    }
}
