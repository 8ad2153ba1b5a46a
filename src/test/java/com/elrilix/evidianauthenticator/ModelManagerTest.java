/*
 * Round-trips data through ModelManager and through the models' JSON forms. An account and a push
 * message holding quotes, backslashes, ampersands, apostrophes and newlines are stored and read
 * back by id or by token. An account, an event and a pending message are rebuilt from JSON, with
 * their dates compared to the millisecond.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.models.db.PushMsg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Rows written through ModelManager/DataSource, and the models' JSON, are read back as they were written. */
@RunWith(RobolectricTestRunner.class)
public class ModelManagerTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own ModelManager.
     */
    private final ModelManager db = new ModelManager(RuntimeEnvironment.getApplication());

    @Test
    public void accountWithSpecialCharactersComesBackIdentical() {
        Account account = new Account();
        account.type = 5;
        // The comment mixes quotes, an apostrophe, a backslash, a newline and an entity-like
        // sequence, all of which must come back literally and not unescaped.
        account.comment = "say \"hi\" & it's a\\b\nsecond line &#38;";
        account.issuer = account.serverName = "DOMAIN\\user";
        account.accountName = account.mUserID = "O'Neil & Co";
        account.secret = "JBFHX9CSUMMI2IFV";
        // insertAccount returns the stored account, and its id is what the account is read back
        // by.
        long id = db.insertAccount(account).id;

        Account read = db.getAccountByID(id);
        assertEquals(account.comment, read.comment);
        assertEquals(account.issuer, read.issuer);
        assertEquals(account.serverName, read.serverName);
        assertEquals(account.accountName, read.accountName);
        assertEquals(account.mUserID, read.mUserID);
        assertEquals(account.secret, read.secret);
    }

    @Test
    public void pushMessageComesBackIdentical() {
        PushMsg msg = new PushMsg();
        msg.msg = "Allow \"login\" from C:\\temp & more?\nyes";
        msg.title = "L'accès";
        msg.token = "tok/+=";
        msg.imgurl = "https://img.example/a?b=1&c=2";
        msg.authid = "auth-1";
        msg.type = PushMsg.MSGNOTIF;
        // Stored with a null second argument and read back by token, also with null; the token's
        // slash, plus and equals signs must match exactly.
        db.insertPushMsg(msg, null);

        PushMsg read = db.getPushMsgByToken(null, "tok/+=");
        assertEquals(msg.msg, read.msg);
        assertEquals(msg.title, read.title);
        assertEquals(msg.imgurl, read.imgurl);
        assertEquals(msg.authid, read.authid);
        assertEquals(msg.type, read.type);
    }

    /** 2024-05-01 13:30:00 UTC */
    private static final Date AFTERNOON = new Date(1714570200000L);

    @Test
    public void fullAccountJsonIsReadBackAsWritten() throws Exception {
        Account account = new Account();
        account.mUserID = "DOMAIN\\alice";
        account.mEnrollmentDate = AFTERNOON;
        Account read = new Account();
        // The toJSON(false) output is parsed and given to setFromJSON, so the backslash in the
        // user id and the enrolment date must survive both directions.
        read.setFromJSON(new JSONObject(account.toJSON(false)), null);
        assertEquals(account.mUserID, read.mUserID);
        assertEquals(AFTERNOON, read.mEnrollmentDate);

        // an account without an enrollment date
        read = new Account();
        // A default account has no enrolment date, which must come back as null rather than as
        // some default date.
        read.setFromJSON(new JSONObject(new Account().toJSON(false)), null);
        assertNull(read.mEnrollmentDate);
    }

    @Test
    public void eventJsonIsReadBackWithItsDates() throws Exception {
        Event event = new Event();
        event.eventDate = event.endDate = event.datecreate = AFTERNOON;
        Event read = new Event();
        read.setFromJSON(new JSONObject(event.toJSON()), null);
        assertEquals(AFTERNOON, read.eventDate);
        assertEquals(AFTERNOON, read.endDate);
        assertEquals(AFTERNOON, read.datecreate);
    }

    @Test
    public void pendingMessageFromNoonKeepsItsHour() throws Exception {
        PushMsg msg = new PushMsg();
        // the server's form: UTC, 24-hour clock
        msg.setFromJSON(new JSONObject("{\"type\":1,\"creationdate\":\"2024-05-01 12:30:00\"}"), null);
        // The expected value is AFTERNOON less 3600000 ms, one hour, so 12:30 must be read as half
        // past noon UTC; a 12-hour parse would give 00:30, and a local-zone parse would shift by
        // the zone's offset.
        assertEquals(1714566600000L, msg.creationDate.getTime());
    }
}
