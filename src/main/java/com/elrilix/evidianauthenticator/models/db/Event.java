/*
 * Holds one authentication, enrolment or notification record as public fields, and moves it
 * between that form, a hand-built JSON string and an org.json object. The two filled constructors
 * build an auth record from an Account or a StoredKey. setFromJSON overwrites every field but id,
 * giving each missing key a default, and ends by calling finalizeEvent. finalizeEvent must run
 * after the raw fields are set, because it derives the display date strings and the inherited
 * itemtype from them. toJSON and setFromJSON use the same keys and the same UTC date patterns.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.models.StoredKey;
import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulation of an event in a DB table.
 *
 */

public class Event extends ListItem {

	// gcm message types
	public final static int NOTIF_IAM_ANNOUNCE = 0;
	public final static int NOTIF_IAM_ASSIGN = 1;
	public final static int NOTIF_IAM_INFO = 2;
	public final static int NOTIF_IAM_NOTIF = 3;

	// EVENT types
	public final static int TYPE_AUTH = 1;
	public final static int TYPE_NOTIF = 2;

	// Auth TYPES
	public final static int ENROLQRENTRY = 1;
	/**
	 * The auth type codes are not contiguous: no constant here has the value 6 or 15.
	 */
	public final static int ENROLQRENTRYSCANPUSH = 2;
	public final static int ENROLQRENTRYPUSH = 3;
	public final static int ENROLHTOTPSCAN = 4;
	public final static int ENROLHOTPSCANPUSH = 5;
	public final static int AUTHQRENTRYSCAN = 7;
	public final static int AUTHQRENTRYPUSH = 8;
	public final static int AUTHHOTPPUSH = 9;
	public final static int AUTHHOTPREVEALED = 10;
	public final static int AUTHDELETEQRENTRY = 11;
	public final static int AUTHKEYUSAGEPUSH = 12;
	public final static int AUTHTOTPPUSH = 13;
	public final static int ENROLTOTP = 14;
	public final static int ENROLHOTP = 16;

	// info types
	public final static int ALERT_LVL1 = 1;
	public final static int ALERT_LVL2 = 2;
	public final static int ALERT_LVL3 = 3;
	public final static int ALERT_WARNING = 4;

	/** identifier of the notification*/
	public long id = -1;
	/** id of the authentication*/
	public String authid = "";
	public String gcmid = "";
	/** type of the authentication*/
	public long type = -1;
	/** name of the qr as defined during pairing */
	public String name = "";
	public String accountName = "";
	/** comment put during pairing  */
	public String comment = "";
	/** Server name received by push*/
	public String serverName = "";
	/** Service name received by push*/
	public String serviceName = "";
	/** url */
	public String url = "";
	/** date of the event*/
	public Date eventDate = new Date();
	/**
	 * Starts at construction time. setFromJSON replaces it only when the enddate key holds text
	 * other than "null".
	 */
	public Date endDate = new Date();
	/** Authentication type of the push auth */
	public long authtype = -1;
	/**
	 * -1 marks an unset value. setFromJSON also falls back to -1 when the key is missing or cannot
	 * be read as an int.
	 */
	public long usepin = -1;
	public long replied = -1;
	public String msg = "";
	public String token = "";
	public Boolean issuccess = false;
	public long levelalert = 0;
	/**
	 * Filled only by finalizeEvent, and only when it gets non-null Resources; otherwise these
	 * strings keep their previous text.
	 */
	public String eventDateFormatted = "";
	public String endDateFormatted = "";
	public String geoip = "";
	public String ip = "";
	public String displaylogin = "";
	public String useragent = "";
	public String actionurl = "";
	public String imgurl = "";
	public String msginfo = "";
	public Date datecreate = new Date();
	public String datecreateFormatted = "";
	/**
	 * Starts at 1 here and in setFromJSON, while rows given the column by EventTable's upgrade get
	 * 0.
	 */
	public int isnew = 1;
	/** Notification type received by push*/
	public int notiftype = 0;

	public Event(){
		//init just to make sure the date is not null (for list sorting)
		eventDate = new Date();
		datecreate = new Date();

	}
	
