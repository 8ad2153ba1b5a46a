/*
 * Shows and stores the authenticator's settings. These cover sound, vibration and auto-open
 * switches for the two notification kinds, fingerprint and grace period switches, master PIN
 * change, history cleanup, account deletion, OTP key export and import, and up to three named NFC
 * tags. onCreate binds the views, probes fingerprint and NFC hardware, loads stored values through
 * updateFields and only then attaches listeners in updateListener. Protected or destructive
 * actions open MessageDialogFragment or PinDialogFragment dialogs, and their outcome comes back as
 * a numeric code on DisplayMessageDialogDismissHandler, which runs the chosen action. Tags arrive
 * by NFC foreground dispatch in onNewIntent and are either captured as a new record or handed to a
 * waiting PIN dialog. savePref writes everything, edited tag names included, when leaving by Back
 * or Up.
 */
package com.elrilix.evidianauthenticator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.fingerprint.FingerprintChecker;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.nfc.NFCFragment;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;
import com.elrilix.evidianauthenticator.nfc.NFCrecord;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.ArrayList;

/***************************************************************
    
 
    PrefActivity -- manages Authenticator's Preferences
                       
 
 ***************************************************************/


public class PrefActivity extends AppCompatActivity  {

    /**
     * Request codes for the export and import activities; onActivityResult has no case for them,
     * so their results change nothing on this screen.
     */
    public static final int EXPORT_OTP_ACTIVITY = 1000;
    public static final int IMPORT_OTP_ACTIVITY = 1001;


    /**
     * Bound in onCreate; the checked state of each switch is the working copy of its preference
     * key until savePref writes it.
     */
    SwitchCompat pref_auth_decline_pending_auth_switch;
    SwitchCompat pref_silent_auth_switch;
    TextView pref_auth_ringtone_field;
    SwitchCompat pref_vibrate_auth_switch;
    SwitchCompat pref_auth_notif_auto_open_switch;

    SwitchCompat pref_silent_iam_switch;
    TextView pref_iam_ringtone_field;
    SwitchCompat pref_vibrate_iam_switch;
    SwitchCompat pref_iam_notif_auto_open_switch;

    LinearLayout pref_change_pin_layout;
    LinearLayout pref_change_fingerpint_layout;
    SwitchCompat pref_fingerprint_switch;
    SwitchCompat pref_graceperiod_switch;

    LinearLayout pref_change_nfc_layout;
    SwitchCompat pref_nfc_switch;


    LinearLayout pref_cleanup_remove_month_layout;
    LinearLayout pref_cleanup_remove_week_layout;
    LinearLayout pref_delete_account_layout;

    LinearLayout pref_export_layout;
    LinearLayout pref_import_layout;

    
    private Toolbar mToolbar;
    /**
     * Created on the first call to getDialogDismissHandler and reused, so every dialog of this
     * screen reports to this one handler.
     */
    private DisplayMessageDialogDismissHandler displayMessageDialogDismissHandler = null;

    
    /**
     * Ringtone URIs as strings; updateFields loads them, a missing key giving an empty string, and
     * the picker result replaces them.
     */
    String authRingTonePath= null;
    String iamRingTonePath= null;
    ImageView pref_sound = null;
    /**
     * Alarm counter cycled by the sound icon: 1 to 3 select an alarm label, 4 the default label, 0
     * means a ringtone chosen in the picker.
     */
    int authenticatoralarm = 0;
    /**
     * Request codes matched in onActivityResult; ACTIVATE_NFC is used when the dismiss handler
     * opens the NFC system settings.
     */
    final public static int SELECT_RINGTONE_AUTH = 1;
    final public static int SELECT_RINGTONE_IAM = 2;
    final public static int ACTIVATE_NFC = 3;

    private ModelManager modelManager = null;
    private AuthenticatorContext authenticatorContext = null;
    private FingerprintChecker fingerprintChecker=null;

    /**
     * Capabilities probed in onCreate that decide which rows updateFields enables;
     * checkAndShowNFCFragment and onActivityResult refresh hasnfc and isnfcenabled later.
     */
    private boolean hardfinger=false;
    private boolean samsungfinger=false;
    private boolean hasnfc=false;

    private boolean isnfcenabled=false; // NFC is enabled


    /**
     * Values of nfcstate; only NFC_CAPTURE_ID changes how onNewIntent treats a scanned tag.
     */
    static int NFC_CAPTURE_ID=47;
    static int NFC_NO_READ=46;

    /**
     * Static, so the capture state is shared by every instance of this activity; addNewNFCdevice
     * sets capture mode and onNewIntent resets it at the next tag.
     */
    private static int nfcstate=NFC_NO_READ;


    /**
     * Tag read dialog; showReadFragment looks it up by tag before creating one, and onNewIntent
     * dismisses it after a read.
     */
    private NFCFragment nfcfragment=null;


    /**
     * Stays null when the device has no NFC hardware, since initNFC is only called then; onResume
     * and onPause then skip foreground dispatch.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Set by setNFCSwitch just before it changes the switch from code, so the switch listener
     * accepts that one change without a PIN; the listener then clears it.
     */
    private boolean pref_nfc_switch_pin_validated=false;

    /**
     * Three fixed slots: NFCrecords index 0, 1 and 2 are shown in slot 1, 2 and 3.
     */
    LinearLayout nfc_tag_layout1=null;
    ImageView nfc_tag_info1=null;
    EditText nfc_tag_name1=null;
    ImageView nfc_tag_delete1=null;

    LinearLayout nfc_tag_layout2=null;
    ImageView nfc_tag_info2=null;
    EditText nfc_tag_name2=null;
    ImageView nfc_tag_delete2=null;

    LinearLayout nfc_tag_layout3=null;
    ImageView nfc_tag_info3=null;
    EditText nfc_tag_name3=null;
    ImageView nfc_tag_delete3=null;

    ImageView nfc_tag_add=null;

    /**
     * Registered tags in slot order, loaded by updateFields; displayNFCRecordLayout shows at most
     * three of them.
     */
    ArrayList<NFCrecord> NFCrecords=null;


    private boolean keyboardopened=false;

    /**
     * Non-null while a PIN check from the NFC switch flow is pending; onNewIntent passes a scanned
     * tag to it, and setNFCSwitch clears it.
     */
    PinDialogFragment pinDialogFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter and return transitions are installed before the content view is set.
        initActivityTransitions();
        setContentView(R.layout.preferences_layout);
        Log.d("ELRILIX", "PrefActivity oncreate");
        

