/*
 * Lets the user export the HOTP and TOTP accounts as one shared text, either encrypted under a
 * password of at least 12 characters or left as plain text. onCreate builds the screen and wires
 * its listeners through updateListener. The two checkboxes work as a linked pair: one shows the
 * password form with the format locked to JSON, the other frees the format spinner and preselects
 * URI text. The OK button checks the passwords and calls generateData, which reads the accounts
 * from ModelManager and encrypts them through CryptoManager when a password is set. It then hands
 * the result to an ACTION_SEND chooser and closes. Between onResume and onPause the activity also
 * receives NFC tag intents ahead of other apps.
 */
package com.elrilix.evidianauthenticator;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.crypto.CryptoManager;
import com.elrilix.evidianauthenticator.crypto.ICommonSymetricKey;
import com.elrilix.evidianauthenticator.exception.CryptoException;
import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.GenericErrorException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.fingerprint.FingerprintChecker;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.nfc.NFCFragment;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Exports the HOTP and TOTP accounts as one block of JSON or URI text. The block is
 * either encrypted under a user password or left in plain text, then handed to a share chooser.
 */
public class ExportOTPKeyActivity extends AppCompatActivity {
    /**
     * Holds the export password; the OK button accepts it only when it has at least 12 characters
     * and matches export_confirm_password.
     */
    EditText export_password = null;
    EditText export_confirm_password = null;
    CheckBox export_nopassword_checkbox = null;
    CheckBox export_password_checkbox = null;
    Button btn_ok_export = null;
    TextView export_nopassword_msg = null;
    TextView export_format_msg = null;

    LinearLayout export_password_layout = null;

    AppCompatSpinner export_format_spinner = null;

    private Toolbar mToolbar;
    private TextView title;
    private ModelManager modelManager = null;
    private AuthenticatorContext authenticatorContext = null;
    private FingerprintChecker fingerprintChecker = null;
    /**
     * True only on API 23 or later, when FingerprintChecker builds without an exception and
     * reports system fingerprint support.
     */
    private boolean hardfinger = false;
    private boolean samsungfinger = false;
    /**
     * Stays null when the device has no NFC, which turns off the foreground dispatch in onResume
     * and onPause.
     */
    private NfcAdapter nfcAdapter;
    private boolean hasnfc = false;
    private boolean isnfcenabled = false;
    /**
     * Looked up by its fragment tag in onNewIntent, so a tag scan can close a visible NFC prompt.
     */
    private NFCFragment nfcfragment = null;

    PinDialogFragment pinDialogFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();

        setContentView(R.layout.export_otpkeys_layout);
        Log.d("ELRILIX", "onCreate ExportOTPKeyActivity savedInstance="+savedInstanceState);

        title = (TextView) findViewById(R.id.export_otpkeys_title);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Guarded because onResume and generateData create the manager the same way, so each of
        // them runs with a usable instance.
        if (modelManager == null) modelManager = new ModelManager(this);

        try {
            authenticatorContext = AuthenticatorContext.getInstance(getBaseContext(), modelManager);
        } catch (InternalErrorException e) {
            e.printStackTrace();
        } catch (DeviceUncompatibilityException e) {
            e.printStackTrace();
        }
        // getInstance may fail with either exception, which is only printed; the screen cannot
        // work without the context, so it closes before any further setup.
        if (authenticatorContext == null) {
            finish();
            return;
        }
        // Lets the protection checker track this activity from its start.
        authenticatorContext.getProtectionChecker().onStart(this);
        hardfinger = false;