	/**
	 * Gets its error text from AuthenticatorActivity.getInstance() rather than from a passed
	 * Context. With a null account only type and that comment are set, and the dates keep their
	 * initializer values.
	 */
	public Event(Account accountETP) {
		type=TYPE_AUTH;
		if (accountETP==null) {
			comment = AuthenticatorActivity.getInstance().getResources().getString(R.string.account_qrentry_bad_pushauth);
			return;
		}
		eventDate = new Date();
		datecreate = new Date();
		// name is derived only from a non-empty user id and otherwise stays empty; accountName is
		// copied either way.
		if (!accountETP.mUserID.equals(""))
			name = MainUtil.qrAccountNametoName(accountETP.mUserID);
		
		accountName = accountETP.accountName;
	}

	/**
	 * Text comes from the given Context. A null key yields only the error comment. A key whose
	 * user id is null or empty gets the anonymous name and an empty accountName.
	 */
	public Event(StoredKey key, Context context) {
		type=TYPE_AUTH;
		//init just to make sure the date is not null (for list sorting)
		eventDate = new Date();
		datecreate = new Date();
		if (key==null) {
			comment = context.getResources().getString(R.string.account_qrentry_bad_pushauth);
			return;
		}			
		if (key.mUserID!=null && !key.mUserID.equals(""))
		{
			name = MainUtil.qrAccountNametoName(key.mUserID);
			accountName=key.mUserID;
		}
		else
		{
			name= context.getResources().getString(R.string.account_name_anonymous);
			accountName="";
		}
		comment = context.getString(R.string.account_qrentry_enrolled);
	}

	/**
	 * resources is only tested for null, which decides whether the three date strings are
	 * refreshed. The item type is set either way.
	 */
	public void finalizeEvent(Resources resources) {
		if (resources!=null) {
			// Uses the device's default time zone, so the same instant can read differently here
			// than in the UTC JSON text.
			SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

			if (eventDate!=null)
				eventDateFormatted = dt.format(eventDate);
			if (endDate!=null)
				endDateFormatted = dt.format(endDate);
			if (datecreate!=null)
				datecreateFormatted = dt.format(datecreate);
		}

		// Example: type 1 gives ITEM_TYPE_AUTH, 2 gives ITEM_TYPE_NOTIF, and any other value gives
		// ITEM_TYPE_ENROL, including the -1 left by a missing key.
		if (type==TYPE_AUTH)
			itemtype=ITEM_TYPE_AUTH;
		else if (type==TYPE_NOTIF) {
			itemtype=ITEM_TYPE_NOTIF;
		}
		else { //other type
			itemtype = ITEM_TYPE_ENROL;
		}

	}

