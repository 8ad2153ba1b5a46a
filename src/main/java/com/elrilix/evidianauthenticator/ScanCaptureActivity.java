/*
 * Hosts the QR scanning screen by handing the layout's decorated scanner view to a zxing-embedded
 * CaptureManager. The manager reads its scan settings from the launching intent and receives each
 * lifecycle callback from this activity. The toolbar's up arrow cancels the scan and shows a
 * toast. The logo image leaves scanning for the welcome screen and finishes this activity, and key
 * presses reach the scanner view before default handling.
 */
package com.elrilix.evidianauthenticator;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * This activity ask for scanning a qr code
 *
 */
public class ScanCaptureActivity extends AppCompatActivity {

    // content container
    private Toolbar mToolbar;
    /**
     * Scanner view from the layout; it also gets first chance at key events in onKeyDown.
     */
    private DecoratedBarcodeView barcodeScannerView;
    private TextView title;
    ImageView start_authenticator;

    // logic
    private CaptureManager capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar and activity titles are both cleared, so no title text appears in the action
        // bar.
        mToolbar.setTitle("");
        setTitle("");
        title =  (TextView) findViewById(R.id.capture_title);

        start_authenticator = (ImageView) findViewById(R.id.start_authenticator);

        // Must come before getSupportActionBar below, which returns the action bar installed here.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // color status bar
        if(Utils.hasMarshmallow()) {
            // getColor with a theme argument exists only from API 23; the older overload serves
            // Lollipop, the first level with setStatusBarColor, and picks a different colour
            // resource.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccentDark_light,getTheme()));
        }else if(Utils.hasLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_light));
        }

        start_authenticator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent welcomeIntent = new Intent(ScanCaptureActivity.this, WelcomeActivity.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("ELRILIX", "startactivity this="+this);
                    // The scene transition bundle is passed only on Lollipop and later; both
                    // branches finish this activity, so back does not return to the scanner.
                    startActivity(welcomeIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(ScanCaptureActivity.this).toBundle());
                    ScanCaptureActivity.this.finish();
                } else {
                    startActivity(welcomeIntent);
                    ScanCaptureActivity.this.finish();
                }
            }
        });

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setStatusText("");

        // initializeFromIntent applies the scan options carried by the launching intent and
        // restores state from savedInstanceState; it must run before decode starts scanning.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle call is forwarded so the manager can resume and pause the camera and
        // release it on destroy.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like back, which leaves the scan without a result, and the cancellation is
        // reported in a toast.
        onBackPressed();
        Toast.makeText(this, R.string.action_cancelled, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles the key first and returns true if it consumed it; otherwise
        // default activity handling applies.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
