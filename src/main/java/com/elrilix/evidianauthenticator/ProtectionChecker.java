/*
 * Works out which protection a protected object needs and drives the matching user check. Static
 * helpers built on getProtectionRequired map an object type to a protection level, using saved
 * settings and the personal key's protection type. They then decide whether the user must
 * authenticate or create a credential, applying grace delays from ProtectionUtil. An instance
 * probes fingerprint SDK support once in its constructor and remembers the activity given to
 * onStart. checkProtection stores the request in fields and hands off to hubMobileAuthActivity,
 * which opens PIN dialogs or card or MyID prompts; the three static dialogs are shared by every
 * instance.
 */
package com.elrilix.evidianauthenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.elrilix.evidianauthenticator.crypto.CommonSymetricKey;
import com.elrilix.evidianauthenticator.crypto.CommonTools;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.SettingsSaved;
import com.elrilix.evidianauthenticator.models.StoredKey;
import com.elrilix.evidianauthenticator.net.MainInterface;
import com.elrilix.evidianauthenticator.utils.ProtectionUtil;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public class ProtectionChecker {
    /**
     * Extra keys for a result Intent: PWD carries the password text and TYPE carries a dialog type
     * such as TYPE_ASK.
     */
    public static final String PWD = "PWD";
    public static final String TYPE = "PWD_DLG_TYPE";
    public static final int TYPE_ASK = 0;
    public static String pwd = "";
    /**
     * Static, so every ProtectionChecker instance shares these dialogs; dismissDialogs closes
     * whichever of them is showing before a new alert is built.
     */
    public static AlertDialog alertProtectionDialog;
    public static AlertDialog alertChangeUserDialog;
    public static AlertDialog alertAskPinDialog;

    /**
     * Protection levels returned by getProtectionRequired and switched on by
     * hubMobileAuthActivity, userNeedToAuth and userNeedToCreateProtection; there is no level 1.
     */
    public static final int PROTECTION_NONE = 0;
    public static final int PROTECTION_DEDICATEDSECRET = 2;
    public static final int PROTECTION_DEDICATEDSECRETORBIO = 3;
    public static final int PROTECTION_OTCARD = 4;
    public static final int PROTECTION_MYIDAUTH = 5;
    public static final int PROTECTION_MYIDCARD = 6;
    public static final int UNKNOWN_PROTECTION = -1;

    public static final int PIN_OK = 0;
    public static final int PIN_TOO_SHORT = 1;
    public static final int PIN_TOO_LONG = 2;

    /**
     * Context codes stored in mContext; the object type 2 tested in getProtectionRequired equals
     * AUTH_PROTECTION and 0 equals APPLICATION_PROTECTION.
     */
    public static final int APPLICATION_PROTECTION = 0;
    public static final int AUTH_PROTECTION = 2;
    public static final int ENROLL_SET_PIN = 4;
    public static final int AUTH_CHECK_PIN = 5;
    public static final int AUTH_FROM_NOTIFICATION = 8;
    public static final int NO_SPECIFIC_CONTEXT = -1;

    /**
     * Shares the value 4 with PROTECTION_OTCARD, so a level forced to GLOBAL_PROTECTION by
     * getProtectionRequired is handled by the OT card branch of every switch in this class.
     */
    public static final int GLOBAL_PROTECTION = 4;
    /**
     * Both stay -1 until checkProtection runs, and each later call overwrites them, so they
     * describe only the most recent request.
     */
    private int mContext = -1;
    private int mProtectedObjectType = -1;
    private AuthenticatorContext mAuthenticatorContext = null;
    private Context ctx = null;
    private ModelManager modelManager = null;
    private Handler mainHandler = null;
    /**
     * Set by onStart; when non-null, checkProtection uses it in preference to the activity it is
     * passed.
     */
    private AppCompatActivity currentActivity = null;
    private String mAccId;
    private String mAppId;
    /**
     * Set only by the constructor: mIsFeatureEnabled is true only when Spass initialises and
     * reports the feature enabled, and mSpassFingerprint stays null whenever it is false.
     */
    protected SpassFingerprint mSpassFingerprint = null;
    protected Spass mSpass = null;
    protected boolean mIsFeatureEnabled = false;

    /**
     * While this key is null, the OT card branch of hubMobileAuthActivity prompts for the card
     * whatever the grace delay says.
     */
    protected CommonSymetricKey mOtCardKey = null;

    private final String mSyncSecurityLibrary = "";

    /**
     * Set to true by the constructor and returned by isMyIDEnrolled.
     */
    protected boolean mMyIdFeatureEnabled = false;

    protected CommonSymetricKey mMyIDCardKey = null;

    /**
     * authCtx must be non-null, because its context is read straight away to initialise the
     * fingerprint SDK. Both caught exceptions are logged and leave fingerprint use off, so a
     * device without the service still yields a usable checker.
     */
    public ProtectionChecker(ModelManager modelMgr, AuthenticatorContext authCtx, ProtectionChecker protectionChecker) {
        mAuthenticatorContext = authCtx;
        modelManager = modelMgr;
        ctx = authCtx.getContext();
        mSpass = new Spass();
        try {
            mSpass.initialize(ctx);
            mIsFeatureEnabled = true;
        } catch (SsdkUnsupportedException e) {
            CommonTools.Log(Log.ERROR, "Exception: " + e);
            mIsFeatureEnabled = false;
        } catch (UnsupportedOperationException e) {
            CommonTools.Log(Log.ERROR, "Samsung Fingerprint Service is not supported in the device");
            mIsFeatureEnabled = false;
        }

        if (mIsFeatureEnabled) {
            // Only asked once initialise succeeded; a false answer turns fingerprint use off just
            // as an exception would.
            mIsFeatureEnabled = mSpass.isFeatureEnabled(0);
        }

        if (mIsFeatureEnabled) {
            // Created only on the enabled path, which is why isFingerprintEnrolled checks the flag
            // before touching this object.
            mSpassFingerprint = new SpassFingerprint(ctx);
            CommonTools.Log(Log.INFO, "Samsung Fingerprint Service is supported in the device.");
            CommonTools.Log(Log.INFO, "SDK version : " + mSpass.getVersionName());
        } else {
            CommonTools.Log(Log.ERROR, "Samsung Fingerprint Service is not supported in the device.");
            mIsFeatureEnabled = false;
        }

        mMyIdFeatureEnabled = true;
    }

    public SpassFingerprint getSpassFingerprint() {
        return (mSpassFingerprint);
    }

    public void setModelManager(ModelManager modelMgr) {
        this.modelManager = modelMgr;
    }

    public ModelManager getModelManager() {
        return (this.modelManager);
    }

    /**
     * A null activity keeps the one recorded by an earlier onStart.
     */
    public void onStart(AppCompatActivity activity) {
        CommonTools.Log(Log.INFO, "--> ProtectionChecker onStart");
        synchronized (mSyncSecurityLibrary) {
        }
        if (activity != null) {
            currentActivity = activity;
        }
        CommonTools.Log(Log.INFO, "<-- ProtectionChecker onStart");
    }

    public void onStop() {
        CommonTools.Log(Log.INFO, "--> ProtectionChecker onStop");
        synchronized (mSyncSecurityLibrary) {
        }
        // modelManager must be non-null here; it is the instance given to the constructor unless
        // setModelManager replaced it.
        modelManager.close();
        CommonTools.Log(Log.INFO, "<-- ProtectionChecker onStop");
    }

    /**
     * Null dialogs and dialogs that are not showing are skipped, so this can run before any dialog
     * has been created.
     */
    private void dismissDialogs() {
        if (alertProtectionDialog != null) {
            if (alertProtectionDialog.isShowing())
                alertProtectionDialog.dismiss();
        }

        if (alertChangeUserDialog != null) {
            if (alertChangeUserDialog.isShowing())
                alertChangeUserDialog.dismiss();
        }

        if (alertAskPinDialog != null) {
            if (alertAskPinDialog.isShowing())
                alertAskPinDialog.dismiss();
        }
    }

    /**
     * Records the request in instance fields before dispatching, because hubMobileAuthActivity
     * reads the object type from mProtectedObjectType rather than from a parameter. The
     * authenticator context is refreshed from the singleton on each call.
     */
    public void checkProtection(final AppCompatActivity mActivity, final int protectedObjectType, final int context, final String appId, final String accId) {
        mContext = context;
        mProtectedObjectType = protectedObjectType;
        mAppId = appId;
        mAccId = accId;
        mAuthenticatorContext = AuthenticatorContext.getInstance();
        if (currentActivity != null) {
            hubMobileAuthActivity(currentActivity, mainHandler);
        } else {
            hubMobileAuthActivity(mActivity, mainHandler);
        }
    }

    /**
     * Acts only when the stored context is AUTH_FROM_NOTIFICATION, starting a scan through the
     * authenticator context; any other context does nothing.
     */
    private void actionSecurityOk(final AppCompatActivity mActivity, ModelManager modelMgr) {
        switch (mContext) {
            case ProtectionChecker.AUTH_FROM_NOTIFICATION:
                mAuthenticatorContext.handleScan(modelMgr, "dummy", null, AuthenticatorActivity.getInstance(), true, false, null);
                break;
        }
    }

    /**
     * Resolves the level for the stored object type and starts the matching check. PROTECTION_NONE
     * and unknown levels only clear the string result. The handler parameter hides the field of
     * the same name, so a handler fetched here is used for this call only.
     */
    private void hubMobileAuthActivity(final AppCompatActivity mActivity, Handler mainHandler) {
        final int objectType = this.mProtectedObjectType;
        final int requiredProtection = getProtectionRequired(modelManager, mAuthenticatorContext, objectType);

        // When no handler is available, the activity must implement MainInterface, or the cast
        // throws ClassCastException.
        if (mainHandler == null) {
            mainHandler = ((MainInterface) mActivity).getDialogDismissHandler();
        }
        switch (requiredProtection) {
            case PROTECTION_NONE:
                mAuthenticatorContext.setStrResult("");
                break;
            case PROTECTION_OTCARD:            //Ot Card : ask the card
                // Prompts for the card when no card is loaded for the user, when no card key is
                // held in memory, or when the OT card grace delay has run out. If none of these
                // holds, no prompt is shown.
                if (!mAuthenticatorContext.hasUserAnOtCard() || mOtCardKey == null || ProtectionUtil.isDelaiGraceElapsed_OtCard(mAuthenticatorContext)) {
                    // Passed on as the card-check flag, so the card is checked again only when the
                    // user had none loaded.
                    boolean reloadUser = !mAuthenticatorContext.hasUserAnOtCard(); // not loaded already
                    IProtectionCheckerNotification newNotif = new IProtectionCheckerNotification() {
                        @Override
                        public boolean protectionResultNotification(GenericErrorException err, IProtectedActionRetry protectedActionRetry) {
                            if (err.getErrorCode() == GenericErrorException.S_OK) {
                                Intent resData = new Intent();
                                resData.putExtra(ProtectionChecker.PWD, "");
                                resData.putExtra(ProtectionChecker.TYPE, ProtectionChecker.TYPE_ASK);
                            }
                            return false; // do not return to caller activity
                        }

                        @Override
                        public void manageActionInFailure(IProtectedActionRetry protectedActionRetry) {
                            //TODO : manage this case
                        }
                    };
                    // The notification passed here reports success through
                    // protectionResultNotification, and returns false so control does not go back
                    // to the calling activity.
                    askOtCard_Simple(mAuthenticatorContext, mActivity, newNotif, false, null, reloadUser);
                } else {
                    Intent resData = new Intent();
                    resData.putExtra(ProtectionChecker.PWD, "");
                    resData.putExtra(ProtectionChecker.TYPE, ProtectionChecker.TYPE_ASK);
                }
                break;
            case PROTECTION_MYIDCARD:            //My ID Card : ask the card
                // Same three conditions as the OT card case, using the MyID card and the MyID
                // grace delay.
                if (!mAuthenticatorContext.hasUserAMyIDCard() || mMyIDCardKey == null || ProtectionUtil.isDelaiGraceElapsed_MyIDAuth(mAuthenticatorContext)) {
                    boolean reloadUser = !mAuthenticatorContext.hasUserAMyIDCard(); // not loaded already
                    IProtectionCheckerNotification newNotif = new IProtectionCheckerNotification() {
                        @Override
                        public boolean protectionResultNotification(GenericErrorException err, IProtectedActionRetry protectedActionRetry) {
                            if (err.getErrorCode() == GenericErrorException.S_OK) {
                                Intent resData = new Intent();
                                resData.putExtra(ProtectionChecker.PWD, "");
                                resData.putExtra(ProtectionChecker.TYPE, ProtectionChecker.TYPE_ASK);
                            }
                            return false; // do not return to caller activity

                        }

                        @Override
                        public void manageActionInFailure(IProtectedActionRetry protectedActionRetry) {
                            //TODO : manage this case
                        }
                    };
                    ProtectionUtil.askMyIDCard_Simple(mAuthenticatorContext, mActivity, newNotif, false, null, reloadUser);
                } else {
                    Intent resData = new Intent();
                    resData.putExtra(ProtectionChecker.PWD, "");
                    resData.putExtra(ProtectionChecker.TYPE, ProtectionChecker.TYPE_ASK);
                }
                break;
            case PROTECTION_MYIDAUTH:            //MyID authentication
                // MyID authentication has no grace or key test here, so every call reaches
                // askMyIDAuth_Simple.
                IProtectionCheckerNotification myIdAuthNotif = new IProtectionCheckerNotification() {
                    @Override
                    public boolean protectionResultNotification(GenericErrorException err, IProtectedActionRetry protectedActionRetry) {
                        if (err.getErrorCode() == GenericErrorException.S_OK) {
                            Intent resData = new Intent();
                            resData.putExtra(ProtectionChecker.PWD, "");
                            resData.putExtra(ProtectionChecker.TYPE, ProtectionChecker.TYPE_ASK);
                        }
                        return false; // do not return to caller activity

                    }

                    @Override
                    public void manageActionInFailure(IProtectedActionRetry protectedActionRetry) {
                        //TODO : manage this case
                    }
                };
                ProtectionUtil.askMyIDAuth_Simple(mAuthenticatorContext, mActivity, myIdAuthNotif, false, null);
                break;
            case PROTECTION_DEDICATEDSECRET:            //mot de passe : ask the dialog
                // A user without a master PIN is asked to create one; otherwise the existing PIN
                // is requested.
                if (!mAuthenticatorContext.hasUserAMasterPin()) {
                    createMasterPin(mActivity, mainHandler);
                } else {
                    askMasterPin(mActivity, mainHandler);
                }
                mAuthenticatorContext.setStrResult("");
                break;
            case PROTECTION_DEDICATEDSECRETORBIO: // fingerprint and masterPin case:
                // When a fingerprint is enrolled the method returns at once. It skips both PIN
                // dialogs and does not clear the string result.
                boolean fingerprintEnrolled = isFingerprintEnrolled();
                if (fingerprintEnrolled) {
                    IProtectionCheckerNotification newNotif = new IProtectionCheckerNotification() {
                        @Override
                        public boolean protectionResultNotification(GenericErrorException err, IProtectedActionRetry protectedActionRetry) {
                            if (err.getErrorCode() == GenericErrorException.S_OK) {
                                Intent resData = new Intent();
                                resData.putExtra(ProtectionChecker.PWD, "");
                                resData.putExtra(ProtectionChecker.TYPE, ProtectionChecker.TYPE_ASK);
                            }
                            return false; // do not return to caller activity

                        }

                        @Override
                        public void manageActionInFailure(IProtectedActionRetry protectedActionRetry) {
                            //TODO : manage this case
                        }
                    };
                    return;
                }
                // Without an enrolled fingerprint this level falls back to the same PIN flow as
                // PROTECTION_DEDICATEDSECRET.
                if (!mAuthenticatorContext.hasUserAMasterPin()) {
                    createMasterPin(mActivity, mainHandler);
                } else {
                    askMasterPin(mActivity, mainHandler);
                }

                mAuthenticatorContext.setStrResult("");
                break;
            default:
                mAuthenticatorContext.setStrResult("");
        }
    }

    /**
     * Shows the PIN entry dialog once per AuthenticatorActivity. The fragment is registered with
     * the activity before show, so a second call made while it is open returns early. Other
     * activity types have no such guard and can stack dialogs.
     */
    private void askMasterPin(final AppCompatActivity mActivity, final Handler mainHandler) {
        Log.d("AUTHAPP", "askMasterPin");
        if ((mActivity instanceof AuthenticatorActivity) && (((AuthenticatorActivity) mActivity).getPinDialogFragment() != null)) {
            // already in progress
            Log.d("AUTHAPP", "PinDialog fragment already in progress");
            return;
        }
        PinDialogFragment pinDialogFrag = PinDialogFragment.newInstance(mainHandler, PinDialogFragment.PIN_ASK_PIN, mActivity.getString(R.string.pin_required),
                23, 24, mActivity);
        if (mActivity instanceof AuthenticatorActivity) {
            ((AuthenticatorActivity) mActivity).setPinDialogFragment(pinDialogFrag);
        }
        pinDialogFrag.setAuthenticatorContext(mAuthenticatorContext);
        pinDialogFrag.setContext(mActivity.getBaseContext());
        pinDialogFrag.show(mActivity.getFragmentManager(), MessageDialogFragment.TAG);
    }

    /**
     * Same duplicate guard as askMasterPin, plus a second test for an existing master PIN, so
     * nothing is shown when the user already has one.
     */
    private void createMasterPin(final AppCompatActivity mActivity, final Handler mainHandler) {
        Log.d("AUTHAPP", "createMasterPin");
        if ((mActivity instanceof AuthenticatorActivity) && (((AuthenticatorActivity) mActivity).getPinDialogFragment() != null)) {
            // already in progress
            Log.d("AUTHAPP", "PinDialog fragment already in progress");
            return;
        }
        if (!mAuthenticatorContext.hasUserAMasterPin()) {
            PinDialogFragment pinDialogFrag = PinDialogFragment.newInstance(mainHandler, PinDialogFragment.PIN_MASTER_CREATE_PIN, mActivity.getString(R.string.pin_initialization),
                    23, 17, mActivity);
            if (mActivity instanceof AuthenticatorActivity) {
                ((AuthenticatorActivity) mActivity).setPinDialogFragment(pinDialogFrag);
            }
            pinDialogFrag.setAuthenticatorContext(mAuthenticatorContext);
            pinDialogFrag.setContext(mActivity.getBaseContext());
            pinDialogFrag.show(mActivity.getFragmentManager(), MessageDialogFragment.TAG);
        }
    }

    /**
     * Replaces any shared dialog that is showing with an alert naming the current user. The
     * positive button opens system settings, turns off the automatic scan launch, restarts the
     * same activity class and finishes this instance.
     */
    private void showAlertDeviceNotSecure(final AppCompatActivity mActivity) {
        dismissDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String usrId = mAuthenticatorContext.GetUserName();
        builder.setMessage(String.format(mActivity.getString(R.string.msg_device_unsecure), usrId));
        builder.setTitle(R.string.msg_alert_error);
        builder.setPositiveButton(mActivity.getString(R.string.alert_set_protection), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {

                mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                mAuthenticatorContext.setLaunchScan(false);
                mActivity.startActivity(new Intent(mActivity, mActivity.getClass()));
                mActivity.finish();
            }
        });
        // Change user is offered only when more than one user is enrolled and the request is not
        // one of the three PIN or auth contexts.
        if (mAuthenticatorContext.getStorage().getEnrolledUsersCount() > 1 &&
                mContext != ENROLL_SET_PIN &&
                mContext != AUTH_CHECK_PIN &&
                mContext != AUTH_PROTECTION) {

            builder.setNeutralButton(R.string.alert_change_user, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showAlertChangeUser(mActivity);
                }
            });
        }
        // In those three contexts the negative button only closes the dialog; in any other context
        // it also finishes the activity.
        if (mContext == ENROLL_SET_PIN || mContext == AUTH_CHECK_PIN || mContext == AUTH_PROTECTION) {
            builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(R.string.alert_dialog_exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                    mActivity.finish();
                }
            });
        }
        alertProtectionDialog = builder.create();
        alertProtectionDialog.show();
        // Backing out of the dialog is allowed, and a cancel finishes the activity whatever the
        // context.
        alertProtectionDialog.setCancelable(true);
        alertProtectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mActivity.finish();
            }
        });
    }

    private void showAlertChangeUser(final AppCompatActivity mActivity) {
    }

    /**
     * Only object type 2 reads the auth protection level from settings; other types start at
     * PROTECTION_NONE. Any non-zero type is then raised to GLOBAL_PROTECTION when the personal key
     * uses it. For example, type -1 with a personal key at 4 returns 4; type 2 with auth level 3
     * and a personal key at 0 returns 3; type 0 returns 0 every time.
     */
    public static int getProtectionRequired(ModelManager model, AuthenticatorContext authCnt, int objectType) {
        int reqProtection = PROTECTION_NONE;
        SettingsSaved settings = authCnt.getSettingsSaved();
        if (objectType == 2) {
            reqProtection = settings.getAuthProtection();
        }
        if ((objectType != 0) && (reqProtection != GLOBAL_PROTECTION)
                && (authCnt.getPersonalKeyProtectionType(model) == GLOBAL_PROTECTION)) {
            reqProtection = GLOBAL_PROTECTION;
        }
        String strLogMsg = "Object type: " + objectType + " - Required Protection: " + reqProtection;
        CommonTools.Log(Log.INFO, strLogMsg);
        return reqProtection;
    }

    /**
     * Returns true when the user must authenticate now. With grace disabled, every level except
     * PROTECTION_NONE and unknown values gives true. With grace enabled, the answer is true only
     * if the grace delay for that credential has elapsed. For example, PROTECTION_DEDICATEDSECRET
     * inside its PIN grace delay gives false.
     */
    static public boolean userNeedToAuth(ModelManager model, AuthenticatorContext authCnt, int objectType, boolean isGraceEnabled) {
        int requiredProtection = getProtectionRequired(model, authCnt, objectType);
        boolean result = false;
        switch (requiredProtection) {
            case PROTECTION_NONE:
                break;
            case PROTECTION_OTCARD:            //OtCard : ask the card reader
                result = true;
                if (isGraceEnabled) {
                    if (ProtectionUtil.isDelaiGraceElapsed_OtCard(authCnt)) {
                    } else {
                        result = false;
                    }
                }
                break;
            case PROTECTION_MYIDCARD:
                result = true;
                if (isGraceEnabled) {
                    // The MyID card level is timed with the MyID authentication grace delay, not a
                    // card-specific one.
                    if (!ProtectionUtil.isDelaiGraceElapsed_MyIDAuth(authCnt)) {
                        result = false;
                    }
                }
                break;
            case PROTECTION_MYIDAUTH:
                result = true;
                if (isGraceEnabled) {
                    if (!ProtectionUtil.isDelaiGraceElapsed_MyIDAuth(authCnt)) {
                        result = false;
                    }
                }
                break;
            case PROTECTION_DEDICATEDSECRET:
                result = true;
                if (isGraceEnabled) {
                    if (ProtectionUtil.isDelaiGraceElapsed_Pin(authCnt, 0, null)) {
                    } else {
                        result = false; // ok in grace min duration
                    }
                }
                break;
            case PROTECTION_DEDICATEDSECRETORBIO:
                // Needs the authenticator context to hold a protection checker. An enrolled
                // fingerprint is timed with the biometric grace delay, and otherwise the PIN delay
                // is used.
                boolean fingerprintEnrolled = authCnt.getProtectionChecker().isFingerprintEnrolled();
                result = true;
                if (fingerprintEnrolled) {
                    if (isGraceEnabled) {
                        if (ProtectionUtil.isDelaiGraceElapsed_Bio(authCnt)) {
                        } else {
                            result = false;
                        }
                    }
                    break;
                }
                if (isGraceEnabled) {
                    if (ProtectionUtil.isDelaiGraceElapsed_Pin(authCnt, 0, null)) {
                    } else {
                        result = false; // ok in grace min duration
                    }
                }
                break;
            default:
                break;
        }
        return (result);
    }

    /**
     * Returns the level whose credential the user still has to create, or 0 when nothing is
     * missing. For example, PROTECTION_DEDICATEDSECRETORBIO gives 0 with an enrolled fingerprint,
     * and PROTECTION_DEDICATEDSECRET when there is no fingerprint and no master PIN.
     * PROTECTION_MYIDAUTH never asks for creation.
     */
    static public int userNeedToCreateProtection(ModelManager model, AuthenticatorContext authCnt, int objectType) {
        int result = 0;
        int requiredProtection = getProtectionRequired(model, authCnt, objectType);
        switch (requiredProtection) {
            case PROTECTION_NONE:
                break;
            case PROTECTION_OTCARD:
                if (!authCnt.hasUserAnOtCard()) { // no otcard created
                    result = PROTECTION_OTCARD;
                }
                break;
            case PROTECTION_MYIDCARD:
                if (!authCnt.hasUserAMyIDCard()) { // no MyID card created
                    result = PROTECTION_MYIDCARD;
                }
                break;
            case PROTECTION_MYIDAUTH:

                break;
            case PROTECTION_DEDICATEDSECRET:
                if (!authCnt.hasUserAMasterPin()) { // no masterpin created
                    result = PROTECTION_DEDICATEDSECRET;
                }
                break;
            case PROTECTION_DEDICATEDSECRETORBIO: // fingerprint and masterPin case:
                boolean fingerprintEnrolled = authCnt.getProtectionChecker().isFingerprintEnrolled();
                if (fingerprintEnrolled) {
                    break;
                }
                if (!authCnt.hasUserAMasterPin()) { // no masterpin created
                    result = PROTECTION_DEDICATEDSECRET;
                }
                break;
            default:
                break;
        }
        return (result);
    }

    /**
     * key must be non-null; key usage 1 maps to object type 2 and every other usage to -1, which
     * getProtectionRequired can still raise to GLOBAL_PROTECTION.
     */
    public static int getKeyProtectedObjectType(StoredKey key) {
        int objectType = -1;
        if (key.mKeyUsage == 1) {
            objectType = 2;
        }
        return (objectType);
    }

    public static int getKeyProtectionRequired(ModelManager model, AuthenticatorContext authCnt, StoredKey key) {
        int objectType = getKeyProtectedObjectType(key);
        return (getProtectionRequired(model, authCnt, objectType));
    }

    /**
     * True when the key's level depends on a credential whose grace delay since creation has
     * elapsed. Both PIN levels and MyID authentication use the PIN-creation delay, and each card
     * level uses its own creation delay. PROTECTION_NONE and unknown levels give false.
     */
    public static boolean isNeedingToCreatePinOrAuthenticate(ModelManager model, AuthenticatorContext authCnt, StoredKey key) {
        boolean result = false;
        int requiredProtection = getKeyProtectionRequired(model, authCnt, key);
        if (((requiredProtection == PROTECTION_DEDICATEDSECRET) ||
                (requiredProtection == PROTECTION_DEDICATEDSECRETORBIO)) && (ProtectionUtil.isDelaiGraceElpasedSincePinCreation())) {
            result = true;
        } else if (requiredProtection == PROTECTION_OTCARD && (ProtectionUtil.isDelaiGraceElpasedSinceOtCardCreation())) {
            result = true;
        } else if (requiredProtection == PROTECTION_MYIDAUTH && (ProtectionUtil.isDelaiGraceElpasedSincePinCreation())) {
            result = true;
        } else if (requiredProtection == PROTECTION_MYIDCARD && (ProtectionUtil.isDelaiGraceElpasedSinceMyIDCardCreation())) {
            result = true;
        }
        return (result);
    }

    public boolean isFingerprintSupported() {
        if (mIsFeatureEnabled == false)
            CommonTools.Log(Log.INFO, "Fingerprint Service is supported in the device.");
        return mIsFeatureEnabled;
    }

    /**
     * Returns false without asking the SDK when the feature is off, which keeps the null
     * mSpassFingerprint from being used. Otherwise the answer is whether the SDK reports a
     * registered finger.
     */
    public boolean isFingerprintEnrolled() {
        if (mIsFeatureEnabled == false)
            CommonTools.Log(Log.INFO, "Fingerprint Service is supported in the device.");
        if (mIsFeatureEnabled == false)
            return false;
        boolean isEnrolled = mSpassFingerprint.hasRegisteredFinger();
        if (isEnrolled)
            CommonTools.Log(Log.INFO, "finger registered !");
        else
            CommonTools.Log(Log.INFO, "No Finger registered !");
        return (isEnrolled);
    }

    public boolean isMyIDEnrolled() {
        if (mMyIdFeatureEnabled == false)
            CommonTools.Log(Log.INFO, "MyID Service is supported in the device.");
        if (mMyIdFeatureEnabled == false)
            return false;
        return true;
    }

    /**
     * Returns null while no OT card key is held, which makes hubMobileAuthActivity prompt for the
     * card.
     */
    public CommonSymetricKey getOtCardKey() {
        return (mOtCardKey);
    }

    /**
     * Returns null while no MyID card key is held, which makes hubMobileAuthActivity prompt for
     * the card.
     */
    public CommonSymetricKey getMyIDCardKey() {
        return (mMyIDCardKey);
    }

    /**
     * Wraps the caller's notification in a new one. On a successful result, the wrapper saves the
     * current time as the last good OT card use, then forwards the result.
     */
    private static void askOtCard_Simple(final AuthenticatorContext authenticatorContext, final Activity activity, final IProtectionCheckerNotification protectNotif, boolean showAskAgainButton, final IProtectedActionRetry actionRetry, boolean withCardCheck) {
        IProtectionCheckerNotification internalNotif = new IProtectionCheckerNotification() {
            @Override
            public boolean protectionResultNotification(final GenericErrorException err, IProtectedActionRetry retry) {
                if (err.getErrorCode() == GenericErrorException.S_OK) {
                    // store in settings last time a good otcard was used
                    authenticatorContext.getSettingsSaved().setLastGoodOtCard(System.currentTimeMillis(), activity.getBaseContext());
                }
                // The caller's return value is passed through unchanged; every notification built
                // in hubMobileAuthActivity returns false.
                boolean returnValue = protectNotif.protectionResultNotification(err, retry);
                return (returnValue);
            }

            @Override
            public void manageActionInFailure(IProtectedActionRetry retry) {
                // Failures are forwarded without recording anything in settings.
                protectNotif.manageActionInFailure(retry);
            }
        };
    }
}