        TextView text= (TextView)findViewById(R.id.title);


        

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
    
        // Created before any early finish below, so onDestroy finds it set even when the screen
        // closes at once.
        if (modelManager==null){
            modelManager =new ModelManager(this);
         }

      // Both failures are only logged; the null check below then closes the screen.
      try{                             
		 	authenticatorContext=AuthenticatorContext.getInstance(getBaseContext(),modelManager);
       }catch (InternalErrorException e) {
		 e.printStackTrace();

        }catch (DeviceUncompatibilityException e) {
		e.printStackTrace();
		 }
       if (authenticatorContext==null) {
           finish();
           return;
       }


       // Starts the protection checker for this activity; its fingerprint support is read a few
       // lines below.
       authenticatorContext.getProtectionChecker().onStart(this);


        // fingerprint
        hardfinger=false;

        // System fingerprint checks need API 23; on older versions, or if the checker throws, only
        // the protection checker's support can enable the fingerprint row.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
                // does the device supports it as hardware ?
                try{
                   fingerprintChecker=new FingerprintChecker(getBaseContext());
                   hardfinger=fingerprintChecker.isSystemFingerPrintSupported(this);
                }catch(Exception e){
                   android.util.Log.d("ELRILIX","Impossible to initalize fingerprintchecker, because bad version or unsupported");
                   hardfinger=false;
                }
      }
      samsungfinger=authenticatorContext.getProtectionChecker().isFingerprintSupported();


        // check NFC
        hasnfc=NFCUtil.hasNFC(this);
        // The adapter is fetched only when NFC hardware exists, so nfcAdapter stays null
        // otherwise.
        if (hasnfc){
                initNFC();
                isnfcenabled=NFCUtil.isNFCEnabled(this);
         }


      // update colors for android M
      if (Utils.hasMarshmallow()) getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentDark_light, getTheme()));
          else
                if (Utils.hasLollipop())   getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_light));
        // The Up arrow shown here is handled in onOptionsItemSelected, which saves before closing.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            



        pref_silent_auth_switch= (SwitchCompat)findViewById(R.id.pref_silent_auth_switch);
        pref_auth_ringtone_field= (TextView)findViewById(R.id.pref_auth_ringtone_field);
        pref_vibrate_auth_switch= (SwitchCompat)findViewById(R.id.pref_vibrate_auth_switch);
        pref_auth_notif_auto_open_switch= (SwitchCompat)findViewById(R.id.pref_auth_notif_auto_open_switch);
        pref_auth_decline_pending_auth_switch= (SwitchCompat)findViewById(R.id.pref_auth_decline_pending_auth_switch);
        

        pref_silent_iam_switch= (SwitchCompat)findViewById(R.id.pref_silent_iam_switch);
        pref_iam_ringtone_field= (TextView)findViewById(R.id.pref_iam_ringtone_field);
        pref_vibrate_iam_switch= (SwitchCompat)findViewById(R.id.pref_vibrate_iam_switch);
        pref_iam_notif_auto_open_switch= (SwitchCompat)findViewById(R.id.pref_iam_notif_auto_open_switch);

        pref_change_pin_layout=(LinearLayout)findViewById(R.id.pref_change_pin_layout);

        pref_change_fingerpint_layout=(LinearLayout)findViewById(R.id.pref_change_fingerpint_layout);
        pref_fingerprint_switch= (SwitchCompat)findViewById(R.id.pref_fingerprint_switch);
        pref_graceperiod_switch=(SwitchCompat)findViewById(R.id.pref_graceperiod_switch);

        pref_change_nfc_layout=(LinearLayout)findViewById(R.id.pref_change_nfc_layout);
        pref_nfc_switch= (SwitchCompat)findViewById(R.id.pref_nfc_switch);


        pref_cleanup_remove_month_layout=(LinearLayout)findViewById(R.id.pref_cleanup_remove_month_layout);
        pref_cleanup_remove_week_layout=(LinearLayout)findViewById(R.id.pref_cleanup_remove_week_layout);
        pref_delete_account_layout=(LinearLayout)findViewById(R.id.pref_delete_account_layout);

        pref_export_layout=(LinearLayout)findViewById(R.id.pref_export_layout);
        pref_import_layout=(LinearLayout)findViewById(R.id.pref_import_layout);


    

        pref_sound=(ImageView)findViewById(R.id.pref_sound);



        nfc_tag_layout1=(LinearLayout)findViewById(R.id.nfc_tag_layout1);
        nfc_tag_info1=(ImageView)findViewById(R.id.nfc_tag_info1);
        nfc_tag_name1=(EditText)findViewById(R.id.nfc_tag_name1);
        nfc_tag_delete1=(ImageView)findViewById(R.id.nfc_tag_delete1);

        nfc_tag_layout2=(LinearLayout)findViewById(R.id.nfc_tag_layout2);
        nfc_tag_info2=(ImageView)findViewById(R.id.nfc_tag_info2);
        nfc_tag_name2=(EditText)findViewById(R.id.nfc_tag_name2);
        nfc_tag_delete2=(ImageView)findViewById(R.id.nfc_tag_delete2);


        nfc_tag_layout3=(LinearLayout)findViewById(R.id.nfc_tag_layout3);
        nfc_tag_info3=(ImageView)findViewById(R.id.nfc_tag_info3);
        nfc_tag_name3=(EditText)findViewById(R.id.nfc_tag_name3);
        nfc_tag_delete3=(ImageView)findViewById(R.id.nfc_tag_delete3);

        nfc_tag_add=(ImageView)findViewById(R.id.nfc_tag_add);


        // Without NFC hardware the switch cannot be toggled, so its PIN flow never starts.
        if ( !hasnfc ) pref_nfc_switch.setEnabled(false);
        Utils.hideSoftInput(this);
        // Values are loaded before any listener exists, so setting the switches here starts no PIN
        // dialog; updateFields sets the ringtone field visibility itself.
        updateFields();
        updateListener();


     }

    private void initNFC() {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

    }

    // action listener
    private void  updateListener(){

        // Each tap advances the counter: stored 1 goes to 2 and 3 goes to 4, the default label; a
        // tap at 4 makes 5, which wraps to 0, clears the ringtone and opens the picker while the
        // label stays as it was.
        pref_sound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				authenticatoralarm++;
				
				if (authenticatoralarm>4){
					   authenticatoralarm=0;
					   authRingTonePath=null;
					   startAuthRingtonSelection();
				   }
				   
				   updateAuthRingtoneAlarm();
				
				
				
			}
		});
        
        
        
        // Choosing a ringtone sets the counter to 0 so updateAuthRingtoneAlarm no longer
        // overwrites the picked title; the path is cleared first and stays null if the pick is
        // cancelled.
        pref_auth_ringtone_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authRingTonePath=null;
                authenticatoralarm=0;
                startAuthRingtonSelection();

            }
        });

        pref_iam_ringtone_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker options as startAuthRingtonSelection, under request code
                // SELECT_RINGTONE_IAM; a cancelled pick leaves the path null, which the next load
                // shows as the default title.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                iamRingTonePath=null;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.pref_select_ringtone_iam));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);

                try {
                    startActivityForResult(intent, SELECT_RINGTONE_IAM);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // The final number is the follow-up code sent to the dismiss handler; 25 is the case that
        // deletes events older than one month.
        pref_cleanup_remove_month_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pictureid= R.mipmap.ic_warning_grey600_36dp;
                MessageDialogFragment.newInstance(getDialogDismissHandler(),pictureid, getString(R.string.pref_cleanup_remove_l1),getString(R.string.pref_cleanup_remove) ,"",null,10,25).show(getFragmentManager(), MessageDialogFragment.TAG);
            }
        });

        // Follow-up 26 makes the handler delete events older than one week.
        pref_cleanup_remove_week_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pictureid= R.mipmap.ic_warning_grey600_36dp;
                MessageDialogFragment.newInstance(getDialogDismissHandler(),pictureid, getString(R.string.pref_cleanup_remove_l2),getString(R.string.pref_cleanup_remove) ,"",null,10,26).show(getFragmentManager(), MessageDialogFragment.TAG);

            }
        });
        // Follow-up 27 makes the handler delete all accounts and events and reset the firstTime
        // flag.
        pref_delete_account_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pictureid=R.mipmap.ic_warning_grey600_36dp ;
                MessageDialogFragment.newInstance(getDialogDismissHandler(),pictureid, getString(R.string.pref_delete_all_account_and_message),getString(R.string.pref_cleanup_remove) ,"",null,10,27).show(getFragmentManager(), MessageDialogFragment.TAG);

            }
        });

        // Lollipop and later start the export screen with a scene transition; older versions start
        // it plainly, with the same request code.
        pref_export_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrefActivity.this,ExportOTPKeyActivity.class);

                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("ELRILIX","startactivity this="+this);
                    ActivityOptionsCompat activityOptions =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(PrefActivity.this);
                    startActivityForResult(intent, EXPORT_OTP_ACTIVITY, activityOptions.toBundle());
                }
                else {
                    startActivityForResult(intent, EXPORT_OTP_ACTIVITY);
                }

            }});

        // Same launch pattern as export, for the import screen.
        pref_import_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrefActivity.this,ImportOTPKeyActivity.class);

                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("ELRILIX","startactivity this="+this);
                    ActivityOptionsCompat activityOptions =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(PrefActivity.this);
                    startActivityForResult(intent, IMPORT_OTP_ACTIVITY, activityOptions.toBundle());
                }
                else {
                    startActivityForResult(intent, IMPORT_OTP_ACTIVITY);
                }

            }});
		
        // Follow-up 28 starts the PIN change chain in the handler: 28 asks for the current PIN
        // with follow-up 29, and 29 opens master PIN creation with follow-up 30.
        pref_change_pin_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pictureid= R.mipmap.ic_warning_grey600_36dp;
                MessageDialogFragment.newInstance(getDialogDismissHandler(),pictureid, getString(R.string.pref_delete_change_master_pine),getString(R.string.pref_change_master_pin) ,"",null,10, 28).show(getFragmentManager(), MessageDialogFragment.TAG);

            }
        });
        
        // A system reader without an enrolled finger or a secure lock screen sends the user to
        // security settings. Otherwise, with any reader, the protection checker starts finger
        // registration when it reports support but no enrolled finger. With no reader an
        // information dialog is shown.
        pref_change_fingerpint_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // system fingerprint supported, but not enrolled or keyguard not secure: open security settings
                if ( hardfinger && !(fingerprintChecker.isSystemFingerPrintEnrolled(PrefActivity.this) &&
                        fingerprintChecker.isSystemFingerPrintEnrolled(PrefActivity.this)  &&
                        fingerprintChecker.isSystemFingerPrintKeyguardSecure(PrefActivity.this)) ){

                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    return;

                }

                if (hardfinger || samsungfinger){
                    if (authenticatorContext.getProtectionChecker().isFingerprintSupported()) {
                        Log.d("ELRILIX", "Samsung fingerprint supported");

                        if (authenticatorContext.getProtectionChecker().isFingerprintEnrolled()) {
                            Log.d("ELRILIX", "Samsung fingerprint enrolled");
                        }
                        else {
                            Log.d("ELRILIX", "Samsung fingerprint not enrolled");

                            // The listener only logs; registration does not change the fingerprint
                            // switch.
                            authenticatorContext.getProtectionChecker().getSpassFingerprint().registerFinger(PrefActivity.this, new SpassFingerprint.RegisterListener() {
                                @Override
                                public void onFinished() {
                                    Log.d("ELRILIX", "Samsung fingerprint onfinished register");

                                }
                            });


                        }
                    }
                }
                else {
                    if (!hardfinger && !samsungfinger) {

                        int pictureid = R.mipmap.ic_warning_grey600_36dp;
                        MessageDialogFragment.newInstance(getDialogDismissHandler(), pictureid, getString(R.string.pref_delete_change_fingerprint), getString(R.string.pref_security_no_finger_reader), "", null, 0, 11).show(getFragmentManager(), MessageDialogFragment.TAG);
                    }
                }

            }
        });
        
            // Silent mode hides the ringtone field, the same rule updateFields applies on load.
            pref_silent_auth_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) pref_auth_ringtone_field.setVisibility(View.GONE); else pref_auth_ringtone_field.setVisibility(View.VISIBLE);
            }		 
        });
        pref_silent_iam_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) pref_iam_ringtone_field.setVisibility(View.GONE); else pref_iam_ringtone_field.setVisibility(View.VISIBLE);
            }
        });

       // The row reacts only when there is no NFC hardware, showing a notice; with hardware, the
       // switch carries the action.
       pref_change_nfc_layout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                   if (!hasnfc) {
                           int pictureid = R.mipmap.ic_warning_grey600_36dp;
                           MessageDialogFragment.newInstance(getDialogDismissHandler(),pictureid,getString(R.string.pref_delete_change_nfc),getString(R.string.pref_security_no_nfc_reader),"",null,0,11).show(getFragmentManager(),MessageDialogFragment.TAG);
                   }
           }
       });

        // A user toggle is first undone and applied only after a PIN check. Turning on needs NFC
        // present and enabled, then a PIN dialog with follow-up 41 that sets the switch on;
        // turning off uses follow-up 40. The change made by setNFCSwitch passes because
        // pin_validated is true, which is cleared in the else branch.
        pref_nfc_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   if (!pref_nfc_switch_pin_validated){

                    if (isChecked){
                        // activating NFC: check nfc availability, then ask for the pin
                        pref_nfc_switch.setChecked(false); // will be set to true after authenticating
                        // check nfc
                        if (!checkAndShowNFCFragment(false)) return;
                            // popup pin dialog and on success return ok
                            pinDialogFragment = PinDialogFragment.newInstance(getDialogDismissHandler(),PinDialogFragment.PIN_ASK_PIN,getString(R.string.pin_required),10,41, PrefActivity.this);

                        } else {
                            // ask for the pin before switching nfc off
                            pref_nfc_switch.setChecked(true); // will be set to false after authenticatings
                            pinDialogFragment = PinDialogFragment.newInstance(getDialogDismissHandler(),PinDialogFragment.PIN_ASK_PIN,getString(R.string.pin_required),10,40, PrefActivity.this);
                        }
                    // Shared setup for both PIN dialogs; when checkAndShowNFCFragment fails the
                    // method has already returned and no dialog is shown.
                    pinDialogFragment.setAuthenticatorContext(authenticatorContext);
                    pinDialogFragment.setContext(getBaseContext());
                    pinDialogFragment.show(getFragmentManager(), MessageDialogFragment.TAG);

                    } else pref_nfc_switch_pin_validated=false;
            }
        });

        nfc_tag_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Starts tag capture; the record itself is added later in onNewIntent.
               addNewNFCdevice();
            }
        });

        // delete NFC tag
        nfc_tag_delete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot numbers are 1-based; deleteNFCTag maps them to list index 0 to 2.
                deleteNFCTag(1);
            }
        });

        nfc_tag_delete2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNFCTag(2);
            }
        });

        nfc_tag_delete3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNFCTag(3);
            }
        });

        // end editing on new line
        nfc_tag_name1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("ELRILIX", "onEditorAction actionId=" + actionId);

                // Slot 1 consumes the action by returning true for IME_MASK_ACTION, DONE or key
                // code 16; slots 2 and 3 accept only DONE or key code 16 and return false, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_MASK_ACTION
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null) && (event.getKeyCode() == 16))) {
                    editEndNFCTag(1);
                    return true;
                }

                return false;
            }});

        nfc_tag_info1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ELRILIX","onClick event=");
                // The info icon puts focus and the soft keyboard on the name field of its slot.
                editNFCTag(1);
            }
        });

        // end editing on new line
        nfc_tag_name2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE)
                    editEndNFCTag(2);
                else if ((event != null) && (event.getKeyCode() == 16))
                    editEndNFCTag(2);

                return false;

            }});



            nfc_tag_info2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editNFCTag(2);
                }
            });

            // end editing on new line
        nfc_tag_name3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE)
                    editEndNFCTag(3);
                else if ((event != null) && (event.getKeyCode() == 16))
                    editEndNFCTag(3);

                return false;

            }});


            nfc_tag_info3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        editNFCTag(3);
                }
            });

        }



    // this function check if nfc is enabled, it displays message if not avaible. It return true if everything was fine. If param showfragment is true, it shows read fragment.
     private boolean checkAndShowNFCFragment(boolean showfragment){
        // Re-reads NFC presence and state each time, because NFC may have been switched in the
        // system settings since onCreate.
        hasnfc=NFCUtil.hasNFC(this);
        if (hasnfc){
            isnfcenabled=NFCUtil.isNFCEnabled(this);
        }
        // no nfc reader on the device
        if (!hasnfc){
            // No hardware: plain notice and false.
            MessageDialogFragment.newInstance(getDialogDismissHandler(),R.mipmap.ic_warning_grey600_36dp,getString(R.string.pref_delete_change_nfc),getString(R.string.pref_security_no_nfc_reader),"",null,0,11).show(getFragmentManager(),MessageDialogFragment.TAG);
            return false;
        }

        // NFC off: the dialog's follow-up 38 makes the handler open the NFC settings; the caller
        // gets false and stops.
        if (!isnfcenabled) {
            // nfc disabled: propose activating it
            MessageDialogFragment.newInstance(getDialogDismissHandler(), R.mipmap.ic_warning_grey600_36dp, getString(R.string.pref_delete_change_nfc), getString(R.string.pref_activate_nfc), "", null, 39, 38).show(getFragmentManager(), MessageDialogFragment.TAG);
            return false;
        }
        if (showfragment)
                 showReadFragment();

        return true;

    }


    // add a new NFC device : ask for tag and give it a name
    private void addNewNFCdevice(){
        // Size guard; displayNFCRecordLayout already hides the add icon once three records exist.
        if (NFCrecords.size()>3) return;

        // Set before the fragment appears so the next scanned tag goes to the capture branch of
        // onNewIntent.
        nfcstate=NFC_CAPTURE_ID;
        // activate readfragment, and fill the NFC
        if (checkAndShowNFCFragment(true))  {
            // Text is set on the instance that showReadFragment stored while
            // checkAndShowNFCFragment ran.
            nfcfragment.setNfc_title(getResources().getString(R.string.fragment_nfc_title_readevice));
            nfcfragment.setNfc_message(getResources().getString(R.string.fragment_nfc_title_readevice_wait));
        }

    }


    private void showReadFragment(){

                 // Reuses a read fragment still registered under NFCFragment.TAG; a new one is
                 // created in non-stealth mode.
                 nfcfragment=(NFCFragment)getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
                  if (nfcfragment==null){
                    nfcfragment = NFCFragment.newInstance(getDialogDismissHandler());
                    nfcfragment.setStealthMode(false);
                }

                // Show fragment
                nfcfragment.show(getSupportFragmentManager(), NFCFragment.TAG);
   }


    /**
     * Sets the ringtone label from the counter: 1 to 3 pick an alarm string, 4 the default string,
     * and 0 leaves the current text, which is then a picked ringtone title.
     */
    private void updateAuthRingtoneAlarm(){
    	
    	   switch(authenticatoralarm){
    	   
           case 0:
        	   
        	   break;
        	   
           case 1: 
             pref_auth_ringtone_field.setText(getResources().getString(R.string.pref_alarm1));
        	   break;
        	   
           case 2: 
        	   pref_auth_ringtone_field.setText(getResources().getString(R.string.pref_alarm2));
        	   break;
        	   
           case 3: 
        	   pref_auth_ringtone_field.setText(getResources().getString(R.string.pref_alarm3));
        	   break;
        	   
           case 4: 
        	   pref_auth_ringtone_field.setText(getResources().getString(R.string.pref_auth_notif_sound_default_value));
        	   break;
           }

    }

    /**
     * System picker without a silent entry but with a default entry, for all ringtone types; if no
     * picker app exists the error is only logged and nothing changes.
     */
    private void startAuthRingtonSelection(){

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,getResources().getString(R.string.pref_select_ringtone_auth));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
        try {
            startActivityForResult(intent, SELECT_RINGTONE_AUTH);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every control from the preferences file named after AuthenticatorActivity, then
     * refreshes labels and NFC slots; onCreate calls it once, before listeners are set.
     */
    private void updateFields(){

        if (!samsungfinger && !hardfinger){
            pref_change_fingerpint_layout.setEnabled(false);
         }else pref_change_fingerpint_layout.setEnabled(true);

        if (!hasnfc){
            pref_change_nfc_layout.setEnabled(false);
         }else pref_change_nfc_layout.setEnabled(true);


        // Same file and keys as savePref; the defaults below are what appears when a key was never
        // written.
        SharedPreferences sp=getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Activity.MODE_MULTI_PROCESS);

    
        pref_silent_auth_switch.setChecked(sp.getBoolean("prefSilentAuth", false));

        if (pref_silent_auth_switch.isChecked()) pref_auth_ringtone_field.setVisibility(View.GONE); else pref_auth_ringtone_field.setVisibility(View.VISIBLE);
        pref_vibrate_auth_switch.setChecked(sp.getBoolean("prefAuthVibrate", true));
        pref_auth_notif_auto_open_switch.setChecked(sp.getBoolean("prefAuthAutoOpen", false));
        pref_auth_decline_pending_auth_switch.setChecked(sp.getBoolean("prefAuthAutodeclinePending", true));
       
        pref_silent_iam_switch.setChecked(sp.getBoolean("prefSilentIAM", false));
        if (pref_silent_iam_switch.isChecked()) pref_iam_ringtone_field.setVisibility(View.GONE); else pref_iam_ringtone_field.setVisibility(View.VISIBLE);
        pref_vibrate_iam_switch.setChecked(sp.getBoolean("prefIAMVibrate", true));
        pref_iam_notif_auto_open_switch.setChecked(sp.getBoolean("prefIAMAutoOpen", false));
        
        
        // Default 1 shows the first alarm label when nothing was saved.
        authenticatoralarm=sp.getInt("prefAuthenicatorAlarm", 1);
        authRingTonePath=sp.getString("prefAuthRingtone","");
        iamRingTonePath=sp.getString("prefIAMRingtone","");


        pref_fingerprint_switch.setChecked(sp.getBoolean("prefFingerPrint",false));
        // Without any reader the switch shows off and is locked; the stored value changes only
        // when savePref runs.
        if (!hardfinger && !samsungfinger) {
                pref_fingerprint_switch.setChecked(false);
                pref_fingerprint_switch.setEnabled(false);

        }

        pref_graceperiod_switch.setChecked(sp.getBoolean("prefUseGracePeriod",false));



        // A stored counter of 4 shows the default label even with a stored path; otherwise the
        // ringtone title is shown, and updateAuthRingtoneAlarm below replaces it for counter
        // values 1 to 3.
        if (authRingTonePath==null ||  authRingTonePath.equals("") || authenticatoralarm==4){
        	// no selected ringtone: default title
        	pref_auth_ringtone_field.setText(getResources().getString(R.string.pref_auth_notif_sound_default_value));
        }else 
        {
        	// got selected

            Ringtone ringtone = RingtoneManager.getRingtone(this,  Uri.parse(authRingTonePath));
            String title = ringtone.getTitle(this);
            // Titles over 49 characters keep their first 48 plus "..."; a 60-character title
            // becomes 51 characters.
            if (title.length()>49) title= title.subSequence(0,48)+"...";
            pref_auth_ringtone_field.setText(title);
        }

        updateAuthRingtoneAlarm();

        // An empty path from a missing key gives the default label.
        if (iamRingTonePath==null ||  iamRingTonePath.equals("")) {

            pref_iam_ringtone_field.setText(getResources().getString(R.string.pref_auth_notif_sound_default_value));
        }else
        {
            // got selected

            Ringtone ringtone = RingtoneManager.getRingtone(this,  Uri.parse(iamRingTonePath));
            String title = ringtone.getTitle(this);
            if (title.length()>49) title= title.subSequence(0,48)+"...";
            pref_iam_ringtone_field.setText(title);
        }


        // The switch is set before the slots are drawn, because displayNFCRecordLayout shows
        // nothing while it is off.
        pref_nfc_switch.setChecked(sp.getBoolean("prefNFC", false));
        NFCrecords=NFCUtil.loadNFCrecordPrefIds(sp);
        displayNFCRecordLayout();

  }


    // show accurate nfc devices edit box (on prefs change and on load)
    private void displayNFCRecordLayout(){

        // Starts from all hidden, then shows one slot per record and the add icon while there is
        // room; two records show slots 1 and 2 plus the icon, three records hide the icon.
        nfc_tag_layout1.setVisibility(View.GONE);
        nfc_tag_layout2.setVisibility(View.GONE);
        nfc_tag_layout3.setVisibility(View.GONE);
        nfc_tag_add.setVisibility(View.GONE);

        // Switch off or no hardware: slots and add icon stay hidden; with no records only the add
        // icon appears.
        if (!pref_nfc_switch.isChecked()) return;   // nfc std deactivated
        if (!hasnfc)  return;   // no nfc in device
        if (NFCrecords==null || NFCrecords.size()==0) {
            nfc_tag_add.setVisibility(View.VISIBLE);
            return;
        } // no records

        for (int i=0;i<NFCrecords.size();i++){
                // display edit box
                displayNFCRecord(NFCrecords.get(i),i);
        }

         if (NFCrecords.size()<3) nfc_tag_add.setVisibility(View.VISIBLE);
    }

    /**
     * Names are cut to at most 31 characters for display; a 40-character name shows its first 31.
     * Positions outside 0 to 2 show nothing.
     */
    private void displayNFCRecord(NFCrecord nfcrecord,int pos) {

         // display edit box
         switch (pos){

             case 0:
                 nfc_tag_layout1.setVisibility(View.VISIBLE);
                 nfc_tag_name1.setText(nfcrecord.getName().substring(0, Math.min(31,nfcrecord.getName().length())));
                 break;

             case 1:
                 nfc_tag_layout2.setVisibility(View.VISIBLE);
                 nfc_tag_name2.setText(nfcrecord.getName().substring(0, Math.min(31,nfcrecord.getName().length())));
                 break;

             case 2:
                 nfc_tag_layout3.setVisibility(View.VISIBLE);
                 nfc_tag_name3.setText(nfcrecord.getName().substring(0, Math.min(31,nfcrecord.getName().length())));
                 break;

         }


    }


    /**
     * Writes switch values and ringtone data in one commit, then writes the three NFC slots
     * through NFCUtil, copying the edited names into the records first.
     */
    private void savePref(){
        Log.d("ELRILIX","PrefActivity savePrefs");

        SharedPreferences sp=getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Activity.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=sp.edit();
      
        editor.putBoolean("prefSilentAuth",pref_silent_auth_switch.isChecked());
        editor.putInt("prefAuthenicatorAlarm", authenticatoralarm);
        // A null path removes the key, as Editor.putString does with null, so the next load reads
        // it back as empty.
        editor.putString("prefAuthRingtone",authRingTonePath);
        editor.putBoolean("prefAuthVibrate", pref_vibrate_auth_switch.isChecked());
        editor.putBoolean("prefAuthAutoOpen", pref_auth_notif_auto_open_switch.isChecked());
        editor.putBoolean("prefAuthAutodeclinePending", pref_auth_decline_pending_auth_switch.isChecked());
        
        editor.putBoolean("prefSilentIAM", pref_silent_iam_switch.isChecked());
        editor.putString("prefIAMRingtone",iamRingTonePath);
        editor.putBoolean("prefIAMVibrate", pref_vibrate_iam_switch.isChecked());
        editor.putBoolean("prefIAMAutoOpen", pref_iam_notif_auto_open_switch.isChecked());

        editor.putBoolean("prefFingerPrint",pref_fingerprint_switch.isChecked());

        editor.putBoolean("prefUseGracePeriod",pref_graceperiod_switch.isChecked());


        editor.putBoolean("prefNFC",pref_nfc_switch.isChecked());

        editor.commit(); // write all prefs with one transaction

        //write NFCprefs
        for (int i=0;i<3;i++){
                // Slots past the record count are saved as null: with two records, slots 0 and 1
                // get their records and slot 2 gets null.
                if (i>=NFCrecords.size()){
                    NFCUtil.saveNFCRecordPref(sp,i,null);
                } else{
                    // update name
                    switch(i){
                        case 0:
                            NFCrecords.get(0).setName(nfc_tag_name1.getText().toString());
                            break;
                        case 1:
                            NFCrecords.get(1).setName(nfc_tag_name2.getText().toString());
                            break;
                        case 2:
                            NFCrecords.get(2).setName(nfc_tag_name3.getText().toString());
                            break;
                        }
                    NFCUtil.saveNFCRecordPref(sp,i,NFCrecords.get(i));
                }
        }

    }





    /**
     * Slide used for enter and return, with the status bar background excluded from the animation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initActivityTransitions() {

       

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
                Slide slideTransition = new Slide();
                slideTransition.excludeTarget(android.R.id.statusBarBackground, true);

                getWindow().setEnterTransition(slideTransition);


                getWindow().setReturnTransition(slideTransition);


        }

    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Up saves before finishing; on Lollipop and later the return transition runs.
            case android.R.id.home:{
                
                Log.d("ELRILIX","PrefActivity Home clicked");
               

                // Respond to the action bar's Up/Home button
                savePref();
                if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.LOLLIPOP)
                    supportFinishAfterTransition();
                else  finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press saves through onBackPressed, then this method finishes the
        // activity, with the transition on Lollipop and later; the SDK test parses the deprecated
        // Build.VERSION.SDK string.
        if ( (Integer.parseInt(android.os.Build.VERSION.SDK) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0) ) {

        	Log.d("ELRILIX", "PrefActivity onKeyDown Called");
            onBackPressed();
            if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.LOLLIPOP)   supportFinishAfterTransition(); else   finish();

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.d("ELRILIX", "PrefActivity onBackPressed Called");
        savePref();

     }

    @Override
    public void onResume(){
        super.onResume();
        
        // instanciate Modelmanager first
        if (modelManager==null) modelManager =new ModelManager(this);



        // Foreground dispatch sends tags seen while this screen is in front to this activity;
        // FLAG_ACTIVITY_SINGLE_TOP makes the PendingIntent reach the running instance through
        // onNewIntent.
        if (nfcAdapter!=null) {

            IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter[] nfcFilters = new IntentFilter[]{techFilter, tagFilter, ndefFilter};

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);


            nfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcFilters, null);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground,
        // matching the enable in onResume.
        if (nfcAdapter!=null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Routes a scanned tag: in capture mode it becomes a new record; otherwise a waiting PIN
     * dialog checks its id. Intents without a tag are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Tag tag=null;

        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d("ELRILIX", "Pref onNewIntent: " + intent.getAction());

        if (tag==null) return;

        // capturing a new tag
            if  (nfcstate==NFC_CAPTURE_ID)
            {
                // Capture is one-shot: reset before handling, so a second tag is not captured.
                nfcstate=NFC_NO_READ;
                // close fragment and fix returned NFC GlobalUID

                nfcfragment=(NFCFragment)getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
                if (nfcfragment!=null)
                    if (nfcfragment.isVisible()) nfcfragment.dismissAllowingStateLoss();


                // This id is what records store and what isalreadyRecordedNFC compares.
                String globalNFCID = NFCUtil.getNFCGlobalID(tag,intent);

                // record tag (if different) and activate name
                if (!isalreadyRecordedNFC(globalNFCID)){

                    // add new nfcrecord and display it
                    NFCrecord nfcrecord = new NFCrecord(getResources().getString(R.string.fragment_nfc_unamed,globalNFCID),globalNFCID);
                    // The new record gets a default name built from its id and is appended, so it
                    // takes the next free slot.
                    NFCrecords.add(nfcrecord);
                    displayNFCRecordLayout();
                    // display OK message
                    Toast.makeText(this, getString(R.string.fragment_nfc_tag_read_ok), Toast.LENGTH_SHORT).show();
                    if (NFCrecords.size()==1)
                        // warn that only one tag is recorded
                        displayMessage(getResources().getString(R.string.operation_info),getResources().getString(R.string.fragment_nfc_warning_one),0);

                    // The list size equals the 1-based slot of the record just added; after a
                    // third record, editNFCTag(3) focuses slot 3.
                    editNFCTag(NFCrecords.size());
                } else
                        Toast.makeText(this, getString(R.string.fragment_nfc_tag_read_already), Toast.LENGTH_LONG).show();
                return;
            }



            // Outside capture mode a tag only matters while a PIN dialog from the NFC switch flow
            // exists; the read fragment shown for it is then closed.
            if ((pinDialogFragment!=null)){
                String globalNFCID = NFCUtil.getNFCGlobalID(tag,intent);
                pinDialogFragment.checkNFCidAndValidate(globalNFCID);
                if (nfcfragment!=null){
                    nfcfragment.dismiss();
                    nfcfragment=null;
                }
            }
    }

    /**
     * Linear scan by id; a match makes onNewIntent reject the tag with a toast, so the list holds
     * no duplicate ids.
     */
    private boolean isalreadyRecordedNFC(String globalNFCID) {

        for(int i=0;i<NFCrecords.size();i++){
             if (NFCrecords.get(i).getNFCid().equals(globalNFCID) )return  true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the ModelManager created in onCreate or onResume.
        modelManager.close();
  
    }
    
        
    @Override
    public void onLowMemory() {
        super.onLowMemory();
       
    }
    
    /**
     * Ringtone results set the path and show the picked title; other request codes, and ringtone
     * results without a URI, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
       
       Log.d("ELRILIX","onActivityResult resultCode="+resultCode+" data="+data+" requestCode="+requestCode);

        // A settings screen that sets no result comes back cancelled with no data, so the NFC
        // refresh for ACTIVATE_NFC is done in this early branch.
        if (data == null || resultCode !=Activity.RESULT_OK) {
        	
        	if (requestCode==ACTIVATE_NFC){
                hasnfc=NFCUtil.hasNFC(this);
                if (hasnfc) isnfcenabled=NFCUtil.isNFCEnabled(this);
            }
            return;
        }
        Uri uri =null;
        switch(requestCode){
               
              case SELECT_RINGTONE_AUTH:
                  Log.d("ELRILIX","Ringtone Picker Returned");
                  uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                  // A null URI leaves the previous path and label unchanged.
                  if (uri != null) {
                      authRingTonePath=uri.toString();
                      Log.d("ELRILIX","Ringtone Picker URI="+authRingTonePath);
                      Ringtone ringtone = RingtoneManager.getRingtone(this,  uri);
                      String title = ringtone.getTitle(this);
                      Log.d("ELRILIX", "Ringtone Picker Title="+title);
                      if (title.length()>49) title= title.subSequence(0,48)+"...";
                      pref_auth_ringtone_field.setText(title);
                  }
            	   break;

            case SELECT_RINGTONE_IAM:
                Log.d("ELRILIX","Ringtone Picker Returned");
                uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    iamRingTonePath=uri.toString();
                    Log.d("ELRILIX","Ringtone Picker URI="+iamRingTonePath);
                    Ringtone ringtone = RingtoneManager.getRingtone(this,  uri);
                    String title = ringtone.getTitle(this);
                    Log.d("ELRILIX", "Ringtone Picker Title="+title);
                    if (title.length()>49) title= title.subSequence(0,48)+"...";
                    pref_iam_ringtone_field.setText(title);
                }
                break;

        }
        
}



    /**
     * Performs the action behind the follow-up code a dialog of this screen sends when it closes;
     * 10 and 30 end a dialog with no action, and unknown codes are only logged.
     */
    private class DisplayMessageDialogDismissHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Log.d("ELRILIX", "handleMessage received msg.what="+msg.what);


            switch (msg.what){
                case 10:

                    break;

                // Opening settings under ACTIVATE_NFC lets onActivityResult re-read the NFC state
                // on return.
                case 38:
                    // open the NFC settings to activate NFC
                    try {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), ACTIVATE_NFC);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;

                case 48:
                    // pin identification : activating or desactivating nfc switch
                    Log.d("ELRILIX", "Dialog closed with  MSG_PIN_CHAINED_WITH_NFC");
                    Log.d("ELRILIX", "Dialog closed with  MSG_PIN_CHAINED_WITH_NFC real action is ="+msg.arg1);
                    // The PIN dialog passes itself in msg.obj; it is kept so onNewIntent can hand
                    // it the next tag, and a stealth read fragment is shown for the scan.
                    pinDialogFragment=(PinDialogFragment)msg.obj;
                    nfcfragment=(NFCFragment)getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
                    nfcfragment = NFCFragment.newInstance(getDialogDismissHandler());
                    nfcfragment.setStealthMode(true);
                    nfcfragment.show(getSupportFragmentManager(), NFCFragment.TAG);

                    break;

                case 25:{
                    // Follow-ups 25 and 26 come from the cleanup rows.
                    modelManager.deleteEventsOlderThanOneMonth();
                }
                break;

                case 26:{
                    modelManager.deleteEventsOlderThanOneWeek();
                }
                break;

                case 27:{
                    // Clears accounts and events, then stores firstTime as true again.
                    modelManager.deleteAllAccounts();
                    modelManager.deleteAllEvents();
                    // reset the first launch flag too
                    SharedPreferences sp=getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Activity.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putBoolean("firstTime",true);
                    editor.commit();


                }
                break;

                // Second step of the PIN change: after the warning, the current PIN is asked, and
                // success continues at 29.
                case 28:
                {
                    // ask the current pin before changing the master pin
                    PinDialogFragment pindialog = PinDialogFragment.newInstance(getDialogDismissHandler(), PinDialogFragment.PIN_ASK_PIN,
                            getString(R.string.pin_required), 10, 29, PrefActivity.this);
                    pindialog.setAuthenticatorContext(authenticatorContext);
                    pindialog.setContext(getBaseContext());
                    pindialog.show(getFragmentManager(), MessageDialogFragment.TAG);

                }
                break;

                case 29:
                {
                    // Third step: the new master PIN is created; its follow-up 30 has no action.
                    PinDialogFragment pindialog = PinDialogFragment.newInstance(getDialogDismissHandler(), PinDialogFragment.PIN_MASTER_CREATE_PIN,
                            getString(R.string.pin_initialization), 10, 30, PrefActivity.this);
                    pindialog.setAuthenticatorContext(authenticatorContext);
                    pindialog.setContext(getBaseContext());
                    pindialog.show(getFragmentManager(), MessageDialogFragment.TAG);
                }
                break;


                case 30:
                    break;

                case 40:
                    // Follow-ups of the two NFC switch PIN dialogs; setNFCSwitch applies the state
                    // on the UI thread.
                    setNFCSwitch(false);
                    break;

                case 41:
                    // change switch with uithread
                    setNFCSwitch(true);
                    break;

                case 42:
                    // 42 to 44 are the confirmations from deleteNFCTag for index 0 to 2; removal
                    // shifts later records down one slot, and handleDeleteNFC redraws them.
                    NFCrecords.remove(0);
                    handleDeleteNFC();
                    break;

                case 43:
                    NFCrecords.remove(1);
                    handleDeleteNFC();
                    break;

                case 44:
                    NFCrecords.remove(2);
                    handleDeleteNFC();
                    break;

                default:
                    // do nothing
                    Log.d("ELRILIX", "DisplayMessageDialogDismissHandler dissmiss fragment OK value="+msg.what);
                    break;
            }

        }

    }

    private void handleDeleteNFC() {
        // Runs on the UI thread: warns when one or no tag remains, then redraws the slots.
        runOnUiThread(new Runnable() {
            public void run() {
                if (NFCrecords.size()==1)
                    displayMessage(getResources().getString(R.string.operation_info),getResources().getString(R.string.fragment_nfc_warning_one),0);
                if (NFCrecords.size()==0)
                    displayMessage(getResources().getString(R.string.operation_info),getResources().getString(R.string.fragment_nfc_warning_nomore_activated),0);
                displayNFCRecordLayout();
            }
        });
    }


    // displays a message dialog on the UI thread
    public void displayMessage(final String title, final String message,final int action)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // Follow-up 11 has no case in the dismiss handler, so closing this message only
                // logs.
                MessageDialogFragment.newInstance(getDialogDismissHandler(),R.mipmap.ic_info_grey600_24dp,title,message,null,null,action,11).show(getFragmentManager(),MessageDialogFragment.TAG);
            }
        });
    }





    private void setNFCSwitch(final boolean status) {
        // Sets the flag before changing the switch so its listener accepts this change once, then
        // redraws the slots and ends the pending PIN flow.
        runOnUiThread(new Runnable() {
            public void run() {
                pref_nfc_switch_pin_validated=true;
                pref_nfc_switch.setChecked(status);
                displayNFCRecordLayout();
                pinDialogFragment=null;
            }
        });
    }

    
    
    /**
     * Created lazily; a Handler binds to the looper of the calling thread, and the calls in this
     * class come from UI callbacks.
     */
    public Handler getDialogDismissHandler() {
        if (displayMessageDialogDismissHandler == null) {
            displayMessageDialogDismissHandler = new DisplayMessageDialogDismissHandler();
        }
        return displayMessageDialogDismissHandler;
    }


    private void editNFCTag(int tagnumber){

        // tagnumber is 1-based; values outside 1 to 3 are ignored.
        int pos=tagnumber-1;
        if (pos<0 || pos>2) return;
        Log.d("ELRILIX", "editNFCTag pos="+pos);
        switch (pos){

         case 0:
                nfc_tag_name1.requestFocus();
                Utils.showDirectSoftInput(this,nfc_tag_name1);
                keyboardopened=true;
                break;
         case 1:
                nfc_tag_name2.requestFocus();
                Utils.showDirectSoftInput(this,nfc_tag_name2);
                keyboardopened=true;
                break;

         case 2:
                nfc_tag_name3.requestFocus();
                Utils.showDirectSoftInput(this,nfc_tag_name3);
               keyboardopened=true;
                break;
        }


    }

    private void editEndNFCTag(int tagnumber){


        int pos=tagnumber-1;
        if (pos<0 || pos>2) return;
        Log.d("ELRILIX", "editEndNFCTag pos="+pos);
        // Moves focus to the NFC row and hides the keyboard, then copies the edited text into the
        // record, so the name is kept before savePref runs.
        pref_change_nfc_layout.requestFocus();

        Utils.hideDirectSoftInputFrom(this,nfc_tag_name1);
        keyboardopened=false;


        switch (pos){

          case 0:
               NFCrecords.get(0).setName(nfc_tag_name1.getText().toString());
               break;
          case 1:
              NFCrecords.get(1).setName(nfc_tag_name2.getText().toString());
               break;

          case 2:
              NFCrecords.get(2).setName(nfc_tag_name3.getText().toString());
               break;
       }


    }


     /**
      * Copies the current edited name into the record first so the confirmation text shows it; the
      * dialog's follow-up 42, 43 or 44 makes the handler remove index 0, 1 or 2.
      */
     private void deleteNFCTag(int tagnumber){
        // confirmation: are you sure
         int pos=tagnumber-1;

         if (pos<0 || pos>2) return;
        // ask and make setting changed;
         NFCrecord nfcrecord = NFCrecords.get(pos);
         int msg=11;
         switch (pos){
             case 0: msg= 42;
                 NFCrecords.get(0).setName(nfc_tag_name1.getText().toString());
                   break;
             case 1: msg= 43;
                   NFCrecords.get(1).setName(nfc_tag_name2.getText().toString());
                 break;
             case 2: msg= 44;
                   NFCrecords.get(2).setName(nfc_tag_name3.getText().toString());
                 break;

         }



       String warningmessage = getResources().getString(R.string.fragment_nfc_warning_delete,nfcrecord.getName());
       int pictureid= R.mipmap.ic_info_grey600_24dp;
       String title = getResources().getString(R.string.operation_info);
       MessageDialogFragment.newInstance(getDialogDismissHandler(),pictureid,title,warningmessage,null,null,10,msg ).show(getFragmentManager(), MessageDialogFragment.TAG);

    }

}
