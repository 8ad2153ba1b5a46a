/*
 * Drives a form that creates or edits a one-time-password account. onCreate builds the views, then
 * either loads a stored account by ID (edit mode) or prefills the form from an otpauth URI passed
 * as an extra, and otherwise leaves it blank. updateField copies an account into the form and
 * keeps it in incommingAccount. The OK button checks the Base32String secret and the mandatory
 * fields, then createOrEditKey writes the form back into that account (or a new one), inserts or
 * updates it through ModelManager and logs an Event. The mode field, set only by switchToEditMode,
 * decides insert versus update, and while the activity is resumed NFC foreground dispatch routes
 * tags back into it through onNewIntent.
 */
package com.elrilix.evidianauthenticator;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrilix.evidianauthenticator.exception.DeviceUncompatibilityException;
import com.elrilix.evidianauthenticator.exception.InternalErrorException;
import com.elrilix.evidianauthenticator.fingerprint.FingerprintChecker;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.fragments.PinDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.models.db.Event;
import com.elrilix.evidianauthenticator.nfc.NFCFragment;
import com.elrilix.evidianauthenticator.nfc.NFCUtil;
import com.elrilix.evidianauthenticator.oath.Base32String;
import com.elrilix.evidianauthenticator.oath.OathIssuerIcons;
import com.elrilix.evidianauthenticator.oath.OathUtil;

public class AddOTPKeyActivity extends AppCompatActivity
{

	/**
	 * Values of mode: NEW_KEY is the default and EDIT_KEY is set only by switchToEditMode.
	 */
	private static int NEW_KEY=1;
	private static int EDIT_KEY=2;

	private ModelManager modelManager=null;
	private AuthenticatorContext authenticatorContext=null;

	private FingerprintChecker fingerprintChecker = null;

	/**
	 * Device capabilities found in onCreate: hardfinger comes from the system checker on API 23
	 * and up, samsungfinger from the protection checker, and isnfcenabled is read only when hasnfc
	 * is true.
	 */
	private boolean hardfinger=false;
	private boolean samsungfinger=false;
	private boolean hasnfc=false;
	private boolean isnfcenabled=false;
	private Toolbar mToolbar;
	private NfcAdapter nfcAdapter;
	private NFCFragment nfcfragment=null;

	PinDialogFragment pinDialogFragment=null;

	private TextView title=null;

	private ArrayAdapter issuerlistadapter=null;
    private OathIssuerIcons oathIssuerIcons=OathIssuerIcons.getInstance();

	AutoCompleteTextView otp_key_issuer = null;
	EditText otp_key_username = null;
	EditText otp_key_value = null;

	Button btn_ok_otp=null;
	/**
	 * Issuer catalogue ID stored with the account, where -1 means no known issuer. updateLogo sets
	 * it on a match and a tap on the logo resets it to -1.
	 */
	private int issuerid=-1;
	ImageView issuer_logo=null;
	ImageView issuer_url_open=null;
	/**
	 * Account handed over by updateField, either parsed from a URI or loaded for editing. It is
	 * null on a blank new form, and then createOrEditKey makes a new Account.
	 */
	private Account incommingAccount=null;
	AppCompatSpinner otp_key_mode_spinner=null;

	private int mode=NEW_KEY;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initActivityTransitions();

		setContentView(R.layout.manual_add_key_layout);

		Log.d("ELRILIX","onCreate AddOTPKeyActivity savedInstance="+savedInstanceState);

		title=(TextView)findViewById(R.id.add_key_title);
		mToolbar = (Toolbar)findViewById(R.id.toolbar);

		// Created before the context check, so onDestroy has a manager to close even when onCreate
		// finishes early.
		if( modelManager==null )
		{
			modelManager=new ModelManager(this);
		}

		try
		{
            authenticatorContext=AuthenticatorContext.getInstance(getBaseContext(),modelManager);
		}
		catch (InternalErrorException e)
		{
			e.printStackTrace();
		}
		catch (DeviceUncompatibilityException e)
		{
			e.printStackTrace();
		}
		// Both exceptions are only printed and leave the context null, so the activity closes
		// instead of running without it.
		if( authenticatorContext==null )
		{
			finish();
			return;
		}

		authenticatorContext.getProtectionChecker().onStart(this);

