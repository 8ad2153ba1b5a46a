/*
 * Shows one pending push authentication request and sends the user's answer to the server.
 * onCreate picks the message named by the notification token, or else the newest pending auth
 * message, then asks the server for the full request with GETMSG. callbackMsg turns the reply into
 * an Event, fills the screen and enables the buttons. Accept may first ask for the PIN through a
 * dialog whose result comes back through the dialog handler, then decrypts the encrypted code and
 * sends it with REPAUTH. Decline asks the server to delete the request and ends at once. end()
 * removes the local message, cancels the notification and sets the result.
 */
package com.elrilix.evidianauthenticator;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrilix.evidianauthenticator.crypto.CommonInteger;
import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.models.db.PushMsg;
import com.elrilix.evidianauthenticator.net.MainInterface;
import com.elrilix.evidianauthenticator.net.RESTClient;
import com.elrilix.evidianauthenticator.utils.ProtectionUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shows a pending push authentication request (type 0 PushMsg) and sends the user's answer:
 * Accept sends the auth code (REPAUTH), Decline deletes the request on the server (DELETEMSG).
 */
public class PushAuthActivity extends AppCompatActivity implements MainInterface {

    /**
     * Field of the GETMSG reply object that carries the encrypted auth code: one Base64 QR-entry
     * part (the text after "qrentry?") holding a decrypt operation for the push-enrolled key.
     */
    public static final String GETMSG_CYPHEREDCODE = "cypheredcode";

    // dialog codes received by the dialog handler
    private static final int MSG_CLOSE = 11;
    /**
     * The PIN dialog posts one of these two codes to the dialog handler, and the message dialog
     * posts MSG_CLOSE when it is closed.
     */
    private static final int MSG_PIN_CANCELLED = 23;
    private static final int MSG_PIN_OK = 24;

    private ModelManager modelManager = null;
    private AuthenticatorContext authenticatorContext = null;
    private RESTClient restclient = null;
    private DeviceSecuritySummary deviceSecuritySummary = null;
    /**
     * The request being answered; end() deletes it from the local store once it is answered or
     * found missing.
     */
    private PushMsg pushMsg = null;
    // the request as read from GETMSG, stored as the push auth event
    private Event event = null;
    /**
     * This device's notification token, sent with the GETMSG and DELETEMSG requests.
     */
    private String gcmid = "";
    /**
     * Set when the PIN dialog is shown, so that storeEvent records usepin as 1.
     */
    private boolean pinAsked = false;
    /**
     * Created lazily by getDialogDismissHandler, so it stays null until a dialog needs it.
     */
    private Handler dialogDismissHandler = null;

