package com.elrilix.evidianauthenticator.models.db;

import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.models.StoredKey;
import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of one authenticator account. It is built from a stored key or read from a push JSON
 * message, and it is written back out as JSON or as an otpauth URI. When the source lacks a field,
 * text fields hold "" and numeric fields hold -1.
 */
public class Account extends ListItem 
{
	public Account() {}
	/**
	 * Builds a QR-entry account from a stored key. The raw key bytes are kept as Base64 with
	 * NO_WRAP, so the value has no line breaks and fits in one JSON string.
	 * AuthenticatorActivity.getInstance() must already exist because it supplies the display name.
	 */
	public Account(StoredKey storedKey, byte[] keyBytes)
	{
		this.type = AUTHTYPE_QRENTRY;
		this.name = AuthenticatorActivity.getInstance().getResources().getString(R.string.account_qrentry);
		// The key's user ID goes into both accountName and mUserID. The URI and the secure JSON
		// form read mUserID.
		this.accountName = storedKey.mUserID;
		this.mStorageLabel = storedKey.mStorageLabel;
		this.mKeyID = storedKey.mKeyID;
		this.mUserID = storedKey.mUserID;
		this.mKeyUsage = storedKey.mKeyUsage;
		this.mKeyType = storedKey.mKeyType;
		this.mKeyProtectionType = storedKey.mKeyProtectionType;
		this.key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
		this.creationDate = new Date();
		this.mEnrollmentDate = new Date();
	}

	//used to finalize the loading of the account: format the dates (creationdate and lastusagedate) for display, initialize the title of the ListItem
	public void finalizeAccount(Resources res)
	{
		if(res==null)
			return;
		SimpleDateFormat sdf = null;
		if(res==null)
			sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		else
			sdf = new SimpleDateFormat(res.getString(R.string.full_date_format));

		if(this.creationDate != null)
			this.creationDateFormatted = sdf.format(this.creationDate);
		if(this.lastUsageDate != null)
			this.lastUsageDateFormatted = sdf.format(this.lastUsageDate);

		this.title = this.accountName;
	}

	private String getOtpauthURI() throws UnsupportedEncodingException {
		String str = "";
		String strType = "otpauth://";

		if (this.type == Account.AUTHTYPE_HOTP) {
			strType += "hotp/";
		} else if (this.type == Account.AUTHTYPE_TOTP) {
			strType += "totp/";
		}

		// Account name (preceded by "Issuer:" if the issuer is known)
		if(this.issuer!=null && !this.issuer.equals("")) {
			str += URLEncoder.encode(this.issuer, "UTF-8") + ":";
		}

		// mUserID must not be null here, because URLEncoder.encode throws NullPointerException on
		// null. Its field default is null, so a bare Account() needs mUserID set first.
		str += URLEncoder.encode(this.mUserID, "UTF-8");

		// Secret
		str += "?secret=" + this.secret;

		// Issuer
		if(this.issuer!=null && !this.issuer.equals("")) {
			str += "&issuer=" + URLEncoder.encode(this.issuer, "UTF-8");
		}

		// Algorithm
		str += "&algorithm=SHA1";

		// Digits
		str += "&digits=" + this.digits;

		// Period
		str += "&period=" + this.period;

		// Counter
		if (this.type == Account.AUTHTYPE_HOTP) {
			// Only HOTP carries the counter.
			str += "&counter=" + this.counter;
		}

		return strType + str;
	}

	// transform the account item in uri text
	public String toURIText(boolean encoded) throws UnsupportedEncodingException {
		String str = "";

		if(encoded) {
			str = getOtpauthURI();
		}

		return str;
	}

