/*
 * Sends BOOT_COMPLETED and checks that the boot path starts Firebase and logs the messaging
 * token's length under the ELRILIX tag.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

public class BootTest extends AppDriver {

    @Test
    public void bootStartsFirebaseAndReadsTheToken() throws Exception {
        // earlier tests of this process started Firebase from the app's screens
        Field app = FirebaseApp.class.getDeclaredField("applicationContext");
        app.setAccessible(true);
        // Resetting FirebaseApp's static context lets assertNotNull show that this broadcast
        // started Firebase, not an earlier test.
        app.set(null, null);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(FirebaseApp.getApplicationContext());
        assertTrue(ShadowLog.getLogsForTag("ELRILIX").stream().anyMatch(log -> log.msg.startsWith("FCM token length=")));
    }
}
