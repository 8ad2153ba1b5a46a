package com.elrilix.evidianauthenticator.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The password protection of an OTP export: the key derived from the password encrypts the
 * data, and only the same password gives it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoManagerTest {

    @Test
    public void exportKeyEncryptsAndOnlyTheSamePasswordDecrypts() throws Exception {
        String data = "[{\"name\":\"alice\",\"secret\":\"JBSWY3DPEHPK3PXP\"}]";
        Blob encrypted = CryptoManager.encryptSSOPwd(CryptoManager.getExportKey("correct horse battery"), data);

        assertEquals(data, CryptoManager.decryptSSOPwd(CryptoManager.getExportKey("correct horse battery"), new Blob(encrypted.getBytes())));
        String wrong;
        try {
            wrong = CryptoManager.decryptSSOPwd(CryptoManager.getExportKey("wrong horse battery"), new Blob(encrypted.getBytes()));
        } catch (Exception e) {
            wrong = null;
        }
        assertNotEquals(data, wrong);
    }
}
