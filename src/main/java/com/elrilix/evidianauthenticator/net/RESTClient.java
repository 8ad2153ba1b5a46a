/*
 * Builds JSON request bodies for the authenticator's server calls and queues them on a
 * NetManagerURL. Each answer comes back through onRestResponse, which this class implements as
 * that manager's RestCallBack. The public start methods store the caller's AuthenticatorContext,
 * MainInterface, authid, token, GCM id and push message in fields, because the response handler
 * and the later enrolment steps read those fields instead of taking parameters. Each request
 * carries a string tag such as GETENROLMSG or REPAUTH, and onRestResponse switches on that tag
 * after checking the HTTP code and the server's error field. Enrolment runs as a chain:
 * startNetworkEnrol, then its GETENROLMSG answer is parsed by analyseGetEnrolMsg, then
 * startNetworkRepEnrol sends the code that handleScan returns.
 */
package com.elrilix.evidianauthenticator.net;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.crypto.CommonInteger;
import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.PushMsg;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API client of the authenticator application
 *
 */
public class RESTClient implements RestCallBack {
    //network manager
    private NetManagerURL manager				 = null;

    //AuthToken
    private String authtoken					 = "";

    //main activity
    private MainInterface main                     = null;

    //authid
    private String authid                		     = "";

    //GCM id of device
    private String gcmid					     = "";

    /**
     * Holds the context passed by the most recent request method; analyseGetEnrolMsg calls
     * handleScan on it when the GETENROLMSG answer arrives.
     */
    private AuthenticatorContext authenticatorContext = null;

    // is certificate pinning enabled
    private boolean isPinned = false;

    // push Msg in context
    private PushMsg pushmsg 					 = null;

    //access to database
    private ModelManager modelManager 			 = null;

    /**
     * Android context given to the constructor; it resolves every string resource shown in
     * messages and is passed to handleScan.
     */
    private Context context;

    //synchronous call
    public static final int MODE_SYNC            = 1 ;

    //asynchronous
    public static final int MODE_ASYNC           = 2 ;

    //DEBUG
    private boolean DEBUG = false;

    /**
     * constructor
     *
     * @param modelManager access to database
     * @param isMainRest display error message when pinning verification failed
     */
    public RESTClient(Context context, ModelManager modelManager, boolean isMainRest) {
        // The handler is registered before setContext runs, so the manager already knows where to
        // deliver responses once it is set up.
        this.modelManager = modelManager;
        this.context = context;
        manager = new NetManagerURL();
        manager.setRestHandler(this);
        // setContext reports whether certificate pinning could be set up; the result is kept for
        // isPinned and drives the error message below.
        isPinned = manager.setContext(context);

        // The pinning warning is shown only for the main client, and only if the context also
        // implements MainInterface; other clients stay silent.
        if ((isPinned == false) && (isMainRest == true)) {
            // this is not ok - display error message
            String message = context.getResources().getString(R.string.network_certificate_error);
            if (context instanceof MainInterface)
                ((MainInterface) context).displayMessageAndResult(message, "");
        }
    }

    /**
     * Returns the pinning status captured once in the constructor; it is not checked again later.
     */
    public boolean isPinned() {
        return isPinned;
    }

