package com.elrilix.evidianauthenticator.net;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response is used in sync/async mode in data recovery
 * to pass results of REST api back to calling activity
 */
public class Response {

    /**
     * HTTP response code: 200, 400, ...
     */
    public int code = 400;

    /**
     * jarray is result in JSON form,
     * including error codes and messages
     */
    public JSONObject jarray = null;

    /**
     * Network check if network autenticaton is needed ?
     */
    public boolean needAuthentication = false;

    /**
     * Location field provide new location in case of HTTP redirection
     */
    public String location = "";

    // Errorcode from server
    public int errorcode = 0;
    /**
     * errorcode and errormsg are filled by setErrorFromJSON.
     */
    public String errormsg = null;
    public String yaiid = null;
    public String token = null;
    public String media = null;

    //Set yaiid from server for further use
    public void setYaiid(String yaiid) {
        this.yaiid = yaiid;
    }

    public String getYaiid() {
        return this.yaiid;
    }


    /**
     * A null object leaves errorcode at 0 and errormsg null.
     */
    public void setErrorFromJSON(JSONObject jsonobject){
        if(jsonobject==null) return;
        try {
            // "code" is read before "error". If only "error" is missing, errorcode is updated and
            // errormsg keeps its previous value.
            this.errorcode = jsonobject.getInt("code");
            this.errormsg = jsonobject.getString("error");
        } catch (JSONException e) {
            Log.e("AUTHENTICATOR", "Error parsing Error JSON data " + e.toString());
        }
    }
}