	// transform the account item in JSON representation
	public String toJSON(boolean onlysecurefields) throws UnsupportedEncodingException {
		String str = "";
		SimpleDateFormat sdf = null;

		if (!onlysecurefields) {
			str += "{";
			str += "\"id\":" + this.id;
			str += ",\"authid\":\"" + MainUtil.JsonEscape(this.authid) + "\"";
			str += ",\"gcmid\":\"" + MainUtil.JsonEscape(this.gcmid) + "\"";
			str += ",\"name\":\"" + MainUtil.JsonEscape(this.name) + "\"";
			str += ",\"comment\":\"" + MainUtil.JsonEscape(this.comment) + "\"";
			str += ",\"accountname\":\"" + MainUtil.JsonEscape(this.accountName) + "\"";
			str += ",\"servername\":\"" + MainUtil.JsonEscape(this.serverName) + "\"";
			str += ",\"servicename\":\"" + MainUtil.JsonEscape(this.serviceName) + "\"";
			str += ",\"enrolementurl\":\"" + MainUtil.JsonEscape(this.enrolementURL) + "\"";
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			str += ",\"creationdate\":\"" + sdf.format(this.creationDate) + "\"";
			str += ",\"lastusagedate\":\"" + sdf.format(this.lastUsageDate) + "\"";
			str += ",\"type\":" + this.type;
			str += ",\"key\":\"" + MainUtil.JsonEscape(this.key) + "\"";
			str += ",\"usepin\":" + this.usepin;
			str += ",\"storagelabel\":\"" + MainUtil.JsonEscape(this.mStorageLabel) + "\"";
			str += ",\"keyid\":\"" + MainUtil.JsonEscape(this.mKeyID) + "\"";
			str += ",\"enrollmentdate\":" + (this.mEnrollmentDate == null ? "null" : "\"" + sdf.format(this.mEnrollmentDate) + "\"");
			str += ",\"muserid\":\"" + MainUtil.JsonEscape(this.mUserID) + "\"";
			str += ",\"keyusage\":" + this.mKeyUsage + "";
			str += ",\"keytype\":" + this.mKeyType + "";
			str += ",\"keyprotectiontype\":" + this.mKeyProtectionType + "";
			str += ",\"imgurl\":\"" + MainUtil.JsonEscape(this.imgurl) + "\"";
		} else {
			str += "{";
			str += "\"accountname\":\"" + MainUtil.JsonEscape(this.mUserID) + "\",";
			str += "\"type\":" + this.type + ",";
			str += "\"uri\":\"" + MainUtil.JsonEscape(getOtpauthURI()) + "\"";
		}
		// Both forms open the brace in their own branch, so every shared field from here on starts
		// with a comma.
		str += ",\"secret\":\"" + MainUtil.JsonEscape(this.secret) + "\"";
		str += ",\"counter\":" + this.counter;
		str += ",\"period\":" + this.period;
		str += ",\"digits\":" + this.digits;
		str += ",\"issuer\":\"" + MainUtil.JsonEscape(this.issuer) + "\"";
		str += ",\"issuerid\":" + this.issuerid;
		str += "\n}";

		return str;
	}
	
	// read the item from a GCM JSON request
	public boolean setFromJSON(JSONObject obj, Resources res) throws JSONException {
		if(obj==null)
			return false;
		
		try {
			this.authid = MainUtil.UnEscapeJson(obj.getString("authid"));
		} catch(JSONException e) {
			this.authid = "";
		}

		try {
			this.gcmid = MainUtil.UnEscapeJson(obj.getString("gcmid"));
		} catch(JSONException e) {
			this.gcmid = "";
		}

		try {
			this.name = MainUtil.UnEscapeJson(obj.getString("name"));
		} catch(JSONException e) {
			this.name = "";
		}

		try {
			this.comment = MainUtil.UnEscapeJson(obj.getString("comment"));
		} catch(JSONException e) {
			this.comment = "";
		}

		try {
			this.accountName = MainUtil.UnEscapeJson(obj.getString("accountname"));
		} catch(JSONException e) {
			this.accountName = "";
		}

		try {
			this.serverName = MainUtil.UnEscapeJson(obj.getString("servername"));
		} catch(JSONException e) {
			this.serverName = "";
		}

		try {
			this.serviceName = MainUtil.UnEscapeJson(obj.getString("servicename"));
		} catch(JSONException e) {
			this.serviceName = "";
		}

		try {
			this.enrolementURL = MainUtil.UnEscapeJson(obj.getString("enrolementurl"));
		} catch(JSONException e) {
			this.enrolementURL = "";
		}

		// Dates are parsed as UTC with "yyyy-MM-dd HH:mm:ss". When the date is absent, the current
		// value is kept. When it is present but unparsable, the date becomes the time of parsing.
		String strDate = null;
		try{
			strDate = obj.getString("creationdate");
		} catch(JSONException e) {}
		// org.json returns a JSON null from getString as the text "null", so this check also keeps
		// the current date in that case.
		if(strDate!=null && !strDate.equals("null")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date lastDate = new Date();
			try{
				lastDate = sdf.parse(strDate);
			} catch(Exception e) {
				Log.d("ELRILIX", "GCMSERVICE date error="+strDate);
				e.printStackTrace();
			}
			this.creationDate = lastDate;
		}
		
		strDate = null;
		try{
			strDate = obj.getString("lastusagedate");
		} catch(JSONException e) {}
		if(strDate!=null && !strDate.equals("null")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date lastDate = new Date();
			try{
				lastDate = sdf.parse(strDate);
			} catch(Exception e) {
				Log.d("ELRILIX", "GCMSERVICE date error="+strDate);
				e.printStackTrace();
			}
			this.lastUsageDate = lastDate;
		}
		
		try {
			this.type = obj.getInt("type");
		} catch(JSONException e) {
			this.type = -1;
		}

		try {
			this.key = MainUtil.UnEscapeJson(obj.getString("key"));
		} catch(JSONException e) {
			this.key = "";
		}

		try {
			this.usepin = obj.getInt("usepin");
		} catch(JSONException e) {
			this.usepin = -1;
		}

		try {
			this.mStorageLabel = MainUtil.UnEscapeJson(obj.getString("storagelabel"));
		} catch(JSONException e) {
			this.mStorageLabel = "";
		}

		try {
			this.mKeyID = MainUtil.UnEscapeJson(obj.getString("keyid"));
		} catch(JSONException e) {
			this.mKeyID = "";
		}

		strDate = null;
		try{
			strDate = obj.getString("enrollmentdate");
		} catch(JSONException e) {}
		if(strDate!=null && !strDate.equals("null")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date lastDate = new Date();
			try{
				lastDate = sdf.parse(strDate);
			} catch(Exception e) {
				Log.d("ELRILIX", "GCMSERVICE date error="+strDate);
				e.printStackTrace();
			}
			this.mEnrollmentDate = lastDate;
		}
		
		try {
			// The URI built by getOtpauthURI depends on muserid.
			this.mUserID = MainUtil.UnEscapeJson(obj.getString("muserid"));
		} catch(JSONException e) {
			this.mUserID = "";
		}

		try {
			this.mKeyUsage = obj.getInt("keyusage");
		} catch(JSONException e) {
			this.mKeyUsage = -1;
		}

		try {
			this.mKeyType = obj.getInt("keytype");
		} catch(JSONException e) {
			this.mKeyType = -1;
		}

		try {
			this.mKeyProtectionType = obj.getInt("keyprotectiontype");
		} catch(JSONException e) {
			this.mKeyProtectionType = -1;
		}

		try {
			this.imgurl = MainUtil.UnEscapeJson(obj.getString("imgurl"));
		} catch(JSONException e) {
			this.imgurl = "";
		}

		try {
			this.secret = MainUtil.UnEscapeJson(obj.getString("secret"));
		} catch(JSONException e) {
			this.secret = "";
		}

		try {
			this.counter = obj.getInt("counter");
		} catch(JSONException e) {
			this.counter = -1;
		}

		try {
			this.period = obj.getInt("period");
		} catch(JSONException e) {
			// Period falls back to 30, which matches the field default, rather than -1 like the
			// other numbers.
			this.period = 30;
		}

		try {
			this.digits = obj.getInt("digits");
		} catch(JSONException e) {
			this.digits = -1;
		}

		try {
			this.issuer = MainUtil.UnEscapeJson(obj.getString("issuer"));
		} catch(JSONException e) {
			this.issuer = "";
		}

		try {
			this.issuerid = obj.getInt("issuerid");
		} catch(JSONException e) {
			this.issuerid = -1;
		}

		// Runs last so the display strings and the title reflect the values just read.
		this.finalizeAccount(res);
		return true;
	}