		hardfinger=false;
		// Fingerprint support is probed only on API 23 and above, and any failure in the checker
		// just leaves hardfinger false.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			try
			{
				fingerprintChecker = new FingerprintChecker(getBaseContext());
				hardfinger=fingerprintChecker.isSystemFingerPrintSupported(this);
			}
			catch (Exception e)
			{
				Log.d("ELRILIX","Impossible to initalize fingerprintchecker, because bad version or unsupported");
				hardfinger=false;
			}
		}

		samsungfinger=authenticatorContext.getProtectionChecker().isFingerprintSupported();

		hasnfc=NFCUtil.hasNFC(this);
		if( hasnfc==true )
		{
			initNFC();
			isnfcenabled=NFCUtil.isNFCEnabled(this);
		}

		// The two-argument getColor needs API 23, so Lollipop devices use the older form with a
		// different color.
		if (Utils.hasMarshmallow())
		{
			getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentDark_light,getTheme()));
		}
		else if (Utils.hasLollipop())
		{
			getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_light));
		}

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("");

		btn_ok_otp=(Button)findViewById(R.id.btn_ok_otp);
		otp_key_issuer=(AutoCompleteTextView)findViewById(R.id.otp_key_issuer);
		otp_key_username=(EditText)findViewById(R.id.otp_key_username);
		otp_key_value=(EditText)findViewById(R.id.otp_key_value);
		otp_key_mode_spinner=(AppCompatSpinner)findViewById(R.id.otp_key_mode_spinner);

		issuer_logo=(ImageView)findViewById(R.id.issuer_logo);
		issuer_url_open=(ImageView)findViewById(R.id.issuer_url_open);
		// Stays hidden until updateLogo finds an issuer with a non-empty URL.
		issuer_url_open.setVisibility(View.GONE);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.OTP_KEY_TYPE,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		otp_key_mode_spinner.setAdapter(adapter);
		// Spinner position 0 matches TOTP accounts and position 1 matches HOTP, as used in
		// updateField and createOrEditKey.
		otp_key_mode_spinner.setSelection(0);

		issuerlistadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, oathIssuerIcons.issuerListName);
		otp_key_issuer.setAdapter(issuerlistadapter);

		updateListener();

		Log.d("ELRILIX","AddOTPKeyActivity oncreate");

		Intent intent=getIntent();
		if( intent!=null )
		{
			// An account ID other than -1 takes priority, so edit mode ignores any otpauth extra.
			// A URI that fails to parse only shows a toast and leaves the form open for manual
			// entry.
			String uri=intent.getStringExtra("AUTHENTICATOR.EXTRA_OTPAUTH_URL");
			long accountID=intent.getLongExtra("AUTHENTICATOR.EXTRA_OTPAUTH_ACCOUNTID",-1);
			if( accountID!=-1 )
			{
				switchToEditMode(accountID);
			}
			else
			{
				Log.d("ELRILIX","AddOTPKeyActivity add EXTRA_OTPAUTH_URL");
				if( uri!=null && !uri.equals("") )
				{
					Uri oathuri = Uri.parse(uri);
					Account account=OathUtil.oathParseSecret(oathuri);
					if( account==null )
					{
						Toast.makeText(this, R.string.otp_code_error_bad_qrcode, Toast.LENGTH_LONG).show();
						Log.d("ELRILIX","AddOTPKeyActivity account=null");
					}
					else
					{
						updateField(account);
					}
				}
			}
		}
	}

	private void switchToEditMode(long mID)
	{
		mode=EDIT_KEY;

		// Uses a short-lived ModelManager that is closed right after the read, separate from the
		// field instance used for saving.
		ModelManager modelManager=new ModelManager(this);
		Account account=modelManager.getAccountByID(mID);
		modelManager.close();
		// An ID with no stored account closes the screen, using the return transition on Lollipop
		// and up.
		if( account==null )
		{
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
			{
				supportFinishAfterTransition();
			}
			else
			{
				finish();
			}
			return;
		}

		updateField(account);

		title.setText(getString(R.string.edit_otp_key));

	}

	/**
	 * Copies only non-empty values into the form, so missing parts of an incoming account leave
	 * those fields for the user to fill. The account is kept so OK saves the same object, with the
	 * parts the form does not show (an otpauth counter and digits).
	 */
	private void updateField(Account account)
	{
		if( account.issuer!=null && !account.issuer.equals("") )
		{
			otp_key_issuer.setText(account.issuer);
			updateLogo();
		}

		if( account.mUserID!=null && !account.mUserID.equals("") )
		{
			otp_key_username.setText(account.mUserID);
		}
		if( account.secret!=null && !account.secret.equals("") )
		{
			otp_key_value.setText(account.secret);
			// A prefilled secret is hidden, so URI imports and edits keep the stored key. It is
			// still validated and saved from this field on OK.
			otp_key_value.setVisibility(View.GONE);
		}
		// HOTP and TOTP fix the spinner to their matching position and lock it. Any other type
		// leaves it at the default and editable.
		if( account.type==Account.AUTHTYPE_HOTP)
		{
			otp_key_mode_spinner.setSelection(1);
			otp_key_mode_spinner.setEnabled(false);
		}
		if( account.type==Account.AUTHTYPE_TOTP)
		{
			otp_key_mode_spinner.setSelection(0);
			otp_key_mode_spinner.setEnabled(false);
		}
		incommingAccount=account;
	}

	private void updateLogo()
	{
        // Looks up the issuer by the current text. With no match, the logo, the link icon and
        // issuerid all keep their previous values.
        OathIssuerIcons.OathIssuer oathIssuer=oathIssuerIcons.findIssuer(otp_key_issuer.getText().toString());
        if( oathIssuer!=null )
		{
			if( issuer_logo!=null && oathIssuer.imageid!=-1 )
			{
				issuer_logo.setImageResource(oathIssuer.imageid);
			}
			if( oathIssuer.url!=null && !oathIssuer.url.equals("") )
			{
				issuer_url_open.setVisibility(View.VISIBLE);
			}
			else
			{
				issuer_url_open.setVisibility(View.GONE);
			}
			issuerid=oathIssuer.id;
		}
	}


	private void updateListener()
	{
		// updateLogo runs only when a suggestion is picked from the dropdown, not on free typing,
		// so a typed issuer leaves issuerid as it was.
		otp_key_issuer.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				updateLogo();
			}
		});

		issuer_logo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the logo detaches the account from the matched issuer by showing the
				// generic icon and setting issuerid to -1.
				issuer_logo.setImageResource(R.mipmap.oath);
				issuerid=-1;
			}
		});
		issuer_url_open.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				OathIssuerIcons.OathIssuer oathIssuer=oathIssuerIcons.findIssuer(otp_key_issuer.getText().toString());
				if( oathIssuer!=null && oathIssuer.url!=null && !oathIssuer.url.equals("") )
				{
					String url=oathIssuer.url;
					if( url.startsWith("http://") || url.startsWith("https://") )
					{
						// Do nothing
					}
					else
					{
						url="http://"+url;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);

				}
			}
		});

		otp_key_value.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Runs validation on every non-empty edit, so errors appear as the user types.
				if( s.length()!=0)
				{
					// Validate the key
					validateKey();
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		btn_ok_otp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The key is checked first, and either failure returns with the screen still open
				// and the error shown on the field.
				if( !validateKey() )
				{
					return;
				}

				if( !validateFields() )
				{
					return;
				}

				// Both modes pass incommingAccount, and createOrEditKey reads mode to choose
				// between insert and update.
				if( mode==NEW_KEY )
				{
					createOrEditKey(incommingAccount);
				}
				else if( mode==EDIT_KEY )
				{
					createOrEditKey(incommingAccount);
				}

				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
				{
					supportFinishAfterTransition();
				}
				else
				{
					finish();
				}

			}
		});

		otp_key_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, View view, int position, long id)
			{
				// Recolours the selected item's view, and any error, such as no child view yet, is
				// swallowed.
				try
				{
					((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.deeppurple900));
				}
				catch( Exception e )
				{
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
	}

	@Override
	public void setSupportActionBar(Toolbar toolbar)
	{
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public ActionBar getSupportActionBar()
	{
		return getDelegate().getSupportActionBar();
	}

	private void initActivityTransitions()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Slide transition = new Slide();
			// The status bar background is excluded so it does not slide with the content.
			transition.excludeTarget(android.R.id.statusBarBackground,true);

			getWindow().setEnterTransition(transition);
			getWindow().setReturnTransition(transition);
		}
	}


	private void initNFC()
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.d("ELRILIX","AddOTPKeyActivity onresume");

		if( modelManager==null )
		{
			modelManager=new ModelManager(this);
		}

		// nfcAdapter is set only when the device has NFC. Dispatch sends tag, tech and NDEF
		// discoveries to a PendingIntent for this same class with SINGLE_TOP, so the running
		// instance receives them in onNewIntent instead of a new one starting.
		if (nfcAdapter != null)
		{
			IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

			IntentFilter[] ndefExchangeFilters = new IntentFilter[] { tech, tag, ndef };

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

			nfcAdapter.enableForegroundDispatch(this, pendingIntent, ndefExchangeFilters, null);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Log.d("ELRILIX","AddOTPKeyActivity onpause");

		if( nfcAdapter!=null)
		{
			// Foreground dispatch is turned off whenever the activity leaves the foreground and
			// turned back on in onResume.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String action=intent.getAction();
		Log.d("ELRILIX","AddOTPKeyActivity onNewIntent: " + action);

		// A tag only dismisses the NFC fragment, and only when it is showing.
		if( tag!=null )
		{
			nfcfragment=(NFCFragment)getSupportFragmentManager().findFragmentByTag(NFCFragment.TAG);
			if(nfcfragment!=null && nfcfragment.isVisible())
			{
				nfcfragment.dismissAllowingStateLoss();
			}
		}
		else if( tag!=null && pinDialogFragment!=null )
		{
			String nfcglobalid=NFCUtil.getNFCGlobalID(tag,intent);
			pinDialogFragment.checkNFCidAndValidate(nfcglobalid);
			if(nfcfragment!=null )
			{
				nfcfragment.dismiss();
				nfcfragment=null;
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		modelManager.close();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			Log.d("ELRILIX","AddOTPKeyActivity Home clicked");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				supportFinishAfterTransition();
			}
			else
			{
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean validateKey()
	{
		String userEnteredKey = otp_key_value.getText().toString();
		try
		{
			// The secret must decode without an exception and give at least 10 bytes. The field's
			// error text shows which check failed and is cleared on success.
			byte[] secretBytes = Base32String.decode(userEnteredKey);
			if( secretBytes.length<10 )
			{
				otp_key_value.setError(getString(R.string.otp_key_too_short));
				return false;
			}
		}
		catch (Base32String.DecodingException e)
		{
			otp_key_value.setError(getString(R.string.otp_key_bad_character));
			return false;
		}

		otp_key_value.setError(null);
		return true;
	}

	private boolean validateFields()
	{
		// The issuer is checked before the user name, so each click flags only the first empty
		// field.
		if( otp_key_issuer.getText()==null || otp_key_issuer.getText().toString().equals("") )
		{
			otp_key_issuer.setError(getString(R.string.otp_key_mandatory));
			return false;
		}
		otp_key_issuer.setError(null);
		if( otp_key_username.getText()==null || otp_key_username.getText().toString().equals("") )
		{
			otp_key_username.setError(getString(R.string.otp_key_mandatory));
			return false;
		}
		else
		{
			otp_key_username.setError(null);
		}
		return true;
	}

	private void createOrEditKey(Account account)
	{
        if( modelManager==null )
        {
            modelManager=new ModelManager(this);
        }

		// In edit mode account is the loaded one, so a null here only comes from a new key with no
		// URI.
		if( account==null && mode==NEW_KEY)
		{
			account=new Account();
		}

		Event mevent=new Event();

		// Both kinds of quote are stripped after trimming, so my "work" mail becomes my work mail;
		// the user name gets the same treatment.
		account.issuer=otp_key_issuer.getText().toString().trim();
		account.issuer=account.issuer.replace("\"","");
		account.issuer=account.issuer.replace("\'","");
		// The issuer doubles as the server name and the user name as the account name, and the
		// event copies both.
		account.serverName=account.issuer;
		account.issuerid=issuerid;

		account.mUserID=otp_key_username.getText().toString().trim();
		account.mUserID=account.mUserID.replace("\"","");
		account.mUserID=account.mUserID.replace("\'","");

		// The secret is only trimmed, with no quote stripping.
		account.secret=otp_key_value.getText().toString().trim();

		mevent.type=Event.TYPE_AUTH;

		// TOTP is the default. Spinner position 1 switches to HOTP and tags the event with authtype
		// ENROLHOTP.
		account.type=Account.AUTHTYPE_TOTP;
		account.accountName=account.mUserID;

		if( otp_key_mode_spinner.getSelectedItemPosition()==1)
		{
			account.type=Account.AUTHTYPE_HOTP;
			mevent.authtype=Event.ENROLHOTP;
		}

		// mode chooses between insert and update, and in both cases the event comment names the
		// user.
		if( mode==NEW_KEY )
		{
			modelManager.insertAccount(account);
			mevent.comment=getString(R.string.otp_key_manual_insert_comment,account.mUserID);
		}
		else
		{
			modelManager.updateAccount(account);
			mevent.comment=getString(R.string.otp_key_manual_edit_comment,account.mUserID);
		}

		// The event is recorded as a success once the insert or update call returns.
		mevent.issuccess=true;
		mevent.accountName=account.accountName;
		mevent.serverName=account.serverName;

		modelManager.insertEvent(mevent);

	}
}
