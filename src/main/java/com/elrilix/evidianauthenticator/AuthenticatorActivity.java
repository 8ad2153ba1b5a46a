/*
 * Main screen of the authenticator: it hosts an accounts list and an events list in a RecyclerView
 * driven by a FlexibleAdapter, with a navigation drawer, search, swipe-to-delete with undo and
 * pull-to-refresh. Scanned, redirected and NFC-delivered URLs are turned into OTP key setup, "way"
 * requests or AuthenticatorContext.handleScan calls, usually only after a PIN dialog has
 * succeeded. Dialogs are created with numeric OK and cancel codes, and those codes come back as
 * messages to DisplayMessageDialogDismissHandler, which chains the next step. Background threads
 * ask a RESTClient for pending push messages, and its answers arrive in callbackMsg. A static
 * instance and its ModelManager are shared with getInstance callers, and the pending* fields carry
 * a received URL across the PIN prompt until the handler consumes it.
 */
package com.elrilix.evidianauthenticator;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrilix.evidianauthenticator.crypto.CommonInteger;
import com.elrilix.evidianauthenticator.crypto.CommonTools;
import com.elrilix.evidianauthenticator.crypto.OperationFactory;
import com.elrilix.evidianauthenticator.crypto.OperationResult;
import com.elrilix.evidianauthenticator.device.DeviceSecuritySummary;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.fingerprint.FingerprintChecker;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.flexibleadapter.helpers.ActionModeHelper;
import com.elrilix.evidianauthenticator.flexibleadapter.helpers.UndoHelper;
import com.elrilix.evidianauthenticator.flexibleadapter.items.AbstractFlexibleItem;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IExpandable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IFlexible;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;
import com.elrilix.evidianauthenticator.fragments.AbstractFragment;
import com.elrilix.evidianauthenticator.fragments.CheckDeviceSummaryDialogFragment;
import com.elrilix.evidianauthenticator.fragments.FragmentAccounts;
import com.elrilix.evidianauthenticator.fragments.FragmentEvents;
import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.OnFragmentInteractionListener;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.fragments.SelectUsernameDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.AbstractModelItem;
import com.elrilix.evidianauthenticator.models.AccountHeaderItem;
import com.elrilix.evidianauthenticator.models.AccountSubItem;
import com.elrilix.evidianauthenticator.models.DatabaseService;
import com.elrilix.evidianauthenticator.models.EventSubItem;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.models.db.PushMsg;
import com.elrilix.evidianauthenticator.net.MainInterface;
import com.elrilix.evidianauthenticator.net.RESTClient;
import com.elrilix.evidianauthenticator.nfc.NFCFragment;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;
import com.elrilix.evidianauthenticator.ui.EditItemDialog;
import com.elrilix.evidianauthenticator.utils.MainUtil;
import com.elrilix.evidianauthenticator.utils.ProtectionUtil;
import com.elrilix.evidianauthenticator.utils.ScrollAwareFABBehavior;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for adapter clicks, swipes and moves, undo, search, drawer
 * navigation, item editing, fragment callbacks and the MainInterface callbacks that the network
 * client and dialogs invoke, so all of these run against the same fields.
 */
public class AuthenticatorActivity extends AppCompatActivity
	implements MainInterface, ActionMode.Callback , EditItemDialog.OnEditItemListener, SearchView.OnQueryTextListener,
        FlexibleAdapter.OnUpdateListener, UndoHelper.OnUndoListener, FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener,
        FlexibleAdapter.OnItemMoveListener, FlexibleAdapter.OnItemSwipeListener, NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener

{

    /**
     * Bundle key under which onSaveInstanceState stores the visible fragment and
     * initializeFragment reads it back.
     */
    private static final String STATE_ACTIVE_FRAGMENT = "active_fragment";
    /**
     * Bundle keys that initializeFragment reads for the accounts and events fragments when the
     * visible fragment is of the other kind.
     */
    private static final String STATE_ACCOUNTS_FRAGMENT = "accounts_fragment";
    private static final String STATE_EVENTS_FRAGMENT = "events_fragment";
    /**
     * Request codes passed to startActivityForResult; onActivityResult tests them to decide how to
     * refresh after the child activity returns.
     */
    public static final int PREF_ACTIVITY = 10;
    public static final int PUSHAUTH_ACTIVITY = 20;
    public static final int OTPKEY_ACTIVITY = 30;

    /**
     * View references found in onCreate or handed over by the current fragment through
     * onFragmentChange; mAdapter and mRecyclerView change each time the visible fragment changes.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFab;
    private RecyclerView mRecyclerView;
    /**
     * Adapter of the fragment that is currently shown, taken from its RecyclerView in
     * onFragmentChange.
     */
    private FlexibleAdapter<AbstractFlexibleItem> mAdapter;
    private Toolbar mToolbar;
    private Toolbar nav_toolbar;
    private SearchView mSearchView;
    private int mFirstPosition = 0;
    private boolean mIsLargeLayout = false;
    private ProgressDialog mProgressDialog;
    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;
    /**
     * Fragment currently placed in recycler_view_container; mFragmentAccounts and mFragmentEvents
     * keep the two kinds so that switching back reuses them.
     */
    private AbstractFragment mFragment;
    private LinearLayout nav_header;
    private TextView nav_user_name;
    private NavigationView nav_view;
    private NfcAdapter nfcAdapter;

    Dialog errorDialog = null;
    DisplayMessageDialogDismissHandler displayMessageDialogDismissHandler = null;
	MessageDialogFragment messageDialogFragment = null;
	private ModelManager modelManager = null;
    private ActionModeHelper mActionModeHelper = null;
    private int mSwipedPosition = -1;
    private FragmentAccounts mFragmentAccounts = null;
    private FragmentEvents mFragmentEvents = null;
    private AuthenticatorContext authenticatorContext = null;
    NFCFragment nfcfragment = null;
    PinDialogFragment pinDialogFragment = null;
    /**
     * Holder passed to every AuthenticatorContext.handleScan call made from this activity.
     */
    private CommonInteger enrolled = new CommonInteger(0);
    private boolean mWaitForScanResult = false;
    private CheckDeviceSummaryDialogFragment mCheckDeviceSummaryDialogFragment = null;
    private BroadcastReceiver mMessageReceiver = null;
    private RESTClient restclient = null;
    /**
     * Push message whose full content is being fetched by loadNotificationAndDisplay; callbackMsg
     * deletes it from local storage once the fetched message has been stored as an event.
     */
    private  PushMsg currentPushMsg = null;
    /**
     * Targets parsed from a redirect URL by parseURLExtraForQRentry: a single target in
     * pendingRedirectScanQrentry, or a q1/q2 pair that are scanned one after the other once the
     * PIN has been accepted.
     */
    private String pendingRedirectScanQrentry1 = null;
    private String pendingRedirectScanQrentry2 = null;
    private String pendingRedirectScanQrentry = null;
    /**
     * URL waiting for the PIN check; the handler cases for PIN success (17 and 24) pass it to
     * handleScan together with pendingReceivedScanFromNfc and then clear both.
     */
    private String pendingReceivedScan = null;
    /**
     * Way id from a way URL; an empty string marks a request that has been sent, and null marks
     * none pending.
     */
    private String pendingReceivedWay = null;
    private boolean pendingReceivedScanFromNfc = false;
    /**
     * Allows the automatic device security check to start at most once, from the PIN success case;
     * once it has started, later PIN successes show tips instead.
     */
    private boolean mustStartSummary = true;
    /**
     * Set when a URL arrived through a redirect extra, so that the generic OK dialog code or a
     * finished way request closes the activity.
     */
    private boolean exitAfterDisplayMessage = false;
    /**
     * Filter values given to DatabaseService when sections are rebuilt; onOptionsItemSelected sets
     * them from the filter menu items.
     */
    private int activeEventFilter = 0;
    private int activeAccountFilter = 0;
    private FingerprintChecker fingerprintChecker;
    private DeviceSecuritySummary deviceSecuritySummary;
    /**
     * Keeps the accounts hidden while a PIN prompt is pending, so onUpdateEmptyView does not show
     * them again before the PIN case clears it.
     */
    private boolean mustHideAccounts = false;
    private boolean playserviceReady = false;
    /**
     * Thread started by forceLoadPushMsg(false); it is interrupted in onResume, in onStop and
     * before the next poll starts, so that at most one such poll belongs to this activity.
     */
    private Thread forceThread = null;
    /**
     * Main-thread handler for the delayed push poll posted in onResume; onStop removes anything
     * still queued on it.
     */
    private final Handler mPollHandler = new Handler(Looper.getMainLooper());

    public boolean isPlayserviceReady() {
        return playserviceReady;
    }

    /**
     * Message 1 shows the refresh spinner and blocks further pulls, and message 0 hides it and
     * enables pulling again; onRefresh posts 0 with a 1000 ms delay, so the spinner stays for
     * about a second after each pull.
     */
    private final Handler mRefreshHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: //stop refresh
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setEnabled(true);
                    return true;
                case 1: //start refresh
                    mSwipeRefreshLayout.setRefreshing(true);
                    mSwipeRefreshLayout.setEnabled(false);
                    return true;
            }
            return false;
        }
    });

    private boolean DEBUG = false;
    /**
     * Activity shared with other screens through getInstance; onResume points it at the resumed
     * activity, and clean clears it when this activity is destroyed while it is the shared one.
     */
    static AuthenticatorActivity instance = null;

    /**
     * Process-wide flag: when it is set before finishing, the next activity of this class that
     * resumes clears it and finishes too, so a redirect flow can close every copy of this screen.
     */
    public static boolean IsClosingActivities = false;

    /**
     * Besides returning the shared activity, this gives that activity a new ModelManager when it
     * has none, so callers that receive non-null also get a usable manager; it returns null when
     * no activity is registered.
     */
    public static AuthenticatorActivity getInstance()
    {
        if(instance != null){
            if(instance.modelManager == null) instance.modelManager = new ModelManager(instance);
        }
        return instance;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void setPinDialogFragment(PinDialogFragment pinDialog) {
        pinDialogFragment = pinDialog;
    }

    public PinDialogFragment getPinDialogFragment() {
        return pinDialogFragment;
    }

    /**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The steps are in a fixed order: the toolbar has to exist before initializeDrawer and
		// initializeFragment use mToolbar, and the fragment must be in place before the PIN logic
		// below can test mFragment.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);

        nav_toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        FlexibleAdapter.enableLogs(false);

        setSupportActionBar(nav_toolbar); //for menu handling

        // Without NFC hardware nfcAdapter stays null, and onResume then skips foreground dispatch.
        if(NFCUtil.hasNFC(this)) {
            initNFC();
        }

        // The first activity becomes the shared instance; any later one adopts the shared
        // ModelManager, so both screens use the same manager and clean has to avoid closing it
        // twice.
        if(getInstance() == null){
            instance = this;
            if(modelManager == null) modelManager = new ModelManager(instance);
        }
        modelManager = instance.modelManager;
        if(modelManager == null) modelManager = new ModelManager(this);
        nav_view = (NavigationView) this.findViewById(R.id.nav_view);
        initializeToolbar();
        initializeDrawer();
        initializeFab();
        initializeFragment(savedInstanceState);
        // On JELLY_BEAN and older the app bar gets 16 dp of top padding.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
            //Fix padding in case of translucent status bar
            ((AppBarLayout) this.findViewById(R.id.app_bar))
                    .setPadding(0, (int) Utils.dpToPx(this, 16), 0, 0);
        }

        // Without an AuthenticatorContext the screen cannot work, so either failure closes the
        // activity before any later step runs.
        try {
            authenticatorContext = AuthenticatorContext.getInstance(this.getBaseContext(), modelManager);
        } catch (InternalErrorException e) {
            e.printStackTrace();
            finish();
            return;
        } catch (DeviceUncompatibilityException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The protection checker is started and any scan left pending from before is reset, so the
        // PIN case 24 sees no scan analysis in progress.
        authenticatorContext.getProtectionChecker().onStart(this);
        authenticatorContext.resetPendingScan();

        // The fingerprint checker is kept only on Android M and later, and only when building and
        // querying it throws nothing; otherwise it stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                fingerprintChecker = new FingerprintChecker(this.getBaseContext());
                fingerprintChecker.isSystemFingerPrintSupported(this);
            } catch (Exception e) {
                if(DEBUG)Log.d("AUTHAPP", "FingerprintChecker not supported on the Android version");
                fingerprintChecker = null;
            }
        }
        else {
            if(DEBUG)Log.d("AUTHAPP", "FingerprintChecker not supported on the Android version");
            fingerprintChecker = null;
        }

        //normal means of scan
        if(authenticatorContext != null && authenticatorContext.isLaunchScan()) {
            scan();
        }
        else if(AuthenticatorContext.getInstance() != null) {
            AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(getInstance(), 0, -1, "", "");
        }
        else {
            try {
                AuthenticatorContext.getInstance().getProtectionChecker().checkProtection(getInstance(), 0, -1, "", "");
            } catch (Exception e) {
                finish();
                return;
            }
        }

        // Intent data first becomes the pending scan and is flagged as NFC. A non-empty EXTRA_URL
        // then takes over: an otpauth URL replaces the pending scan as a non-NFC scan, and any
        // other URL marks the activity to exit after its message and is parsed for qrentry
        // targets.
        exitAfterDisplayMessage = false;
        String url = null;
        Intent intent = getIntent();
        if(intent != null)
        {
            url = intent.getDataString();
            if(url != null && url.length() > 0) {
                pendingReceivedScan = url;
                pendingReceivedScanFromNfc = true;
            }

            url = intent.getStringExtra("AUTHENTICATOR.EXTRA_URL");
            if(DEBUG)Log.d("AUTHAPP", "received URL before analyse from splash redirect= " + url);
            // Clear extra
            intent.removeExtra("AUTHENTICATOR.EXTRA_URL");

            if(url != null && url.length() > 0 && !url.startsWith("otpauth:")) {


                if(DEBUG)Log.d("AUTHAPP", "received URL from splash redirect= " + url);
                pendingReceivedScanFromNfc = false;
                exitAfterDisplayMessage = true;
                // The shared instance can be another activity than this one, so its flag is set
                // too; whichever activity receives the generic OK code then finishes.
                instance.exitAfterDisplayMessage = true;

                if(parseURLExtraForQRentry(url)) {
                    if(pendingRedirectScanQrentry != null) {
                        pendingReceivedScan = pendingRedirectScanQrentry;
                        pendingRedirectScanQrentry = null;
                    }
                    else
                        if(pendingRedirectScanQrentry1 != null && pendingRedirectScanQrentry2 != null) {
                            pendingReceivedScan = null;
                        }
                }
            }
            else
                if(url != null && url.length() > 0 && url.startsWith("otpauth:")) {
                    pendingReceivedScan = url;
                    pendingReceivedScanFromNfc = false;
                }

            // Notification type 1 means a notification message is waiting; it is loaded 180 ms
            // later, after onCreate has returned.
            int type = intent.getIntExtra("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE", -1);
            if(type == 1) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNotificationAndDisplay();
                    }
                }, 180);
            }
        }

        //manage pin dialog
        if (!authenticatorContext.hasUserAMasterPin()) { //if first time, must create master pin
            pinDialogFragment  = PinDialogFragment.newInstance(getDialogDismissHandler(),
                    PinDialogFragment.PIN_MASTER_CREATE_PIN, getString(R.string.pin_initialization),
                    23,
                    17,this);
            pinDialogFragment.setAuthenticatorContext(authenticatorContext);
            pinDialogFragment.setContext(this.getBaseContext());
            pinDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
        } else {
            //security : block by pin
            if(ProtectionUtil.isDelaiGraceElapsed_Pin(authenticatorContext,10,deviceSecuritySummary))
            {
                if (pinDialogFragment == null) {
                    pinDialogFragment = PinDialogFragment.newInstance(getDialogDismissHandler(),
                            PinDialogFragment.PIN_ASK_PIN, getString(R.string.pin_required),
                            23, 24, this);
                    pinDialogFragment.setAuthenticatorContext(authenticatorContext);
                    pinDialogFragment.setContext(this.getBaseContext());
                    pinDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
                }
                if(mFragment instanceof FragmentAccounts) {
                    ((FragmentAccounts)mFragment).hideAccounts();
                    mustHideAccounts = true;
                }
            }
            else {
                // With no PIN needed, code 24 is sent 180 ms later as if a PIN had been entered,
                // so pending scans, the security summary and tips go through the same path.
                if(mFragmentAccounts != null) {
                    mFragmentAccounts.showAccounts();
                }
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Do something after 180ms
                        getDialogDismissHandler().sendEmptyMessage(24);
                    }
                }, 180);
            }

        }
        CommonTools.Log(Log.INFO,"<-- AuthenticatorActivity.onCreate");
        IsClosingActivities = false;
    }

    /**
     * All three targets are reset first, so a false return leaves none set. A URL that already
     * starts with the qrentry web prefix is kept whole. Otherwise the result depends on the first
     * path segment: "rqr" with q, or with q1 and/or q2, returns true; "way" is parsed as a way
     * request; any other URL returns true only when it is an "/r/" form.
     */
    private boolean parseURLExtraForQRentry(String url) {
        pendingRedirectScanQrentry = null;
        pendingRedirectScanQrentry1 = null;
        pendingRedirectScanQrentry2 = null;
        if(url.startsWith("http://www.vendor.example/iam/qrentry?")) {
            if(DEBUG)Log.d("AUTHAPP", "parseURLExtraForQRentry original qrentry URL:" + url);
            pendingRedirectScanQrentry = url;
            return true;
        }
        else {
            url = url.replace("com.elrilix.evidianauthenticator://","com.elrilix.evidianauthenticator:/");
            Uri uri = Uri.parse(url);

            List<String> segs = uri.getPathSegments();
            if(segs.size() == 0)
                return false;

            String action = segs.get(0);
            if(action.equals("rqr")) {
                //com.elrilix.evidianauthenticator://rqr/?q={0}
                boolean found = false;
                // q ends the search at once with a single target. q1 and q2 are gathered over the
                // whole loop, so either or both can be set when found is returned.
                for (String param : uri.getQueryParameterNames()) {
                    if(DEBUG)Log.d("AUTHAPP", "Data param name  =" + param);
                    if (param.equals("q")) {
                        // Uri.getQueryParameter decodes '+' as a space, so spaces are turned back
                        // into '+' before the value is appended to the qrentry prefix.
                        pendingRedirectScanQrentry = "http://www.vendor.example/iam/qrentry?"+uri.getQueryParameter(param).replace(" ","+");
                        return true;
                    }
                    if (param.equals("q1")) {
                        pendingRedirectScanQrentry1 = "http://www.vendor.example/iam/qrentry?"+uri.getQueryParameter(param).replace(" ","+");
                        found = true;
                    }
                    if (param.equals("q2")) {
                        pendingRedirectScanQrentry2 = "http://www.vendor.example/iam/qrentry?"+uri.getQueryParameter(param).replace(" ","+");
                        found = true;
                    }
                }
                return found;
            } else if(action.equals("way")) {
                // handleWayParsing sets pendingReceivedScan to the way URL, and because control
                // then falls through to a false return, onCreate keeps that URL as the pending
                // scan; handleScan later sees "/way/" and sends the way request.
                handleWayParsing(url);
            }

            // After the slash change an "/r/" link reads "com.elrilix.evidianauthenticator:/r/..."
            // and is kept whole as the single target.
            if (url.startsWith("com.elrilix.evidianauthenticator:/r/")) {
                pendingRedirectScanQrentry = url;
                return true;
            }

            return false;
        }
    }

    /**
     * Returns true only for a URL with this app's scheme whose first path segment is "way" and
     * that has a wayid parameter. In that case it stores the URL as pendingReceivedScan and the
     * wayid, with spaces turned back into '+', as pendingReceivedWay. pendingReceivedWay is
     * cleared before any test, so a false return leaves it null.
     */
    public boolean handleWayParsing(String url) {
        if(DEBUG)Log.d("AUTHAPP", "handleWayParsing : parsing URL");
        pendingReceivedWay  = null;
        if(!url.startsWith("com.elrilix.evidianauthenticator"))
            return false;

        // Same slash change as in parseURLExtraForQRentry, so the "way" host becomes the first
        // path segment; it has no effect on a URL that already uses the single slash.
        url = url.replace("com.elrilix.evidianauthenticator://","com.elrilix.evidianauthenticator:/");
        Uri uri = Uri.parse(url);

        List<String> segs = uri.getPathSegments();
        if(segs.size() == 0)
            return false;

        String action = segs.get(0);
        if(action.equals("way")) {
            //com.elrilix.evidianauthenticator://way/?wayid=...
            for (String param : uri.getQueryParameterNames()) {
                if(DEBUG)Log.d("AUTHAPP", "Data param name  =" + param);
                if (param.equals("wayid")) {
                    pendingReceivedScan = url;
                    pendingReceivedWay = uri.getQueryParameter(param).replace(" ","+");
                    if(DEBUG)Log.d("AUTHAPP", "handleWayParsing : parsing URL done=true");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether Google Play services can be used. A device whose DEVICE, MODEL or PRODUCT
     * contains "hoox" is treated as unsupported without asking Google Play services.
     */
    private boolean checkPlayServices() {

        boolean supported = true;

        //test if hoox
        if (Build.DEVICE.toLowerCase().contains("hoox") || Build.MODEL.toLowerCase().contains("hoox")|| Build.PRODUCT.toLowerCase().contains("hoox")) {
            supported = false;
        }

        if(supported)
        {
            SharedPreferences pref = this.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
            boolean isFirstTime = pref.getBoolean("firstCheckGoogleService", true);

            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            supported = (result == ConnectionResult.SUCCESS);

            // A user-resolvable error shows Google's non-cancelable error dialog only on the first
            // check; the preference is then set to false, so later checks return false silently.
            // Errors that cannot be resolved return false with no dialog.
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    if (!isFirstTime)
                        return false;
                    else if (errorDialog == null) {
                        errorDialog = googleAPI.getErrorDialog(this, result,
                                2404);
                        errorDialog.setCancelable(false);
                    }

                    if (!errorDialog.isShowing())
                        errorDialog.show();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("firstCheckGoogleService", false);
                    editor.commit();
                }
            }

        }
        return supported;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(DEBUG)Log.v("AUTHAPP", "onSaveInstanceState!");
        // Saves the adapter's selection and search state and the visible fragment; mAdapter is the
        // one the last onFragmentChange set. A failure to store the fragment is only logged.
        mAdapter.onSaveInstanceState(outState);
        try {
            getSupportFragmentManager().putFragment(outState, STATE_ACTIVE_FRAGMENT, mFragment);
        } catch (Exception e) {
            if(DEBUG)Log.e("AUTHAPP", "too far with fragment manager");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(DEBUG)Log.d("AUTHAPP", "onRestoreInstanceState");
        // A restored activity becomes the shared instance when one is registered; getInstance also
        // gives that instance a ModelManager if it had none.
        if(getInstance() != null) instance = this;

        if (savedInstanceState != null && mAdapter != null) {
            // Restore selection
            mAdapter.onRestoreInstanceState(savedInstanceState);
            if (mActionModeHelper != null)
                mActionModeHelper.restoreSelection(this);
        }
    }

    @Override
	protected void onResume() {


        super.onResume();
        if(DEBUG)Log.d("AUTHAPP", "onResume AuthenticatorActivity.IsClosingActivities =" + IsClosingActivities);
        // Another screen set the closing flag before finishing, so this copy clears it and closes
        // instead of resuming.
        if(IsClosingActivities) {
            IsClosingActivities = false;
            if(DEBUG)Log.d("AUTHAPP", "finishing resumed activity " + this);

            this.finish();
            return;
        }
        //close if threads are running
        if(getInstance() != null && getInstance().forceThread != null) {
            getInstance().forceThread.interrupt();
            getInstance().forceThread = null;
        }

        if(forceThread != null) {
            forceThread.interrupt();
            forceThread = null;
        }

        IsClosingActivities = false;

        instance = this;
        if(DEBUG)Log.d("AUTHAPP", "onResume instance="+this);

        if(DEBUG)Log.d("AUTHAPP","onResume position="+mFirstPosition);

        // A ModelManager is rebuilt and opened only when neither this activity nor the shared
        // instance still has one. One this activity holds is opened again, as another screen's
        // clean() may have closed it.
        if(modelManager == null && instance.modelManager == null) {
            modelManager = new ModelManager(this);
            instance.modelManager = modelManager;
            modelManager.open();
        }
        else if(modelManager != null) modelManager.open();

        // The context is built again if it was never created, and a context that already exists
        // refreshes the user name shown in the drawer header.
        if(authenticatorContext == null) {
            try {
                authenticatorContext = AuthenticatorContext.getInstance(this.getBaseContext(), modelManager);
                authenticatorContext.resetPendingScan();
            } catch (InternalErrorException e1) {e1.printStackTrace();
                return;
            } catch (DeviceUncompatibilityException e1) { e1.printStackTrace();
                return;
            }
        }
        else {
            setNavUserName(authenticatorContext.GetUserName());
        }

        SharedPreferences pref = this.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        pref.getBoolean("firstTime", true);

        // Firebase is initialized only when checkPlayServices reports Google Play services as
        // usable.
        playserviceReady = checkPlayServices();
        if (playserviceReady)
           FirebaseApp.initializeApp(this);


        // Foreground dispatch sends tech, tag and NDEF discoveries to this activity.
        // FLAG_ACTIVITY_SINGLE_TOP delivers them to onNewIntent on the running instance instead of
        // creating a new one.
        if(nfcAdapter != null ) {

            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            IntentFilter[] filters = new IntentFilter[] {
                    tech,tag,ndef
            };
            Intent intent = new Intent(this, getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(
                    this, 0, intent, 0);
            nfcAdapter.enableForegroundDispatch(this, pending, filters, null);
        }


        // Force refresh
        if(mFragment != null && mFragmentAccounts != null) {
            refreshList();
        }

        // Force refresh pushmsg; onStop drops it when it has not run yet
        mPollHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            forceLoadPushMsg(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                30000);

    }

    //nfc
    private void initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Builds the receiver for local "PUSHMSG" broadcasts; onStart calls this and onStop
     * unregisters it, so broadcasts reach the activity only while it is started. Both fragments
     * are marked dirty first, then notification type 0 opens the push authentication screen, type
     * 1 loads notifications and type 2 refreshes the list.
     */
    private void initializeReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handle the push auth
                if(DEBUG)Log.d("AUTHAPP","Received message from broadcaster service notif token="+intent.getExtras().getString("AUTHENTICATOR.EXTRA_NOTIFICATION_TOKEN")+" type= "+intent.getExtras().getInt("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE"));
                // Set data as true to refresh the evts
                if(mFragmentAccounts != null)
                    mFragmentAccounts.setDirty(true);
                if(mFragmentEvents != null)
                    mFragmentEvents.setDirty(true);

                if(intent.getExtras().getInt("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE") == 0)
                {
                    startPushauthActivity();
                }

                if(intent.getExtras().getInt("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE") == 1)
                {
                    loadNotificationAndDisplay();
                }

                if(intent.getExtras().getInt("AUTHENTICATOR.EXTRA_NOTIFICATION_TYPE") == 2)
                {
                    refreshList();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("PUSHMSG"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A started activity becomes the shared instance when one is already registered.
        if(getInstance() != null)
            instance = this;
        if(DEBUG)Log.d("AUTHAPP", "onStart");
        if(DEBUG)Log.d("AUTHAPP","onStart position="+mFirstPosition);
        // When the shared instance lost its ModelManager but this activity still holds a
        // reference, a new manager is built and shared again.
        if(instance != null && modelManager != null && instance.modelManager == null) {
            modelManager = new ModelManager(this);
            instance.modelManager = modelManager;
        }

        initializeReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(DEBUG)Log.d("AUTHAPP","AuthenticatorActivity onStop called");

        // Stopping interrupts the authid poll thread, drops the 30-second poll posted in onResume
        // if it has not run yet, and unregisters the push broadcast receiver.
        if(forceThread != null) {
            forceThread.interrupt();
            forceThread = null;
        }
        mPollHandler.removeCallbacksAndMessages(null);

        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    //accounts - events page fragment
    @Override
    public void onFragmentChange(SwipeRefreshLayout swipeRefresh, RecyclerView recyclerView, int savedInstanceStateCount) {
        // The fragment hands over its views each time it becomes visible, and the activity then
        // takes over and sets up that fragment's adapter: no sticky headers, all groups expanded,
        // headers shown, swipes left and right allowed, no scroll animations.
        mRecyclerView = recyclerView;
        mAdapter = (FlexibleAdapter<AbstractFlexibleItem>) mRecyclerView.getAdapter();
        //Disable sticky headers
        mAdapter.setStickyHeaders(false);
        //Enable swipe items
        mAdapter.setSwipeEnabled(true);
        mAdapter.expandAll();
        mAdapter.showAllHeaders();

        //Swipe directions
        mAdapter.setSwipeFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter.setAnimationOnScrolling(false);
        mAdapter.setAnimationOnReverseScrolling(false);
        mSwipeRefreshLayout = swipeRefresh;
        initializeSwipeToRefresh();
        initializeActionModeHelper(savedInstanceStateCount);
    }

    /**
     * Restores the visible fragment and the two fragment kinds from saved state, or on a first
     * start creates an accounts fragment. It then places the fragment in the container, which in
     * turn leads to onFragmentChange. It uses mToolbar, so initializeToolbar must run first.
     */
    private void initializeFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFragment = (AbstractFragment) getSupportFragmentManager().getFragment(savedInstanceState, STATE_ACTIVE_FRAGMENT);
            if(mFragment instanceof FragmentAccounts)
                mFragmentAccounts = (FragmentAccounts) mFragment;
            else
                mFragmentAccounts = (FragmentAccounts) getSupportFragmentManager().getFragment(savedInstanceState, STATE_ACCOUNTS_FRAGMENT);
            if(mFragment instanceof FragmentEvents)
                mFragmentEvents = (FragmentEvents) mFragment;
            else
                mFragmentEvents = (FragmentEvents) getSupportFragmentManager().getFragment(savedInstanceState, STATE_EVENTS_FRAGMENT);
        }

        //Initialize mTabRecyclerView as first Fragment
        if(mFragment == null) {
            mFragment = mFragmentAccounts = FragmentAccounts.newInstance(1);
            mToolbar.setSubtitle(getString(R.string.menu_account));
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.recycler_view_container, mFragment).commit();


        }

    /**
     * A pull of 390 px starts a refresh. Each refresh rebuilds the sections of the visible
     * fragment from the database with the active filter, polls push messages by account, expands
     * everything, and blocks pulling until mRefreshHandler's delayed message 0 enables it again.
     */
    private void initializeSwipeToRefresh() {
        //Initialize SwipeRefresh with its behavior
        mSwipeRefreshLayout.setDistanceToTriggerSync(390);
        mSwipeRefreshLayout.setEnabled(true);//Initial state
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh can happen after clean cleared the shared instance, so this activity
                // takes it back and gets a ModelManager if needed.
                if (getInstance() == null) {
                    instance = AuthenticatorActivity.this;
                    if (getModelManager() == null) {
                        instance.modelManager = new ModelManager(instance);
                    }
                }


                if (mFragment instanceof FragmentAccounts) {
                    DatabaseService.getInstance().createAccountSectionsDatabase((FragmentAccounts) mFragment, getResources(), true, activeAccountFilter);
                    mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListAccounts());
                } else {
                    DatabaseService.getInstance().createEventSectionsDatabase((FragmentEvents) mFragment, getResources(), true, activeEventFilter);
                    mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListEvents(),true);
                }

                //Force check notif
                try {
                    forceLoadPushMsg(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mAdapter.expandAll();
                mAdapter.showAllHeaders();
                mSwipeRefreshLayout.setEnabled(false);
                mRefreshHandler.sendEmptyMessageDelayed(0, 1000);
                if (mActionModeHelper != null)
                    mActionModeHelper.destroyActionModeIfCan();
            }
        });

    }

    private void initializeActionModeHelper(int savedInstanceStateCount) {
    }


    /**
     * The toolbar becomes the support action bar; initializeDrawer and initializeFragment read
     * mToolbar afterwards.
     */
    private void initializeToolbar() {
        if(DEBUG)Log.d("AUTHAPP", "initializeToolbar as actionBar");
        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * Links the drawer toggle to mToolbar, makes the activity handle drawer item clicks with the
     * accounts item checked, and fills the header's version text from the version name and code.
     */
    private void initializeDrawer()
    {
        this.mDrawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();
        //drawer_nav_view
        this.mNavigationView = (NavigationView) this.findViewById(R.id.nav_view);
        this.mNavigationView.setNavigationItemSelectedListener(this);
        this.mNavigationView.setCheckedItem(R.id.nav_account);

        this.nav_toolbar = (Toolbar) this.findViewById(R.id.nav_toolbar);
        nav_header = (LinearLayout) mNavigationView.getHeaderView(0);
        TextView appVersion = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.app_version);
        nav_user_name = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.nav_user_name);

        String sourceStringAbout = getString(R.string.about_version, Utils.getVersionName(this), Utils.getVersionCode(this));
        appVersion.setText(sourceStringAbout);

    }

    /**
     * The text is set on the UI thread, so network callbacks may call this. Before
     * initializeDrawer has found the header view, the call does nothing.
     */
    public void setNavUserName(final String name)
    {
        if(nav_user_name != null)
            this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nav_user_name.setText(name);
            }
        });
    }

    /**
     * The floating button ends any action mode and asks the visible fragment to add an item.
     */
    private void initializeFab() {
        mFab = (FloatingActionButton) this.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActionModeHelper != null)
                    mActionModeHelper.destroyActionModeIfCan();

                mFragment.addItem();
            }
        });
    }

    @Override
    public void showProgress(boolean enable)
    {
        if(enable)
        {
            hideProgressDialog();
            showProgressDialog(R.string.network_inprogress);
        }
        else
            hideProgressDialog();
    }
    @Override
    public void showProgress(int idmessage)
    {
        hideProgressDialog();
        showProgressDialog(idmessage);
    }


    /**
     * Both fragments are marked dirty and the visible one is rebuilt on the UI thread, so worker
     * threads and network callbacks can call this.
     */
    @Override
    public void refreshList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mFragmentEvents != null)
                    mFragmentEvents.setDirty(true);  // Set data as true to refresh the evts
                if(mFragmentAccounts != null)
                    mFragmentAccounts.setDirty(true);  // Set data as true to refresh the evts
                refreshFragmentCurrentAdapterData(true);
            }
         });
    }


    /**
     * One ProgressDialog is created the first time and reused after that, with its message
     * replaced; any exception from building or showing it is ignored.
     */
    private void showProgressDialog(final int idmessage)
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(AuthenticatorActivity.this);
                        mProgressDialog.setIndeterminate(true);
                    }
                    mProgressDialog.setMessage(getString(idmessage));
                    mProgressDialog.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * The dialog is hidden, not dismissed, so showProgressDialog can show it again; clean
     * dismisses it.
     */
    private void hideProgressDialog()
    {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.hide();
                }
            });
        }
    }

    /**
     * Accounts and events items swap the fragment below. Scan, settings, about and security
     * summary act on their own, close the drawer and return without swapping. The floating button
     * is hidden and its scroll behavior turned off before the switch.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        hideFab();
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
        ScrollAwareFABBehavior behavior = (ScrollAwareFABBehavior) p.getBehavior();
        behavior.setEnabled(false); //disabling fab behavior

        switch(item.getItemId()){
            case R.id.nav_account:
                if(mFragmentAccounts == null)
                    mFragmentAccounts = FragmentAccounts.newInstance(1);
                mFragment = mFragmentAccounts;
                break;
            case R.id.nav_iamnotif:
                if(mFragmentEvents == null)
                    mFragmentEvents = FragmentEvents.newInstance(1);
                mFragment = mFragmentEvents;
                break;
            case R.id.nav_scan:
                // Scanning first goes through the PIN check in scan.
                scan();
                showFab();
                mDrawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_settings:
                startPreference();
                showFab();
                mDrawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_about:
                String aboutMessage = getString(R.string.about_body, Utils.getVersionName(this), Utils.getVersionCode(this));
                // The about dialog uses OK code 11, so closing it runs the generic OK case.
                MessageDialogFragment.newInstance(getDialogDismissHandler(),R.mipmap.ic_info_grey600_24dp,
                        getString(R.string.about_title),
                        aboutMessage,null,0,11).show(getFragmentManager(), MessageDialogFragment.TAG);
                showFab();
                mDrawer.closeDrawer(GravityCompat.START);
                return true;
            case R.id.nav_securitysummary:
                // The saved summary is dropped and a new security check runs in the background;
                // its dialog leads to tips through code 21.
                deviceSecuritySummary = null;
                new checkSecurityAsync().execute("");
                showFab();
                mDrawer.closeDrawer(GravityCompat.START);
                return true;
        }

        if(mFragment != null) {
            item.setChecked(true);
            // The old adapter is detached from the RecyclerView before the new fragment replaces
            // it; the new fragment then hands over its own adapter through onFragmentChange.
            mAdapter.onDetachedFromRecyclerView(mRecyclerView);
            getSupportFragmentManager().beginTransaction().replace(R.id.recycler_view_container,mFragment).commit();
            showFab();
            mDrawer.closeDrawer(GravityCompat.START);
            mToolbar.setSubtitle(item.getTitle());
            return true;
        }
        else
            return false;
    }

    /**
     * Each call creates a new accounts fragment, so the list is loaded fresh from the database,
     * and the drawer checks the accounts item again.
     */
    public void SwitchToAccountFragmentAndRefresh(){
        mFragment = mFragmentAccounts = FragmentAccounts.newInstance(1);
        getSupportFragmentManager().beginTransaction().replace(R.id.recycler_view_container,mFragment).commit();
        mToolbar.setSubtitle(this.getResources().getString(R.string.menu_account));
        mNavigationView.setCheckedItem(R.id.nav_account);
    }

    /**
     * Returns true without inflating anything; the search item is set up in initSearchView, which
     * is part of the interface.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
   }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(DEBUG)Log.v("AUTHAPP", "onPrepareOptionsMenu called!");

        // The search view follows the adapter: with no search text it collapses, and otherwise it
        // shows the saved query while leaving it unsubmitted.
        if (mSearchView != null) {
            if (!mAdapter.hasSearchText()) {
                if(DEBUG)Log.d("AUTHAPP", "onPrepareOptionsMenu Clearing SearchView!");
                mSearchView.setIconified(true);
            } else {
                mSearchView.setQuery(mAdapter.getSearchText(), false);
                mSearchView.setIconified(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void initSearchView(Menu menu) {
        if(DEBUG)Log.d("AUTHAPP", "onCreateOptionsMenu setup SearchView!");
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        final MenuItem item = menu.findItem(R.id.action_search);
        if(item != null) {
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    hideFab();
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if(DEBUG)Log.d("AUTHAPP", "Searchview onMenuItemActionCollapse");
                    if (mFragment instanceof FragmentAccounts)
                        mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListAccounts());
                    else
                        mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListEvents());

                    mAdapter.expandAll();
                    mAdapter.showAllHeaders();
                    showFab();
                    return true; // Return true to collapse action view
                }
            });
            mSearchView = (SearchView) MenuItemCompat.getActionView(item);
            mSearchView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            mSearchView.setQueryHint(getString(R.string.action_search));
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            mSearchView.setOnQueryTextListener(this);
        }
    }

	@Override
	public boolean onQueryTextChange(String newText) {
        // A query is applied when a filter is active or the text differs from the current one, and
        // the adapter filters the full list after a 200 ms delay. Example: typing "ab" filters the
        // list; clearing the field makes hasSearchText false, so the full list comes back.
        if (mAdapter.hasSearchText() || mAdapter.hasNewSearchText(newText)) {
            if(DEBUG)Log.d("AUTHAPP", "onQueryTextChange newText: "+newText);
            mAdapter.setSearchText(newText);
            if (mFragment instanceof FragmentAccounts)
                mAdapter.filterItems(DatabaseService.getInstance().getDatabaseListAccounts(),200L);
            else
                mAdapter.filterItems(DatabaseService.getInstance().getDatabaseListEvents(),200L);
        }
        if (!mAdapter.hasSearchText()) {
            // Set back the whole list (forced re-showing all previously Headers)
            if (mFragment instanceof FragmentAccounts)
                mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListAccounts());
            else
                mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListEvents());

            mAdapter.expandAll();
            mAdapter.showAllHeaders();
        }
        // Pull-to-refresh is off while a search is active; otherwise a refresh would replace the
        // filtered list.
        mSwipeRefreshLayout.setEnabled(!mAdapter.hasSearchText());//important to prevent triggering onRefresh
        return true;
	}

    /**
     * Shrinks and fades the button over 100 ms; showFab reverses this after a 400 ms delay.
     */
    private void hideFab()
    {
        ViewCompat.animate(mFab).scaleX(0.0F).scaleY(0.0F).alpha(0.0F).setDuration(100L).start();

    }
    private void showFab()
    {
        ViewCompat.animate(mFab).scaleX(1.0F).scaleY(1.0F).alpha(1.0F).setDuration(100L).setStartDelay(400L).start();

    }


    @Override
	public boolean onQueryTextSubmit(String query) {
		if(DEBUG)Log.v("AUTHAPP", "onQueryTextSubmit called!");
		return onQueryTextChange(query);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Settings and security summary act at once. The other ids are filter items: event filters
        // 0, 1, 3, 2 and 4 for all, authentication, delete, enrol and notification, then account
        // filters 0 to 3 for all, push, qrentry and oath.
        if (id == R.id.nav_settings) {
            startPreference();

            return true;
        }

        if (id == R.id.nav_securitysummary) {
            deviceSecuritySummary = null;
            new checkSecurityAsync().execute("");
            return true;
        }

        boolean updated = false;

        if (id == R.id.menu_filter_all) {
            activeEventFilter = 0;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_auth) {
            activeEventFilter = 1;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_delete) {
            activeEventFilter = 3;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_enrol) {
            activeEventFilter = 2;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_notif) {
            activeEventFilter = 4;
            updated = true;
            item.setChecked(true);
        }

        // A new event filter is checked and stored, but the list is rebuilt only when the events
        // fragment is visible; otherwise the stored value applies at the next rebuild.
        if (updated && mFragmentEvents != null && mFragment == mFragmentEvents)
        {
            mFragmentEvents.setActiveFilter(activeEventFilter);
            mFragmentEvents.setDirty(true);  // Set data as true to refresh the evts
            refreshFragmentCurrentAdapterData(true);
            return super.onOptionsItemSelected(item);
        }

        // The flag is reset so that an event filter item that was not applied does not fall into
        // the account filter branch.
        updated = false;
        if (id == R.id.menu_filter_account_all) {
            activeAccountFilter = 0;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_account_push) {
            activeAccountFilter = 1;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_account_qrentry) {
            activeAccountFilter = 2;
            updated = true;
            item.setChecked(true);
        }
        else if (id == R.id.menu_filter_account_oath) {
            activeAccountFilter = 3;
            updated = true;
            item.setChecked(true);
        }

        if (updated && mFragmentAccounts != null && mFragment == mFragmentAccounts)
        {
            mFragmentAccounts.setActiveFilter(activeAccountFilter);
            mFragmentAccounts.setDirty(true);  // Set data as true to refresh the accounts
            refreshFragmentCurrentAdapterData(true);
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);

	}

    @Override
    public boolean onItemClick(int position) {
        mAdapter.getItem(position);

        // A click is passed to the action mode helper when one is set; otherwise it is not
        // consumed.
        if (mActionModeHelper != null && position != RecyclerView.NO_ID) {
            return mActionModeHelper.onClick(position);
        }
        mAdapter.getItemCount();
        return false;
    }

    @Override
    public void onItemSwipe(int position, int direction) {

        if(DEBUG)Log.i("AUTHAPP",new StringBuilder("onItemSwipe position=").append(position).append(" direction=").append((direction == ItemTouchHelper.LEFT) ? "LEFT" : "RIGHT").toString());
        int actionColor = R.color.material_color_orange_500;
        int myColor = Utils.hasMarshmallow() ? getColor(actionColor) : getResources().getColor(actionColor);

        List<Integer> positions = new ArrayList<>(1);
        positions.add(position);
        IFlexible item = mAdapter.getItem(position);

        StringBuilder message = new StringBuilder();
        message.append(extractTitleFrom(item)).append(" ");

        // Selection must be handled before remove
        if (item.isSelectable()) {
            mAdapter.setRestoreSelectionOnUndo(false);
        }

        switch (direction) {
            case ItemTouchHelper.LEFT:
            case ItemTouchHelper.RIGHT:
                message.append(getString(R.string.action_deleted));
                new UndoHelper(mAdapter, this)
                        .withPayload(true)
                        .withAction(0, new UndoHelper.OnActionListener() { // remove action
                            @Override
                            public boolean onPreAction() {
                                // Returning false lets the removal go ahead.
                                return false; //true to cancel action
                            }

                            @Override
                            public void onPostAction() {
                                logOrphanHeaders();
                                if (mAdapter.getSelectedItemCount() == 0 && mActionModeHelper != null) {
                                    mActionModeHelper.destroyActionModeIfCan();
                                } else if (mActionModeHelper != null) {
                                    mActionModeHelper.updateContextTitle(mAdapter.getSelectedItemCount());
                                }
                            }
                        })
                        .remove(positions, findViewById(R.id.main_view),
                                message.toString(), getString(R.string.undo), 5000);

            return;
        }
    }

    /**
     * Moves are refused: shouldMoveItem returns false, so drags never reorder items.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    }


    @Override
    public void onTitleModified(int position, String title) {
        AbstractFlexibleItem item = mAdapter.getItem(position);
        if (item instanceof AbstractModelItem) {
            AbstractModelItem modelItem = (AbstractModelItem) item;
            modelItem.setTitle(title);
        }
        mAdapter.updateItem(position, item ,null);
    }

    @Override
    public void onItemLongClick(int position) {
        if (mActionModeHelper != null) {
            mActionModeHelper.onLongClick(this, position);
        }
    }

    @Override
    public void onUpdateEmptyView(int size) {
        if(DEBUG)Log.d("AUTHAPP", "onUpdateEmptyView size="+size);


        if(mFragment instanceof FragmentAccounts) {
            RelativeLayout noAccountView = (RelativeLayout) findViewById(R.id.empty_start_account);
            TextView access2Account = (TextView) this.findViewById(R.id.home_desc5);
            if(!mustHideAccounts)
                mFragmentAccounts.showAccounts();

            if (access2Account != null) {
                // LinkMovementMethod makes the links in that description clickable.
                access2Account.setMovementMethod(LinkMovementMethod.getInstance());
            }

            if(noAccountView != null) {
                if (size == 1) {
                    noAccountView.setVisibility(View.VISIBLE);
                } else {
                    noAccountView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onUndoConfirmed(int action) {
        if (action == 0) { // remove action
            mAdapter.restoreDeletedItems();
            mRefreshHandler.sendEmptyMessage(0);
            //Manage back selected items (only for Remove action)
            if (mAdapter.isRestoreWithSelection() && mActionModeHelper != null) {
                mActionModeHelper.restoreSelection(this);
            }
        }
    }

    @Override
    public void onDeleteConfirmed(int action) {
        mRefreshHandler.sendEmptyMessage(0);
        //Manage removal with Dialog confirmation
        for (AbstractFlexibleItem item : mAdapter.getDeletedItems()) {
            try {
                switch (item.getLayoutRes()) {
                    case R.layout.recycler_account_child_item:
                        AccountSubItem acsubitem = (AccountSubItem) item;
                        DatabaseService.getInstance().removeSubItem(mAdapter.getExpandableOfDeletedChild(acsubitem), acsubitem);
                        if (DEBUG)
                            Log.d("AUTHAPP", "Confirm removed " + acsubitem.getTitle());
                        break;
                    case R.layout.recycler_account_header_item:
                        AccountHeaderItem headerItem = (AccountHeaderItem) item;
                        if (DEBUG)
                            Log.d("AUTHAPP", "Confirm removed EH =" + headerItem.getTitle());
                        break;
                    case R.layout.recycler_event_child_item:
                        EventSubItem subitem = (EventSubItem) item;
                        DatabaseService.getInstance().removeSubItem(mAdapter.getExpandableOfDeletedChild(subitem), subitem);
                        if (DEBUG)
                            Log.d("AUTHAPP", "Confirm removed " + subitem.getTitle());
                        break;
                    default:
                        break;
                }

            } catch (IllegalStateException e) {
                // When the deleted child's group cannot be found, an account sub item is removed
                // using the group the adapter now gives for it.
                if (item instanceof AccountSubItem) {

                    AccountSubItem acsubitem = (AccountSubItem) item;
                    IExpandable expandable = mAdapter.getExpandableOf(acsubitem);
                    DatabaseService.getInstance().removeSubItem(expandable, acsubitem);
                    if (DEBUG)
                        Log.d("AUTHAPP", "Confirm removed " + acsubitem.getTitle());
                }
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (Utils.hasMarshmallow()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentDark_light, getTheme()));
        } else if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false signals that the action mode menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        item.getItemId();
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (Utils.hasMarshmallow()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_light, getTheme()));
        } else if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        //When ActionMode is active, on back press finish it
        else if (mActionModeHelper != null && mActionModeHelper.destroyActionModeIfCan())
            return;
        //When SearchView is active, on back press collapse it
        else if (mSearchView != null && !mSearchView.isIconified())
            mSearchView.setIconified(true);
        else {

            DatabaseService.onDestroy();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finish();
            else
                finish();
            super.onBackPressed();
        }
    }

	//for old build
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first, non-repeated back key press goes to onBackPressed and is consumed, so the
		// same ordered handling applies.
		if (Integer.parseInt(Build.VERSION.SDK) > 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
            if(DEBUG)Log.d("AUTHAPP", "onKeyDown Called");
			onBackPressed();
			return true;
		}
        return super.onKeyDown(keyCode, event);
	}


	private void logOrphanHeaders() {
		for (IHeader orphanHeader : mAdapter.getOrphanHeaders()) {
            if(DEBUG)Log.w("AUTHAPP", "Logging orphan header "+orphanHeader);
		}
	}

    /**
     * Non-model items give an empty title, so their undo message starts with a space.
     */
    private String extractTitleFrom(IFlexible item) {
        if (item instanceof AbstractModelItem) {
            AbstractModelItem modelItem = (AbstractModelItem) item;
            return modelItem.getTitle();
        }
        return "";
    }

    /**
     * Static sentinels: -1 means not yet captured. The first call at position 0 records the
     * default colors and later calls at 0 restore them; the values outlive the activity.
     */
    static int mStatusColor = -1; // Default color is not accessible, taken from API 21
    static int mToolbarColor = -1; // Default color is not accessible, taken from API 21
    /**
     * Only header items change colors. At position 0 the defaults are restored; at any other
     * position the header's color tints the action bar and drawer header, and the status bar gets
     * that color scaled by 0.9.
     */
    public void setActionBarColor(int position) {
        AbstractFlexibleItem item = mAdapter.getItem(position);
        if (!(item instanceof AccountHeaderItem))
            return;
        // set color
        AccountHeaderItem header = (AccountHeaderItem) item;
        int backgroundColor = header.getCodecolor();
        if (position == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mStatusColor == -1) {
                    mStatusColor = getWindow().getStatusBarColor();
                } else {
                    getWindow().setStatusBarColor(mStatusColor);
                }
            }
            if (mToolbarColor == -1) {
                mToolbarColor = getResources().getColor(R.color.full_transparent);
            } else {
                ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.full_transparent));
                getSupportActionBar().setBackgroundDrawable(cd);
            }
            return;
        }
        ColorDrawable cd = new ColorDrawable(getResources().getColor(backgroundColor));
        getSupportActionBar().setBackgroundDrawable(cd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(MainUtil.getFactorColor(getResources().getColor(backgroundColor), 0.9f));
        }


        nav_header.setBackgroundColor(this.getResources().getColor(backgroundColor));
    }

    /**
     * Only HOTP and TOTP accounts open the OTP key screen, identified by account id with empty
     * content; other accounts do nothing. The item at the position must be an AccountSubItem.
     */
    public void startDetailViewOnAccount(int position, View view) {

        Account account = ((AccountSubItem) mAdapter.getItem(position)).getAccount();


        if (account.type == Account.AUTHTYPE_HOTP || account.type == Account.AUTHTYPE_TOTP) {
            startOTPKeyActivity("",account.id);
        }

        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(DEBUG)Log.d("AUTHAPP", "AuthenticatorActivity return from onActivityResult requestCode="+requestCode);



        //we must handle the scan result here
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if(scanResult.getContents() == null) {
                Toast.makeText(this, R.string.action_cancelled, Toast.LENGTH_LONG).show();            }
            else {
                String scanContent = scanResult.getContents();
                handleScan(scanContent, false);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
        // Back from settings only the drawer closes.
        if(requestCode == PREF_ACTIVITY) {
            mDrawer.closeDrawer(GravityCompat.START);
            return;
        }

        // Back from the push authentication screen the events fragment is marked dirty and the
        // visible list rebuilt, since the answer may have added events.
        if(requestCode == PUSHAUTH_ACTIVITY) {
            if(mFragmentEvents != null) {
                mFragmentEvents.setDirty(true);
                refreshFragmentCurrentAdapterData(true);
            }
        }

        // Back from the OTP key screen the fragment's added item is removed, the accounts fragment
        // is attached again and rebuilt, and the TOTP countdown restarts so new codes are shown.
        if(requestCode == OTPKEY_ACTIVITY) {

            //add button
            if(mFragment != null && mFragment instanceof FragmentAccounts) {
                mFragment.removeItem();
                mFragment.setDirty(true);
                mAdapter.onDetachedFromRecyclerView(mRecyclerView);
                getSupportFragmentManager().beginTransaction().replace(R.id.recycler_view_container, mFragment).commit();

                refreshFragmentCurrentAdapterData(true);

                FragmentAccounts accountFragment = (FragmentAccounts) mFragment;
                accountFragment.updateCodesAndStartTotpCountdownTask();
            }
            return;
        }

        CommonTools.Log(Log.INFO,"onActivityResult - requestCode: "+requestCode+" -  resultCode "+resultCode);
        /* Check which request we're responding to */
        mWaitForScanResult = false;

        // Request code 1000 reads SCAN_RESULT on success; on cancel it shows a cancelled message
        // and finishes the activity.
        if (requestCode == 1000)
        {
            if (resultCode == RESULT_OK) {
                // Handle successful scan
                CommonTools.Log(Log.INFO,"RESULT_OK");
                String scanContent = intent.getStringExtra("SCAN_RESULT");
                handleScan(scanContent, false);
            }
            else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                CommonTools.Log(Log.INFO,"RESULT_CANCELED");
                displayMessageAndResult(getResources().getString(R.string.msg_operation_cancelled),"");
                finish();
            }
        }
    }

    /**
     * Opens settings for result PREF_ACTIVITY, with a scene transition on Lollipop and later.
     */
    private void startPreference()
    {
        Intent intent = new Intent(this, PrefActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(DEBUG)Log.d("AUTHAPP", "startactivity this="+this);
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this);
            this.startActivityForResult(intent, PREF_ACTIVITY, options.toBundle());
        } else {
            this.startActivityForResult(intent, PREF_ACTIVITY);
        }
    }

    /**
     * Non-empty content is passed on as an otpauth URL; otherwise the account id is sent, so
     * callers with content pass -1 as the id.
     */
    public void startOTPKeyActivity(String content, long accountid) {
        Intent intent = new Intent(this, AddOTPKeyActivity.class);
        if(content != null && !content.equals("")) {
            intent.putExtra("AUTHENTICATOR.EXTRA_OTPAUTH_URL", content);
            if (DEBUG)
                Log.d("AUTHAPP", "startOTPKeyActivity add EXTRA_OTPAUTH_URL");
        } else {
            intent.putExtra("AUTHENTICATOR.EXTRA_OTPAUTH_ACCOUNTID", accountid);
        }
        this.startActivityForResult(intent,OTPKEY_ACTIVITY);
    }

    /**
     * Notification 1 is cancelled before the push authentication screen opens for result
     * PUSHAUTH_ACTIVITY; a failure to start it is only logged.
     */
    private void startPushauthActivity() {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        Intent intent = new Intent(this, PushAuthActivity.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(DEBUG)Log.d("AUTHAPP", "startPushauthActivity this=" + this);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this);
            try {
                this.startActivityForResult(intent, PUSHAUTH_ACTIVITY, options.toBundle());
            } catch (Exception e) {
                if(DEBUG)Log.d("AUTHAPP", "Cannot start AuthActivity e="+e.getMessage());
            }

        }
        else
        {
           try {
                this.startActivityForResult(intent, PUSHAUTH_ACTIVITY);
           } catch (Exception e) {
               if(DEBUG)Log.d("AUTHAPP", "Cannot start AuthActivity e="+e.getMessage());
           }

        }
    }

    //Scan and showcase
    public void scan() {
        deviceSecuritySummary =  new DeviceSecuritySummary(authenticatorContext,this, modelManager);
        if(!ProtectionUtil.isDelaiGraceElapsed_Pin(authenticatorContext,20,this.deviceSecuritySummary)) {
            new IntentIntegrator(this).setCaptureActivity(ScanCaptureActivity.class).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES).setBeepEnabled(false).setOrientationLocked(true).initiateScan();
        } else {
            pinDialogFragment = PinDialogFragment.newInstance(getDialogDismissHandler(),
                    PinDialogFragment.PIN_ASK_PIN, getString(R.string.pin_required),
                    23, 37, this);
            pinDialogFragment.setAuthenticatorContext(authenticatorContext);
            pinDialogFragment.setContext(this.getBaseContext());
            try {
                pinDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
            } catch (IllegalStateException e) {
            }
        }
    }

    //main handle scan
    private void handleScan(String content,boolean isNfc) {
        // The protection checker is restarted and the latest security summary handed over before
        // any routing.
        authenticatorContext.getProtectionChecker().onStart(this);
        authenticatorContext.setDeviceSecuritySummary(deviceSecuritySummary);
        // otpauth content goes to the OTP key screen and nothing else is done.
        if (content.startsWith("otpauth:")) {
            startOTPKeyActivity(content,-1);
            return;
        }

        //check if way flow
        if (content.contains("/way/")) {
            if(DEBUG)Log.d("AUTHAPP", "handleScan : a WAY prefix found");
            if(handleWayParsing(content)) {
                if(DEBUG)Log.d("AUTHAPP", "handleScan : a WAY is found in qrcode");

                if(pendingReceivedWay != null) {
                    handleWayRequest(pendingReceivedWay, null);
                    pendingReceivedScan = null;
                    return;
                }
            }
        }

        String res = authenticatorContext.handleScan(modelManager,content,enrolled,this,false, isNfc,null);
        if (DEBUG) Log.d("AUTHAPP", "handleScan from AuthenticationActivity res=" + res);

        // q1 is always cleared after a scan. When no other scan is pending but q2 is, q2 is
        // scanned straight away, which finishes a q1/q2 pair: case 24 scans q1, and this block
        // then scans q2.
        if (pendingRedirectScanQrentry1 != null) {
            pendingRedirectScanQrentry1 = null;
        }

        if (pendingReceivedScan == null && pendingRedirectScanQrentry1 == null && pendingRedirectScanQrentry2 !=null) {
            authenticatorContext.handleScan(modelManager,pendingRedirectScanQrentry2,enrolled,this,false,false,null);
            pendingRedirectScanQrentry2 = null;
            pendingReceivedScan = null;
        }
    }

    @Override
    public void displayMessageAndResult(String message, String moretop) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayMessageAndResult(message,moretop,0,11);

            }
        });

    }

    @Override
    public void displayMessageAndResult(int dialogtype, String title, String message, String moretop) {
        int imageRef = R.mipmap.ic_info_grey600_24dp;
        switch(dialogtype) {
            case 1: title = getResources().getString(R.string.operation_info); //default values
                break;
            case 2: title = getResources().getString(R.string.operation_error); //default values
                imageRef = R.mipmap.ic_warning_amber_36dp;
                break;
            case 3: title = getResources().getString(R.string.operation_ok); //default values
                imageRef = R.mipmap.ic_verified_user_grey600_36dp;
                break;
        }

        final String finalTitle = title;
        final int finalImageRef = imageRef;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayMessageAndResult(finalTitle, finalImageRef, message, moretop,0,11);

            }
        });
    }

    @Override
    public void deletePushMsg(PushMsg pushMsg) {
        if (modelManager == null) {
            modelManager = new ModelManager(this);
        }
        modelManager.deletePushMsg(pushMsg);
    }

    /**
     * Without a stored preference the default is true, so pending authentication messages are
     * removed after a notification arrives.
     */
    private boolean mustDeletePendingAuthMsg() {

        SharedPreferences pref = getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        return pref.getBoolean("prefAuthAutodeclinePending", true);

    }
    @Override
    public ArrayList<PushMsg> deleteAllPendingAuthPushMsg() {

        if (modelManager == null) {
            modelManager = new ModelManager(this);
        }

        ArrayList<PushMsg> msgs = modelManager.getAllPushMsgByType(0, this.getResources());
        if(msgs.size() > 0)
            restclient.deleteMsg(authenticatorContext, this, msgs, authenticatorContext.getSettingsSaved().getNotificationToken(this), 2);

        modelManager.deleteAllAuthPushMsg();

        return msgs;
    }

    /**
     * Nothing is shown when both message and result are empty; otherwise the dialog has a blank
     * title and the info icon.
     */
    public void displayMessageAndResult(String message, String result, int okCallback, int cancelCallback) {
        if(message.equals("") && result.equals(""))
            return;

        displayMessageAndResult(" ", R.mipmap.ic_info_grey600_24dp, message, result, okCallback, cancelCallback);
    }

    private void displayMessageAndResult(String title, int imageRef, String message, String result, int okCallback, int cancelCallback) {
        if(message.equals("") && result.equals(""))
            return;
        // If the activity state was already saved, show throws IllegalStateException and the
        // dialog is skipped.
        try {
            messageDialogFragment =
                    MessageDialogFragment.newInstance(getDialogDismissHandler(),imageRef
                            , title, message, result,null,okCallback,cancelCallback);
            messageDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
        } catch (IllegalStateException e) {
        }
    }

    public void toastError(int idmessage) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AuthenticatorActivity.this, idmessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(DEBUG)Log.d("AUTHAPP", "AuthenticatorActivity onDestroy called");
        clean();

    }

    /**
     * When this activity is the shared instance, closes its ModelManager and clears the instance,
     * so the next getInstance() returns null until an activity sets it again. Another activity
     * that is the shared instance keeps it and the ModelManager they share.
     */
    private void clean()
    {

        if(instance == this) {
            if(instance.modelManager != null) {
                instance.modelManager.close();
                instance.modelManager = null;
            }
            instance = null;
        }
        if(modelManager != null && (instance == null || instance.modelManager != modelManager)) {
            modelManager.close();
        }
        modelManager = null;

        if(mProgressDialog != null)
            mProgressDialog.dismiss();

        if(errorDialog != null)
            errorDialog.dismiss();

        if(mCheckDeviceSummaryDialogFragment != null) {
            try {mCheckDeviceSummaryDialogFragment.dismissAllowingStateLoss(); } catch (Exception e1) { }
        }

        // Queued dialog codes are dropped, so a delayed 24 or 37 does not run against a destroyed
        // activity.
        getDialogDismissHandler().removeCallbacksAndMessages(null);

        if(authenticatorContext != null)
            authenticatorContext.resetPendingScan();

    }

    /**
     * Builds a DeviceSecuritySummary off the UI thread behind a progress dialog. It waits a
     * further 1500 ms, then stores the summary and shows it in a dialog whose code 21 leads to
     * displayTips.
     */
    private class checkSecurityAsync extends AsyncTask<String, Void, DeviceSecuritySummary> {

        ProgressDialog progress = null;

        @Override
        protected void onPreExecute() {
            //set message of the dialog
            progress = new ProgressDialog(AuthenticatorActivity.this);
            String sourceString =  getString(R.string.security_check_in_progress);
            progress.setMessage(sourceString);
            try {
                progress.show();
            } catch (Exception e) {
                if(DEBUG)Log.d("AUTHAPP", "checkSecurityAsync onPreExecute show() ="+e.getMessage( ));
            }
        }

        @Override
        protected DeviceSecuritySummary doInBackground(String... args) {
            DeviceSecuritySummary summary = new DeviceSecuritySummary(authenticatorContext, AuthenticatorActivity.this, modelManager);
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e1) {
                }
            return summary;
        }

        @Override
        protected void onPostExecute(final DeviceSecuritySummary summary) {
            // dismiss the dialog after receiving data
            if (progress != null && progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    if(DEBUG)Log.d("AUTHAPP", "onPostExecute DeviceSecuritySummary dismiss() exception"+e.getLocalizedMessage());
                }
            }

            deviceSecuritySummary = summary;

                AuthenticatorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String message = "";
                        String moretop = "";
                        // A passing summary shows the success message in the body; a failing one
                        // puts the failure text in the top slot and leaves the body empty.
                        if(summary.getFinalStatus(AuthenticatorActivity.this)) {
                            message = getString(R.string.security_success_msg);
                        }
                        else {
                            moretop        =  getString(R.string.security_failed_msg);
                        }

                        mCheckDeviceSummaryDialogFragment =
                                CheckDeviceSummaryDialogFragment.newInstance(getDialogDismissHandler(),
                                        R.mipmap.ic_verified_user_grey600_24dp, getString(R.string.security_check_title), message, moretop, summary,
                                        0,
                                        21);

                        try {
                            mCheckDeviceSummaryDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
                        } catch (Exception e) {
                        }
                    }
                });
        }
    }

    /**
     * Confirmation codes use OK 15 and cancel 14; an SSPR decode result uses 20 and 19, which both
     * refresh the visible list and mark the events fragment dirty.
     */
    public void displayConfirmationCode(OperationResult opResult) {
        int callbackOK = 15;
        int callbackCancel = 14;
        if(opResult.mType == OperationFactory.TYPE_SSPRDECODE) {
            callbackOK = 20;
            callbackCancel = 19;
        }

        MessageDialogFragment.newInstance(getDialogDismissHandler(), R.mipmap.ic_verified_user_grey600_36dp, getString(R.string.msg_confirmation_code), opResult.mUserID,opResult.mStrResult,null,callbackOK,callbackCancel).show(getFragmentManager(), MessageDialogFragment.TAG);

    }

    @Override
    public Handler getDialogDismissHandler() {

        if(displayMessageDialogDismissHandler == null) {
            displayMessageDialogDismissHandler = new DisplayMessageDialogDismissHandler();
        }
        return displayMessageDialogDismissHandler;
    }

    /**
     * Rebuilds the sections of the visible fragment from the database with its active filter and
     * gives them to the adapter; with top set it also scrolls to the first row. An
     * IllegalStateException, as when the activity is gone, is only logged.
     */
    private void refreshFragmentCurrentAdapterData(boolean top) {
        try {
            if (mFragment instanceof FragmentAccounts) {
                DatabaseService.getInstance().createAccountSectionsDatabase((FragmentAccounts) mFragment, getResources(), true,activeAccountFilter);
                mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListAccounts(),true);
                if(top && mAdapter.getRecyclerView() != null) mAdapter.getRecyclerView().smoothScrollToPosition(0);
            } else {
                DatabaseService.getInstance().createEventSectionsDatabase((FragmentEvents) mFragment, getResources(), true,activeEventFilter);
                mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListEvents(),true);
                if(top && mAdapter.getRecyclerView() != null) mAdapter.getRecyclerView().smoothScrollToPosition(0);
            }
        } catch (IllegalStateException e) { //in case activity is closed by user
            if(DEBUG)Log.d("AUTHAPP", "Activity is not here");
        }

    }

    /**
     * Receives the OK and cancel codes of every dialog this activity opens and runs the step that
     * follows, mostly on the pending* and PIN fields.
     */
    private class DisplayMessageDialogDismissHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(DEBUG)Log.d("AUTHAPP", "handleMessage received msg.what="+msg.what);

            switch (msg.what)
            {
                case -1:
                    if(DEBUG)Log.d("AUTHAPP", "Dialog close without action action to do");
                    break;
                // After a new master PIN the accounts are shown and any pending scan runs with its
                // NFC flag, which is then reset.
                case 17: //master pin created
                    if(mFragmentAccounts != null) {
                        mFragmentAccounts.showAccounts();
                        mustHideAccounts = false;
                    }
                    AuthenticatorActivity.this.pinDialogFragment = null;
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with MSG_START_MASTER_PIN_CREATE_OK");
                    if(pendingReceivedScan != null) {
                        if(DEBUG)Log.d("AUTHAPP", "Dialog closed with  MSG_START_MASTER_PIN_CREATE_OK handleScan with pending");
                        boolean fromNfc = pendingReceivedScanFromNfc;
                        pendingReceivedScanFromNfc = false;
                        AuthenticatorActivity.this.handleScan(pendingReceivedScan, fromNfc);
                        pendingReceivedScan = null;
                    }
                    break;
                case 37: //pin validated before scan
                    AuthenticatorActivity.this.pinDialogFragment = null;
                    AuthenticatorActivity.this.scan();
                    break;
                case 45: //NFC fragment dismissed
                    AuthenticatorActivity.this.nfcfragment = null;
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with MSG_NFC_FRAGMENT_DISMISS_COMPLETE");
                    break;
                // The PIN dialog that sent this code is kept and a stealth NFC dialog is shown;
                // onNewIntent passes the next tag's id to that PIN dialog.
                case 48: //pin chained with NFC
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with  MSG_PIN_CHAINED_WITH_NFC");

                    int realaction = msg.arg1;
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with  MSG_PIN_CHAINED_WITH_NFC real action is ="+realaction);
                    AuthenticatorActivity.this.pinDialogFragment = (PinDialogFragment)msg.obj;

                    nfcfragment = (NFCFragment)getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
                    nfcfragment = NFCFragment.newInstance(getDialogDismissHandler());
                    nfcfragment.setStealthMode(true);
                    nfcfragment.show(getSupportFragmentManager(), NFCFragment.TAG);
                    break;
                // After an enrolment the list is rebuilt, both fragments are marked dirty and a
                // new accounts fragment is shown.
                case 14: //user enrolled
                    if(DEBUG)Log.d("AUTHAPP", "userid enrolled="+msg.obj);

                    refreshFragmentCurrentAdapterData(true);
                    if(mFragmentEvents != null) mFragmentEvents.setDirty(true);
                    if(mFragmentAccounts != null) mFragmentAccounts.setDirty(true);
                    SwitchToAccountFragmentAndRefresh();
                    break;
                case 15:
                    if(DEBUG)Log.d("AUTHAPP", "userid enrolled="+msg.obj);
                    break;
                // Cancelling the PIN dialog closes the activity.
                case 23: //master pin cancelled
                    AuthenticatorActivity.this.pinDialogFragment = null;
                    AuthenticatorActivity.this.finish();
                    break;
                // The accounts are shown and the PIN dialog dismissed. If a scan analysis was in
                // progress, handleScan runs again with the literal content "dummy" and the scan
                // state is reset. Otherwise the order is: pending scan, then q1, then q2, then the
                // security summary or tips.
                case 24: //master pin authenticated
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with  MSG_MASTER_PIN_AUTH_OK");

                    if(AuthenticatorActivity.this.mFragmentAccounts != null) {
                        AuthenticatorActivity.this.mFragmentAccounts.showAccounts();
                        mustHideAccounts = false;
                    }

                    if(AuthenticatorActivity.this.pinDialogFragment != null) {
                        AuthenticatorActivity.this.pinDialogFragment.dismissAllowingStateLoss();
                    }
                    AuthenticatorActivity.this.pinDialogFragment = null;


                    if(AuthenticatorActivity.this.authenticatorContext.isScanAnalysisInProgress()) {
                        if(DEBUG)Log.d("AUTHAPP", "Dialog closed with  MSG_MASTER_PIN_AUTH_OK  scan in progress"+AuthenticatorActivity.this.authenticatorContext.isScanAnalysisInProgress());
                        AuthenticatorActivity.this.handleScan("dummy",false);
                        AuthenticatorActivity.this.authenticatorContext.resetPendingScan();
                        pendingReceivedScan = null;
                    } else {
                        AuthenticatorActivity.this.authenticatorContext.resetPendingScan();

                        if(pendingReceivedScan != null) {
                            if (DEBUG)
                                Log.d("AUTHAPP", "Dialog closed with  MSG_MASTER_PIN_AUTH_OK handleScan with pending");
                            boolean fromNfc = pendingReceivedScanFromNfc;
                            pendingReceivedScanFromNfc = false;
                            AuthenticatorActivity.this.handleScan(pendingReceivedScan, fromNfc);
                            pendingReceivedScan = null;
                        } else if(pendingRedirectScanQrentry1 != null ) {
                            if (DEBUG)
                                Log.d("AUTHAPP", "Dialog closed with  MSG_MASTER_PIN_AUTH_OK handleScan with pendingRedirectScanQrentry1");
                            String tmp = pendingRedirectScanQrentry1;
                            pendingRedirectScanQrentry1 = null;
                            pendingReceivedScan = null;
                            AuthenticatorActivity.this.handleScan(tmp, true);
                        } else if(pendingRedirectScanQrentry2 != null) {
                            if (DEBUG)
                                Log.d("AUTHAPP", "Dialog closed with  MSG_MASTER_PIN_AUTH_OK handleScan with pendingRedirectScanQrentry2");
                            String tmp = pendingRedirectScanQrentry2;
                            pendingRedirectScanQrentry1 = null;
                            pendingRedirectScanQrentry2 = null;
                            pendingReceivedScan = null;
                            AuthenticatorActivity.this.handleScan(tmp, false);
                        } else {

                            // The first time, a failing summary starts the background check and
                            // clears mustStartSummary, and the tips come after its dialog through
                            // code 21. A passing summary does nothing and leaves the flag set, so
                            // tips appear only after a check has run once.
                            if (mustStartSummary) {
                                if (deviceSecuritySummary == null) {
                                    deviceSecuritySummary = new DeviceSecuritySummary(authenticatorContext, AuthenticatorActivity.this, modelManager);
                                }
                                if (deviceSecuritySummary != null && !deviceSecuritySummary.getFinalStatus(AuthenticatorActivity.this)) {
                                    deviceSecuritySummary = null;
                                    new checkSecurityAsync().execute("");
                                    mustStartSummary = false;
                                }
                            } else {
                                displayTips();
                            }
                        }
                    }
                    break;
                case 10: //generic cancel
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with generic Cancel MSG_GENERIC_OK");
                    break;
                case 11: //generic OK
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with generic OK MSG_GENERIC_OK");
                    // Generic OK refreshes the events list when it is visible. With
                    // exitAfterDisplayMessage set it finishes the other shared instance and this
                    // activity, and sets the closing flag so that the next copy to resume finishes
                    // as well.
                    if(mFragmentEvents != null) {
                        mFragmentEvents.setDirty(true);
                        if(AuthenticatorActivity.this.mFragment instanceof FragmentEvents)
                            refreshFragmentCurrentAdapterData(true);
                    }
                    if(DEBUG)Log.d("AUTHAPP", "exitAfterDisplayMessage ="+exitAfterDisplayMessage);

                    //need close AuthenticatorActivity
                    if(exitAfterDisplayMessage) {

                        if(instance != AuthenticatorActivity.this) {

                            try {
                                if(DEBUG)Log.d("AUTHAPP","finishing instance");
                                instance.finish();
                            } catch (Exception e) { }
                        }
                        IsClosingActivities = true;
                        if(DEBUG)Log.d("AUTHAPP", "finishing authenticatoractivity "+this);
                        AuthenticatorActivity.this.finish();
                    }

                    break;
                // Returns instead of breaking, the same end result, since no code follows the
                // switch.
                case 12:
                    AuthenticatorActivity.this.scan();
                    return;
                case 19:
                case 20:
                    refreshFragmentCurrentAdapterData(true);
                    if(mFragmentEvents != null) mFragmentEvents.setDirty(true);
                    break;
                case 21: //security check closed
                    if(DEBUG)Log.d("AUTHAPP", "Dialog closed with MSG_CLOSE_SECURITY_CHECK_OK");
                    displayTips();
                    break;
                // A name picked in the username dialog sends the way request kept in
                // pendingReceivedWay.
                case 52: //username selected
                    if(msg.obj != null) {
                        String username = (String) msg.obj;
                        handleWayRequest(pendingReceivedWay, username);
                    }
                    break;
                case 53:
                    break;
                // Both tips open settings from their OK button.
                case 54: //open preferences from fingerprint tip
                    startPreference();
                    break;
                case 55: //open preferences from NFC tip
                    startPreference();
                    break;
                default:
                    if(DEBUG)Log.d("AUTHAPP", "DisplayMessageDialogDismissHandler dissmiss fragment OK value=" + msg.what);
                    if(DEBUG)Log.d("AUTHAPP", "DisplayMessageDialogDismissHandler refresh required=" + msg.what);
                    break;
            }
        }
    }

    /**
     * Reads the "msgs" array. Delete messages remove the account with their authid. Authentication
     * messages that have been read before or are already stored are skipped, and new ones are
     * stored. Notification messages are always stored. Each follow-up runs at most once after the
     * loop, however many messages asked for it.
     */
    private void handlePendingNotificationTokenMessage(JSONObject resobj) {

        if(resobj == null) return;

        // Get pushscan,pushmsg and delete other msgs
        JSONArray arr =  null;
        PushMsg pushMsg = null;
        boolean refreshList = false;
        boolean runactivity = false;
        boolean runNotif = false;
        try {
            arr = resobj.getJSONArray("msgs");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if(arr == null || arr.length() == 0) return;

        // Example: two new authentication messages and one notification give one
        // startPushauthActivity and one loadNotificationAndDisplay; a message that fails to parse
        // is skipped.
        for (int i = 0; i < arr.length(); i++)
        {
            pushMsg = new PushMsg();
            try {
                pushMsg.setFromJSON(arr.getJSONObject(i),this.getResources());
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            if(modelManager == null) {
                modelManager = new ModelManager(AuthenticatorActivity.this);
            }

            if(pushMsg.type == PushMsg.MSGDELETE) { //delete authenticator
                if (pushMsg.authid != null && !pushMsg.authid.equals("")) {
                    Account account = modelManager.getAccountByAuthid(pushMsg.authid, AuthenticatorActivity.this.getResources());
                    if (account != null) {
                        modelManager.deleteAccount(account);
                        refreshList = true;
                    }
                }
            }
            else {
                //check if pending message is already read
                if(pushMsg.type == PushMsg.MSGAUTH && authenticatorContext.isAlrealdyRead(pushMsg.token))
                    continue;
                if(pushMsg.type == PushMsg.MSGAUTH) {
                    PushMsg pushMsgTmp = modelManager.getPushMsgByToken(AuthenticatorActivity.this.getResources(), pushMsg.token);
                    if (pushMsgTmp == null) {
                        modelManager.insertPushMsg(pushMsg, AuthenticatorActivity.this.getResources());
                        runactivity = true;
                    }
                }

                if(pushMsg.type == PushMsg.MSGNOTIF) {
                    modelManager.insertPushMsg(pushMsg, AuthenticatorActivity.this.getResources());
                    runNotif = true;
                }
            }
        }

        if(refreshList)
            refreshList();

        if(runNotif)
            loadNotificationAndDisplay();

        // The push authentication screen is started on the UI thread because this method runs from
        // a network callback.
        if(runactivity) {
            runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        AuthenticatorActivity.this.startPushauthActivity();
                    }
                });
        }

    }

    @Override
    public void callbackMsg(String command, int status, JSONObject resobj) {

        // Pending-token answers are used only when status is 0.
        if(command.equals("GETTOKS")) {

            if(status != 0 ) return;

            handlePendingNotificationTokenMessage(resobj);
            return;

        } else if(command.equals("REPWAY")) {

            // A finished way request clears the pending way, and its progress and message dialogs
            // are closed, on the UI thread and before the success or error message that follows is
            // shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingReceivedWay = null;

                    try {
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        if (messageDialogFragment != null)
                            messageDialogFragment.dismiss();
                    } catch (Exception e) { }
                    if(exitAfterDisplayMessage )
                    {
                        if(instance != AuthenticatorActivity.this) {
                            try {
                                if(DEBUG)Log.d("AUTHAPP", "finishing instance");
                                instance.finish();
                            } catch (Exception e) { }
                        }
                        pendingReceivedWay = "";

                        IsClosingActivities = true;
                        if(DEBUG)Log.d("AUTHAPP", "finishing authenticatoractivity "+AuthenticatorActivity.this);
                        AuthenticatorActivity.this.finish();
                    }
                }
            });
            return;
        }

        // msgtype stays -1 when resobj is null or has no integer msgtype, and only msgtype 1
        // continues; notification 2 is then cancelled.
        int msgtype = -1;
        try { msgtype = resobj.getInt("msgtype"); } catch (Exception e) { }

        if(msgtype != 1) return;


        NotificationManager notificationManager = (NotificationManager) AuthenticatorActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);

        if(resobj == null) {
            // Delete on local storage pushmsg
            deletePushMsg(currentPushMsg);
            return;
        }

        // The fetched message is stored as a successful event with type TYPE_NOTIF and notiftype
        // NOTIF_IAM_INFO, and then the local push message is removed.
        Event event = new Event();
        event.setFromJSON(resobj, this.getResources());


        event.type = Event.TYPE_NOTIF;
        event.notiftype = Event.NOTIF_IAM_INFO;
        if(modelManager == null) modelManager = new ModelManager(AuthenticatorActivity.this);
        event.issuccess = true;
        //insert  confirmed event
        modelManager.insertPushAuthEvent(event);

        // Delete on local storage pushmsg
        deletePushMsg(currentPushMsg);
        // When the auto-decline preference is on (its default), all pending authentication
        // messages are reported and deleted after the notification is stored.
        if(mustDeletePendingAuthMsg()) {
            deleteAllPendingAuthPushMsg();
        }
    }

    /**
     * On a worker thread, asks the server for the full content of each stored notification message
     * (type 1), setting currentPushMsg for each. It then switches to the events fragment on the UI
     * thread and refreshes the list 180 ms later. The RESTClient is built once and reused.
     */
    private void loadNotificationAndDisplay() {

        if(DEBUG)Log.d("AUTHAPP", "Load notification from the remote server");
        if(restclient == null) {
            restclient = new RESTClient(AuthenticatorActivity.this,modelManager,true);
        }

        currentPushMsg = null;
        Thread workerThread = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<PushMsg> pushMsgs = modelManager.getAllPushMsgByType(1, AuthenticatorActivity.this.getResources());

                    for(int i = 0; i < pushMsgs.size(); i++)
                    {
                        currentPushMsg = pushMsgs.get(i);
                        restclient.getServerCompleteMsg(authenticatorContext,AuthenticatorActivity.this,currentPushMsg,authenticatorContext.getSettingsSaved().getNotificationToken(AuthenticatorActivity.this), 1);
                    }
                    // The fragment switch runs on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Set the fragment initially
                                if(mFragmentEvents == null)
                                    mFragmentEvents = FragmentEvents.newInstance(1);
                                mFragment = mFragmentEvents;
                                if(mFragment != null) {
                                    if(mAdapter != null) {
                                        // Detaching the old adapter first lets the events fragment
                                        // attach its own through onFragmentChange.
                                        mAdapter.onDetachedFromRecyclerView(mRecyclerView);
                                    }

                                    getSupportFragmentManager().beginTransaction().replace(R.id.recycler_view_container,mFragment).commit();

                                    mToolbar.setSubtitle(getResources().getString(R.string.menu_iamnotif));
                                    if(mNavigationView != null) mNavigationView.setCheckedItem(R.id.nav_iamnotif);

                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    refreshList();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 180);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        workerThread.start();
    }

    /**
     * With isGCM the FCM token is polled three times, sleeping 0, 5000 and 10000 ms after the
     * polls. Otherwise every account with an authid is polled in three rounds, sleeping 50000,
     * 100000 and 150000 ms after each round. Both loops stop when the activity is finishing.
     */
    private void forceLoadPushMsg(boolean isGCM) {

        if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg from the remote server");
        if(restclient == null) {
            restclient = new RESTClient(AuthenticatorActivity.this,modelManager,true);
        }

        currentPushMsg = null;
        if(isGCM)
        {
            Thread workerThread = new Thread() {
                @Override
                public void run() {

                    for (int i = 0; i < 3; i++) {
                        if(isFinishing()) {
                            if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg interrupt on finishactivity");
                            interrupt();
                            return;
                        }

                        try {
                            restclient.getPendingNotificationTokensByFCM(authenticatorContext,AuthenticatorActivity.this, authenticatorContext.getSettingsSaved().getNotificationToken(AuthenticatorActivity.this),false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(i * 5000);
                        } catch (InterruptedException e) {
                            if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg interrupt on timer interrupt");
                            interrupt();
                        }
                    }
                    if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg finished on end poll");
                }
            };
            workerThread.start();
        }
        else {


            if (modelManager == null) {
                modelManager = new ModelManager(this);
            }
            // The account list is read once, on the calling thread, and the poll thread uses that
            // snapshot for every round.
            final ArrayList identities = modelManager.getAllAccounts(this.getResources());

            //force the close
            if(forceThread != null) {
                forceThread.interrupt();
                forceThread = null;
            }
            if(getInstance() != null && getInstance().forceThread != null) {
                getInstance().forceThread.interrupt();
                getInstance().forceThread = null;
            }

            forceThread =  new Thread() {
                @Override
                public void run() {
                    for (int j = 0; j<3 ; j++ ) { //retry 3 times
                        if(isFinishing()) {
                            if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg byauthid interrupt on finishactivity");
                            interrupt();
                            return;
                        }
                        for (int i = 0; i < identities.size(); i++) {
                            Account account = (Account) identities.get(i);
                            if(account.authid != null && !account.authid.equals(""))
                            {
                                try {
                                            restclient.getPendingNotificationTokensByAuthID(authenticatorContext, AuthenticatorActivity.this, account.authid, authenticatorContext.getSettingsSaved().getNotificationToken(AuthenticatorActivity.this), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    interrupt();
                                    return;
                                }
                            }
                        }

                        try {
                            // Interrupting the thread during a sleep ends it at once; onResume,
                            // onStop and the next call rely on that.
                            Thread.sleep((j + 1) * 50000);
                        } catch (InterruptedException e) {
                            if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg byauthid interrupt on timer interrupt");
                            interrupt();
                            return;
                        }
                    }

                    if(DEBUG)Log.d("AUTHAPP", "forceLoadPushMsg byauthid finished on end poll");


                }
            };
            forceThread.start();
        }
    }

    //nfc
    @Override
    protected void onNewIntent(Intent intent) {
        // A tag scanned while a PIN dialog is open is read as an NFC id and checked by that
        // dialog, and the NFC prompt closes.
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(DEBUG)Log.d("AUTHAPP", "AuthenticatorActivity onNewIntent: " + intent.getAction());

        if(tag != null && pinDialogFragment != null)
        {
            String result = NFCUtil.getNFCGlobalID(tag,intent);
            pinDialogFragment.checkNFCidAndValidate(result);
            if(nfcfragment != null) {
                nfcfragment.dismiss();
                nfcfragment = null;
            }
        }

        //search for received url
        String url = intent.getDataString();
        // Intent data and a redirect EXTRA_URL are both handled as NFC-sourced scans. A redirect
        // that is not otpauth also marks this activity and the shared instance to exit after the
        // message.
        if(url != null && url.length() > 0) {
            handleReceivedScan(url,true);
        }
        //Check receive from splash service
        url = intent.getStringExtra("AUTHENTICATOR.EXTRA_URL");
        if(DEBUG)Log.d("AUTHAPP", "AuthenticatorActivity onNewIntent EXTRA_URL: " + url);
        // Clear extra
        intent.removeExtra("AUTHENTICATOR.EXTRA_URL");

        if(url != null && url.length() > 0) {
            if(!url.startsWith("otpauth:")) {
                if(DEBUG)Log.d("AUTHAPP", "received URL from newintent redirect= " + url);
                exitAfterDisplayMessage = true;
                instance.exitAfterDisplayMessage = true;
            }
            handleReceivedScan(url,true);
        }
    }

    /**
     * The URL is always stored as pending. When the PIN grace check requires a PIN, an ask-PIN
     * dialog with codes 23 and 24 is opened unless one exists, and case 24 later runs the scan;
     * otherwise the scan runs at once.
     */
    private void handleReceivedScan(String url, boolean isNfc) {
        pendingReceivedScan = url;
        if(authenticatorContext != null && ProtectionUtil.isDelaiGraceElapsed_Pin(authenticatorContext,10,deviceSecuritySummary)) {
            pendingReceivedScanFromNfc = isNfc;
            if (pinDialogFragment == null) {
                pinDialogFragment = PinDialogFragment.newInstance(getDialogDismissHandler(),
                        PinDialogFragment.PIN_ASK_PIN, getString(R.string.pin_required),
                        23, 24, this);
                pinDialogFragment.setAuthenticatorContext(authenticatorContext);
                pinDialogFragment.setContext(this.getBaseContext());
                try {
                    pinDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
                } catch (IllegalStateException e) {
                }
            }
            return;
        }
        handleScan(url,isNfc);
    }

    /**
     * Picks the user for a way request: the selected one, else the only push account. When there
     * are several push accounts and several push usernames, a dialog asks instead (code 52 comes
     * back here); else the only push username is used. The request is sent only if a user was
     * found, and pendingReceivedWay becomes empty either way.
     */
    private void handleWayRequest(String data,String selectedUser) {

        if(modelManager == null) modelManager = new ModelManager(this);
        if(DEBUG)Log.d("AUTHAPP", "handleWayRequest user="+selectedUser);
        String defaultUser = selectedUser; //passed when checked one user on the multiuser dialog
        if(defaultUser == null) {
            ArrayList<Account> push_accounts = modelManager.getAllAccountsByType(this.getResources(),Account.AUTH_AUTHENTICATOR);
            if (push_accounts.size() == 1)
                defaultUser = push_accounts.get(0).accountName;
            else if(push_accounts.size() > 1 && modelManager.getAllUsernamePush().size() > 1)
            {
                SelectUsernameDialogFragment.newInstance(getDialogDismissHandler(), R.mipmap.ic_info_grey600_24dp,
                        getString(R.string.select_username), getString(R.string.select_username_msg), null,51,52).show(getFragmentManager(), SelectUsernameDialogFragment.TAG);
                return;
            }
            else if(modelManager.getAllUsernamePush().size() == 1)
                defaultUser = modelManager.getAllUsernamePush().get(0);
        }

        // Reached only after a user has been chosen or none could be, so the dialog branch keeps
        // the way id for code 52.
        pendingReceivedWay = "";
        if(defaultUser != null) {
            if (DEBUG)
                Log.d("AUTHAPP", "handleWayRequest sending startNetworkRepWay user=" + defaultUser);
            if(restclient == null) {
                restclient = new RESTClient(AuthenticatorActivity.this,modelManager,true);
            }
            restclient.startNetworkRepWay(this, data, defaultUser, authenticatorContext.getSettingsSaved().getNotificationToken(this));
        }
    }

    /**
     * Shows at most one tip per call, and each tip is marked in preferences so it is not shown
     * again. The fingerprint tip comes first when it has not been shown and fingerprint protection
     * is off, and the NFC tip is considered only when that case does not apply. Both tips use
     * codes 53 and 54 or 55, which open settings.
     */
    private void displayTips() {
        SharedPreferences pref = this.getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
        boolean isFingerTipDisplayed = pref.getBoolean("toolTipFingerDisplayed", false);
        boolean isNFCTipDisplayed = pref.getBoolean("toolTipNFCDisplayed", false);

        boolean isFingerPrintChecked = pref.getBoolean("prefFingerPrint", false);
        boolean hasNFC = NFCUtil.hasNFC(this);
        boolean isNFCSet = NFCUtil.isNFCRequired(pref);

        boolean isSystemFingerPrintAvailable = false;
        boolean isFingerPrintProtectionDisplayed = false;



        // On Android M and later system fingerprint counts only when it is supported and a
        // fingerprint is enrolled.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ) {
            fingerprintChecker = new FingerprintChecker(this.getBaseContext());
            isSystemFingerPrintAvailable  =  fingerprintChecker.isSystemFingerPrintSupported(this);
            if(!fingerprintChecker.isSystemFingerPrintEnrolled(this))
                isSystemFingerPrintAvailable = false;
        }

        if(authenticatorContext != null)
            isFingerPrintProtectionDisplayed = authenticatorContext.getProtectionChecker().isFingerprintSupported();

        if(! isFingerTipDisplayed && ! isFingerPrintChecked )
        {
            // The fingerprint tip is marked as shown even when no fingerprint is available and no
            // dialog opens, so the next call can offer the NFC tip.
            if(isFingerPrintProtectionDisplayed || isSystemFingerPrintAvailable) {
                try {
                    messageDialogFragment =
                            MessageDialogFragment.newInstance(getDialogDismissHandler(), R.mipmap.ic_fingerprint_black_36dp, getString(R.string.tip_finger_title),
                                    getString(R.string.tip_finger_desc), "", null, 53, 54);
                    messageDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
                } catch (IllegalStateException e) {
                    return;
                }

            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("toolTipFingerDisplayed", true);
            editor.commit();



        }  else  if(!isNFCTipDisplayed && hasNFC && ! isNFCSet)
        {
            try {
                messageDialogFragment =
                        MessageDialogFragment.newInstance(getDialogDismissHandler(), R.mipmap.ic_nfc_black_36dp, getString(R.string.tip_nfc_title),
                                getString(R.string.tip_nfc_desc),"",null,53,55);
                messageDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
            } catch (IllegalStateException e) {
                return;
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("toolTipNFCDisplayed", true);
            editor.commit();



        }


    }

}