	/**
	 * These type codes are stored in the database and sent in JSON, so their values must not
	 * change.
	 */
	public static final int AUTHTYPE_QRENTRY = 1;
	public static final int AUTHTYPE_QRENTRYNOTIFICATION = 2;
	public static final int AUTHTYPE_HOTP = 3;
	public static final int AUTH_AUTHENTICATOR = 4;
	public static final int AUTHTYPE_TOTP = 5;

	//the ID of the account in the local application
	public long id = -1;
	//the authentication account ID used to identify the user on the authentication server
	public String authid = "";
	//the GCM ID used for push messages
	public String gcmid = "";
	//the name of the account as set by the server
	public String name = "";
	//the user identifier used to authenticate on the servers using the authenticator
	public String accountName = "";
	//a comment added on the registration of the account
	public String comment = "";
	//the name/IP address of the server which generated this account
	public String serverName = "";
	//the name of the service the account is used for
	public String serviceName = "";
	//the url used to enroll to the account
	public String enrolementURL = "";
	//the creation date of the user
	public Date creationDate = new Date();
	//the last usage of the account in a business application
	public Date lastUsageDate = new Date();
	//the type of the service login
	public long type = -1;
	//the unique key used to identify the key on the authentication server
	public String key = "";
	//flag if the user need a PIN/Passphrase to use the account
	public long usepin = -1;
	//the label in the android Key Storage system where the account private key is stored
	public String mStorageLabel = "";
	//the unique ID of the account private key
	public String mKeyID = "";
	//the enrollment date of the account
	public Date mEnrollmentDate = null;
	//the user ID used to authenticate on the account
	public String mUserID = null;
	//the usage of the account in the android device
	public int mKeyUsage = 0;
	//the software/hardware type of the account in the android device
	public int mKeyType = 0;
	//the protection type of the account in the android device
	public int mKeyProtectionType = 0;
	//URL to the the image to show as the account logo
	public String imgurl = "";

	//used for OTP code generation
	public String secret = "";
	//used for HOTP code generation, current counter
	public long counter = 0;
	//used for TOTP code generation, period
	public int period = 30;
	//used for OTP code generation, number of digits
	public int digits = 6;
	//used for OTP code generation
	public String issuer = "";
	//used for OTP code generation
	public int issuerid = -1;
	
	//used to store the current pin entered by the user for a type==AUTHTYPE_HOTP
	public String currentotppin = "";

	//the creation date of the account as formatted for the user
	public String creationDateFormatted = "";
	//the last usage date of the account as formatted for the user
	public String lastUsageDateFormatted = "";
	//Used to save the state of the user if the user can generate passcode for a disconnected login, account with higher security level
	public boolean hotpCodeGenerationAllowed = true;
}
