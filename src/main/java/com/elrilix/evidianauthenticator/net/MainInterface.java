package com.elrilix.evidianauthenticator.net;

import android.os.Handler;

import com.elrilix.evidianauthenticator.models.db.PushMsg;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen that RESTClient and ProtectionChecker report to. Calls may arrive on the network thread.
 */
public interface MainInterface {

    void showProgress(boolean enable);

    void showProgress(int idmessage);

    void refreshList();

    void displayMessageAndResult(String message, String moretop);

    /**
     * dialogtype 1 info, 2 error, 3 ok
     */
    void displayMessageAndResult(int dialogtype, String title, String message, String moretop);

    void deletePushMsg(PushMsg pushMsg);

    ArrayList<PushMsg> deleteAllPendingAuthPushMsg();

    Handler getDialogDismissHandler();

    /**
     * command is the request tag (GETMSG, REPAUTH, GETTOKS, REPWAY...), status the server error
     * code or -1000 for a transport or parse error.
     */
    void callbackMsg(String command, int status, JSONObject resobj);
}