        // FingerprintChecker is only tried on API 23 or later, and any exception it throws just
        // leaves hardfinger false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                fingerprintChecker = new FingerprintChecker(getBaseContext());
                hardfinger = fingerprintChecker.isSystemFingerPrintSupported(this);
            } catch (Exception e ) {
                Log.d("ELRILIX", "ExportOTPKeyActivity Impossible to initalize fingerprintchecker, because bad version or unsupported");
                hardfinger = false;
            }
        }


        samsungfinger = authenticatorContext.getProtectionChecker().isFingerprintSupported();
        hasnfc = NFCUtil.hasNFC(this);
        // NFC state is only queried when the hardware exists; otherwise nfcAdapter stays null.
        if (hasnfc) {
		    initNFC();
            isnfcenabled = NFCUtil.isNFCEnabled(this);
        }

        // API 23 or later uses the theme-aware getColor overload; API 21 and 22 use the
        // single-argument form; below 21 the status bar color is not set.
        if (Utils.hasMarshmallow())
        {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorAccentDark_light, getTheme()));
        }
        else if (Utils.hasLollipop()) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_light));
        }

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clears the default activity title, because the layout has its own title TextView.
        setTitle("");

        btn_ok_export= (Button) findViewById(R.id.btn_ok_export);
        export_nopassword_checkbox = (CheckBox) findViewById(R.id.export_nopassword_checkbox);
        export_password_checkbox = (CheckBox) findViewById(R.id.export_password_checkbox);
        export_password = (EditText) findViewById(R.id.export_password);
        export_confirm_password = (EditText) findViewById(R.id.export_confirm_password);
        export_nopassword_msg = (TextView) findViewById(R.id.export_nopassword_msg);
        export_password_layout = (LinearLayout) findViewById(R.id.export_password_layout);
        export_format_msg = (TextView) findViewById(R.id.export_format_msg);
        export_format_spinner = (AppCompatSpinner) findViewById(R.id.export_format_spinner);

        // The spinner order comes from the resource array; the rest of the class reads position 0
        // as JSON and position 1 as URI text.
        ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(this,
                R.array.EXPORT_OTP_FORMAT, android.R.layout.simple_spinner_item);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        export_format_spinner.setAdapter(formatAdapter);
        // The listeners are set before the initial states below, so a setChecked call that changes
        // a box runs its listener and lays out the matching form.
        updateListener();

        // Starts in password mode: JSON format selected and the spinner locked.
        export_format_spinner.setSelection(0);
        export_format_spinner.setEnabled(false);

        Log.d("ELRILIX", "ExportOTPKeyActivity oncreate");
        export_nopassword_checkbox.setChecked(false);
        export_nopassword_msg.setVisibility(View.GONE);
        export_password_checkbox.setChecked(true);

    }
    @Override
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Wires both checkboxes, the password watcher, the OK button and the format spinner. The
     * checkbox listeners switch each other, so after a user tap exactly one box is checked.
     */
    private void updateListener()
    {
        export_nopassword_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Choosing no password unchecks the password box, whose listener hides the
                // password form. That listener then re-checks this box, which does nothing since
                // it is already checked.
                if (isChecked)
                {
                    export_nopassword_msg.setVisibility(View.VISIBLE);
                    export_password_checkbox.setChecked(false);
                    export_password_layout.setVisibility(View.GONE);
                    export_format_spinner.setEnabled(true);
                    // The unprotected export preselects position 1, URI text, but the user may
                    // switch back to JSON.
                    export_format_spinner.setSelection(1);

                }
                else
                {
                    // Unchecking re-checks the password box, whose listener restores the password
                    // form and locks the spinner on JSON.
                    export_nopassword_msg.setVisibility(View.GONE);
                    export_password_checkbox.setChecked(true);
                }
            }
        });
        export_password_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                {
                    export_password_layout.setVisibility(View.VISIBLE);
                    export_nopassword_checkbox.setChecked(false);
                    export_nopassword_msg.setVisibility(View.GONE);
                    // Encrypted exports are always JSON: position 0 is selected and the spinner is
                    // disabled.
                    export_format_spinner.setSelection(0);
                    export_format_spinner.setEnabled(false);

                }
                else
                {
                    export_password_layout.setVisibility(View.GONE);
                    export_nopassword_checkbox.setChecked(true);
                }
            }
        });
        export_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only shows a warning as the user types; the OK handler repeats the length check
                // before exporting.
                if (charSequence.length()<12)
                {
                    export_password.setError(getString(R.string.export_password_too_short));

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_ok_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (export_password_checkbox.isChecked())
                {
                    // A short password stops the export without a new message and relies on the
                    // error the watcher has already shown.
                    if (export_password.getText().toString().length()<12) return;
                    if (!export_password.getText().toString().equals(export_confirm_password.getText().toString()))
                    {
                        export_confirm_password.setError(getString(R.string.export_password_not_same));
                        return;
                    }
                    // Clears an earlier mismatch error once both fields agree.
                    export_confirm_password.setError(null);
                }
                // When a password is requested, a failure in key derivation or encryption makes
                // this an empty string, which is not shared: the error stays on the screen.
                String generatedData = generateData();
                // Only password mode treats an empty result as a failure. In plain mode an empty
                // result is shared as it is, for instance a text export with no accounts.
                if (export_password_checkbox.isChecked() && generatedData.equals(""))
                {
                    export_password.setError(getString(R.string.error_internal));
                    return;
                }
                // the exported data may hold OTP secrets, only its size is logged
                Log.d("ELRILIX", "GeneratedData length="+generatedData.length());
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                String subject = getString(R.string.export_subject);
                // The subject names the file type. In password mode the spinner is locked at
                // position 0, so the protected JSON subject is the one normally used.
                if (export_nopassword_checkbox.isChecked())
                {
                    switch (export_format_spinner.getSelectedItemPosition())
                    {
                        case 0:
                            subject = getString(R.string.export_subject_filename_json_otp);
                            break;
                        case 1:
                            subject = getString(R.string.export_subject_filename_txt);
                            break;
                        default:
                            break;
                    }
                }
                else {
                    switch (export_format_spinner.getSelectedItemPosition())
                    {
                        case 0:
                            subject = getString(R.string.export_subject_filename_json_otp_protected);
                            break;
                        case 1:
                            subject = getString(R.string.export_subject_filename_txt_protected);
                            break;
                        default:
                            break;
                    }
                }
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                i.putExtra(android.content.Intent.EXTRA_TEXT, generatedData);
                // The chooser lets the user pick the app that receives the text.
                startActivity(Intent.createChooser(i, ""));
                // Closes the screen right after the chooser starts; on API 21 or later,
                // supportFinishAfterTransition plays the Slide return transition first.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    supportFinishAfterTransition();
                else
                    finish();
            }
        });


        export_format_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Position 0 explains the JSON format; any other position explains the text
                // format.
                if (pos==0)
                {
                    export_format_msg.setText(getString(R.string.export_password_json_msg));
                }
                else
                {
                    export_format_msg.setText(getString(R.string.export_password_text_msg));
                }
                // The spinner's child at index 0 is the view showing the selected item, which is
                // recolored on each selection.
                TextView myText = (TextView) parent.getChildAt(0);
                myText.setTextColor(getResources().getColor(R.color.deeppurple900));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }
    /**
     * On API 21 or later, slides the activity in and out. The status bar background is left out of
     * the transition so it does not move with the content.
     */
    private void initActivityTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }
    }
    private void initNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Builds the export text, with TOTP accounts first and then HOTP accounts. For JSON with TOTP
     * entries a and b and one HOTP entry c, the result is {"accounts":[ a , b , c ]} with a
     * newline after each part. Text format writes one URI per line.
     */
    private String generateData()
    {
        // Guarded again so the method also works if the manager is not set yet.
        if (modelManager == null) modelManager = new ModelManager(this);
        String returnval = "";
        ArrayList<Account> allHotpAccounts = modelManager.getAllAccountsByType(getResources(),Account.AUTHTYPE_HOTP);
        ArrayList<Account> allTotpAccounts = modelManager.getAllAccountsByType(getResources(),Account.AUTHTYPE_TOTP);
        // Reads the spinner position at call time, so the format is whatever the user has selected
        // when OK is pressed.
        boolean isJsonexport = export_format_spinner.getSelectedItemPosition()==0;
        if (isJsonexport)
        {

            returnval += "{\"accounts\":[\n";
            // set once at least one TOTP account has been written
            boolean hasTotpEntry = false;
            // A comma line follows each TOTP entry except the last, so the array stays valid
            // within the group.
            for (int i=0;i<allTotpAccounts.size();i++)
            {
                try {
                    returnval += allTotpAccounts.get(i).toJSON(true)+"\n";
                    if (i< allTotpAccounts.size()-1)
                        returnval += ",\n";
                    // Set only after toJSON succeeds, so an account that throws does not count as
                    // written.
                    hasTotpEntry = true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Adds the separator between the two groups only when both groups produced entries.
            // Without it, the last TOTP entry would run straight into the first HOTP entry.
            if (hasTotpEntry && allHotpAccounts.size()!=0)
            {
                returnval += ",\n";
            }
            // Same comma rule as the TOTP loop: a separator after every HOTP entry but the last.
            for (int i=0;i<allHotpAccounts.size();i++)
            {
                try {
                    returnval += allHotpAccounts.get(i).toJSON(true)+"\n";
                    if (i< allHotpAccounts.size()-1)
                        returnval += ",\n";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Closes the array and the object; with no accounts the result is just the opening
            // line and this closing text.
            returnval+="]\n}";
        }
        else
        {

            // Text format writes each URI followed by a newline, with no separators or wrapper,
            // TOTP accounts first.
            for (int i=0;i<allTotpAccounts.size();i++)
            {
                try {
                    returnval += allTotpAccounts.get(i).toURIText(true)+"\n";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            for (int i=0;i<allHotpAccounts.size();i++)
            {
                try {
                    returnval += allHotpAccounts.get(i).toURIText(true)+"\n";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // The password checkbox decides whether to encrypt, whatever format was chosen.
        if (export_password_checkbox.isChecked()) {

            // plain data is never returned when a password is requested
            String plainData = returnval;
            returnval = "";
            ICommonSymetricKey exportKey = null;
            try {
                // Derives the symmetric key from the typed password; any of the three exceptions
                // leaves exportKey null.
                exportKey = CryptoManager.getExportKey(export_password.getText().toString());
            } catch (GenericErrorException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // With no key, returnval stays empty, and the OK handler then shows the internal error
            // instead of sharing.
            if (exportKey != null) {
                try {
                    // The encrypted Blob's bytes are Base64-encoded once, as the import decodes
                    // them. NO_WRAP keeps the shared text on a single line.
                    byte[] data = CryptoManager.encryptSSOPwd(exportKey, plainData).getBytes();
                    returnval = new String(Base64.encode(data, Base64.NO_WRAP), "UTF-8");
                } catch (CryptoException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnval;
    }
    @Override
    public void onResume(){
        super.onResume();
        Log.d("ELRILIX", "ExportOTPKeyActivity onresume");
        // Recreates the manager if it is missing when the activity comes back to the front.
        if (modelManager == null) modelManager = new ModelManager(this);

		//NFC init
        if (nfcAdapter != null) {
            // Listens for tech, tag and NDEF discoveries, so any kind of tag is routed here while
            // this screen is in front.
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter[] filters = new IntentFilter[] { tech, tag, ndef };
            // SINGLE_TOP delivers the tag intent to onNewIntent of this instance instead of
            // starting a new one.
            Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingInt = PendingIntent.getActivity(this, 0, intent, 0);

            // Null tech lists, so the filters alone decide which intents are dispatched.
            nfcAdapter.enableForegroundDispatch(this, pendingInt, filters, null);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.d("ELRILIX", "ExportOTPKeyActivity onpause");

        if (nfcAdapter != null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // turned off here to match onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The tag is only present in intents from NFC discovery, and those reach this method
        // through the foreground dispatch.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Log.d("ELRILIX", "ExportOTPKeyActivity onNewIntent: " + intent.getAction());

        // A scanned tag closes a visible NFC prompt. The state-loss variant avoids an exception if
        // onNewIntent runs after the state has been saved.
        if (tag != null) {
            nfcfragment = (NFCFragment) getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
            if (nfcfragment != null && nfcfragment.isVisible()) nfcfragment.dismissAllowingStateLoss();
        }
        else if (tag != null && pinDialogFragment != null) {
            String nfcid = NFCUtil.getNFCGlobalID(tag, intent);
            pinDialogFragment.checkNFCidAndValidate(nfcid);
            if (nfcfragment!=null) {
                nfcfragment.dismiss();
                nfcfragment=null;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The manager is created early in onCreate, before any early finish, so it is set when
        // this runs.
        modelManager.close();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate closes the screen the same way a finished export
            // does.
            case android.R.id.home:
                Log.d("ELRILIX", "ExportOTPKeyActivity Home clicked");
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    supportFinishAfterTransition();
                else
                    finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }


}