	/**
	 * Builds the JSON text by hand. Numbers and issuccess are written unquoted. Dates are in UTC,
	 * as setFromJSON reads them: "yyyy-MM-dd HH:mm:ss", and the ISO form for datecreate. id is
	 * written, but setFromJSON never reads it back.
	 */
	public String toJSON() {
		String json = "{" +
				"\"id\":"+id;
		// Each string passes through JsonEscape. setFromJSON applies UnEscapeJson to the same
		// keys, except geoip, ip, displaylogin, useragent, actionurl and imgurl, which it takes as
		// read.
		json = json + ",\"authid\":\"" + MainUtil.JsonEscape(authid) + "\"";
		json = json + ",\"gcmid\":\"" + MainUtil.JsonEscape(gcmid) + "\"";
		json = json + ",\"type\":" + type;
		json = json + ",\"name\":\"" + MainUtil.JsonEscape(name) + "\"";
		json = json + ",\"accountname\":\"" + MainUtil.JsonEscape(accountName) + "\"";
		json = json + ",\"comment\":\"" + MainUtil.JsonEscape(comment) + "\"";
		json = json + ",\"servername\":\"" + MainUtil.JsonEscape(serverName) + "\"";
		json = json + ",\"servicename\":\"" + MainUtil.JsonEscape(serviceName) + "\"";
		json = json + ",\"url\":\"" + MainUtil.JsonEscape(url) + "\"";

		SimpleDateFormat dt_afw = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dt_afw.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat dt_iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dt_iso.setTimeZone(TimeZone.getTimeZone("UTC"));

		// These dates are formatted with no null check. The constructors and setFromJSON keep them
		// non-null, so code that assigns them must do the same.
		json = json + ",\"eventdate\":\""+dt_afw.format(eventDate)+"\"";
		json = json + ",\"datecreate\":\""+dt_iso.format(datecreate)+"\"";
		json = json + ",\"enddate\":\""+dt_afw.format(endDate)+"\"";
		json = json + ",\"authtype\":"+authtype;
		json = json + ",\"usepin\":"+usepin;
		json = json + ",\"replied\":"+replied;
		json = json + ",\"msg\":\"" + MainUtil.JsonEscape(msg) + "\"";
		json = json + ",\"token\":\"" + MainUtil.JsonEscape(token) + "\"";
		// issuccess is a Boolean object, so it prints as true or false, and as null if the field
		// was set to null.
		json = json + ",\"issuccess\":"+issuccess;
		json = json + ",\"levelalert\":"+levelalert;
		json = json + ",\"geoip\":\"" + MainUtil.JsonEscape(geoip) + "\"";
		json = json + ",\"ip\":\"" + MainUtil.JsonEscape(ip) + "\"";
		json = json + ",\"displaylogin\":\"" + MainUtil.JsonEscape(displaylogin) + "\"";
		json = json + ",\"useragent\":\"" + MainUtil.JsonEscape(useragent) + "\"";
		json = json + ",\"actionurl\":\"" + MainUtil.JsonEscape(actionurl) + "\"";
		json = json + ",\"imgurl\":\"" + MainUtil.JsonEscape(imgurl) + "\"";
		json = json + ",\"notiftype\":"+notiftype;
		json = json + ",\"msginfo\":\"" + MainUtil.JsonEscape(msginfo) + "\"";
		json = json + ",\"isnew\":"+isnew;

		return json+"}";
	}

