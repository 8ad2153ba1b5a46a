/*
 * Feeds QR texts from the replacement server to the main screen, either as a scanner result or as
 * a link opened from a browser, and checks the message dialog that follows. For enrolment codes,
 * the dialog's "message" holds the user's name and "message2" holds a code that the server must
 * accept; for login codes, "message2" is an OTP. Codes printed in several parts get a scan-next
 * prompt until the last part arrives. Broken codes give one error dialog each without closing the
 * screen.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;

import authserver.AuthServer;

public class QrEntryTest extends ServerDriver {

    @Test
    public void scannedEnrolmentCodeShowsTheConfirmationCode() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.QrCode code = server.createQrEnrolment("carol", "Carol", 1);
        scan(main, code.scans()[0]);
        // The dialog names the user id the code was made for, and its confirmation code is checked
        // by the server that created the code.
        assertEquals("carol", dialog(main).getString("message"));
        assertTrue(server.checkQrEnrolCode(code.id, dialog(main).getString("message2")));
    }

    @Test
    public void scannedEnrolmentCodeOfAUserNamedByALongDn() {
        AuthenticatorActivity main = firstLaunch();
        String dn = "cn=Carol Anne Example-Smith,ou=Accounts Payable,ou=Finance,ou=Paris,ou=France,ou=Europe,ou=Employees,dc=corporate,dc=example,dc=com";
        AuthServer.QrCode code = server.createQrEnrolment(dn, "Carol", 1);
        scan(main, code.scans()[0]);
        // The whole distinguished name, commas and spaces included, appears unchanged in the
        // dialog.
        assertEquals(dn, dialog(main).getString("message"));
    }

    @Test
    public void scannedLoginCodeShowsTheOtp() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.QrCode enrol = server.createQrEnrolment("dave", "Dave", 1);
        scan(main, enrol.scans()[0]);
        assertTrue(server.checkQrEnrolCode(enrol.id, dialog(main).getString("message2")));
        // The enrolment dialog is closed before the login scan so that the next dialog read is the
        // login one.
        pressOk(main);
        AuthServer.QrCode login = server.createQrLogin(enrol.enrolment.authid, 1);
        scan(main, login.scans()[0]);
        assertTrue(server.checkQrLoginOtp(login.id, dialog(main).getString("message2")));
    }

    @Test
    public void twoPartCodeAsksToScanTheNext() {
        AuthenticatorActivity main = firstLaunch();
        AuthServer.QrCode code = server.createQrEnrolment("erin", "Erin", 2);
        scan(main, code.scans()[0]);
        assertEquals(main.getString(R.string.msg_scan_next), dialog(main).getString("message"));
        pressOk(main);
        // Pressing OK on the scan-next prompt starts the scanner again for the second part.
        assertEquals(ScanCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        scan(main, code.scans()[1]);
        assertTrue(server.checkQrEnrolCode(code.id, dialog(main).getString("message2")));
    }

    @Test
    public void rqrLinkWithOnePart() {
        firstLaunch();
        AuthServer.QrCode code = server.createQrEnrolment("frank", "Frank", 1);
        // open resolves the link to the app and enters the PIN if asked; the outcome shows in the
        // same dialog a scanned code would give.
        Activity main = open(code.link());
        assertTrue(server.checkQrEnrolCode(code.id, dialog(main).getString("message2")));
    }

    @Test
    public void rqrLinkWithTwoParts() {
        firstLaunch();
        AuthServer.QrCode code = server.createQrEnrolment("grace", "Grace", 2);
        Activity main = open(code.link());
        // The whole two-part code arrives through one link, so the confirmation code is shown
        // without another scan.
        assertTrue(server.checkQrEnrolCode(code.id, dialog(main).getString("message2")));
    }

    @Test
    public void malformedCodesShowTheErrorAndTheAppGoesOn() {
        AuthenticatorActivity main = firstLaunch();
        // not Base64; a header with part count 0; a header whose part index is not below the count;
        // one whose part index byte is 0xFF
        for (String code : new String[] {"not*base64*at*all", "BAAAAAAAAAA=", "BAICAAAAAAA=", "BAL/AAAAAAA="}) {
            // Each bad code is sent behind the same prefix a real code uses, so only the part
            // after '?' differs; after OK, the main screen must still be running for the next
            // round.
            scan(main, "http://www.vendor.example/iam/qrentry?" + code);
            assertEquals(main.getString(R.string.error_code_not_supported), dialog(main).getString("message"));
            pressOk(main);
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void aThreePartCodeAfterAnAbandonedTwoPartOne() {
        AuthenticatorActivity main = firstLaunch();
        // The first half of a two-part code is scanned and its prompt closed, leaving a code
        // unfinished when the three parts of another code arrive.
        scan(main, server.createQrEnrolment("hank", "Hank", 2).scans()[0]);
        pressOk(main);
        AuthServer.QrCode code = server.createQrEnrolment("ivy", "Ivy", 1);
        for (String part : threeParts(code.scans()[0])) {
            scan(main, part);
        }
        // The confirmation code shown at the end is accepted for ivy's code, so the unfinished
        // parts did not mix in.
        assertTrue(server.checkQrEnrolCode(code.id, dialog(main).getString("message2")));
    }

    /** A one-part code printed as three: its payload cut in three, each behind its own header. */
    private static String[] threeParts(String scan) {
        // Everything after '?' is the Base64 code; with no '?', indexOf gives -1, at becomes 0 and
        // the whole text is decoded.
        int at = scan.indexOf('?') + 1;
        byte[] whole = Base64.getDecoder().decode(scan.substring(at));
        // The bytes after the 4-byte header are split in three, with chunk being that length over
        // 3 rounded up; for example, 14 bytes give a 10-byte payload and chunk (10 + 2) / 3 = 4,
        // so pieces of 4, 4 and 2 bytes.
        int chunk = (whole.length - 4 + 2) / 3;
        String[] parts = new String[3];
        for (int k = 0; k < 3; k++) {
            // Both ends are capped at the array length, so a short payload yields an empty
            // trailing piece instead of an out-of-range copy.
            byte[] piece = Arrays.copyOfRange(whole, Math.min(4 + k * chunk, whole.length), Math.min(4 + (k + 1) * chunk, whole.length));
            // Each part keeps the first header byte of the whole code, then part count 3, index k
            // and the piece length; copyOf pads the array to 4 + piece length, and the arraycopy
            // below fills it.
            byte[] part = Arrays.copyOf(new byte[] {whole[0], 3, (byte) k, (byte) piece.length}, 4 + piece.length);
            System.arraycopy(piece, 0, part, 4, piece.length);
            parts[k] = scan.substring(0, at) + Base64.getEncoder().encodeToString(part);
        }
        return parts;
    }
}
