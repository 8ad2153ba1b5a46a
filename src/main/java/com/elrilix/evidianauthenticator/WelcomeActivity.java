/*
 * Shows a three-page introduction in a ViewPager, then opens AuthenticatorActivity and records in
 * shared preferences that the introduction was seen; later launches go straight there. The adapter
 * inflates each page and stores that page's views in the activity's fields. The page change
 * listener replays that page's animations on those fields whenever a page is selected. The dots
 * row and the Next/Start and Skip buttons are refreshed from the selected position, and both
 * buttons end in launchHomeScreen.
 */
package com.elrilix.evidianauthenticator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WelcomeActivity extends AppCompatActivity {

	private ViewPager viewPager;
	private MyViewPagerAdapter myViewPagerAdapter;
	private LinearLayout dotsLayout;
	/**
	 * Rebuilt on every page change by addBottomDots.
	 */
	private TextView[] dots;
	/**
	 * Layout ids in page order; its length is the page count used by the adapter, the dots and the
	 * Next button.
	 */
	private int[] layouts;
	private Button btnSkip, btnNext;
	/**
	 * These page views stay null until the adapter inflates their page; the listener animates them
	 * when their page is selected.
	 */
	View bar_scanner_logo = null;
	ImageView authenticator_logo1 = null;
	ImageView authenticator_logo2 = null;
	ImageView authenticator_logo3 = null;
	CardView slide3_card3 = null;
	CardView slide3_card2 = null;
	CardView slide3_card1 = null;


	//  viewpager change listener
	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			addBottomDots(position);

			// changing the next button text 'NEXT' / 'START'
			if (position == layouts.length - 1) {
				// last page. make button text to START
				btnNext.setText(getString(R.string.start));
				// Skip is hidden on the last page, where Next already reads Start and leads home.
				btnSkip.setVisibility(View.GONE);
			} else {
				// still pages are left
				btnNext.setText(getString(R.string.next));
				btnSkip.setVisibility(View.VISIBLE);
			}


			// Replays the entry animations of the selected page; the pager inflates the pages next
			// to the current one in advance, so the fields used here are already set.
			switch (position) {
				case 0:
					Animation anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in_and_scale);
					authenticator_logo1.startAnimation(anim1);
					// setFillAfter keeps each view at the animation's final state once it ends.
					anim1.setFillAfter(true);

					anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in_logo2);
					authenticator_logo2.startAnimation(anim1);
					anim1.setFillAfter(true);

					anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in_logo3);
					authenticator_logo3.startAnimation(anim1);
					anim1.setFillAfter(true);
					break;
				case 1:
					anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.rail);
					// The scanner logo of slide two gets a null check before animating; the other
					// slides' fields are used directly.
					if (bar_scanner_logo != null) {
						bar_scanner_logo.startAnimation(anim1);
						anim1.setFillAfter(true);
					}
					break;
				case 2:
					anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.anim_img1);
					slide3_card1.startAnimation(anim1);
					anim1.setFillAfter(true);
					anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.anim_img2);
					slide3_card2.startAnimation(anim1);
					anim1.setFillAfter(true);
					anim1 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.anim_img3);
					slide3_card3.startAnimation(anim1);
					anim1.setFillAfter(true);
					break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			// Returning users skip the introduction and go straight to the authenticator.
			if(!isFirstTimeLaunch()){
				launchHomeScreen();
				finish();
			}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			// Lets the layout draw behind the status bar, which changeStatusBarColor then makes
			// transparent.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		setContentView(R.layout.activity_welcome);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
		btnSkip = (Button) findViewById(R.id.btn_skip);
		btnNext = (Button) findViewById(R.id.btn_next);

		// layouts of all welcome sliders
		layouts = new int[]{
				R.layout.welcome_slide1,
				R.layout.welcome_slide2,
				R.layout.welcome_slide3};

		// adding bottom dots
		addBottomDots(0);

		// making notification bar transparent
		changeStatusBarColor();

		myViewPagerAdapter = new MyViewPagerAdapter();
		viewPager.setAdapter(myViewPagerAdapter);
		// The listener fires only on page changes; page 0 got its dots above and starts its
		// animations when the adapter inflates it.
		viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchHomeScreen();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checking for last page
				// if last page home screen will be launched
				int current = getItem(+1);
				if (current < layouts.length) {
					// move to next screen
					viewPager.setCurrentItem(current);
				} else {
					launchHomeScreen();
				}
			}
		});
	}

	private void addBottomDots(int currentPage) {
		// The whole dot row is rebuilt on each call, one bullet per page, coloured from both
		// colour arrays at the current page index; each array needs an entry for every page index.
		dots = new TextView[layouts.length];

		int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
		int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

		dotsLayout.removeAllViews();
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(35);
			dots[i].setTextColor(colorsInactive[currentPage]);
			dotsLayout.addView(dots[i]);
		}

		if (dots.length > 0)
			dots[currentPage].setTextColor(colorsActive[currentPage]);
	}

	private int getItem(int i) {
		// Offset from the current page; it may point past the last page, which the Next handler
		// checks.
		return viewPager.getCurrentItem() + i;
	}

	//  View pager adapter
	public class MyViewPagerAdapter extends PagerAdapter {
		private LayoutInflater layoutInflater;

		public MyViewPagerAdapter() {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(layouts[position], container, false);

			// Each page's views are stored in activity fields and animated as soon as the page is
			// inflated, so the first page animates without any selection event.
			switch(position)
			{
				case 0:
					authenticator_logo1 = (ImageView) view.findViewById(R.id.authenticator_logo1);
					authenticator_logo2 = (ImageView) view.findViewById(R.id.authenticator_logo2);
					authenticator_logo3 = (ImageView) view.findViewById(R.id.authenticator_logo3);
					Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in_and_scale);
					authenticator_logo1.startAnimation(anim);
					anim.setFillAfter(true);

					anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in_logo2);
					authenticator_logo2.startAnimation(anim);
					anim.setFillAfter(true);

					anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in_logo3);
					authenticator_logo3.startAnimation(anim);
					anim.setFillAfter(true);
					break;
				case 1:
					bar_scanner_logo = view.findViewById(R.id.bar_scanner_logo);
					anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.rail);
					bar_scanner_logo.startAnimation(anim);
					anim.setFillAfter(true);
					break;
				case 2:
					slide3_card1 = (CardView) view.findViewById(R.id.slide3_card1);
					slide3_card2 = (CardView) view.findViewById(R.id.slide3_card2);
					slide3_card3 = (CardView) view.findViewById(R.id.slide3_card3);

					anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.anim_img1);
					slide3_card1.startAnimation(anim);
					anim.setFillAfter(true);
					anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.anim_img2);
					slide3_card2.startAnimation(anim);
					anim.setFillAfter(true);
					anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.anim_img3);
					slide3_card3.startAnimation(anim);
					anim.setFillAfter(true);
					break;
			}

			// inflate was called with attachToRoot false, so the view is added here and removed
			// again in destroyItem.
			container.addView(view);

			return view;
		}

		@Override
		public int getCount() {
			return layouts.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page is keyed by its own view, which is what instantiateItem returns.
			return view == obj;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

	private void setFirstTimeLaunch(boolean isFirstTime) {
		// Uses the same preference file as SplashActivity's scan shortcut flag; a missing key
		// reads as true, so a fresh install sees the introduction.
		SharedPreferences preferences = getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("firstTime", isFirstTime);
		editor.commit();
	}

	private boolean isFirstTimeLaunch() {
		SharedPreferences preferences = getSharedPreferences(AuthenticatorActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
		return preferences.getBoolean("firstTime", true);
	}


	private void launchHomeScreen() {
		// The flag is cleared before leaving, so exiting through Skip or Start marks the
		// introduction as seen.
		setFirstTimeLaunch(false);
		startActivity(new Intent(WelcomeActivity.this, AuthenticatorActivity.class));
		finish();
	}

	/**
	 * Making notification bar transparent
	 */
	private void changeStatusBarColor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// setStatusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}
}
