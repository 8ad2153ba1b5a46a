/*
 * Holds one push message as public fields and converts it to a single-quoted JSON string, and back
 * from an org.json object. setFromJSON overwrites the fields it reads, defaulting each missing
 * key, then calls finalizeAccount to derive the display date. cypheredcode is never written to
 * JSON and is read once through getAndDeleteCypheredcode.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.content.res.Resources;
import android.util.Log;

import com.elrilix.evidianauthenticator.utils.MainUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushMsg encapsulation in a DB table.
 *
 */

public class PushMsg {
	/**
	 * Codes for the type field. setFromJSON uses -1, outside this set, when the key is missing.
	 */
	public final static int MSGAUTH = 0;
	public final static int MSGNOTIF = 1;
	public final static int MSGDELETE = 2;
	public long id = -1;
	public String msg="";
	public String imgurl="";
	public String title="";
	public String token="";
	public int type=0;
	public String authid="";
	
	public String cypheredcode=""; //temporary variable to pass a code
	
	public String creationDateFormatted="";
	public Date creationDate = new Date();

	public void setCypheredcode(String cc) {
		cypheredcode=cc;
	}

	/**
	 * Clears the code as it returns it, so a second call without a new setCypheredcode returns an
	 * empty string.
	 */
	public String getAndDeleteCypheredcode() {
		String tmpcc=cypheredcode;
		cypheredcode="";
		return tmpcc;
	}

	/**
	 * Does nothing when resources is null. Otherwise it formats creationDate as day, month and
	 * year only, in the device time zone.
	 */
	public void finalizeAccount(Resources resources) {
		if (resources==null)
			return;

		SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
			
		if (creationDate!=null)
			creationDateFormatted=dt.format(creationDate);

	}
	
	/**
	 * Strings are single-quoted. creationdate is written in UTC with a 24-hour hour field, as
	 * setFromJSON reads it.
	 */
	public String toJSON() {
		String json="{";
		// id is written but setFromJSON does not read it back. cypheredcode and
		// creationDateFormatted are not written.
		json = json + "'id':"+id;
		json = json + ",'imgurl':'"+MainUtil.JsonEscape(imgurl)+"'";
		json = json + ",'title':'" + MainUtil.JsonEscape(title) + "'";
		json = json + ",'msg':'"+MainUtil.JsonEscape(msg)+"'";
		json = json + ",'token':'"+MainUtil.JsonEscape(token)+"'";
		json = json + ",'type':"+type;
		json = json + ",'authid':'"+MainUtil.JsonEscape(authid)+"'";

		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dt.setTimeZone(TimeZone.getTimeZone("UTC"));
		json = json + ",'creationdate':'"+dt.format(creationDate)+"'";

	    return json+"}";				
	}
	/**
	 * Returns false only for a null object. Despite the throws clause, each read catches its own
	 * JSONException, so a missing key resets that field instead of ending the call.
	 */
	public boolean setFromJSON(JSONObject pushmsgJSON,Resources resources) throws JSONException {
		if (pushmsgJSON==null)
			return false;

		try{
			token = MainUtil.UnEscapeJson(pushmsgJSON.getString("token"));
		}catch (JSONException jse) {token = "";};
		try{
			imgurl = MainUtil.UnEscapeJson(pushmsgJSON.getString("imgurl"));
		}catch (JSONException jse) {imgurl = "";};
		try{
			msg = MainUtil.UnEscapeJson(pushmsgJSON.getString("msg"));
		}catch (JSONException jse) {msg = "";};
		try{
			title = MainUtil.UnEscapeJson(pushmsgJSON.getString("title"));
		}catch (JSONException jse) {title = "";};
		try{
			authid = MainUtil.UnEscapeJson(pushmsgJSON.getString("authid"));
		}catch (JSONException jse) {authid = "";};
		String strDate = null;
		try {
			strDate = pushmsgJSON.getString("creationdate");
		}catch (JSONException jse) {};
		// A missing key or the text "null" keeps creationDate. A string that does not match the
		// UTC pattern sets it to the current time.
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
			creationDate = tmpDate;
		}
		try{
			// A missing type gives -1, not the field's initial 0.
			type = pushmsgJSON.getInt("type");
		}catch (JSONException jse) {type = -1;};

		finalizeAccount(resources);
	    return true;				
	}
	
	public PushMsg() {
		
	}
}
