/*
 * Keeps one DataSource open from construction and turns account, encrypted-key, event and
 * push-message requests into SQL filter strings for its getAll…WithFilter calls, returning either
 * the whole list or the first row or null. The isclosed flag tracks whether this manager has
 * closed the DataSource. Many methods reopen it when the flag is set, but others (insertAccount,
 * updateEvent, getAllEvents, the delete methods and more) call it directly, so they need it
 * already open. Deleting an account, and each QR entry authentication or enrolment, also writes an
 * Event row. JSON import creates accounts in bulk.
 */
package com.elrilix.evidianauthenticator.manager;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.models.StoredKey;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.DataSource;
import com.elrilix.evidianauthenticator.models.db.EncryptedKey;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.models.db.PushMsg;
import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelManager {

	private Context main = null;
	private DataSource dataSource = null;
	/**
	 * Set only by close() and open() or the constructor; insertPushAuthEvent does not read or
	 * change it and asks dataSource.isClosed() instead.
	 */
	boolean isclosed = true;

	public ModelManager(Context context) {
		this.main = context;

		dataSource = new DataSource(main);
		dataSource.open();
		isclosed = false;
	}
	
	public void close()
	{
		isclosed = true;
		if (dataSource != null)
			dataSource.close();
	}
	
	public void open()	{
		isclosed = false;		
		dataSource.open();
	}

	private DataSource getDatasource() {
		return dataSource;
	}

	// ACCOUNTS related methods
	public Account insertAccount(Account account) {
		Log.d("ELRILIX", "insert Account");
		return dataSource.insertAccount(account, main.getResources());
	}

	public Account updateAccount(Account account) {
		Log.d("ELRILIX", "update Account");
		return dataSource.updateAccount(account, main.getResources());
	}

	public EncryptedKey insertEncryptedKey(EncryptedKey encryptedKey) {
		Log.d("ELRILIX", "insert EncryptedKey");
		return dataSource
				.insertEncryptedKey(encryptedKey, main.getResources());
	}

	/**
	 * This method aims to import JSON stored in file by using the correct
	 * internal database builder
	 * 
	 * @param jsonStr
	 *            the JSON string containing the initialization info
	 * @param replace
	 *            true inserts every account, false skips accounts already
	 *            stored for the same user and issuer
	 * @return the number of inserted accounts, or -1 if the JSON cannot be
	 *         parsed
	 */
	public int importJSONOATH(String jsonStr, boolean replace, Resources res) {
		// Returns -1 only when the text is not a JSON object or has no "accounts" array. An entry
		// that fails to parse is skipped and not counted. Example: three entries, one malformed
		// and one already stored, with replace false, returns 1.
		int inserted = 0;

		JSONObject json = null;
		JSONArray accounts = null;

		try {
			json = new JSONObject(jsonStr);
			accounts = json.getJSONArray("accounts");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}

		for (int i = 0; i < accounts.length(); i++) {
			Account account = new Account();
			try {
				JSONObject curObj = accounts.getJSONObject(i);
				account.setFromJSON(curObj, res);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			// The copies are stored with the account; the duplicate check below queries by
			// accountName and issuer.
			account.serverName = account.issuer;
			account.mUserID = account.accountName;

			// With replace true each parsed entry is inserted with no lookup of existing accounts.
			if (replace) {
				dataSource.insertAccount(account, res);
				inserted++;

			} else {
				Account act = getAccountbyUserAndIssuer(account.accountName,
						account.issuer);
				if (act == null) {
					dataSource.insertAccount(account, res);
					inserted++;
				}
			}
		}
		return inserted;
	}

	public PushMsg insertPushMsg(PushMsg pushMsg, Resources res) {
		Log.d("ELRILIX", "insert PushMsg");
		// Reopens lazily so push messages can be stored after close() has been called.
		if (isclosed) {
			open();
		}

		return dataSource.insertPushMsg(pushMsg, res);
	}

	public Event insertEvent(Event e) {
		Log.d("ELRILIX", "insert Simple Event");
		return dataSource.insertEvent(e, main.getResources());
	}

	public Event insertEventQrentryAuth(StoredKey sk, boolean success, int msg) {
		Log.d("ELRILIX", "insert Event QRentry Auth");

		Event event = new Event(sk, main);
		// Default auth type for a QR entry authentication. It becomes AUTHKEYUSAGEPUSH for
		// AUTH_AUTHENTICATOR accounts. Both values fall under getIntervalEvents type 1.
		event.authtype = Event.AUTHQRENTRYSCAN;
		event.issuccess = success;

		// With a null key, or no account for the user and label, the event is still stored with
		// the default auth type and no account is updated.
		Account account = null;
		if (sk != null)
			account = getAccountbyUserAndLabel(sk.mUserID, sk.mStorageLabel);
		if (account == null) {
			Log.d("ELRILIX", "insertEventQrentryAuth acccount null impossible");
		} else {
			// The account's last usage date is saved with null resources before the event is
			// written.
			account.lastUsageDate = new Date();
			dataSource.updateAccount(account, null);
			if (account.type == Account.AUTH_AUTHENTICATOR) {
				event.authtype = Event.AUTHKEYUSAGEPUSH;
			}
		}

		// A failure comment is added only for a failed attempt with a message id other than -1.
		if (main != null && msg != -1 && !success) {
			event.comment = main.getResources().getString(msg);
		}

		return dataSource.insertEvent(event, main.getResources());
	}

	public Event insertEventQrentryEnrol(StoredKey sk, boolean success, int msg) {
		Log.d("ELRILIX", "insert Event QRentry Enrol");

		if (isclosed) {
			open();
		}
		Event event = new Event(sk, main);
		event.authtype = Event.ENROLQRENTRY;
		event.issuccess = success;

		// The message text comes from the activity instance's context rather than from main, and
		// there is no -1 check, so msg must be a valid string resource id.
		Context ctx = AuthenticatorActivity.getInstance().getBaseContext();
		event.msg = ctx.getResources().getString(msg);

		return dataSource.insertEvent(event, main.getResources());
	}

	public Event insertPushAuthEvent(Event event) {
		Event res = null;
		
		// Despite its name, opened is true when the DataSource was closed. It is then opened only
		// for this insert and closed again, leaving it in the state it was found in.
		boolean opened = dataSource.isClosed();
		if (opened){
			dataSource.open();
		}

		// Any exception from the insert is logged and the method returns null.
		try {
			res = dataSource.insertEvent(event, null);
		} catch (Exception e) {
			Log.d("ELRILIX",
					"insertPushAuthEvent attempt to re-open an already-closed object");
		}		
		if (opened){
			dataSource.close();
		}
		return res;
	}

	public Event updatePushAuthEvent(Event event) {
		// Same call as updateEvent; both pass null resources.
		return dataSource.updateEvent(event, null);
	}

	public Event updateEvent(Event event) {
		return dataSource.updateEvent(event, null);
	}

	public ArrayList<Account> enumerateAccountbyKeyUsages(String user, int usage) {

		if (isclosed) {
			open();
		}

		// sqlEscapeString quotes the value and doubles single quotes, while the integer usage is
		// appended as is. Example: user O'Neil, usage 2 gives "(userid='O''Neil' AND keyusage=2
		// )".
		String filter = "(userid=" + DatabaseUtils.sqlEscapeString(user);
		filter += " AND keyusage=" + usage;
		filter += " )";

		return dataSource.getAllAccountWithFilter(filter, -1, -1,
				main.getResources());
	}

	public Account getAccountbyUserAndLabel(String user, String label) {

		if (isclosed) {
			open();
		}

		String filter = "(userid=" + DatabaseUtils.sqlEscapeString(user);
		// String.valueOf turns a null label into the text "null", so the query then compares
		// against the literal 'null'.
		filter += " AND storagelabel=" + DatabaseUtils.sqlEscapeString(String.valueOf(label));
		filter += " )";
		Resources res = null;

		res = main.getResources();

		ArrayList<Account> accounts = dataSource.getAllAccountWithFilter(
				filter, -1, -1, res);

		// Only the first match is returned; with several matches, which one depends on the order
		// DataSource returns.
		if (accounts.size() == 0)
			return null;

		return accounts.get(0);
	}

	public Account getAccountbyUserAndIssuer(String user, String issuer) {

		if (isclosed) {
			open();
		}

		String filter = "(userid=" + DatabaseUtils.sqlEscapeString(user);
		// The issuer is passed through MainUtil.JsonEscape before SQL escaping, so only a stored
		// issuer in the same escaped form matches.
		filter += " AND issuer=" + DatabaseUtils.sqlEscapeString(MainUtil.JsonEscape(String.valueOf(issuer)));
		filter += " )";

		Resources res = null;

		res = main.getResources();

		ArrayList<Account> accounts = dataSource.getAllAccountWithFilter(
				filter, -1, -1, res);

		if (accounts.size() == 0)
			return null;

		return accounts.get(0);
	}

	public Account getAccountByAuthid(String authid, Resources res) {

		if (isclosed) {
			open();
		}

		String filter = "(authid=" + DatabaseUtils.sqlEscapeString(authid);
		filter += " )";

		ArrayList<Account> accounts = dataSource.getAllAccountWithFilter(
				filter, -1, -1, res);

		if (accounts.size() == 0)
			return null;

		return accounts.get(0);
	}

	public Account getAccountByID(long id) {

		if (isclosed) {
			open();
		}

		// The numeric id needs no quoting; null resources are passed to the query.
		String filter = "(id=" + id;
		filter += " )";

		ArrayList<Account> accounts = dataSource.getAllAccountWithFilter(
				filter, -1, -1, null);

		if (accounts.size() == 0)
			return null;

		return accounts.get(0);
	}

	public Event insertEventAccountDeleted(Account acct) {
		Log.d("ELRILIX", "insert Event QRentry Enrol");

		Event event = new Event(acct);
		// AUTHDELETEQRENTRY (11) is the auth type getIntervalEvents type 3 selects as deleted accounts.
		event.authtype = Event.AUTHDELETEQRENTRY;
		event.issuccess = true;

		event.msg = main.getResources().getString(
				R.string.account_qrentry_deleted);

		return dataSource.insertEvent(event, main.getResources());
	}

	/**
	 * Clears both the account and encrypted-key tables and, unlike deleteAccount, writes no
	 * deletion event.
	 */
	public void deleteAllAccounts() {
		dataSource.deleteAllAccount();
		dataSource.deleteAllEncryptedKey();
	}

	/**
	 * The deletion event is built from the account object after its row is gone, so it keeps the
	 * removed account's details.
	 */
	public void deleteAccountByUserAndLabel(String user, String label) {
		Account acct = getAccountbyUserAndLabel(user, label);
		if (acct != null) {
			dataSource.deleteAccount(acct);
			insertEventAccountDeleted(acct);
		}
	}

	public void deleteAccount(Account acct) {
		if (acct != null) {
			dataSource.deleteAccount(acct);
			insertEventAccountDeleted(acct);
		}
	}

	public void deleteEvent(Event e) {
		if (e != null)
			dataSource.deleteEvent(e);
	}

	public void deleteAllEvents() {
		dataSource.deleteAllEvent();		
	}

	public void deleteEventsOlderThanOneWeek() {
		// Event retention is given to DataSource as a day count: 7 here, 30 below.
		dataSource.deleteEventOlderThanDays(7);
			
	}
	
	public void deleteEventsOlderThanOneMonth() {
		dataSource.deleteEventOlderThanDays(30);
		
	}

	public void deletePushMsg(PushMsg pm) {
		if (pm != null) {
			Log.d("ELRILIX", "delete pushmsg id=" + pm.id);
			dataSource.deletePushMsg(pm);
		}
	}

	public void deletePushMsgByToken(String devicetoken) {
		// A null or empty token is ignored rather than matching rows.
		if (devicetoken != null && !devicetoken.equals("")) {
			dataSource.deletePushMsgByToken(devicetoken);
		}
	}

	public void deleteAllAuthPushMsg() {
		if (dataSource != null)
			dataSource.deleteAllAuthPushMsg();
	}

	public void deleteEncryptedKey(EncryptedKey ek) {
		if (ek != null)
			dataSource.deleteEncryptedKey(ek);
	}

	public EncryptedKey insertEncryptedKey(String strUser,
			byte[] rawEncryptedKey, String usage, Context ctx) {

		// Falls back to the manager's context; if both are null, the key is inserted with null
		// resources.
		Context context = ctx;
		if (context == null)
			context = main;

		if (isclosed) {
			open();
		}

		EncryptedKey ek = new EncryptedKey(strUser, rawEncryptedKey, usage);

		Resources res = null;
		if (context != null)
			res = context.getResources();

		return dataSource.insertEncryptedKey(ek, res);
	}

	public EncryptedKey getEncryptedKeyByUserAndUsage(String user,
			String usage, Context ctx) {

		Context context = ctx;
		if (context == null)
			context = main;

		if (isclosed) {
			open();
		}

		Resources res = null;
		if (context != null)
			res = context.getResources();

		String filter = "(userid=" + DatabaseUtils.sqlEscapeString(user);
		filter += " AND usage=" + DatabaseUtils.sqlEscapeString(usage);
		filter += " )";

		ArrayList<EncryptedKey> eks = dataSource.getAllEncryptedKeyWithFilter(
				filter, -1, -1, res);

		if (eks.size() == 0)
			return null;

		return eks.get(0);
	}

	public ArrayList<Account> getAllAccounts(Resources res) {

		if (isclosed) {
			open();
		}

		// An empty filter selects every account.
		return dataSource.getAllAccountWithFilter("", -1, -1, res);
	}

	public ArrayList<Account> getAllAccounts(Resources res, int filter) {

		if (isclosed) {
			open();
		}

		String strFilter = "";
		// 1 gives type 4, 2 gives type 1, and 3 gives types 5 or 3. Any other value leaves the
		// filter empty and returns all accounts; for example, filter 0 returns every account.
		switch (filter) {
		case 1:
			strFilter = "type=4";  //push only normal
			break;
		case 2:
			strFilter = "type=1"; //regular account
			break;
		case 3:
			strFilter = "(type=5 OR type=3 )";
			break;
		}

		return dataSource.getAllAccountWithFilter(strFilter, -1, -1, res);
	}

	public ArrayList<Account> getAllAccountsByType(Resources res, int type) {

		if (isclosed) {
			open();
		}

		return dataSource.getAllAccountWithFilter("type=" + type, -1, -1, res);
	}

	public ArrayList<String> getAllUsernamePush() {
		if (isclosed) {
			open();
		}

		return dataSource
				.getAllUsernameWithFilter("type=4");
	}

	public ArrayList<Event> getAllEvents(Resources res) {
		return dataSource.getAllEventWithFilter("", -1, -1, res);
	}

	/**
	 * Type 1 selects auth types 7, 8 and 12, type 2 selects 1 and 2, type 3 selects deleted
	 * accounts, and type 4 selects event type 2. Any other type returns all events. start and
	 * count are passed through to DataSource unchanged.
	 */
	public ArrayList<Event> getIntervalEvents(Resources res, int start, int count, int type) {
		String filter = "";
		switch (type)
		{
		case 1:
			filter = "type=1 AND (authtype=7 OR " 
				+ "authtype=8 OR "
				+ "authtype=12 )";
			break;
		case 2:
			filter = "type=1 AND (authtype=2 OR "
				+ "authtype=1 )";
			break;
		case 3:
			filter = "type=1 AND (authtype=11)"; //deleted accounts
			break;
		case 4:
			filter = "type=2 ";
			break;
		}
		
		return dataSource.getAllEventWithFilter(filter, start, count, res);
	}
	
	//for the moment no test if token is still valid
	public Event getAuthEventByToken(Resources res, String token) {

		// A null or empty token returns null without a query.
		if (token == null || token.equals(""))
			return null;

		String filter = "type=1 AND token="
				+ DatabaseUtils.sqlEscapeString(token);
		ArrayList<Event> eks = dataSource.getAllEventWithFilter(filter, -1, -1,
				res);

		if (eks.size() == 0)
			return null;

		return eks.get(0);
	}
	
	public ArrayList<EncryptedKey> getAllEncryptedKeys(Context ctx) {
		// ctx is dereferenced directly, so it must not be null here, unlike getAllPushMsgs.
		return dataSource.getAllEncryptedKeyWithFilter("", -1, -1, ctx
				.getResources());
	}

	// PUSH Msg and PullOnly (pullauth) auth related method
	public ArrayList<PushMsg> getAllPushMsgs(Context ctx) {

		if (isclosed) {
			open();
		}

		Resources res = null;
		if (ctx != null)
			res = ctx.getResources();

		return dataSource.getAllPushMsgWithFilter("", -1, -1, res);
	}

	public ArrayList<PushMsg> getAllPushMsgByType(int type, Resources res) {
		String filter = "(type=" + type + " )";
		return dataSource.getAllPushMsgWithFilter(filter, -1, -1, res);
	}

	public PushMsg getLastPushMsg(Resources res) {
		// Takes the first row of the unfiltered list, so which message counts as last depends on
		// the order DataSource returns.
		ArrayList<PushMsg> list = dataSource.getAllPushMsgWithFilter("", -1,
				-1, res);
		if (list.size() == 0)
			return null;

		return list.get(0);
	}

	public PushMsg getLastAuthPushMsg(Resources res) {
		if (isclosed) {
			open();
		}
		ArrayList<PushMsg> list = dataSource.getAllPushMsgWithFilter(
				"(type=" + PushMsg.MSGAUTH + ")", -1, -1, res);
		if (list.size() == 0)
			return null;

		return list.get(0);
	}

	public PushMsg getPushMsgByToken(Resources res, String token) {
		// The token is escaped but not checked; a null token is passed to sqlEscapeString as is.
		ArrayList<PushMsg> list = dataSource.getAllPushMsgWithFilter("(token="
				+ DatabaseUtils.sqlEscapeString(token) + ")", -1, -1, res);

		if (list.size() == 0)
			return null;

		return list.get(0);
	}

}