    /**
     * quote a value as a JSON string literal
     * @param value value to quote
     * @return quoted and escaped JSON string
     */
    private static String quote(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes it, so a"b becomes "a\"b".
        // String.valueOf turns a null argument into the text null, so a null field is sent as the
        // JSON string "null", not as JSON null.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * get Enrol J-code
     * @param main
     * @param p
     * @param gcmid
     * @param mode request mode
     */
    public void getServerCompleteMsg(AuthenticatorContext context, MainInterface main, PushMsg p, String gcmid, int mode) {
        // These fields outlive the call: onRestResponse reads main and pushmsg, and later requests
        // read authid, authtoken and gcmid.
        authenticatorContext = context;
        authid = p.authid;
        this.main = main;
        authtoken = p.token;
        this.gcmid = gcmid;
        // Keeping the push message lets displayErrorMsg delete it through main.deletePushMsg if
        // the GETMSG answer carries an error.
        this.pushmsg = p;

        if (main != null)
            main.showProgress(true);

        // build JSON data
        String data = "{\"authid\":"+quote(authid)+",";
        data += "\"gcmid\":"+quote(this.gcmid)+",";
        data += "\"token\":"+quote(authtoken);
        data += "}";            // enclosing data

        String query = "https://server.example/api/getmsg" ;

        // The GETMSG tag is the id that onRestResponse receives back and switches on; the caller
        // picks sync or async mode.
        manager.queueRequest(query, 6, data, "GETMSG", mode);
    }

    /**
     *  delete pending actions in remote server
     * @param context
     * @param main
     * @param pl
     * @param gcmid
     * @param mode request mode
     */
    public void deleteMsg(AuthenticatorContext context, MainInterface main, ArrayList<PushMsg> pl, String gcmid, int mode) {
        authenticatorContext = context;
        this.main = main;
        this.gcmid = gcmid;

        String data = "";
        // Joins one {"authid","token"} object per push message, with commas only between items.
        // For two messages this gives {…},{…}; an empty list gives an empty tokenlist array.
        for (int i = 0; i < pl.size(); i++) {
            if (i != 0)
                data += ",";

            data += "{\"authid\":"+quote(pl.get(i).authid)+",";
            data += "\"token\":"+quote(pl.get(i).token)+"}";
        }

        if (main != null)
            main.showProgress(true);


        // enclosing data
        String request = "{\"gcmid\":"+quote(this.gcmid)+",";
        request += "\"tokenlist\":[" +
                data +
                "]";
        request += "}";

        String query = "https://server.example/api/deletemsg" ;

        if (DEBUG)
            Log.d("AUTHENTICATOR", "delete token messages :" + request);

        // A successful DELETEMSG answer triggers no callback in onRestResponse; only the progress
        // indicator is hidden.
        manager.queueRequest(query, 10, request, "DELETEMSG", mode);
    }

    /**
     *  starts network enrol using authid and authenticator token
     * @param context
     * @param main
     * @param authid
     * @param authtoken UUID token
     * @param gcmid raw GCM id
     */
    public void startNetworkEnrol(AuthenticatorContext context, MainInterface main, String authid,  String authtoken, String gcmid) {
        authenticatorContext = context;
        this.authid = authid;
        this.main	= main;
        this.authtoken = authtoken;
        this.gcmid = gcmid;
        // Clearing pushmsg means no error during enrolment can delete a push message stored by an
        // earlier getServerCompleteMsg call.
        this.pushmsg = null;

        if (main != null)
            main.showProgress(true);

        // build JSON data
        String data = "{\"authid\":"+quote(this.authid)+",";
        data += "\"gcmid\":"+quote(this.gcmid)+",";
        data += "\"token\":"+quote(this.authtoken);
        data += "}";            // enclosing data

        String query = "https://server.example/api/getenrolmsg" ;

        // The answer is handled by analyseGetEnrolMsg, which continues enrolment with
        // startNetworkRepEnrol using the authid, token and GCM id stored above.
        manager.queueRequest(query, 7, data, "GETENROLMSG", MODE_ASYNC);
    }

    /**
     * get pending tokens to refresh notification status in dashboard
     * @param context
     * @param main
     * @param gcmid
     * @param show progress
     */
    public void getPendingNotificationTokensByFCM(AuthenticatorContext context, MainInterface main, String gcmid, boolean show) {

        authenticatorContext = context;
        this.main = main;
        this.gcmid = gcmid;

        // The context, main and gcmid fields are already overwritten before this early return, so
        // a null GCM id still changes the shared state but sends nothing.
        if (gcmid == null)
            return;

        // With show false the request runs without a progress indicator; a GETTOKS failure is also
        // never shown as a popup, so a background refresh stays invisible.
        if (main != null)
            if (show)
                main.showProgress(true);

        // build JSON data
        String data = "{\"gcmid\":"+quote(this.gcmid);
        data += "}";            // enclosing data

        String query = "https://server.example/api/gettoks" ;

        // The same GETTOKS tag is used by the authid variant below, so both share one branch in
        // onRestResponse.
        manager.queueRequest(query, 12, data, "GETTOKS", MODE_ASYNC);
    }

    /**
     * get pending tokens to refresh notification status in dashboard
     * @param context
     * @param main
     * @param authid
     * @param gcmid
     * @param show progress
     */
    public void getPendingNotificationTokensByAuthID(AuthenticatorContext context, MainInterface main, String authid, String gcmid, boolean show) {

        authenticatorContext = context;
        this.main = main;
        this.gcmid = gcmid;

        if (main != null)
            if (show)
                main.showProgress(true);

        // build JSON data
        String data = "{";

        // The gcmid member is sent only when it is neither null nor empty. For example, with no
        // GCM id the body is just {"authid":"x"}.
        if ((this.gcmid != null) && (!this.gcmid.equals("")))
            data += "\"gcmid\":"+quote(this.gcmid)+",";

        data += "\"authid\":"+quote(authid);
        data += "}";       // enclosing data

        String query = "https://server.example/api/gettoks" ;

        manager.queueRequest(query, 12, data, "GETTOKS", MODE_ASYNC);
    }

    /** sends the enrolment code together with the device description
     *
     * @param qrcode enrolment code returned by the QR scan
     */
    public void startNetworkRepEnrol(String qrcode)   {
        // The OS description joins the kernel version property with the build's incremental
        // version, for example "Android 4.14.1(12345)".
        String mversion = "Android " +
                System.getProperty("os.version") +
                "(" + Build.VERSION.INCREMENTAL + ")";

        String fv = mversion +
                " API Level: " +
                Build.VERSION.RELEASE + "(" +
                Build.VERSION.SDK_INT + ")";

        String mtype = " Device: " +
                Build.DEVICE + " Model: " + Build.MODEL +
                " (" +
                Build.PRODUCT +
                ")";

        // This method takes no authid, token or GCM id of its own; it sends the values left in the
        // fields by startNetworkEnrol or an earlier request. It should therefore run only after
        // one of those.
        this.pushmsg = null;

        if (main != null)
            main.showProgress(true);

        // build JSON data
        String data = "{\"authid\":"+quote(authid)+",";
        data += "\"gcmid\":"+quote(gcmid)+",";
        data += "\"codeenrol\":"+quote(qrcode)+",";
        data += "\"mobiletype\":"+quote(mtype)+",";
        data += "\"mobileos\":"+quote(fv)+",";
        data += "\"token\":"+quote(authtoken);
        data += "}";            // enclosing data

        String query = "https://server.example/api/repenrol" ;

        if (DEBUG)
            Log.d("AUTHENTICATOR", "repenrol JSON="+data);

        // A REPENROL answer with error 0 shows the enrolment success message and refreshes the
        // list in onRestResponse.
        manager.queueRequest(query, 8, data, "REPENROL", MODE_ASYNC);
    }

    /**
     *
     * @param main
     * @param authToken user authentication token
     * @param login login name
     * @param gcmid raw google cloud id
     */
    public void startNetworkRepWay(MainInterface main, String authToken, String login, String gcmid)   {
        // Unlike the enrolment calls, this request does not use the stored authid; it sends the
        // login name and the token passed in.
        this.main = main;
        this.gcmid = gcmid;

        // This sets a text for the progress indicator; the showProgress(true) call further down
        // then makes it visible.
        if (this.main != null)
            this.main.showProgress(R.string.network_way_inprogress);

        String mversion = "Android " +
                System.getProperty("os.version") +
                "(" + Build.VERSION.INCREMENTAL + ")";

        String fv = mversion +
                " API Level: " +
                Build.VERSION.RELEASE + "(" +
                Build.VERSION.SDK_INT + ")";

        String mtype = " Device: " +
                Build.DEVICE + " Model: " + Build.MODEL +
                " (" +
                Build.PRODUCT +
                ")";

        pushmsg = null;

        if (main != null)
            main.showProgress(true);

        // build JSON data
        String data = "{\"gcmid\":"+quote(this.gcmid)+",";
        data += "\"mobiletype\":"+quote(mtype)+",";
        data += "\"mobileos\":"+quote(fv)+",";
        data += "\"username\":"+quote(login)+",";
        data += "\"token\":"+quote(authToken);
        data += "}";            // enclosing data

        String query = "https://server.example/api/repway" ;

        if (DEBUG)
            Log.d("AUTHENTICATOR", "repWAY JSON="+data);

        // On success, onRestResponse first forwards the answer through callbackMsg and then shows
        // the success message.
        manager.queueRequest(query, 11, data, "REPWAY", MODE_ASYNC);
    }



    /**
     * post authentication code with the device security summary
     * @param context
     * @param authcode
     * @param keystoreSummary
     */
    public void startNetworkRepAuth(Activity context, String authcode, DeviceSecuritySummary keystoreSummary) {
        // If UTF-8 encoding fails, s stays empty, so the security member is sent as an empty
        // string and the request still goes out.
        byte[] s = new byte[0];
        try {
            s = keystoreSummary.toJsonString(context).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // NO_WRAP keeps the Base64 text on one line, so the value fits in a JSON string without
        // embedded line breaks.
        byte[] security = Base64.encode(s, Base64.NO_WRAP);

        String encodedSecurity = "";
        try {
            encodedSecurity = new String(security, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.pushmsg = null;

        if (main != null)
            main.showProgress(true);

        // build JSON data
        String data = "{\"authid\":"+quote(authid)+",";
        data += "\"gcmid\":"+quote(gcmid)+",";
        data += "\"authcode\":"+quote(authcode)+",";
        data += "\"token\":"+quote(authtoken)+",";
        data += "\"security\":"+quote(encodedSecurity);
        data += "}";            // enclosing data

        String query = "https://server.example/api/repauth" ;

        if (DEBUG)
            Log.d("AUTHENTICATOR", "startNetworkRepAuth JSON=" + data);

        // The REPAUTH answer goes to main.callbackMsg unchanged when its error field is 0.
        manager.queueRequest(query, 9, data, "REPAUTH", MODE_ASYNC);
    }

    ///////////////////// private

    /**
     * analyze enrolment data (qrcode, authid) and proceed with the second enrolment step if OK
     * @param obj result from server
     */
    private void analyseGetEnrolMsg(JSONObject obj)    {
        String qrkey = null;
        String yaicode = "";

        // The progress text changes as enrolment moves on: first to the key step here, then to the
        // validation step after the scan.
        if (main != null)
            main.showProgress(R.string.network_enrolkey_inprogress);

        // A null object, or a missing or unreadable qrkey member, ends enrolment with the
        // empty-answer error. No follow-up request is sent in that case.
        if (obj == null) {
            if (main != null) {
                main.displayMessageAndResult(context.getResources().getString(R.string.network_error), context.getResources().getString(R.string.network_error_empty));
            }
            return;
        }


        try {
            qrkey = obj.getString("qrkey");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // ok we got it - do proceed
        if (qrkey == null) {
            if (main != null) {
                main.displayMessageAndResult(context.getResources().getString(R.string.network_error), context.getResources().getString(R.string.network_error_empty));
            }
            return;
        }

        // The qrkey is read as a URI whose query carries the enrolment data, either whole in q or
        // split across q1 and q2.
        Uri uri = Uri.parse (qrkey);
        String q1 = uri.getQueryParameter("q1");
        String q2 = uri.getQueryParameter("q2");
        String q = uri.getQueryParameter("q");
        String res = "";

        // A non-empty q wins over q1 and q2. Spaces in the value are turned into '+' before it is
        // passed to handleScan, so the value "a b" is scanned as "qrentry?a+b".
        if ((q != null) && (!q.equals(""))) {
            if (DEBUG)
                Log.d("AUTHENTICATOR", "QRCode found in on single scan q="+q);
            res = authenticatorContext.handleScan(modelManager, "qrentry?" + q.replace(" ","+"), new CommonInteger(0), context, true, false, authid);
        }
        else
        if ((q1 != null) && (q2 != null) && (!q1.equals("")) && (!q2.equals("")))    {
            if (DEBUG)
                Log.d("AUTHENTICATOR", "QrCode found in two separate scan q1=" + q1 + " q2=" + q2);

            // The two halves are scanned in order, q1 first. Only the result of the q2 scan is
            // kept as the enrolment code.
            authenticatorContext.handleScan(modelManager, "qrentry?" + q1.replace(" ","+"), new CommonInteger(0), context, true, false, authid);
            res = authenticatorContext.handleScan(modelManager, "qrentry?" + q2.replace(" ","+"), new CommonInteger(0), context, true, false, authid);
        }

        if (DEBUG)
            Log.d("AUTHENTICATOR", "res==" + res);

        // display validation bubble
        if (main != null)
            main.showProgress(R.string.network_validenrol_inprogress);

        // now send the enrolment code obtained from the QR code
        if ((res != null) && (!res.equals(""))) {
            yaicode = res;
            startNetworkRepEnrol(yaicode);
        } else {
            if (main != null)
                main.showProgress(false);
        }
    }

    /**
     * display error message
     * @param id
     * @param contextError
     * @param code
     * @param sendCallBack
     */
    private void displayErrorMsg(Object id, int contextError, int code, boolean sendCallBack) {
        String msg;
        // Maps each known server error code to a localized message. Any other code, including
        // -1000 for transport or parsing failures, falls back to the message-not-found text, the
        // same one used for -27.
        switch (code) {
            case 0:
                msg = context.getResources().getString(R.string.NO_ERROR);
                break;
            case -3:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_MISSING_PARAMETER);
                break;
            case -2:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_INVALID_KEY);
                break;
            case -1:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_MISSING_KEY);
                break;
            case -27:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_MSG_NOT_FOUND);
                break;
            case -25:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_AUTH_BACKEND_ERROR);
                break;
            case -26:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_AUTH_BACKEND_NO_ACCEPT);
                break;
            case -65:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_WAY_OUT_OF_TIME);
                break;
            case -23:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_INSERT_FAILED);
                break;
            case -21:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_DOES_NOT_EXIST);
                break;
            case -22:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_MISSING_PARAMETER);
                break;
            case -24:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_ENROL_FAILED_OR_BAD_STATE);
                break;
            case -28:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_ENROL_OUT_OF_TIME);
                break;
            case -63:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_WAY_FAILED_OR_BAD_STATE);
                break;
            case -62:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_WAY_NOT_FOUND);
                break;
            case -42:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_AUTH_BAD_STATE);
                break;
            case -66:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_WAY_BAD_STATE);
                break;
            case -41:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_AUTH_OUT_OF_TIME);
                break;
            case -67:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_WAY_RETRY);
                break;
            case -43:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_AUTH_RETRY);
                break;
            case -40:
                msg=context.getResources().getString(R.string.ERROR_MOBILE_APP_INVALID_AUTH_CODE);
                break;
            default:
                msg = context.getResources().getString(R.string.ERROR_MOBILE_MSG_NOT_FOUND);
        }

        // Nothing is shown and nothing is deleted when no MainInterface is set.
        if (main != null) {
            //is it background call - than no popup

            if (!id.equals("GETTOKS"))
                main.displayMessageAndResult(2,
                        context.getResources().getString(R.string.operation_error),
                        context.getResources().getString(contextError),
                        msg);

            // The push message is deleted only when sendCallBack is true, which onRestResponse
            // passes only for GETMSG, and only if getServerCompleteMsg stored a message.
            if (pushmsg != null)
                if (sendCallBack)
                    main.deletePushMsg(pushmsg);
        }
    }

    /**
     * analyse response
     * @param resp : response from server
     * @param id : REST id
     */
    @Override
    public void onRestResponse(Response resp, Object id) {
        // The progress indicator is hidden first on every path, including the silent GETTOKS
        // failure below.
        if (main != null)
            main.showProgress(false);


        // error stays 0 when the response has no JSON body, so such a response goes straight to
        // the tag switch with jobj null.
        int error = 0;                      // error code to return / analyse
        JSONObject jobj = null;

        // The id must be a String tag, otherwise this cast throws. It must also be non-null for
        // the equals call below.
        String tag = (String) id;
        // A failed GETTOKS is dropped without a callback or message, since that call may run in
        // the background.
        if (id.equals("GETTOKS") && resp.code!=200) {
            if(DEBUG){
                Log.w("AUTHENTICATOR","onRestResponse TAG_GETTOKS failed silently");
            }
            return; //NOP
        }

        if ((resp.code != 200)) {
            if (main != null) {
                // Transport failures report -1000, the same code used for unreadable answers. The
                // callback goes first, so that the error shown after it stays on screen.
                main.callbackMsg(tag, -1000, null);
                // CODE_NOT_REACHABLE gets its own message; any other status shows a generic
                // network error with the numeric HTTP code as detail.
                if (resp.code == NetManagerURL.CODE_NOT_REACHABLE) {
                    // Not reachable network here
                    main.displayMessageAndResult(2, " ", context.getResources().getString(R.string.network_error_not_reachable), context.getResources().getString(R.string.failed));
                } else {
                    main.displayMessageAndResult(2, context.getResources().getString(R.string.operation_error), context.getResources().getString(R.string.network_error), String.valueOf(resp.code));
                }
            }
            return;
        }

        if (resp.jarray != null) {
            // data cames here
            //encapsulated in "obj" ?
            try {
                // The payload is optional: when "obj" is missing, jobj stays null and the answer
                // is still checked for error and msg.
                jobj = resp.jarray.getJSONObject("obj");
            }catch ( Exception e){
                //not encapsulated in "obj" ?
            }
            try {

                // getInt throws JSONException when "error" is missing or not a number. That
                // failure, like a missing msg, is handled below as code -1000.
                error = resp.jarray.getInt("error");
                // a missing "msg" makes the answer invalid
                resp.jarray.getString("msg");

                // A non-zero server error first goes to main.callbackMsg with whatever payload was
                // found, then to displayErrorMsg. Pushmsg deletion is requested only for the
                // GETMSG tag.
                if (error != 0) {
                    if (main != null)
                        main.callbackMsg(tag, error, jobj);
                    displayErrorMsg(id, R.string.network_error, error, tag.equals("GETMSG"));
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (main != null)
                    main.callbackMsg(tag, -1000, jobj);
                displayErrorMsg(id, R.string.network_error, -1000, tag.equals("GETMSG"));
                return;
            }
        }

        // Only a 200 answer whose error is 0, or that has no JSON body, reaches this switch. Tags
        // not listed here are ignored.
        switch (tag)   {
            // server returned enrolment data
            case "GETENROLMSG":
                if (jobj != null) {
                    if(DEBUG)
                        Log.d("AUTHENTICATOR", "GETENROLMSG returns :" + jobj);
                    analyseGetEnrolMsg(jobj);
                } else {
                    // A GETENROLMSG answer without a payload is reported as message-not-found
                    // (-27), with no push message deletion.
                    displayErrorMsg(id, R.string.network_error, -27, false);
                }

                break;

            case "GETMSG":
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "GETMSG returns :" + jobj);
                if (main != null)
                    main.callbackMsg(tag, error, jobj);
                break;

            case "REPAUTH":
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "REPAUTH returns :" + jobj);
                if (main != null)
                    main.callbackMsg(tag, error, jobj);
                break;

            case "GETTOKS":
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "GETTOKS returns :" + jobj);
                if (main != null)
                    main.callbackMsg(tag, error, jobj);
                break;

            // DELETEMSG needs no follow-up, so a successful answer only hides the progress
            // indicator, which was done at the top.
            case "DELETEMSG":
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "DELETEMSG returns :" + jobj);
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "DELETEMSG then do nothing :" + jobj);
                break;

            case "REPENROL":
                // Non-zero errors have already returned above, so error is always 0 here. Whenever
                // main is set, the success message is shown and the account list is refreshed.
                if (error == 0) {
                    if (main != null) {
                        main.displayMessageAndResult(context.getResources().getString(R.string.network_enrol_success), context.getResources().getString(R.string.success));
                        main.refreshList();
                    }
                }
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "REPENROL returns :" + jobj);
                break;

            case "REPWAY":
                // As with REPENROL, error is already known to be 0 here. Main receives the payload
                // before the success message is displayed.
                if (error == 0) {
                    if (main != null) {
                        main.callbackMsg(tag, error, jobj);
                        main.displayMessageAndResult(context.getResources().getString(R.string.network_way_success), context.getResources().getString(R.string.success));
                    }
                }
                if(DEBUG)
                    Log.d("AUTHENTICATOR", "REPEWAY returns :" + jobj);
                break;
        }
    }

    /**
     * Post JSON data
     * @param key JSON data to post
     */
    public Response repEnrol(String key)  {
        String postdata = null;

        if (DEBUG)
            Log.d("AUTHENTICATOR", "Post JSON data=" + postdata);

        // The manager's loader thread is reset to normal priority before the request is queued.
        manager.requestLoaderThread.setPriority(Thread.NORM_PRIORITY);

        // Unlike the other request methods, this call does not check main for null; it needs a
        // MainInterface set by an earlier request.
        main.showProgress(true);

        // Posts the caller's JSON unchanged under the REPENROL tag, so its answer takes the same
        // success path as startNetworkRepEnrol. The Response returned by the manager is handed
        // back to the caller.
        return manager.queueRequest("https://server.example/api/repenrol", 8, key, "REPENROL", MODE_ASYNC);
    }

    /**
     * The four generic helpers differ only in the numeric request kind they pass to queueRequest.
     * The caller's param object becomes the id that reaches onRestResponse.
     */
    public Response getJSON(String query, Object param /* string*/, int mode) {
        // A null body is queued because this helper sends no JSON data.
        return manager.queueRequest(query, 1, null, param, mode);
    }

    public Response putJSON(String query, Object param /*RestCallBack*/, String json, int mode) {
        return manager.queueRequest(query, 4, json, param, mode);
    }

    public Response postJSON(String query, Object param /*RestCallBack*/, String json, int mode) {
        return manager.queueRequest(query, 2, json, param, mode);
    }

    public Response deleteJSON(String query, Object param /*RestCallBack*/, String json, int mode) {
        return manager.queueRequest(query, 3, json, param, mode);
    }
}
