/*
 * Shows a PIN dialog with a shuffled digit pad and reports the outcome to a caller's Handler:
 * actionok on success, actioncancel on cancel or on dismissal without a result, and message 48
 * carrying this fragment while an NFC tag is still needed. A create request runs entry and
 * confirmation in one dialog and stores the new master PIN as a SHA-256 hash. An ask request
 * checks the typed PIN, or a system or Samsung fingerprint, and enforces a delay after bad tries.
 * When NFC is required, the caller passes the tag id to checkNFCidAndValidate, which finishes a
 * pending PIN or fingerprint success.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.AuthenticatorContext;
import com.elrilix.evidianauthenticator.ProtectionChecker;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.crypto.CryptoManager;
import com.elrilix.evidianauthenticator.fingerprint.FingerprintChecker;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;
import com.elrilix.evidianauthenticator.utils.ProtectionUtil;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * This is the dialog that ask user password or code
 */
public class PinDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreateDialog; the handler and activity
     * are kept in fields instead, so only these four values travel in the arguments.
     */
    public static final String ARG_TYPE = "type";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_ACTIONCANCEL = "actioncancel";
    public static final String ARG_ACTIONOK = "actionok";

    /**
     * Values for asktype. Only PIN_ASK_PIN may use a fingerprint, and only PIN_MASTER_CREATE_PIN
     * runs the two-step entry and confirmation inside one dialog.
     */
    public static final int PIN_MASTER_CREATE_PIN = 0;
    public static final int PIN_MASTER_CREATE_PIN_CONFIRM = 1;
    public static final int PIN_ASK_PIN = 2;
    public static final int PIN_ADD_FINGERPRINT = 3;
    public static final int PIN_ADD_FINGERPRINT_CONFIRM = 4;

    /**
     * Current dialog type; read from the arguments in onCreateDialog and switched from
     * PIN_MASTER_CREATE_PIN to PIN_MASTER_CREATE_PIN_CONFIRM by checkState after the first entry.
     */
    private int asktype = PIN_MASTER_CREATE_PIN;

    // handler to notify the caller dialog that it's done
    private Handler handler = null;
    // views
    private TextView kbd_title_askpin = null;
    private TextView kbd_title_masterpin = null;
    private TextView kbd_title_askconfirmpin = null;
    private TextView messageView = null;
    private TextView kdb_input = null;
    private ImageView kbd_fingerprint_img = null;
    private TextView tvWrongPin=null;

    private TextView kbd_0 = null;
    private TextView kbd_1 = null;
    private TextView kbd_2 = null;
    private TextView kbd_3 = null;
    private TextView kbd_4 = null;
    private TextView kbd_5 = null;
    private TextView kbd_6 = null;
    private TextView kbd_7 = null;
    private TextView kbd_8 = null;
    private TextView kbd_9 = null;
    private TextView kbd_ok = null;
    private LinearLayout kbd_back = null;
    private LinearLayout kbd_delete = null;
    private LinearLayout kbd_line1 = null;
    private LinearLayout kbd_line2 = null;
    private LinearLayout kbd_line3 = null;
    private LinearLayout kbd_line4 = null;
    private ImageView open_keyboard=null;

    // message to display
    private String msg = "";
    /**
     * Steps of the entry flow. Only displayMsg moves to STATE_FIRST_PINFING, for a create request,
     * and checkState then moves to STATE_CONFIRM_PINFING; every other type stays in
     * STATE_SINGLE_PINFING.
     */
    private static int STATE_SINGLE_PINFING = 0;
    private static int STATE_FIRST_PINFING = 1;
    private static int STATE_CONFIRM_PINFING = 2;
    private int state = STATE_SINGLE_PINFING;
    /**
     * Digit shown on each of the ten keys, indexed by key position; filled and shuffled by
     * initKeyPosition before initializeKeyboard reads it.
     */
    String arraykey[] = new String[10];
    /**
     * Digits typed so far, at most 13; the input view shows one star per digit instead of the
     * digits.
     */
    private String pinCodeString = new String();
    /**
     * First and second entries of a PIN being created, compared by checkState and
     * checkAskCreateMasterPin.
     */
    private String pinone = "";
    private String pintwo = "";
    private AlertDialog alertDialog = null;
    // use to init the vibrator and the animations
    private Context context = null;
    // indicate if a message was sent to the handler
    private boolean messageIsSent = false;
    Thread timeDownThread = null;
    /**
     * Count of failed Samsung fingerprint attempts; automatic retries stop once it reaches 5.
     */
    int samsungFingerAuthError = 0;


    private AppCompatActivity activity;
    private AuthenticatorContext authenticatorContext = null;
    /**
     * Created only on API 23 and later; hardfinger is true when the system fingerprint API is
     * supported there, samsungfinger when the Samsung protection checker reports support.
     */
    private FingerprintChecker fingerprintChecker = null;
    private boolean hardfinger = false;
    private boolean samsungfinger = false;
    /**
     * True only for a PIN_ASK_PIN dialog with the prefFingerPrint preference on; computed in
     * startFingerAuth each time reading starts.
     */
    private boolean useFingerPrint = false;

    private boolean hasnfc = false;
    private boolean isnfcenabled = false;
    /**
     * sendNFCRequestfirst means the tag still has to be validated before success is reported;
     * waitingForNFC lets checkNFCidAndValidate act on a tag. onCreateDialog sets both true only
     * for ask or confirm dialogs when NFCUtil.isNFCRequired says so.
     */
    private boolean sendNFCRequestfirst=true;
    private boolean waitingForNFC = false;
    /**
     * Handler message codes for the two outcomes; an actioncancel of 0 means no cancel message is
     * ever sent.
     */
    private int actioncancel;
    private int actionok = -1;
    /**
     * Last tag id passed to checkNFCidAndValidate, kept so a later PIN check or fingerprint
     * success can use a tag read earlier.
     */
    String currentNFCid =null;
    /**
     * Set when a fingerprint succeeded but the tag is still awaited, so checkNFCidAndValidate then
     * accepts without a typed PIN.
     */
    boolean fingerPrintWasOK =false;

    /**
     * Use to INSTANTIATE the dialog without a target fragment
     */
    public static PinDialogFragment newInstance(Handler handler, int asktype, String message, int actionCancel, int actionOk, AppCompatActivity activity) {
        return newInstance(handler, asktype, message, null, actionCancel, actionOk, activity);
    }

    /**
     * Replaces the handler that receives the result and returns this fragment so calls can be
     * chained.
     */
    public PinDialogFragment setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Stores the context used for PIN storage and bad-try counters and reads whether Samsung
     * fingerprint is supported; onCreateDialog reads that support again when the dialog is built.
     */
    public PinDialogFragment setAuthenticatorContext(AuthenticatorContext context) {
        this.authenticatorContext = context;
        if (context != null) {
            samsungfinger = authenticatorContext.getProtectionChecker().isFingerprintSupported();
        }
        return this;
    }

    /**
     * Context for vibration and settings writes; when left null, onCreateDialog uses the
     * activity's base context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Use to INSTANTIATE the dialog, optionally with a caller fragment as target
     */
    public static PinDialogFragment newInstance(Handler handler, int asktype, String message, Fragment callerFragment, int actionCancel, int actionOk, AppCompatActivity activity) {
        // The handler and activity are set on fields, not in the Bundle; onCreateDialog falls back
        // to getActivity() when activity is null.
        PinDialogFragment frag = new PinDialogFragment();
        frag.handler = handler;
        frag.activity = activity;
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, asktype);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ACTIONCANCEL, actionCancel);
        args.putInt(ARG_ACTIONOK, actionOk);
        frag.setArguments(args);
        // A caller fragment becomes the target with request code 0.
        if (callerFragment != null)
            frag.setTargetFragment(callerFragment, 0);
        return frag;
    }

    /**
     * Builds the PIN dialog and its layout
     */
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pin_auth_layout, null);
        // Keys are shuffled before initializeKeyboard reads arraykey further down; a new order is
        // drawn every time the dialog is built.
        initKeyPosition();
        if (activity == null)
            activity = (AppCompatActivity) getActivity();
        // A context given by setContext wins; otherwise the activity's base context is used for
        // vibration and settings.
        if (context == null)
            context = activity.getBaseContext();

        messageView = view.findViewById(R.id.message);
        // The message is HTML and may hold links, which LinkMovementMethod makes clickable; a null
        // or empty message hides the view.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        msg = getArguments().getString(ARG_MESSAGE, "");
        if (msg == null || msg.equals("")) {
            messageView.setVisibility(View.GONE);
            messageView.setText("");
        } else {
            messageView.setText(Html.fromHtml(msg));
            messageView.setVisibility(View.VISIBLE);
        }
        kbd_title_askpin = view.findViewById(R.id.kbd_title_askpin);
        kbd_title_masterpin = view.findViewById(R.id.kbd_title_masterpin);
        kbd_title_askconfirmpin = view.findViewById(R.id.kbd_title_askconfirmpin);
        kdb_input = view.findViewById(R.id.kdb_input);
        kbd_fingerprint_img = view.findViewById(R.id.kbd_fingerprint_img);
        tvWrongPin=view.findViewById(R.id.tvWrongPin);
        kbd_line1 = view.findViewById(R.id.kbd_line1);
        kbd_line2 = view.findViewById(R.id.kbd_line2);
        kbd_line3 = view.findViewById(R.id.kbd_line3);
        kbd_line4 = view.findViewById(R.id.kbd_line4);
        open_keyboard = view.findViewById(R.id.open_keyboard);
        actionok = getArguments().getInt(ARG_ACTIONOK);
        int actionCancel = getArguments().getInt(ARG_ACTIONCANCEL);
        // asktype must be read before displayMsg, which picks the visible title from it.
        asktype = getArguments().getInt(ARG_TYPE);

        // The system fingerprint path needs API 23; on older devices only the Samsung path can be
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            fingerprintChecker = new FingerprintChecker(activity.getBaseContext());
            hardfinger = fingerprintChecker.isSystemFingerPrintSupported(activity);
        } else {
            hardfinger = false;
            fingerprintChecker = null;
        }
        if (authenticatorContext != null) {
            samsungfinger = authenticatorContext.getProtectionChecker().isFingerprintSupported();
        }

        hasnfc = NFCUtil.hasNFC(activity);
        if (hasnfc) {
            isnfcenabled = NFCUtil.isNFCEnabled(activity);
        }


        // For PIN_MASTER_CREATE_PIN this also sets state to STATE_FIRST_PINFING, which the choice
        // of OK label below depends on.
        displayMsg();

        Log.d("ELRILIX", "actionok="+actionok);
        Log.d("ELRILIX", "actioncancel="+actionCancel);
        SharedPreferences prefs = activity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        // NFC is required only for ask and confirm types; the choice is made once here from the
        // initial type and is not re-evaluated when checkState later switches a create dialog to
        // confirm.
        if ((asktype== PIN_ASK_PIN || asktype== PIN_MASTER_CREATE_PIN_CONFIRM) && NFCUtil.isNFCRequired(prefs)) {
            sendNFCRequestfirst=true;
            waitingForNFC=true;
        } else {
            sendNFCRequestfirst = false;
            waitingForNFC = false;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        int okButtonText = R.string.OK;
        // A create dialog starts on the first of two entries, so the positive button reads next;
        // checkState sets it back to OK for the confirmation.
        if (asktype == PIN_MASTER_CREATE_PIN && state == STATE_FIRST_PINFING) {
            okButtonText = R.string.next;
        }
        // The positive listener is null here because the real one is attached in onShow, where it
        // can keep the dialog open on a failed check.
        alertDialogBuilder.setView(view)
                .setPositiveButton(okButtonText, null);
        // Clears the stored security flags and date at creation, so they describe only a success
        // reported by this dialog.
        saveSecurityAuthInfo(false,false,false,null);

        // Initialize the keyboard
        initializeKeyboard(view);

        // reset the values used by the positive button
        messageIsSent = false;
        fingerPrintWasOK=false;
        // Any actionCancel of 0 or less stores 0, which leaves out the cancel button here and
        // disables sendCancelMessageAction.
        if (actionCancel > 0) {
            this.actioncancel = actionCancel;
            alertDialogBuilder
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sendCancelMessageAction();
                            dialog.dismiss();
                        }
                    });
        } else {
            actioncancel=0;
        }
        alertDialog = alertDialogBuilder.create();
        // Touches outside the dialog do not dismiss it, so only the buttons, the back key or a
        // result close it.
        alertDialog.setCanceledOnTouchOutside(false);
        // Final copy so the anonymous listeners below can dismiss the dialog.
        final AlertDialog falertDialog = alertDialog;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The dialog's buttons exist only once it is shown, so the OK button is fetched
                // and fingerprint reading is started here.
                alert_okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                startFingerAuth();
                // Replacing the button's click listener stops the automatic dismissal, so the
                // dialog stays open until falertDialog.dismiss() is called below.
                alert_okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failed format or state check returns early and keeps the dialog open;
                        // checkState may also advance a create dialog to its confirmation step and
                        // return false.
                        if (!checkPinCodeFormat())
                            return;
                        if (!checkState())
                            return;
                        // notify the caller through the handler
                        if (handler != null) {
                            Log.d("ELRILIX", "PIN ok btn handler ");
                            if (sendNFCRequestfirst) {
                                // the NFC tag is still required: keep the dialog open
                                Message msg = handler.obtainMessage();
                                msg.what = 48;
                                msg.arg1 = actionok;
                                msg.obj = PinDialogFragment.this;
                                handler.sendMessage(msg);
                                // messageIsSent stays false, so if the dialog is dismissed before
                                // the tag arrives, onDismiss still sends the cancel action.
                                messageIsSent=false;
                                return;
                            } else {
                                // Success without NFC pending: records that the PIN was used, with
                                // the current time, then reports actionok.
                                saveSecurityAuthInfo(true,false,false,new Date());
                                handler.sendEmptyMessage(actionok);
                                messageIsSent = true;
                            }
                        } else {
                            // With no handler the dialog still closes, and no cancel message
                            // follows since sendCancelMessageAction also needs the handler.
                            Log.d("ELRILIX", "Handler is null , it is bad : no one to get the message");
                        }
                        falertDialog.dismiss();
                    }
                });
                // The negative button is relabelled and given its own listener, which sends the
                // cancel action before closing.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setText(getString(R.string.EXIT));
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendCancelMessageAction();
                        falertDialog.dismiss();
                    }
                });

            }
        });
        // The listener sees both the press and the release of the back key; the cancel action is
        // sent once, on the release. Returning false lets the back key still dismiss the dialog
        // after it is sent.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //  used to detect back button
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d("ELRILIX", "BACK key pressed must send the cancelaction message");
                    sendCancelMessageAction();
                }
                return false;
            }
        });
        return alertDialog;
    }


    Button alert_okBtn =null;
    /**
     * Hides the pad and OK button while a fingerprint is awaited and shows open_keyboard, whose
     * click brings the pad back; any exception while changing the views is ignored.
     */
    private void hideVirtualKeyboard() {
        try {
            messageView.setText(getString(R.string.pin_finger_required));
            if ( alert_okBtn !=null)
                alert_okBtn .setVisibility(View.GONE);
            kdb_input.setVisibility(View.GONE);
            open_keyboard.setVisibility(View.VISIBLE);
            kbd_line1.setVisibility(View.GONE);
            kbd_line2.setVisibility(View.GONE);
            kbd_line3.setVisibility(View.GONE);
            kbd_line4.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Reveals the pad and OK button again; each view gets its own fade-in animation instance, and
     * setFillAfter keeps the end state once it finishes.
     */
    private void showVirtualKeyboard() {
        if ( alert_okBtn !=null)
            alert_okBtn .setVisibility(View.VISIBLE);
        kdb_input.setVisibility(View.VISIBLE);
        open_keyboard.setVisibility(View.GONE);
        kbd_line1.setVisibility(View.VISIBLE);
        kbd_line2.setVisibility(View.VISIBLE);
        kbd_line3.setVisibility(View.VISIBLE);
        kbd_line4.setVisibility(View.VISIBLE);
        Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_and_scale);
        kdb_input.startAnimation(animation1);
        animation1.setFillAfter(true);
        animation1 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_and_scale);
        kbd_line1.startAnimation(animation1);
        animation1.setFillAfter(true);
        animation1 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_and_scale);
        kbd_line2.startAnimation(animation1);
        animation1.setFillAfter(true);
        animation1 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_and_scale);
        kbd_line3.startAnimation(animation1);
        animation1.setFillAfter(true);
        animation1 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_and_scale);
        kbd_line4.startAnimation(animation1);
        animation1.setFillAfter(true);
    }

    /**
     * Sends the cancel action to the handler, if a cancel action was given
     */
    private void sendCancelMessageAction() {
        // messageIsSent is set even without a handler, so onDismiss does not repeat the attempt;
        // with actioncancel 0 nothing is sent and the flag is left as it was.
        if (actioncancel != 0 ) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                // used to know which dialog sent back the message
                msg.what = actioncancel;
                msg.obj = "";
                handler.sendMessage(msg);
            }
            messageIsSent = true;
        }
    }

    /**
     * Every dismissal ends here; unless a result or cancel was already sent, the cancel action is
     * sent now so the caller still gets an answer.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("ELRILIX", "Dissmiss PinDialog messageIsSent=" + messageIsSent);
        if (!messageIsSent) {
            sendCancelMessageAction();
        }
    }

    /**
     * Starts fingerprint reading for an ask dialog; called when the dialog is shown and again
     * after each allowed Samsung failure. The system and Samsung branches are checked one after
     * the other, not as alternatives.
     */
    private void startFingerAuth() {
        SharedPreferences prefs = activity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        // A finger answers a PIN request only: creating or confirming a PIN needs the keypad.
        useFingerPrint = asktype == PIN_ASK_PIN && prefs.getBoolean("prefFingerPrint", false);
        if (!useFingerPrint) {
            kbd_fingerprint_img.setVisibility(View.GONE);
            return;
        }
        if (hardfinger) {
            // Enrolment and support are both checked at show time; if either fails, this path does
            // nothing and the keypad is left unchanged.
            if (fingerprintChecker.isSystemFingerPrintEnrolled(activity) && fingerprintChecker.isSystemFingerPrintSupported(activity)) {
                kbd_fingerprint_img.setVisibility(View.VISIBLE);
                // If the checker cannot be set up or authentify refuses to start, the icon is
                // hidden and the pad shown so the PIN can be typed; otherwise the pad is hidden
                // and the result arrives in FingerPrintMessageDialogDismissHandler.
                if (!fingerprintChecker.initialize(activity, new Handler()) ) {
                    Log.d("ELRILIX","fingerprintChecker.initialize not initialised");
                    kbd_fingerprint_img.setVisibility(View.GONE);
                    showVirtualKeyboard();
                    return;
                } else {
                    if (!fingerprintChecker.authentify(activity, new FingerPrintMessageDialogDismissHandler())) {
                        kbd_fingerprint_img.setVisibility(View.GONE);
                        showVirtualKeyboard();
                    } else {
                        hideVirtualKeyboard();
                    }
                }
            }
        }
        // The Samsung path hides the pad and cancels any identify already running, ignoring
        // errors, before starting a new one.
        if (samsungfinger && authenticatorContext.getProtectionChecker().isFingerprintEnrolled()) {
            kbd_fingerprint_img.setVisibility(View.VISIBLE);
            hideVirtualKeyboard();
            try {
                authenticatorContext.getProtectionChecker().getSpassFingerprint().cancelIdentify();
            } catch (Exception e) {
            }
            try {
                authenticatorContext.getProtectionChecker().getSpassFingerprint().startIdentify(new SpassFingerprint.IdentifyListener() {
                    @Override
                    public void onFinished(int eventStatus) {
                        // 0 means the Samsung authentication succeeded
                        if (eventStatus != 0) {
                            fingerPrintWasOK =false;
                            Log.d("ELRILIX","Samsung Fingerprint with error ="+eventStatus);
                            Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.vibrate);
                            kbd_fingerprint_img.startAnimation(animation1);

                            try {
                                deleteInput();

                                messageView.setText(getString(R.string.error_wrong_fingerpint));
                            } catch (Exception e) {

                            }
                            // Retries while fewer than 5 failures were counted before this one;
                            // the counter grows after the check, so failures one to five each
                            // restart reading and the sixth shows the locked message and the pad.
                            if (samsungFingerAuthError<5)
                                startFingerAuth();
                            else {
                                try {
                                    deleteInput();

                                    messageView.setText(getString(R.string.error_wrong_fingerpint_locked));
                                    showVirtualKeyboard();
                                } catch (Exception e) {

                                }
                            }
                            samsungFingerAuthError++;
                        } else {
                            Log.d("ELRILIX","Samsung Fingerprint with SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS");
                            // A short 500 ms star animation runs before the success is reported;
                            // see displayFingerPrintTextTimeDownAndReturnOK.
                            displayFingerPrintTextTimeDownAndReturnOK(500);
                        }
                    }

                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onCompleted() {
                        Log.d("ELRILIX","SpassFingerprint onCompleted");
                    }

                });
            } catch (Exception e) {
                Log.d("ELRILIX","StartFingerAuth Samsung ="+e.getMessage());
            }
        }
    }

    /**
     * Hides every title and the fingerprint icon, then shows the one matching asktype; the create
     * case also enters STATE_FIRST_PINFING.
     */
    private void displayMsg() {
        kbd_fingerprint_img.setVisibility(View.GONE);
        kbd_title_askpin.setVisibility(View.GONE);
        kbd_fingerprint_img.setVisibility(View.GONE);
        kbd_title_askconfirmpin.setVisibility(View.GONE);
        kbd_title_masterpin.setVisibility(View.GONE);
        tvWrongPin.setVisibility(View.GONE);
        switch (asktype) {
            case PIN_MASTER_CREATE_PIN:
                state = STATE_FIRST_PINFING;
                kbd_title_masterpin.setVisibility(View.VISIBLE);
                break;
            case PIN_MASTER_CREATE_PIN_CONFIRM:
                kbd_title_askconfirmpin.setVisibility(View.VISIBLE);
                break;
            case PIN_ASK_PIN:
                kbd_title_askpin.setVisibility(View.VISIBLE);
                break;
            case PIN_ADD_FINGERPRINT:
                kbd_fingerprint_img.setVisibility(View.VISIBLE);
                break;
            case PIN_ADD_FINGERPRINT_CONFIRM:
                kbd_fingerprint_img.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * @param view handle the click on numbers and build the pincode string
     */
    @Override
    public void onClick(View view) {
        // Each key's tag is its shuffled digit, so the tag, not the key's position, is appended;
        // input stops growing at 13 digits, and the format check runs on each press to show errors
        // early.
        if (pinCodeString.length() < 13) {
            pinCodeString += view.getTag();
            kdb_input.setText(kdb_input.getText().toString() + "*");
        }
        checkPinCodeFormat();
    }

    private void swappos(int i1, int i2) {
        String tmp = arraykey[i1];
        arraykey[i1] = arraykey[i2];
        arraykey[i2] = tmp;
    }

    /**
     * Fills arraykey with 0 to 9 and applies 19 random swaps of two positions, which may pick the
     * same position twice; the result is always a permutation of the ten digits.
     */
    private void initKeyPosition() {
        // init array
        for (int i = 0; i < arraykey.length; i++) {
            arraykey[i] = String.valueOf(i);
        }
        // shuffle the keys with random swaps
        Random rnd = new Random();
        for (int i = 1; i < 20; i++)
            swappos(rnd.nextInt(10), rnd.nextInt(10));
    }

    /**
     * Validates the current input according to the dialog type and step
     */
    private boolean checkState() {
        // PIN_ASK_PIN checks the stored PIN. Otherwise STATE_SINGLE_PINFING accepts at once,
        // STATE_CONFIRM_PINFING compares and saves the new PIN, and the first step of a create
        // dialog keeps the entry in pinone, switches to the confirmation display and returns false
        // so the dialog stays open.
        if (asktype == PIN_ASK_PIN) {
            return checkAskMasterPin();
        }
        if (state == STATE_SINGLE_PINFING) return true;
        if (state == STATE_CONFIRM_PINFING) {
            pintwo = pinCodeString;
            // A mismatch is only signalled here; checkAskCreateMasterPin below reports the error
            // and decides the result.
            if (!pinone.equals(pintwo)) {
                // wrong pin
                vibratePhone();
            }
            return checkAskCreateMasterPin();
        }
        if (asktype == PIN_MASTER_CREATE_PIN) {
            // there is a next
            state = STATE_CONFIRM_PINFING;
            asktype = PIN_MASTER_CREATE_PIN_CONFIRM;
            displayMsg();
            // Back to OK, since the confirmation is the last step.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.OK));
            pinone = pinCodeString;
            pinCodeString = "";
            kdb_input.setText("");
            return false;
        }
        return true;
    }

    /**
     * Vibrates through the context given by setContext, else the activity's (see onCreateDialog).
     */
    private void vibratePhone() {
        // Only the vibration depends on context being set; the shake animation on the input
        // follows in both cases.
        if (context != null) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 1000 milliseconds
            v.vibrate(1000);
        }
        Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.vibrate);
        kdb_input.startAnimation(animation1);
    }

    /**
     * Check is fired when you push a key so the Ok Button is available only if PIN is OK
     */
    private boolean checkPinCodeFormat() {
        // Reset errors.
        kdb_input.setError(null);
        if (asktype == PIN_ASK_PIN) {
            // no check required when ask pin
            return true;
        }
        // An empty entry is rejected silently, so clearing the input shows no error.
        if (pinCodeString.length() == 0) {
            return false;
        }
        // Too short and too long both show the length message.
        int cerror = ProtectionUtil.isValidPinUtil(pinCodeString);
        // Both length errors share one message; any other nonzero code leaves the message empty
        // but still rejects the entry.
        if (cerror != ProtectionChecker.PIN_OK) {
            String message = "";
            switch (cerror) {
                case ProtectionChecker.PIN_OK:
                    break;
                case ProtectionChecker.PIN_TOO_SHORT:
                    message = getString(R.string.error_pin_length);
                    break;
                case ProtectionChecker.PIN_TOO_LONG:
                    message = getString(R.string.error_pin_length);
                    break;
            }
            // set general message
            kdb_input.setFocusable(true);
            // Focus is moved to the input so its error is displayed.
            kdb_input.setError(message);
            kdb_input.requestFocus();
            Utils.hideDirectSoftInputFrom(context, kdb_input);
            return false;
        } else return true;
    }

    /**
     * Initialize the keyboard with value and listeners
     */
    private void initializeKeyboard(View view) {
        // Key n displays and types arraykey[n]; for example, if arraykey[0] is "7", the key in the
        // 0 slot shows 7 and appends 7.
        kbd_0 = view.findViewById(R.id.kbd_0);
        kbd_0.setText(arraykey[0]);
        kbd_0.setTag(arraykey[0]);
        kbd_0.setOnClickListener(this);

        kbd_1 = view.findViewById(R.id.kbd_1);
        kbd_1.setText(arraykey[1]);
        kbd_1.setTag(arraykey[1]);
        kbd_1.setOnClickListener(this);

        kbd_2 = view.findViewById(R.id.kbd_2);
        kbd_2.setText(arraykey[2]);
        kbd_2.setTag(arraykey[2]);
        kbd_2.setOnClickListener(this);

        kbd_3 = view.findViewById(R.id.kbd_3);
        kbd_3.setText(arraykey[3]);
        kbd_3.setTag(arraykey[3]);
        kbd_3.setOnClickListener(this);

        kbd_4 = view.findViewById(R.id.kbd_4);
        kbd_4.setText(arraykey[4]);
        kbd_4.setTag(arraykey[4]);
        kbd_4.setOnClickListener(this);

        kbd_5 = view.findViewById(R.id.kbd_5);
        kbd_5.setText(arraykey[5]);
        kbd_5.setTag(arraykey[5]);
        kbd_5.setOnClickListener(this);

        kbd_6 = view.findViewById(R.id.kbd_6);
        kbd_6.setText(arraykey[6]);
        kbd_6.setTag(arraykey[6]);
        kbd_6.setOnClickListener(this);

        kbd_7 = view.findViewById(R.id.kbd_7);
        kbd_7.setText(arraykey[7]);
        kbd_7.setTag(arraykey[7]);
        kbd_7.setOnClickListener(this);

        kbd_8 = view.findViewById(R.id.kbd_8);
        kbd_8.setText(arraykey[8]);
        kbd_8.setTag(arraykey[8]);
        kbd_8.setOnClickListener(this);

        kbd_9 = view.findViewById(R.id.kbd_9);
        kbd_9.setText(arraykey[9]);
        kbd_9.setTag(arraykey[9]);
        kbd_9.setOnClickListener(this);

        kbd_ok = view.findViewById(R.id.kbd_ok);

        kbd_back = view.findViewById(R.id.kbd_back);
        kbd_delete = view.findViewById(R.id.kbd_delete);
        // Delete clears the whole entry at once.
        kbd_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteInput();
            }
        });
        kbd_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove the last digit of the input
                if (pinCodeString.length() < 1) return;
                // "1234" becomes "123" and the display is rebuilt as "***", one star per remaining
                // digit.
                pinCodeString = pinCodeString.substring(0, pinCodeString.length() - 1);
                String newtxt = new String();
                for (int i = 0; i < pinCodeString.length(); i++) {
                    newtxt += "*";
                }

                kdb_input.setText(newtxt);
                checkPinCodeFormat();
            }
        });
        open_keyboard.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVirtualKeyboard();
                    }
                });
        // Hidden until hideVirtualKeyboard shows it during fingerprint reading.
        open_keyboard.setVisibility(View.GONE);

    }

    /**
     * Called by the caller with a tag id it read. Returns false, leaving the dialog open, when no
     * tag is awaited, when no PIN was typed and no fingerprint succeeded, when the tag does not
     * match the stored one, or when the PIN is wrong without a fingerprint; on true it has sent
     * actionok and closed the dialog.
     */
    public boolean checkNFCidAndValidate(String currentNFCid) {
        // Stored before any check so a later OK press or fingerprint success can still use this
        // tag.
        this.currentNFCid = currentNFCid;
        if (!waitingForNFC) return false;
        if (!fingerPrintWasOK) if (pinCodeString == null || pinCodeString.equals("")) return false;
        SharedPreferences prefs = activity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        if (!NFCUtil.checkNFCid(this.currentNFCid, prefs)) {
            return false; // to be accepted we must have the correct NFC before
        } else {
            // OK this is validated
            sendNFCRequestfirst = false;
            // With sendNFCRequestfirst now false, checkAskMasterPin takes its plain branch and
            // resets the bad-try counter on a match.
            waitingForNFC = true;
            // we have now the PIN CODE and the correct NFC so go ahead
            boolean pinok = checkAskMasterPin();
            if (!fingerPrintWasOK && !pinok) {
                // Restores the pending NFC state so another tag read can retry after the PIN is
                // corrected.
                sendNFCRequestfirst = true;
                return false;
            } else {
                // Records a good login and which factors were used: the PIN only if it matched,
                // the fingerprint only if it had succeeded, and NFC in every case.
                authenticatorContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis(), context);
                authenticatorContext.getSettingsSaved().setBadPinTries(0, context);
                saveSecurityAuthInfo(pinok,fingerPrintWasOK,true,new Date());
                handler.sendEmptyMessage(actionok);
                messageIsSent = true;
                alertDialog.dismiss();
                return true;
            }
        }
    }

    /**
     * Writes which factors were used to the shared preferences; the date field gets the current
     * time, formatted yyyy-MM-dd HH:mm:ss, only when ldate is non-null, otherwise an empty string.
     * commit writes synchronously.
     */
    private void saveSecurityAuthInfo(boolean mpinused,boolean fingerprintused,boolean nfcused,Date ldate) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("security_nfc_used",nfcused);
        editor.putBoolean("security_fingerprint_used",fingerprintused);
        editor.putBoolean("security_pin_used",mpinused);
        if (ldate != null)
            editor.putString("security_auth_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())); // Find todays date
        else
            editor.putString("security_auth_date", "");
        editor.commit();
    }

    /**
     * Compares the SHA-256 of the typed PIN with the stored master PIN, but only after the bad-PIN
     * delay has passed; otherwise it shows a countdown and fails. Returns true on a match even
     * when the NFC tag is still pending, leaving sendNFCRequestfirst to tell the caller.
     */
    protected boolean checkAskMasterPin() {
        if (ProtectionUtil.isDelaiBadPinElapsed(authenticatorContext)) {
            try {
                if (authenticatorContext.checkMasterPin(CryptoManager.getSHA256FromString(pinCodeString))) {
                    // if the NFC request has to be done first, check the NFC id already read
                    if (sendNFCRequestfirst){
                        // A matching tag read earlier completes both factors and clears the NFC
                        // wait; a wrong tag keeps it pending; with no tag yet nothing changes and
                        // the match is still returned as true.
                        if (currentNFCid != null && !currentNFCid.equals("")) {
                            SharedPreferences prefs = activity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
                            if (NFCUtil.checkNFCid(currentNFCid, prefs)) {
                                sendNFCRequestfirst = false;
                                authenticatorContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis(), context);
                                authenticatorContext.getSettingsSaved().setBadPinTries(0, context);
                                waitingForNFC =false;
                                currentNFCid =null;
                            } else {
                                sendNFCRequestfirst = true;
                                waitingForNFC = true;
                            }
                        }
                    } else {
                        authenticatorContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis(), context);
                        authenticatorContext.getSettingsSaved().setBadPinTries(0, context);
                    }
                } else {
                    // deleteInput resets the error, so it runs before the message is set
                    deleteInput();
                    kdb_input.setError(getString(R.string.error_wrong_pin));
                    // store BAD Pin
                    int ntry = authenticatorContext.getSettingsSaved().getBadPinTries();
                    authenticatorContext.getSettingsSaved().setBadPinTries(ntry + 1, context);
                    authenticatorContext.getSettingsSaved().setLastBadPin(System.currentTimeMillis(), context);
                    vibratePhone();
                    return false;
                }
            } catch (Exception e) {
                // An error during hashing or comparison fails the check but is not recorded as a
                // bad try.
                e.printStackTrace();
                return false;
            }
            return true;
        }
        // The remaining wait is shown in whole seconds, truncated: 12500 ms gives 12, and the
        // countdown then runs for 12000 ms.
        long wtime = ProtectionUtil.getBadPinWaitingTime(authenticatorContext);
        long wtimesec = wtime / 1000;
        messageView.setText(String.format(getString(R.string.error_try_again_delay), String.valueOf(wtimesec)));
        displayTimeDown(wtimesec * 1000);
        vibratePhone();
        return false;
    }

    /**
     * Validates the first entry's format, then requires both entries to match before storing the
     * SHA-256 of the new PIN and the time. On a mismatch only the confirmation input is cleared;
     * state stays at confirmation and pinone is kept, so only the second entry is retyped.
     */
    private boolean checkAskCreateMasterPin() {
        boolean ok = true;
        int cerror = ProtectionUtil.isValidPinUtil(pinone);
        if (cerror != ProtectionChecker.PIN_OK) {
            // Replaced by the length message for a PIN too short or too long. Other codes keep
            // this generic text.
            kdb_input.setError(getString(R.string.error_pin_enter));
            switch (cerror) {
                case ProtectionChecker.PIN_OK:
                    break;
                case ProtectionChecker.PIN_TOO_SHORT:
                    kdb_input.setError(getString(R.string.error_pin_length));
                    break;
                case ProtectionChecker.PIN_TOO_LONG:
                    kdb_input.setError(getString(R.string.error_pin_length));
                    break;
            }
            ok = false;
        } else {
            // check if pin are same ?
            if (!pinone.equals(pintwo)) {
                deleteInput();
                kdb_input.setError(getString(R.string.error_pin_donotmatch));
                ok = false;
            } else {
                try {
                    authenticatorContext.setNewMasterPin(CryptoManager.getSHA256FromString(pinone));
                    authenticatorContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis(), context);
                } catch (Exception e) {
                    // A storage error reports failure, which keeps the dialog open.
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Clear the pincode string and the user keyboard input
     */
    private void deleteInput() {
        // Clearing also runs checkPinCodeFormat, whose first step removes any error shown on the
        // input.
        pinCodeString = "";
        kdb_input.setText("");
        checkPinCodeFormat();
    }

    /**
     * Shows the remaining waiting time as a countdown
     *
     * @param time waiting time in milliseconds
     */
    private void displayTimeDown(long time) {
        // Ticks once a second with the remaining whole seconds; at the end it clears the input and
        // restores the original message so the PIN can be tried again. Errors while updating the
        // text are ignored.
        new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                try {
                    messageView.setText(String.format(getString(R.string.error_try_again_delay), String.valueOf(seconds)));
                } catch (Exception e) {
                }
            }

            public void onFinish() {

                deleteInput();
                messageView.setText(Html.fromHtml(msg));
            }
        }.start();
    }

    /**
     * Adds a star to the input every 50 ms for the given time as success feedback, then reports.
     * Without NFC pending it sends actionok; with a valid tag already read it sends actionok
     * recording fingerprint and NFC; otherwise it marks the fingerprint as done, sends message 48
     * with this fragment and waits for checkNFCidAndValidate.
     */
    private void displayFingerPrintTextTimeDownAndReturnOK(long time) {
        new CountDownTimer(time, 50) {
            String stars = "*";

            public void onTick(long millisUntilFinished) {
                kdb_input.setText(stars);
                stars += "*";
            }

            public void onFinish() {
                // Restores the original message that hideVirtualKeyboard replaced.
                messageView.setText(Html.fromHtml(msg));

                // and return at the Fragment that used this dialog with the OK
                if (!sendNFCRequestfirst) {
                    authenticatorContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis(), context);
                    authenticatorContext.getSettingsSaved().setBadPinTries(0, context);
                    saveSecurityAuthInfo(false,true,false,new Date());
                    // call the OK to put back the receiver Activity in the run mode
                    handler.sendEmptyMessage(actionok);
                    messageIsSent = true;
                    // the dismiss automatically launch the onDismiss
                    alertDialog.dismiss();
                } else {
                    // if the NFC has to be read first then
                    // check if the currentNFCid is OK
                    if (currentNFCid != null && !currentNFCid.equals("")) {
                        SharedPreferences prefs = activity.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
                        if (NFCUtil.checkNFCid(currentNFCid, prefs)) {
                            authenticatorContext.getSettingsSaved().setLastGoodPin(System.currentTimeMillis(), context);
                            authenticatorContext.getSettingsSaved().setBadPinTries(0, context);
                            saveSecurityAuthInfo(false,true,true,new Date());
                            // call the OK to put back the receiver Activity in the run mode
                            handler.sendEmptyMessage(actionok);
                            messageIsSent = true;
                            // the dismiss automatically launch the onDismiss
                            alertDialog.dismiss();
                            return;
                        }
                    }
                    fingerPrintWasOK = true;
                    Message msg = handler.obtainMessage();
                    msg.what = 48;
                    msg.arg1 = actionok;
                    msg.obj = PinDialogFragment.this;
                    handler.sendMessage(msg);
                    // Left false so a dismissal before the tag arrives still produces the cancel
                    // action from onDismiss.
                    messageIsSent = false;
                    waitingForNFC = true;
                }

            }
        }.start();
    }

    /**
     * Receives codes from the system fingerprint checker: 32 starts the success path, 31 and 33
     * show the locked message, and 34 the wrong-fingerprint message, each failure clearing the
     * input and resetting fingerPrintWasOK; only 31 brings the keypad back. -1 and other codes are
     * only logged.
     */
    private class FingerPrintMessageDialogDismissHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("ELRILIX","FingerPrintMessageDialogDismissHandler handleMessage received msg.what="+msg.what);
            switch (msg.what) {
                case 32:
                    // fingerprint accepted
                    Log.d("ELRILIX","FingerPrintMessageDialogDismissHandler with CONFIRM_AUTH_FINGERPRINT_OK");
                    displayFingerPrintTextTimeDownAndReturnOK(500);
                    break;
                case 31:
                    fingerPrintWasOK =false;
                    Log.d("ELRILIX","FingerPrintMessageDialogDismissHandler with generic CONFIRM_AUTH_FINGERPRINT_ERROR");
                    Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.vibrate);
                    kbd_fingerprint_img.startAnimation(animation1);
                    try {
                        deleteInput();

                        messageView.setText(getString(R.string.error_wrong_fingerpint_locked));
                        showVirtualKeyboard();
                    } catch (Exception e) {

                    }
                    break;
                case 33:
                    fingerPrintWasOK =false;
                    Log.d("ELRILIX","FingerPrintMessageDialogDismissHandler with generic CONFIRM_AUTH_FINGERPRINT_LOCKED");
                    Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.vibrate);
                    kbd_fingerprint_img.startAnimation(animation2);
                    try {
                        deleteInput();

                        // The pad stays hidden here; the open_keyboard icon remains the way back
                        // to PIN entry.
                        messageView.setText(getString(R.string.error_wrong_fingerpint_locked));
                    } catch (Exception e) {
                     }
                    break;
                case 34:
                    fingerPrintWasOK =false;
                    Log.d("ELRILIX","FingerPrintMessageDialogDismissHandler with generic CONFIRM_AUTH_FINGERPRINT_FAILED");
                    Animation animation3 = AnimationUtils.loadAnimation(context, R.anim.vibrate);
                    kbd_fingerprint_img.startAnimation(animation3);

                    try {
                        deleteInput();

                        messageView.setText(getString(R.string.error_wrong_fingerpint));
                    } catch (Exception e) {
                     }
                    break;
                case -1:
                    Log.d("ELRILIX","FingerPrintMessageDialogDismissHandler without action action to do");
                    break;
                default:
                    Log.d("ELRILIX","DisplayMessageDialogDismissHandler dissmiss fragment OK value="+msg.what);
            }
        }
    }


}
