/*
 * Maps four SQLite tables (accounts, events, encryptedkeys, pushmsgs) to the model objects
 * Account, Event, EncryptedKey and PushMsg through a single SQLiteDatabase handle taken from
 * SQLiteHelper. Writes fill a ContentValues, passing display text through MainUtil.JsonEscape and
 * dates through the "yyyy-MM-dd HH:mm:ss" pattern. The cursorTo methods undo both steps while
 * reading columns by position. open() must run before any query or write, because it is the only
 * place the handle is assigned. Inserts reread the new row so the returned object carries its
 * generated id, while updates hand back the caller's object; the list queries are synchronized on
 * the instance, deletes and writes are not.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataSource {

    /**
     * Gates the Log calls in cursorToEncryptedKey and cursorToPushMsg; while false those calls do
     * nothing.
     */
    private boolean DEBUG = false;

    /**
     * Null until open() runs; every delete, insert, update, query and isClosed dereferences it, so
     * they throw NullPointerException before then.
     */
    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;

    /**
     * Only creates the helper; no database handle is taken until open().
     */
    public DataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
    }

    /**
     * The same writable handle serves every read in this class as well as every write.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Any exception from closing the helper is logged and swallowed, so callers need no try block.
     */
    public void close() {
        try {
            dbHelper.close();
        } catch (Exception e) {
            Log.e("ELRILIX", "Error during close datasource: " + e.getMessage());
        }
    }

    /**
     * Reports on the handle taken by open(); called before open() it throws NullPointerException,
     * since database is still null.
     */
    public boolean isClosed() {
        return !database.isOpen();
    }

    public void deleteAccount(Account account) {
        // Only the id is used; being a long, it makes the clause a plain numeric comparison such
        // as "id = 12".
        long id = account.id;
        database.delete("accounts", "id = " + id, null);
    }

    public void deleteAllAccount() {
        // A null where clause makes SQLiteDatabase.delete remove every row of the table.
        database.delete("accounts", null, null);
    }

    public void deleteEvent(Event ev) {
        // Same id-only match as deleteAccount.
        long id = ev.id;
        database.delete("events", "id = " + id, null);
    }

    public void deleteEventOlderThanDays(int days) {
        // date('now','-N day') yields a bare "yyyy-MM-dd" in UTC, which is compared as text
        // against stored "yyyy-MM-dd HH:mm:ss" values. With days = 7, a row dated exactly seven
        // days ago shares the ten leading characters but has a time suffix, so it sorts after the
        // bare date and is kept; only rows from earlier days are removed. Rows saved with an empty
        // eventdate sort before any date and are always removed. Stored dates use the device's
        // default time zone, not UTC.
        database.delete("events", "eventdate<= date('now','-" + days + " day')", null);
    }

    public void deleteAllEvent() {
        database.delete("events", null, null);
    }

    public void deleteEncryptedKey(EncryptedKey ek) {
        // Id-only match, as for accounts.
        long id = ek.id;
        database.delete("encryptedkeys", "id = " + id, null);
    }

    public void deleteAllEncryptedKey() {
        database.delete("encryptedkeys", null, null);
    }

    public void deletePushMsg(PushMsg p) {
        long id = p.id;
        database.delete("pushmsgs", "id = " + id, null);
    }

    public void deletePushMsgByToken(String token) {
        // sqlEscapeString wraps the token in single quotes and doubles any quote inside it, so the
        // token is compared as a string literal; every row with that token is removed.
        database.delete("pushmsgs", "token = " + DatabaseUtils.sqlEscapeString(token), null);
    }

    //Only delete auth pushmsg
    public void deleteAllAuthPushMsg() {
        // Push messages whose type is anything other than 0 are left in place.
        database.delete("pushmsgs", "type = 0", null);
    }

    //--------Insert or Update ----------------------

    public Account insertAccount(Account account, Resources re) {
        // Each public insert/update pair below only fixes the update flag passed to the matching
        // insertUpdate method.
        return insertUpdateAccount(account, false, re);
    }

    public Account updateAccount(Account account, Resources re) {
        return insertUpdateAccount(account, true, re);
    }

    public Event insertEvent(Event e, Resources re) {
        return insertUpdateEvent(e, false, re);
    }

    public Event updateEvent(Event e, Resources re) {
        return insertUpdateEvent(e, true, re);
    }

    public EncryptedKey insertEncryptedKey(EncryptedKey key, Resources re) {
        return insertUpdateEncryptedKey(key, false, re);
    }

    public EncryptedKey updateEncryptedKey(EncryptedKey key, Resources re) {
        return insertUpdateEncryptedKey(key, true, re);
    }

    public PushMsg insertPushMsg(PushMsg pushMsg, Resources re) {
        return insertUpdatePushMsg(pushMsg, false, re);
    }

    public PushMsg updatePushMsg(PushMsg pushMsg, Resources re) {
        return insertUpdatePushMsg(pushMsg, true, re);
    }

    //---------------------------------------
    //En insert je prend l'id dans le insert pour retourner le bon user
    //dans le update je prend l'id de user passé en argument
    //---------------------------------------
    public Account insertUpdateAccount(Account account, boolean update, Resources re) {
        // Every column except id is filled from the object, so an update rewrites the whole row
        // rather than only changed fields. Display text goes through JsonEscape and
        // cursorToAccount reverses it with UnEscapeJson; authid, gcmid, enrolementURL and key are
        // stored as given.
        ContentValues values = new ContentValues();

        values.put("authid", account.authid);
        values.put("gcmid", account.gcmid);
        values.put("name", MainUtil.JsonEscape(account.name));
        values.put("accountname", MainUtil.JsonEscape(account.accountName));
        values.put("comment", MainUtil.JsonEscape(account.comment));
        values.put("servername", MainUtil.JsonEscape(account.serverName));
        values.put("servicename", MainUtil.JsonEscape(account.serviceName));
        values.put("enrolementurl", account.enrolementURL);
        // Missing dates are written as an empty string, not SQL NULL. On read, parsing "" throws a
        // ParseException that cursorToAccount swallows, so the field comes back null again.
        if (account.creationDate == null) {
            values.put("creationdate", "");
        } else {
            // The pattern puts the largest unit first with fixed widths, so stored dates compare
            // correctly as plain text; it formats in the device's default time zone.
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("creationdate", localDateFormat.format(account.creationDate));
        }
        if (account.lastUsageDate == null) {
            values.put("lastusagedate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("lastusagedate", localDateFormat.format(account.lastUsageDate));
        }
        values.put("type", account.type);
        values.put("key", account.key);
        values.put("usepin", account.usepin);
        values.put("storagelabel", account.mStorageLabel);
        values.put("keyid", account.mKeyID);
        if (account.mEnrollmentDate == null) {
            values.put("enrollmentdate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("enrollmentdate", localDateFormat.format(account.mEnrollmentDate));
        }
        values.put("userid", account.mUserID);
        values.put("keyusage", account.mKeyUsage);
        values.put("keytype", account.mKeyType);
        values.put("keyprotectiontype", account.mKeyProtectionType);
        values.put("imgurl", MainUtil.JsonEscape(account.imgurl));
        values.put("secret", account.secret);
        values.put("counter", account.counter);
        values.put("period", account.period);
        values.put("digits", account.digits);
        values.put("issuer", MainUtil.JsonEscape(account.issuer));
        values.put("issuerid", account.issuerid);

        // On insert, the new row is read back by the id that insert returns, so the result has the
        // generated id and, when re is given, has been finalized; the caller's own object is not
        // changed. If insert fails it returns -1, the query finds no row, and reading the empty
        // cursor throws.
        if (!update) {
            long insertId = database.insert("accounts", null, values); //retourne un long
            Cursor cursor = database.query("accounts", AccountTable.allAccountColumns, "id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            account = cursorToAccount(cursor, re);
            cursor.close();
        } else {
            // Update writes to the row with account.id and returns the passed object as is; a row
            // count of zero, for an id that matches nothing, is ignored.
            database.update("accounts", values, "id = " + account.id, null);
        }

        return account;
    }

    public Event insertUpdateEvent(Event e, boolean update, Resources re) {
        // Same insert/update flow as insertUpdateAccount. issuccess is a Boolean unboxed with
        // booleanValue, so a null value throws before anything is written; SQLite stores the
        // boolean as 1 or 0, which cursorToEvent turns back with != 0.
        ContentValues values = new ContentValues();

        values.put("authid", e.authid);
        values.put("gcmid", e.gcmid);
        values.put("type", e.type);
        values.put("name", MainUtil.JsonEscape(e.name));
        values.put("accountname", MainUtil.JsonEscape(e.accountName));
        values.put("comment", MainUtil.JsonEscape(e.comment));
        values.put("servername", MainUtil.JsonEscape(e.serverName));
        values.put("servicename", MainUtil.JsonEscape(e.serviceName));
        values.put("url", e.url);
        // Null dates become "" and round-trip back to null, as for accounts.
        if (e.eventDate == null) {
            values.put("eventdate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("eventdate", localDateFormat.format(e.eventDate));
        }
        if (e.endDate == null) {
            values.put("enddate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("enddate", localDateFormat.format(e.endDate));
        }
        values.put("authtype", e.authtype);
        values.put("usepin", e.usepin);
        values.put("replied", e.replied);
        values.put("msg", MainUtil.JsonEscape(e.msg));
        values.put("token", e.token);
        values.put("issuccess", e.issuccess.booleanValue());
        values.put("levelalert", e.levelalert);
        values.put("geoip", MainUtil.JsonEscape(e.geoip));
        values.put("ip", MainUtil.JsonEscape(e.ip));
        values.put("displaylogin", MainUtil.JsonEscape(e.displaylogin));
        values.put("useragent", MainUtil.JsonEscape(e.useragent));
        values.put("actionurl", MainUtil.JsonEscape(e.actionurl));
        values.put("imgurl", MainUtil.JsonEscape(e.imgurl));
        values.put("notiftype", e.notiftype);
        values.put("msginfo", MainUtil.JsonEscape(e.msginfo));
        values.put("isnew", e.isnew);
        if (e.datecreate == null) {
            values.put("datecreate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("datecreate", localDateFormat.format(e.datecreate));
        }

        if (!update) {
            long insertId = database.insert("events", null, values); //retourne un long
            Cursor cursor = database.query("events", EventTable.allEventColumns, "id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            e = cursorToEvent(cursor, re);
            cursor.close();
        } else {
            database.update("events", values, "id = " + e.id, null);
        }

        return e;
    }

    public EncryptedKey insertUpdateEncryptedKey(EncryptedKey key, boolean update, Resources re) {
        // Same insert/update flow as insertUpdateAccount. bData is stored as given (the Base64
        // text built by EncryptedKey), while cursorToEncryptedKey passes it through UnEscapeJson
        // on read.
        ContentValues values = new ContentValues();

        values.put("usage", key.usage);
        values.put("userid", key.userid);
        values.put("bdata", key.bData);

        if (key.creationDate == null) {
            values.put("creationdate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("creationdate", localDateFormat.format(key.creationDate));
        }

        if (!update) {
            long insertId = database.insert("encryptedkeys", null, values); //retourne un long
            Cursor cursor = database.query("encryptedkeys", EncryptedKeyTable.allEncryptedKeyTableColumns, "id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            key = cursorToEncryptedKey(cursor, re);
            cursor.close();
        } else {
            database.update("encryptedkeys", values, "id = " + key.id, null);
        }

        return key;
    }

    public PushMsg insertUpdatePushMsg(PushMsg pushMsg, boolean update, Resources re) {
        // Same flow again. Only msg and title are escaped, while imgurl, token and authid are
        // stored raw and read back raw by cursorToPushMsg.
        ContentValues values = new ContentValues();

        values.put("msg", MainUtil.JsonEscape(pushMsg.msg));
        values.put("imgurl", pushMsg.imgurl);
        values.put("title", MainUtil.JsonEscape(pushMsg.title));
        values.put("token", pushMsg.token);
        values.put("type", pushMsg.type);

        if (pushMsg.creationDate == null) {
            values.put("creationdate", "");
        } else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("creationdate", localDateFormat.format(pushMsg.creationDate));
        }

        values.put("authid", pushMsg.authid);

        if (!update) {
            long insertId = database.insert("pushmsgs", null, values); //retourne un long
            Cursor cursor = database.query("pushmsgs", PushMsgTable.allMsgPushColumns, "id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            pushMsg = cursorToPushMsg(cursor, re);
            cursor.close();
        } else {
            database.update("pushmsgs", values, "id = " + pushMsg.id, null);
        }

        return pushMsg;
    }

    public Account getAccountInBaseByAuthid(String authid, Resources re) {
        // String.valueOf turns a null authid into the text "null", so the escaping never receives
        // null. Passing -1 for both paging values reads every match. Because the list is ordered
        // by id descending, the account with the highest id wins when several share an authid;
        // null means none matched.
        ArrayList<Account> accounts = getAllAccountWithFilter("authid=" + DatabaseUtils.sqlEscapeString(String.valueOf(authid)) + " ", -1, -1, re);
        if (accounts.size() == 0) {
            return null;
        } else {
            return accounts.get(0);
        }
    }

    public synchronized ArrayList<Account> getAllAccountWithFilter(String filter, long start, int itemPerPage, Resources re) {
        // start and itemPerPage use -1 for "not set". start = 20 with itemPerPage = 10 gives the
        // order clause "id  DESC LIMIT 20,10", which SQLite reads as skip 20, take 10, so rows 21
        // to 30 counting from the newest id. itemPerPage = 10 alone gives the ten newest, and
        // start without itemPerPage is ignored. A null filter selects all rows, and grouping by
        // the unique id merges none.
        ArrayList<Account> accounts = new ArrayList<Account>();

        String startReq = " DESC";
        if (start != -1 && itemPerPage != -1) {
            startReq = "  DESC LIMIT " + start + "," + itemPerPage;
        } else if (itemPerPage != -1) {
            startReq = " DESC LIMIT " + itemPerPage;
        }

        Cursor cursor = database.query("accounts", AccountTable.allAccountColumns, filter, null, "id", null, "id" + startReq);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Account account = cursorToAccount(cursor, re);
            accounts.add(account);
            cursor.moveToNext();
        }
        cursor.close();
        return accounts;
    }

    //Méthode spéciale partageant le résultat d'une requete
    public synchronized ArrayList<String> getAllUsernameWithFilter(String filter) {
        // Grouping by userid makes SQLite return one row per distinct userid, sorted ascending.
        // Which account supplies the other columns of a group is not fixed, but only mUserID is
        // kept. Passing null Resources skips finalizeAccount, and accounts with a null userid form
        // one group that gives one null entry.
        ArrayList<Account> accounts = new ArrayList<Account>();

        Cursor cursor = database.query("accounts", AccountTable.allAccountColumns, filter, null, "userid"/*groupby*/, null, "userid");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Account account = cursorToAccount(cursor, null);
            accounts.add(account);
            cursor.moveToNext();
        }
        cursor.close();

        ArrayList<String> name = new ArrayList<String>();

        for (int i = 0; i < accounts.size(); i++) {
            name.add(accounts.get(i).mUserID);
        }

        return name;
    }

    public synchronized ArrayList<Event> getAllEventWithFilter(String filter, long start, int itemPerPage, Resources re) {
        // Same paging and empty-result behaviour as getAllAccountWithFilter, over the events
        // table.
        ArrayList<Event> events = new ArrayList<Event>();

        String startReq = " DESC";
        if (start != -1 && itemPerPage != -1) {
            startReq = "  DESC LIMIT " + start + "," + itemPerPage;
        } else if (itemPerPage != -1) {
            startReq = " DESC LIMIT " + itemPerPage;
        }

        Cursor cursor = database.query("events", EventTable.allEventColumns, filter, null, "id", null, "id" + startReq);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Event event = cursorToEvent(cursor, re);
            events.add(event);
            cursor.moveToNext();
        }
        cursor.close();
        return events;
    }

    public synchronized ArrayList<EncryptedKey> getAllEncryptedKeyWithFilter(String filter, long start, int itemPerPage, Resources re) {
        // Same paging as getAllAccountWithFilter, over encryptedkeys.
        ArrayList<EncryptedKey> ekeys = new ArrayList<EncryptedKey>();

        String startReq = " DESC";
        if (start != -1 && itemPerPage != -1) {
            startReq = "  DESC LIMIT " + start + "," + itemPerPage;
        } else if (itemPerPage != -1) {
            startReq = " DESC LIMIT " + itemPerPage;
        }

        Cursor cursor = database.query("encryptedkeys", EncryptedKeyTable.allEncryptedKeyTableColumns, filter, null, "id", null, "id" + startReq);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EncryptedKey ek = cursorToEncryptedKey(cursor, re);
            ekeys.add(ek);
            cursor.moveToNext();
        }
        cursor.close();
        return ekeys;
    }

    public synchronized ArrayList<PushMsg> getAllPushMsgWithFilter(String filter, long start, int itemPerPage, Resources re) {
        // Same paging as getAllAccountWithFilter, over pushmsgs.
        ArrayList<PushMsg> pushmsgs = new ArrayList<PushMsg>();

        String startReq = " DESC";
        if (start != -1 && itemPerPage != -1) {
            startReq = "  DESC LIMIT " + start + "," + itemPerPage;
        } else if (itemPerPage != -1) {
            startReq = " DESC LIMIT " + itemPerPage;
        }

        Cursor cursor = database.query("pushmsgs", PushMsgTable.allMsgPushColumns, filter, null, "id", null, "id" + startReq);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PushMsg pmsg = cursorToPushMsg(cursor, re);
            pushmsgs.add(pmsg);
            cursor.moveToNext();
        }
        cursor.close();
        return pushmsgs;
    }


    /**
     * Columns are read by position, so indexes 0 to 27 must follow the order of
     * AccountTable.allAccountColumns, which every account query here selects; reordering that
     * array means renumbering these reads.
     */
    private Account cursorToAccount(Cursor cursor, Resources re) {
        Account account = new Account();

        account.id = cursor.getLong(0);
        account.authid = cursor.getString(1);
        account.gcmid = cursor.getString(2);
        account.name = MainUtil.UnEscapeJson(cursor.getString(3));
        account.accountName = MainUtil.UnEscapeJson(cursor.getString(4));
        account.comment = MainUtil.UnEscapeJson(cursor.getString(5));
        account.serverName = MainUtil.UnEscapeJson(cursor.getString(6));
        account.serviceName = MainUtil.UnEscapeJson(cursor.getString(7));
        account.enrolementURL = cursor.getString(8);
        // A NULL column leaves the date null, and an empty or malformed string is dropped through
        // the swallowed ParseException, which also leaves null.
        Date creationDate = null;
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(9);
            if(date != null) {
                creationDate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException e) {
        }
        account.creationDate = creationDate;

        Date lastUsageDate = null;
        localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(10);
            if(date != null) {
                lastUsageDate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException e) {
        }
        account.lastUsageDate = lastUsageDate;

        account.type = cursor.getLong(11);
        account.key = cursor.getString(12);
        account.usepin = cursor.getLong(13);
        account.mStorageLabel = cursor.getString(14);
        account.mKeyID = cursor.getString(15);

        Date eDate = null;
        localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(16);
            if(date != null) {
                eDate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException e) {
        }
        account.mEnrollmentDate = eDate;
        account.mUserID = cursor.getString(17);
        // Integer columns come back as long and are narrowed to int for these fields.
        account.mKeyUsage = (int) cursor.getLong(18);
        account.mKeyType = (int) cursor.getLong(19);
        account.mKeyProtectionType = (int) cursor.getLong(20);
        account.imgurl = MainUtil.UnEscapeJson(cursor.getString(21));
        account.secret = MainUtil.UnEscapeJson(cursor.getString(22));
        account.counter = cursor.getLong(23);
        account.period = (int) cursor.getLong(24);
        account.digits = (int) cursor.getLong(25);
        account.issuer = MainUtil.UnEscapeJson(cursor.getString(26));
        account.issuerid = (int) cursor.getLong(27);

        // Null Resources skips finalizeAccount, which getAllUsernameWithFilter relies on since it
        // passes null.
        if (re != null) {
            account.finalizeAccount(re);
        }

        return account;
    }

    private Event cursorToEvent(Cursor cursor, Resources re) {
        // Indexes 0 to 28 follow EventTable.allEventColumns in order.
        Event e = new Event();

        e.id = cursor.getLong(0);
        e.authid = cursor.getString(1);
        e.gcmid = cursor.getString(2);
        e.type = cursor.getLong(3);
        e.name = MainUtil.UnEscapeJson(cursor.getString(4));
        e.accountName = MainUtil.UnEscapeJson(cursor.getString(5));
        e.comment = MainUtil.UnEscapeJson(cursor.getString(6));
        e.serverName = MainUtil.UnEscapeJson(cursor.getString(7));
        e.serviceName = MainUtil.UnEscapeJson(cursor.getString(8));
        e.url = cursor.getString(9);

        Date eventdate = null;
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(10);
            if(date != null) {
                eventdate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException ex) {
        }
        e.eventDate = eventdate;

        Date enddate = null;
        localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(11);
            if(date != null) {
                enddate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException ex) {
        }
        e.endDate = enddate;

        e.authtype = cursor.getLong(12);
        e.usepin = cursor.getLong(13);
        e.replied = cursor.getLong(14);
        e.msg = MainUtil.UnEscapeJson(cursor.getString(15));
        e.token = cursor.getString(16);

        // Any nonzero stored value reads as true; insertUpdateEvent writes 1 or 0.
        e.issuccess = (cursor.getLong(17) != 0);

        e.levelalert = cursor.getInt(18);

        e.geoip = MainUtil.UnEscapeJson(cursor.getString(19));
        e.ip = MainUtil.UnEscapeJson(cursor.getString(20));
        e.displaylogin = MainUtil.UnEscapeJson(cursor.getString(21));
        e.useragent = MainUtil.UnEscapeJson(cursor.getString(22));
        e.actionurl = MainUtil.UnEscapeJson(cursor.getString(23));
        e.imgurl = MainUtil.UnEscapeJson(cursor.getString(24));
        e.notiftype = cursor.getInt(25);
        e.msginfo = MainUtil.UnEscapeJson(cursor.getString(26));
        e.isnew = cursor.getInt(27);

        Date datecreate = null;
        localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(28);
            if(date != null) {
                datecreate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException ex) {
        }
        e.datecreate = datecreate;

        // finalizeEvent only runs when Resources are supplied; callers here pass along the re they
        // were given.
        if (re != null) {
            e.finalizeEvent(re);
        }

        return e;
    }

    private EncryptedKey cursorToEncryptedKey(Cursor cursor, Resources re) {
        // Indexes 0 to 4 follow EncryptedKeyTable.allEncryptedKeyTableColumns in order.
        if (DEBUG) Log.i("ELRILIX", "cursorToEncryptedKey");
        EncryptedKey ek = new EncryptedKey();

        ek.id = cursor.getLong(0);
        ek.usage = cursor.getString(1);
        ek.userid = cursor.getString(2);
        ek.bData = MainUtil.UnEscapeJson(cursor.getString(3));

        Date creationDate = null;
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(4);
            if(date != null) {
                creationDate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException e) {
        }
        ek.creationDate = creationDate;

        if (re != null) {
            ek.finalizeEncryptedKey(re);
        }

        return ek;
    }

    private PushMsg cursorToPushMsg(Cursor cursor, Resources re) {
        // Indexes 0 to 7 follow PushMsgTable.allMsgPushColumns in order.
        PushMsg pm = new PushMsg();
        pm.id = cursor.getLong(0);
        pm.msg = MainUtil.UnEscapeJson(cursor.getString(1));
        pm.imgurl = cursor.getString(2);
        pm.title = MainUtil.UnEscapeJson(cursor.getString(3));
        pm.token = cursor.getString(4);
        // Logs the token only when DEBUG is true.
        if (DEBUG) Log.d("ELRILIX", "cursorToPushMsg token=" + pm.token);
        pm.type = cursor.getInt(5);

        Date creationDate = null;
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String date = cursor.getString(6);
            if(date != null) {
                creationDate = new Date(localDateFormat.parse(date).getTime());
            }
        } catch (ParseException e) {

        }
        pm.creationDate = creationDate;
        pm.authid = cursor.getString(7);

        // PushMsg is finalized through its finalizeAccount method when Resources are given.
        if (re != null) {
            pm.finalizeAccount(re);
        }

        return pm;
    }

    public static String formatLocalSQLDateToLocale(String localsqlformat) {
        // Turns a stored "yyyy-MM-dd HH:mm:ss" value into the default locale's long date followed
        // by a 24-hour time. A stored time of 14:05:30 appears as "14:05", so seconds are dropped.
        // Text that fails to parse, including "", returns an empty string.
        SimpleDateFormat localsmlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date dDate;
        try {
            dDate = localsmlFormat.parse(localsqlformat);
        } catch (ParseException e) {
            return "";
        }

        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(dDate) + " " + time.format(dDate);
    }
}