    private ProgressBar progress;
    private Button acceptButton;
    private Button declineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_auth_layout);

        progress = (ProgressBar) findViewById(R.id.pushauth_progress);
        acceptButton = (Button) findViewById(R.id.pushauth_accept);
        declineButton = (Button) findViewById(R.id.pushauth_decline);

        modelManager = new ModelManager(this);
        // If the context can't be created it stays null, and the check below then finishes the
        // activity.
        try {
            authenticatorContext = AuthenticatorContext.getInstance(getBaseContext(), modelManager);
        } catch (InternalErrorException e) {
            e.printStackTrace();
        } catch (DeviceUncompatibilityException e) {
            e.printStackTrace();
        }

        // the message of the notification, else the newest pending authentication request
        String token = getIntent().getStringExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN");
        if (token != null && !token.equals(""))
            pushMsg = modelManager.getPushMsgByToken(getResources(), token);
        // A token that matches a stored message of another type is dropped, and the newest auth
        // message is used instead.
        if (pushMsg == null || pushMsg.type != PushMsg.MSGAUTH)
            pushMsg = modelManager.getLastAuthPushMsg(getResources());

        // With no request or no context there is nothing to answer, and the caller gets
        // RESULT_CANCELED.
        if (pushMsg == null || authenticatorContext == null) {
            Log.d("ELRILIX", "PushAuthActivity: no pending authentication request");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // An empty title leaves the layout's own title in place.
        if (!pushMsg.title.equals(""))
            ((TextView) findViewById(R.id.pushauth_title)).setText(pushMsg.title);
        // The local text shows at once; showRequest replaces it with the server's text when the
        // GETMSG reply has one.
        setText(R.id.pushauth_msg, pushMsg.msg, 0);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });

        // GETMSG loads the request and, in this client, the authid and token REPAUTH answers with
        gcmid = authenticatorContext.getSettingsSaved().getNotificationToken(this);
        restclient = new RESTClient(this, modelManager, false);
        // The call is asynchronous and its reply arrives through callbackMsg, which moves its work
        // onto the UI thread.
        restclient.getServerCompleteMsg(authenticatorContext, this, pushMsg, gcmid, RESTClient.MODE_ASYNC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending message, so a PIN result or close request that arrives
        // after destruction can't run sendAuthCode or finish.
        if (dialogDismissHandler != null)
            dialogDismissHandler.removeCallbacksAndMessages(null);
        modelManager.close();
    }

    /**
     * The PIN is asked when its grace period has elapsed, then the code is sent.
     */
    private void accept() {
        // The buttons are disabled first so that a second tap can't answer twice. They are enabled
        // again only when the PIN dialog is cancelled or can't be shown.
        enableAnswer(false);
        deviceSecuritySummary = new DeviceSecuritySummary(authenticatorContext, this, modelManager);
        // While the PIN grace period has not elapsed, the code is sent without asking for the PIN.
        if (!ProtectionUtil.isDelaiGraceElapsed_Pin(authenticatorContext, 20, deviceSecuritySummary)) {
            sendAuthCode();
            return;
        }
        pinAsked = true;
        // When the dialog closes, the handler receives MSG_PIN_OK and calls sendAuthCode, or it
        // receives MSG_PIN_CANCELLED and re-enables the buttons.
        PinDialogFragment pinDialogFragment = PinDialogFragment.newInstance(getDialogDismissHandler(),
                PinDialogFragment.PIN_ASK_PIN, getString(R.string.pin_required),
                MSG_PIN_CANCELLED, MSG_PIN_OK, this);
        pinDialogFragment.setAuthenticatorContext(authenticatorContext);
        pinDialogFragment.setContext(this.getBaseContext());
        try {
            // A fragment transaction after the state has been saved throws IllegalStateException.
            // The buttons are then enabled again so that the user can retry.
            pinDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
        } catch (IllegalStateException e) {
            enableAnswer(true);
        }
    }

    /**
     * The auth code is the result of the request's encrypted code decrypted with the push-enrolled
     * key; the server answers REPAUTH through callbackMsg.
     */
    private void sendAuthCode() {
        authenticatorContext.getProtectionChecker().onStart(this);
        authenticatorContext.setDeviceSecuritySummary(deviceSecuritySummary);

        String cypheredcode = pushMsg.getAndDeleteCypheredcode();
        String authcode = "";
        // If the request carried no encrypted code, authcode stays empty and REPAUTH is still
        // sent.
        if (!cypheredcode.equals(""))
            authcode = authenticatorContext.handleScan(modelManager, "qrentry?" + cypheredcode, new CommonInteger(0), this, true, false, null);

        // The event is stored before the network call, so the answer is recorded even if REPAUTH
        // fails. callbackMsg then updates issuccess.
        storeEvent();
        restclient.startNetworkRepAuth(this, authcode, deviceSecuritySummary);
    }

    private void decline() {
        enableAnswer(false);
        storeEvent();

        ArrayList<PushMsg> msgs = new ArrayList<PushMsg>();
        msgs.add(pushMsg);
        // The DELETEMSG reply is not waited for. The event is marked failed and the activity ends
        // right away, and callbackMsg ignores any later reply because the activity is finishing.
        restclient.deleteMsg(authenticatorContext, this, msgs, gcmid, RESTClient.MODE_ASYNC);

        event.issuccess = false;
        modelManager.updatePushAuthEvent(event);
        end(RESULT_CANCELED);
        finish();
    }

    // the answered request as a push authentication event, updated with the outcome later
    private void storeEvent() {
        // If insertPushAuthEvent returns null, the local object is kept and later updates use it
        // as it is.
        event.replied = 1;
        event.usepin = pinAsked ? 1 : 0;
        event.eventDate = new Date();
        Event stored = modelManager.insertPushAuthEvent(event);
        if (stored != null)
            event = stored;
    }

    // the request is done: its message and notification go, and the result is set
    private void end(int result) {
        // The message is removed locally and the request's notification is cancelled, whatever the
        // outcome.
        if (pushMsg != null)
            modelManager.deletePushMsg(pushMsg);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        setResult(result);
    }

    private void enableAnswer(boolean enable) {
        acceptButton.setEnabled(enable);
        declineButton.setEnabled(enable);
    }

    // shows text, formatted with a string resource when format is not 0, unless it is empty
    private void setText(int id, String text, int format) {
        TextView view = (TextView) findViewById(id);
        // Null or empty text hides the row. For example, an empty ip hides pushauth_ip, while a
        // non-empty one is shown through the pushauth_ip format string.
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(format == 0 ? text : getString(format, text));
        view.setVisibility(View.VISIBLE);
    }

    private void showRequest() {
        // For msg and imgurl the server's value wins, and the local message is the fallback when
        // the server sends an empty string.
        setText(R.id.pushauth_msg, event.msg.equals("") ? pushMsg.msg : event.msg, 0);
        setText(R.id.pushauth_server, event.serverName, R.string.pushauth_server);
        setText(R.id.pushauth_service, event.serviceName, R.string.pushauth_service);
        setText(R.id.pushauth_login, event.displaylogin, R.string.pushauth_login);
        setText(R.id.pushauth_ip, event.ip, R.string.pushauth_ip);
        setText(R.id.pushauth_place, event.geoip, R.string.pushauth_place);
        setText(R.id.pushauth_browser, event.useragent, R.string.pushauth_browser);

        String imgurl = event.imgurl.equals("") ? pushMsg.imgurl : event.imgurl;
        if (!imgurl.equals("")) {
            ImageView image = (ImageView) findViewById(R.id.pushauth_image);
            Glide.with(this).load(imgurl).into(image);
            image.setVisibility(View.VISIBLE);
        }
        // The buttons are enabled here, after a successful GETMSG reply has set event.
        enableAnswer(true);
    }

    ///////////////////// MainInterface

    @Override
    public void callbackMsg(final String command, final int status, final JSONObject resobj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replies that arrive after finish() are ignored, so nothing touches views or
                // state that are being torn down.
                if (isFinishing())
                    return;
                if (command.equals("GETMSG")) {
                    if (status != 0) {
                        // the error is on screen; closing it ends the activity
                        end(RESULT_CANCELED);
                    } else if (resobj == null) {
                        // Type 2 gives a warning dialog, and closing it posts MSG_CLOSE, which
                        // finishes the activity.
                        end(RESULT_CANCELED);
                        displayMessageAndResult(2, "", getString(R.string.pushauth_not_found), "");
                    } else {
                        // The event combines the server's details with the token and authid of the
                        // local message, and it starts as a failure until REPAUTH succeeds.
                        event = new Event();
                        event.setFromJSON(resobj, getResources());
                        event.type = Event.TYPE_AUTH;
                        event.authtype = Event.AUTHQRENTRYPUSH;
                        event.token = pushMsg.token;
                        event.authid = pushMsg.authid;
                        event.issuccess = false;
                        // The encrypted code is held on the push message until sendAuthCode takes
                        // it; a reply without that field stores "".
                        pushMsg.setCypheredcode(resobj.optString(GETMSG_CYPHEREDCODE, ""));
                        showRequest();
                    }
                } else if (command.equals("REPAUTH")) {
                    // A status of 0 means the server accepted the answer, and the stored event is
                    // updated with that outcome.
                    event.issuccess = (status == 0);
                    modelManager.updatePushAuthEvent(event);
                    end(status == 0 ? RESULT_OK : RESULT_CANCELED);
                    // an error is on screen; closing it ends the activity
                    if (status == 0)
                        finish();
                }
            }
        });
    }

    @Override
    public void showProgress(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(enable ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void showProgress(int idmessage) {
        // The message id is ignored, and the same progress bar is shown.
        showProgress(true);
    }

    @Override
    public void refreshList() {
        // no list on this screen
    }

    @Override
    public void displayMessageAndResult(String message, String moretop) {
        // Any type other than 2 gives the info icon and the given title, here a single space.
        displayMessageAndResult(1, " ", message, moretop);
    }

    @Override
    public void displayMessageAndResult(final int dialogtype, final String title, final String message, final String moretop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                // Type 2 uses the warning icon with the operation_error title. Any other value
                // uses the info icon and the caller's title.
                int imageRef = dialogtype == 2 ? R.mipmap.ic_warning_amber_36dp : R.mipmap.ic_info_grey600_24dp;
                String dialogTitle = dialogtype == 2 ? getString(R.string.operation_error) : title;
                try {
                    MessageDialogFragment.newInstance(getDialogDismissHandler(), imageRef, dialogTitle, message, moretop, 0, MSG_CLOSE)
                            .show(getFragmentManager(), MessageDialogFragment.TAG);
                } catch (IllegalStateException e) {
                    // If the dialog can't be shown, nothing could close it to end the activity, so
                    // the activity finishes at once.
                    finish();
                }
            }
        });
    }

    @Override
    public void deletePushMsg(PushMsg pushMsg) {
        modelManager.deletePushMsg(pushMsg);
    }

    @Override
    public ArrayList<PushMsg> deleteAllPendingAuthPushMsg() {
        // Every pending auth message is deleted on the server (when there is at least one) and
        // locally, and the list is returned to the caller.
        ArrayList<PushMsg> msgs = modelManager.getAllPushMsgByType(PushMsg.MSGAUTH, getResources());
        if (msgs.size() > 0)
            restclient.deleteMsg(authenticatorContext, this, msgs, gcmid, RESTClient.MODE_ASYNC);
        modelManager.deleteAllAuthPushMsg();
        return msgs;
    }

    @Override
    public Handler getDialogDismissHandler() {
        if (dialogDismissHandler == null) {
            // The handler is bound to the calling thread's looper. In this activity it is created
            // from a click or from a runOnUiThread task, so it is always the UI thread.
            dialogDismissHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_PIN_OK:
                            // The PIN dialog's success code, which continues the Accept path that
                            // accept() paused.
                            sendAuthCode();
                            break;
                        case MSG_PIN_CANCELLED:
                            enableAnswer(true);
                            break;
                        case MSG_CLOSE:
                            finish();
                            break;
                    }
                }
            };
        }
        return dialogDismissHandler;
    }
}
