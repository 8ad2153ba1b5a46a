/*
 * Lets the user paste exported OTP account data and load it into the model store. The data is
 * either plain JSON or Base64 ciphertext that is decrypted with a key derived from a password.
 * onCreate obtains the shared AuthenticatorContext (finishing the activity if none is available),
 * probes fingerprint and NFC support, and wires the password watcher and the OK button. importData
 * picks the format, decrypts when needed and passes the JSON to importJSONOATH. The resulting
 * count is shown in a MessageDialogFragment, whose dismissal posts a user code to the shared
 * handler; code 23 closes the activity. NFC foreground dispatch is enabled in onResume and
 * disabled in onPause, so tags scanned while this screen is in front arrive in onNewIntent.
 */
package com.elrilix.evidianauthenticator;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.crypto.Blob;
import com.elrilix.evidianauthenticator.crypto.CryptoManager;
import com.elrilix.evidianauthenticator.crypto.ICommonSymetricKey;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.fingerprint.FingerprintChecker;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.nfc.NFCFragment;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ImportOTPKeyActivity extends AppCompatActivity {

    /**
     * Created lazily by getDialogDismissHandler and handed to every dialog shown here, so the
     * result codes of all of them meet in the one switch below.
     */
    DisplayMessageDialogDismissHandler displayMessageDialogDismissHandler=null;
    private ModelManager modelManager=null;
    private AuthenticatorContext authenticatorContext=null;

    private FingerprintChecker fingerprintChecker=null;
    private Toolbar mToolbar;
    /**
     * Capability flags filled in onCreate: hardfinger from the system fingerprint API on API 23
     * and later, samsungfinger from the protection checker, and the NFC pair only when the device
     * reports NFC.
     */
    private boolean hardfinger=false;
    private boolean samsungfinger=false;
    private boolean hasnfc=false;
    private boolean isnfcenabled=false;
    private NfcAdapter nfcAdapter;
    /**
     * The NFC prompt opened when a PIN dialog posts code 48; code 45 clears it.
     */
    private NFCFragment nfcfragment=null;
    private TextView title;

    Button btn_ok_import;
    CheckBox import_duplicate_checkbox;
    EditText import_password;
    EditText import_text;
    LinearLayout import_password_layout;
    /**
     * Set from msg.obj when code 48 arrives and cleared again by code 24.
     */
    PinDialogFragment pinDialogFragment=null;
    MessageDialogFragment messageDialogFragment=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        setContentView(R.layout.import_otpkeys_layout);
        Log.d("ELRILIX","onCreate ImportOTPKeyActivity savedInstance="+ savedInstanceState);

        title=(TextView) findViewById(R.id.import_otpkeys_title);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (modelManager==null) modelManager=new ModelManager(this);

        hardfinger=false;
        try {
            // Either exception is only logged and leaves authenticatorContext null, which the
            // check below turns into finishing the activity.
            authenticatorContext=AuthenticatorContext.getInstance(getBaseContext(),modelManager);
        } catch (InternalErrorException e) {
            e.printStackTrace();
        } catch (DeviceUncompatibilityException e) {
            e.printStackTrace();
        }
        if (authenticatorContext==null) {
            // The return is needed because everything after this dereferences authenticatorContext
            // and sets up views.
            finish();
            return;
        }
        authenticatorContext.getProtectionChecker().onStart(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Only built on API 23 and later. Any exception from construction or probing is
                // caught and leaves hardfinger false instead of crashing onCreate.
                fingerprintChecker=new FingerprintChecker(getBaseContext());
                hardfinger=fingerprintChecker.isSystemFingerPrintSupported(this);

            } catch (Exception e) {

                Log.d("ELRILIX","ImportOTPKeyActivity Impossible to initalize fingerprintchecker, because bad version or unsupported");
                hardfinger=false;
            }

        }
        samsungfinger = authenticatorContext.getProtectionChecker().isFingerprintSupported();

        // nfcAdapter is only fetched when the device reports NFC, so otherwise it stays null and
        // onResume and onPause skip foreground dispatch.
        hasnfc=NFCUtil.hasNFC(this);
        if (hasnfc) {
            initNFC();
            isnfcenabled = NFCUtil.isNFCEnabled(this);
        }

        // Marshmallow and later use the theme-aware getColor. Lollipop uses the older overload
        // with a different colour. Below Lollipop the status bar is left alone.
        if (Utils.hasMarshmallow()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentDark_light, getTheme()));
        }else if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_light));
        }