	/**
	 * Returns false only for a null object, leaving every field unchanged. Each key is read in its
	 * own try, so a missing or mistyped key resets only that field to its default.
	 */
	public boolean setFromJSON(JSONObject jsonEvent,Resources resources)
	{
		if (jsonEvent==null) return false;

		try{
			authid = MainUtil.UnEscapeJson(jsonEvent.getString("authid"));
		}catch (JSONException jse) {authid = "";};
		try{
			gcmid = MainUtil.UnEscapeJson(jsonEvent.getString("gcmid"));
		}catch (JSONException jse) {gcmid = "";};
		try{
			name = MainUtil.UnEscapeJson(jsonEvent.getString("name"));
		}catch (JSONException jse) {name = "";};
		try{
			comment = MainUtil.UnEscapeJson(jsonEvent.getString("comment"));
		}catch (JSONException jse) {comment = "";};
		try{
			accountName =MainUtil.UnEscapeJson(jsonEvent.getString("accountname"));
		}catch (JSONException jse) {accountName = "";};
		try{
			serverName = MainUtil.UnEscapeJson(jsonEvent.getString("servername"));
		}catch (JSONException jse) {serverName = "";};
		try{
			serviceName = MainUtil.UnEscapeJson(jsonEvent.getString("servicename"));
		}catch (JSONException jse) {serviceName = "";};
		try{
			url = MainUtil.UnEscapeJson(jsonEvent.getString("url"));
		}catch (JSONException jse) {url = "";};

		String strDate = null;
		try {
			strDate = jsonEvent.getString("eventdate");
		}catch (JSONException jse) {};
		// For each date, a missing key or the text "null" leaves the field as it was. A string
		// that fails to parse is logged and replaced by the current time, since tmpDate starts as
		// new Date().
		if (strDate!=null && !strDate.equals("null")) {
			SimpleDateFormat dt_afw = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dt_afw.setTimeZone(TimeZone.getTimeZone("UTC")); // the input date is in UTC
			Date tmpDate = new Date();
			try {
				tmpDate = dt_afw.parse(strDate);
			} catch (Exception e) {
				Log.d("ELRILIX", "GCMSERVICE date error=" + strDate);
				e.printStackTrace();
			}
			eventDate = tmpDate;
		}
		strDate = null;
		try {
			strDate = jsonEvent.getString("enddate");
		}catch (JSONException jse) {};
		if (strDate!=null && !strDate.equals("null")) {
			SimpleDateFormat dt_afw = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dt_afw.setTimeZone(TimeZone.getTimeZone("UTC")); // the input date is in UTC
			Date tmpDate = new Date();
			try {
				tmpDate = dt_afw.parse(strDate);
			} catch (Exception e) {
				Log.d("ELRILIX", "GCMSERVICE date error=" + strDate);
				e.printStackTrace();
			}
			endDate = tmpDate;
		}
		try{
			// A missing type becomes -1, which finalizeEvent then maps to ITEM_TYPE_ENROL.
			type = jsonEvent.getInt("type");
		}catch (JSONException jse) {type = -1;};
		try{
			authtype = jsonEvent.getInt("authtype");
		}catch (JSONException jse) {authtype = -1;};
		try{
			usepin = jsonEvent.getInt("usepin");
		}catch (JSONException jse) {usepin = -1;};
		try{
			replied = jsonEvent.getInt("replied");
		}catch (JSONException jse) {replied = -1;};
		try{
			msg = MainUtil.UnEscapeJson(jsonEvent.getString("msg"));
		}catch (JSONException jse) {msg = "";};
		try{
			token = MainUtil.UnEscapeJson(jsonEvent.getString("token"));
		}catch (JSONException jse) {token = "";};
		try{
			// Any value getBoolean cannot read as a boolean gives false.
			issuccess = jsonEvent.getBoolean("issuccess");
		}catch (JSONException jse) {issuccess = false;};
		try{
			levelalert = jsonEvent.getInt("levelalert");
		}catch (JSONException jse) {levelalert = 0;};
		try{
			geoip = jsonEvent.getString("geoip");
		}catch (JSONException jse) {geoip = "";};
		try{
			ip = jsonEvent.getString("ip");
		}catch (JSONException jse) {ip = "";};
		try{
			displaylogin = jsonEvent.getString("displaylogin");
		}catch (JSONException jse) {displaylogin = "";};
		try{
			useragent = jsonEvent.getString("useragent");
		}catch (JSONException jse) {useragent = "";};
		try{
			actionurl = jsonEvent.getString("actionurl");
		}catch (JSONException jse) {actionurl = "";};
		try{
			imgurl = jsonEvent.getString("imgurl");
		}catch (JSONException jse) {imgurl = "";};

		try{
			notiftype = jsonEvent.getInt("notiftype");
		}catch (JSONException jse) {notiftype = 0;};
		try{
			msginfo = MainUtil.UnEscapeJson(jsonEvent.getString("msginfo"));
		}catch (JSONException jse) {msginfo = "";};
		try{
			isnew = jsonEvent.getInt("isnew");
		}catch (JSONException jse) {isnew = 1;};
		strDate = null;
		try {
			strDate = jsonEvent.getString("datecreate");
		}catch (JSONException jse) {};
		if (strDate!=null && !strDate.equals("null")) {
			// datecreate uses the ISO pattern with milliseconds and a literal Z, matching toJSON,
			// not the pattern of the other two dates. Text without the milliseconds part fails to
			// parse and becomes the current time.
			SimpleDateFormat dt_afw = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dt_afw.setTimeZone(TimeZone.getTimeZone("UTC")); // the input date is in UTC
			Date tmpDate = new Date();
			try {
				tmpDate = dt_afw.parse(strDate);
			} catch (Exception e) {
				Log.d("ELRILIX", "GCMSERVICE date error=" + strDate);
				e.printStackTrace();
			}
			datecreate = tmpDate;
		}

		// Runs last so that the formatted strings and itemtype reflect the values just read.
		finalizeEvent(resources);
		return true;
	}
}