// Set the toolbar
        setSupportActionBar(mToolbar);
        // Activate the back navigation on the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty title keeps the activity label out of the toolbar, which then shows only the
        // back arrow.
        setTitle("");


        btn_ok_import=(Button) findViewById(R.id.btn_ok_import);
        import_duplicate_checkbox=(CheckBox) findViewById(R.id.import_duplicate_checkbox);
        import_password=(EditText) findViewById(R.id.import_password);
        import_text=(EditText) findViewById(R.id.import_text);
        import_password_layout=(LinearLayout) findViewById(R.id.import_password_layout);


        // Must run after the findViewById calls above, because it dereferences import_password and
        // btn_ok_import.
        updateListener();
        Log.d("ELRILIX","ImportOTPKeyActivity oncreate");
    }

    private void updateListener() {

        import_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a warning on the field; it does not disable the button. The blocking check
                // is done again in importData on the trimmed text.
                if (s.length()<12) {
                    import_password.setError(getString(R.string.export_password_too_short));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_ok_import.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                importData();
                                            }
                                        }
        );

    }

    /**
     * Both overrides simply forward to the AppCompat delegate.
     */
    @Override
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(final Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }


    private void initActivityTransitions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Slide slide = new Slide();
            // Excluding the status bar background stops it from sliding in and out together with
            // the content.
            slide.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(slide);
            getWindow().setReturnTransition(slide);

        }
    }

    private void initNFC() {
        nfcAdapter=NfcAdapter.getDefaultAdapter(this);

    }

    /**
     * Treats the input as JSON when, after trimming, it contains both a "{" and a "}" anywhere.
     * Standard Base64 has no braces, so ciphertext never matches.
     */
    private boolean isPlainJSON(String import_text) {
        import_text=import_text.trim();

        return (import_text.contains("{") && (import_text.contains("}")));
    }

    private void importData() {
        String imported = import_text.getText().toString();
        // Empty input is ignored silently, without showing any dialog.
        if (imported == null || imported.length() == 0)
        return;

        //if data is plain json do not bother about the password;
        boolean plainJson=isPlainJSON(imported);
        // The checkbox state is passed unchanged to importJSONOATH in both branches.
        boolean replace=import_duplicate_checkbox.isChecked();
        // Both branches assign a real value or return early, so the -1 sentinel only survives as a
        // negative result from importJSONOATH.
        int importCount=-1;
        if (plainJson) {
            if (modelManager==null) modelManager=new ModelManager(this);
            importCount=modelManager.importJSONOATH(imported,replace,getResources());
        } else {
            String pwd=import_password.getText().toString();
            // The trimmed length must be at least 12. For example "  abc12345678 " trims to 11
            // characters and is rejected. The key below is derived from the untrimmed field text,
            // so spaces around the password change the key.
            if (pwd==null || (pwd.trim().length()<12)) {
                displayMessageAndResult(getString(R.string.operation_error), R.mipmap.ic_error_grey600_24dp, getString(R.string.import_error_password_needed), "", -1, 11);
                return;
            }

            ICommonSymetricKey exportKey=null;
            // Any of the three exceptions leaves exportKey null, which leads to the bad-key
            // dialog.
            try {
                exportKey=CryptoManager.getExportKey(import_password.getText().toString());
            } catch (GenericErrorException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (exportKey==null) {
                displayMessageAndResult(getString(R.string.operation_error), R.mipmap.ic_error_grey600_24dp, getString(R.string.import_error_bad_key), "", -1, 11);
                return;
            }

            Blob b = new Blob();
            String decoded=null;
            try {
                // Input that is not valid Base64 throws IllegalArgumentException and is reported
                // as a decoding error before any decryption is tried.
                b.appendBytes(Base64.decode(imported, Base64.NO_WRAP));
            } catch (IllegalArgumentException e) {
                displayMessageAndResult(getString(R.string.operation_error), R.mipmap.ic_error_grey600_24dp, getString(R.string.import_error_decoding), "", -1, 11);
                return;
            }
            // The empty default makes any exception from decryptSSOPwd, which is swallowed, show
            // up as the bad-password dialog. An empty decrypted result is treated the same way.
            decoded="";
            try {
                decoded=CryptoManager.decryptSSOPwd(exportKey, b);
            } catch (Exception e) {

            }
            if (decoded.equals("")) {
                displayMessageAndResult(getString(R.string.operation_error), R.mipmap.ic_error_grey600_24dp, getString(R.string.import_error_bad_password), "", -1, 11);
                return;
            }
            if (modelManager==null) modelManager=new ModelManager(this);
            importCount=modelManager.importJSONOATH(decoded,replace,getResources());

        }
        // A negative count means a decoding error and 0 gives an info dialog; both use user code
        // 11, which only logs on dismiss. A count of 1 or more uses code 23, so dismissing the
        // dialog closes the activity. For example, a count of 3 is formatted into
        // import_more_one_account.
        if (importCount<=-1) {
            displayMessageAndResult(getString(R.string.operation_error), R.mipmap.ic_error_grey600_24dp, getString(R.string.import_error_decoding), "", -1, 11);
        } else if (importCount==0) {
            displayMessageAndResult(getString(R.string.operation_error), R.mipmap.ic_info_grey600_24dp, getString(R.string.import_no_account), "", -1, 11);
        }else if (importCount==1) {
            displayMessageAndResult(getString(R.string.success), R.mipmap.ic_info_grey600_24dp, getString(R.string.import_one_account), "", -1, 23);
        }else if (importCount>1) {
            displayMessageAndResult(getString(R.string.success), R.mipmap.ic_info_grey600_24dp, getString(R.string.import_more_one_account,importCount), "", -1, 23);
        }

        return;

    }


    @Override
    public void onResume(){
        super.onResume();

        Log.d("ELRILIX","ImportOTPKeyActivity onresume");

        if (modelManager==null) modelManager=new ModelManager(this);

        // nfc mode
        if (nfcAdapter != null) {
            // The tech, tag and NDEF actions are all routed here. The PendingIntent targets this
            // same activity with SINGLE_TOP, so the running instance receives the tag in
            // onNewIntent instead of a new instance being launched.
            IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            IntentFilter[] intentFiltersArray = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    tagFilter,
                    ndefFilter,

            };
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
            );
            // Foreground dispatch is only allowed while the activity is resumed, which is why it
            // is paired with the disable call in onPause.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);

        }

        }


    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch has to be released before the activity leaves the foreground. The null check
        // mirrors the one in onResume.
        Log.d("ELRILIX", "ImportOTPKeyActivity onpause");

        // nfc

        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);

    }


    @Override
    protected void onNewIntent(Intent intent) {
        // The tag extra is absent for intents that did not come from an NFC scan.
        Tag tag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d("ELRILIX", "ImportOTPKeyActivity onNewIntent: "+intent.getAction());
        if (tag!=null) {
            nfcfragment = (NFCFragment) getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
            // dismissAllowingStateLoss is used so the dismissal does not throw if the instance
            // state has already been saved.
            if ((nfcfragment!=null) && (nfcfragment.isVisible())) {
                nfcfragment.dismissAllowingStateLoss();
            }
        } else {
            if ((tag!=null) && (pinDialogFragment!=null)) {
                String nfcid=NFCUtil.getNFCGlobalID(tag, intent);
                pinDialogFragment.checkNFCidAndValidate(nfcid);
                if (nfcfragment != null) {
                    nfcfragment.dismiss();
                    nfcfragment = null;
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the ModelManager created in onCreate, onResume or importData.
        modelManager.close();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                Log.d("ELRILIX","ImportOTPKeyActivity Home clicked");
                // On Lollipop and later, finishing after the transition lets the Slide return
                // transition set in initActivityTransitions play.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    supportFinishAfterTransition();
                } else {
                    finish();

                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A single instance is reused for all dialogs. It is first requested on the UI thread, so it
     * handles messages on the main looper.
     */
    public Handler getDialogDismissHandler() {
        if (displayMessageDialogDismissHandler==null) {
            displayMessageDialogDismissHandler=new DisplayMessageDialogDismissHandler();
        }
        return displayMessageDialogDismissHandler;
    }



    private void displayMessageAndResult(String title, int img,String msg, String response, int errorcode, int usercode) {
        // Nothing is shown when both the message and the response are empty.
        if(msg.equals("") && response.equals("")) return;
        // If show throws IllegalStateException, the exception is swallowed and the message is
        // simply not displayed.
        try {
            messageDialogFragment =MessageDialogFragment.newInstance(getDialogDismissHandler(),img,title,msg,response,null,errorcode,usercode);
            // Uses the framework fragment manager, whereas the NFC prompt uses the support
            // fragment manager.
            messageDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Handles the result codes sent back by dismissed dialogs.
     */
    private class DisplayMessageDialogDismissHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("ELRILIX", "handleMessage received msg.what=" + msg.what);
            // Codes -1 and 11 only log. 23 closes the activity. 48 chains a PIN dialog to an NFC
            // prompt. 45 and 24 clear the stored NFC and PIN fragment references.
            switch (msg.what) {
                case -1:
                    Log.d("ELRILIX", "Dialog close without action action to do");
                    break;
                case 11:
                    Log.d("ELRILIX", "Dialog closed with generic OK MSG_GENERIC_OK");
                    break;
                case 23:
                    Log.d("ELRILIX","ImportOTPKeyActivity import completed");
                    // Takes the same exit path as the home button, so the return transition plays
                    // on Lollipop and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        supportFinishAfterTransition();
                    } else {
                        finish();
                    }
                    break;
                case 48:
                    Log.d("ELRILIX", "Dialog closed with  MSG_PIN_CHAINED_WITH_NFC");
                    Log.d("ELRILIX", "Dialog closed with  MSG_PIN_CHAINED_WITH_NFC real action is =" + msg.arg1);
                    // msg.obj is cast to the PIN dialog that asked for NFC. The arg1 action is
                    // only logged.
                    pinDialogFragment =(PinDialogFragment) msg.obj;
                    //insert nfc needed dialog
                    nfcfragment = (NFCFragment) getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
                    // The prompt is created in stealth mode and gets the same handler, so its own
                    // result codes come back to this switch.
                    nfcfragment = NFCFragment.newInstance(getDialogDismissHandler());
                    nfcfragment.setStealthMode(true);
                    nfcfragment.show(getSupportFragmentManager(), NFCFragment.TAG);
                    break;
                case 45:
                    nfcfragment =null;
                    Log.d("ELRILIX", "Dialog closed with MSG_NFC_FRAGMENT_DISMISS_COMPLETE");
                    break;
                case 24:
                    Log.d("ELRILIX", "Dialog closed with  MSG_MASTER_PIN_AUTH_OK");
                    pinDialogFragment =null;
                    break;
                default:
                    Log.d("ELRILIX", "DisplayMessageDialogDismissHandler dissmiss fragment OK value=" + msg.what);
                    break;
            }
        }
    }
}
