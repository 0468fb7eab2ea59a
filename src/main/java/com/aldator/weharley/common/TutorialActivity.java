/*
 * Runs a three-page first-use flow. The user picks one of six option buttons, then a birth year
 * from a spinner, then a city through place autocomplete, and the collected values go to a
 * registration task. The activity owns a pager whose adapter builds one fragment per page and
 * tells each fragment which section to show through its arguments. Because the fragment class is
 * static, several values live in static fields that onCreate must set before any page view is
 * built: the pager, the places client, the autocomplete adapter, the chosen option and the title
 * view. In this code pages move forward through each page's Next button and back through the back
 * arrow or the back key.
 */
package com.aldator.weharley.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.PlacesAutoCompleteAdapter;
import com.aldator.weharley.common.domain.UserInfo;
import com.aldator.weharley.common.extras.CustomViewPager;
import com.aldator.weharley.common.tasks.RegisterUserInfoTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.GeoDataApi;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Hosts the tutorial pager and a places client, and registers itself for that client's connection
 * events, though it takes no action on any of them.
 */
public class TutorialActivity extends FragmentActivity implements
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {

	/**
	 * Built once in onCreate and attached to mViewPager, which asks it for the fragment of each
	 * position.
	 */
	private TutorialsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so the static TutorialFragment pages can move the pager from their Next buttons; it
	 * is assigned in onCreate before the adapter creates any page.
	 */
	public static CustomViewPager mViewPager;
	private PlacePicker.IntentBuilder builder;
	/**
	 * Static because the autocomplete click listener reads suggestions from it. It is replaced
	 * each time a city page view is built, so a tap resolves against the adapter of the most
	 * recently built city page.
	 */
	private static PlacesAutoCompleteAdapter mPlacesAdapter;
	public GeoDataApi places;
	/**
	 * Shared places client. It is built in onCreate, connected in onStart and disconnected in
	 * onStop, and the city page uses it both for suggestions and for place details.
	 */
	public static GoogleApiClient mGoogleApiClient;
	/**
	 * Option chosen on the first page. It is null until a button is tapped, and it is read again
	 * when the first page's view is rebuilt and when the city page's Next builds the user info.
	 */
	public static MomentState momentState;
	/**
	 * Mirrors the page last reported as selected; it is set by the page change listener.
	 */
	public static TutorialState tutorialState;
	/**
	 * Static so the first page can set the title itself on its first display, when the page change
	 * listener has not run yet.
	 */
	public static TextView tutorial_title;
	private ImageView iv_arrow_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is made full screen before the content view is set and the layout is
		// inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The client registers this activity for connection events and only gains the geo data and
		// place detection APIs; it does not connect until onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		setContentView(R.layout.activity_tutorial);

		tutorial_title = (TextView) findViewById(R.id.tutorial_title);
		iv_arrow_back = (ImageView) findViewById(R.id.iv_arrow_back);
		// Steps one page back from page 1 or 2. On page 0 the click does nothing, and
		// onPageSelected hides the arrow there once that page has been reported.
		iv_arrow_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mViewPager.getCurrentItem()) {
				case 1:
					mViewPager
							.setCurrentItem(mViewPager.getCurrentItem() - 1);
					break;
				case 2:
					mViewPager
							.setCurrentItem(mViewPager.getCurrentItem() - 1);
					break;
				}
			}
		});
		// Create the adapter that will return a fragment for each of the three
		// primary sections of the activity.
		mSectionsPagerAdapter = new TutorialsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		// The adapter must be set before the page change listener is added below. The listener
		// fields and the static pager must also exist before any fragment view reads them.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Pages are changed in this class by setCurrentItem calls from Next, the back arrow and
		// the back key.
		mViewPager.setPagingEnabled(false);
		// Updates the state, the back arrow and the title for positions 0 to 2. The listener is
		// added after setAdapter, and a pager does not report its first page as selected, so page
		// 0's title on first display comes from its fragment instead.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					tutorialState = TutorialState.MOMENT;
					iv_arrow_back.setVisibility(View.GONE);
					tutorial_title.setText(getString(R.string.welcome_moment));
					break;
				case 1:
					tutorialState = TutorialState.BIRTHDAY;
					iv_arrow_back.setVisibility(View.VISIBLE);
					tutorial_title.setText(getString(R.string.welcome_pregnant));
					break;
				case 2:
					tutorialState = TutorialState.CITY;
					iv_arrow_back.setVisibility(View.VISIBLE);
					tutorial_title.setText(getString(R.string.welcome_city));
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connects each time the activity starts, paired with the disconnect in onStop, so the
		// client is asked to stay connected only while the activity is started.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * Connection suspension, failure and success all go unhandled, so no page waits on the
	 * client's connection state before using it.
	 */
	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
	}

	/**
	 * Back goes to the previous page, and only on page 0 does the default handling close the
	 * activity. For example, from the city page (position 2) two presses reach page 0 and a third
	 * press falls through to super.
	 */
	@Override
	public void onBackPressed() {
		if (mViewPager.getCurrentItem() != 0) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Build.VERSION.SDK holds the API level as a string, hence the parse. Above level 5, the
		// first back key event (repeat count 0) is routed to onBackPressed and consumed. Held-key
		// repeats and all other keys go to the default handling.
		if (Integer.parseInt(Build.VERSION.SDK) > 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Creates one TutorialFragment per position. FragmentPagerAdapter keeps the fragments it
	 * creates in the fragment manager, so getItem runs once per position and later visits only
	 * rebuild the fragment's view.
	 */
	public class TutorialsPagerAdapter extends FragmentPagerAdapter {

		public TutorialsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a TutorialFragment (defined as a static inner class
			// below).
			Fragment fragment = new TutorialFragment();
			Bundle args = new Bundle();
			// Section numbers are one-based. Position 0 becomes section 1 (options), 1 becomes 2
			// (birth year) and 2 becomes 3 (city), matching the cases in onCreateView.
			args.putInt(TutorialFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The count of 3 must stay in step with the three sections in onCreateView and the three
		 * positions handled in onPageSelected.
		 */
		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}
	}

	/**
	 * One page of the flow. onCreateView shows only the widgets of its own section and wires its
	 * Next button, while values picked on different pages meet in static fields.
	 */
	public static class TutorialFragment extends Fragment {

		/**
		 * Argument key holding the one-based section number set by the pager adapter.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * Backend preferences, read by the city page's Next for the user token.
		 */
		SharedPreferences prefs;
		// Static, as the city page that sends the year is another instance than the year page.
		private static int selectedBirthday;
		private Spinner spinner;
		private TextView next;
		private AutoCompleteTextView myLocation;
		private LinearLayout tutorial_buttons;
		private LinearLayout tutorial_buttons2;
		private LinearLayout tutorial_option_vrod_button;
		private LinearLayout tutorial_option_xr_button;
		private LinearLayout tutorial_option_sportster_button;
		private LinearLayout tutorial_option_softail_button;
		private LinearLayout tutorial_option_dyna_button;
		private LinearLayout tutorial_option_touring_button;
		private PlacePicker.IntentBuilder builder;
		/**
		 * Details of the chosen city, filled by mUpdatePlaceDetailsCallback and sent by the city
		 * page's Next. State and country stay null if geocoding has never produced a match.
		 */
		private String selectedCity;
		private String selectedCountry;
		private String selectedState;
		private String selectedCityPlaceId;
		private String formattedPlace;
		/**
		 * Field text at the moment a place was resolved; the text watcher compares the current
		 * text against it to tell whether the user has edited the choice.
		 */
		private String placeToString;

		/**
		 * Both corners are the same point, so the bounds handed to the autocomplete adapter cover
		 * a single location rather than an area.
		 */
		LatLngBounds bounds = new LatLngBounds(new LatLng(-23.551163,
				-46.63456), new LatLng(-23.551163, -46.63456));
		/**
		 * On a suggestion tap, reads that suggestion's place id from the shared adapter and
		 * requests full details from the places client. The answer arrives later in
		 * mUpdatePlaceDetailsCallback, so nothing is recorded at tap time.
		 */
		private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				final PlacesAutoCompleteAdapter.PlaceAutocomplete item = mPlacesAdapter
						.getItem(position);
				final String placeId = String.valueOf(item.placeId);

				PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
						.getPlaceById(mGoogleApiClient, placeId);
				placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

			}
		};

		private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
			@Override
			public void onResult(PlaceBuffer places) {
				// On a failed status the error is logged and nothing changes, so Next keeps
				// whatever state the text watcher last gave it.
				if (!places.getStatus().isSuccess()) {
					Log.e("place",
							"Place query did not complete. "
									+ "Error: " + places.getStatus().toString());
					return;
				}
				// Only the first entry of the buffer is used, since the lookup was made for a
				// single place id.
				final Place place = places.get(0);

				selectedCity = place.getName().toString();
				selectedCityPlaceId = place.getId();
				formattedPlace = place.getAddress().toString();
				// The text is captured after the tapped suggestion has been written into the
				// field. Later edits can then be told apart from the chosen value.
				placeToString = myLocation.getText().toString();
				// Geocodes the city name in the place's locale, asking for up to 5 matches, and
				// takes state and country from the first match. If the list is empty or an
				// IOException is thrown, selectedState and selectedCountry keep their earlier
				// values, which are null on a first pick.
				Geocoder gcd = new Geocoder(getActivity(), place.getLocale());
				try {
					List<Address> addresses = gcd.getFromLocationName(
							selectedCity, 5);
					if (addresses != null && !addresses.isEmpty()) {
						selectedState = addresses.get(0).getAdminArea();
						selectedCountry = addresses.get(0).getCountryName();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Next is enabled once the place is resolved, even when geocoding gave no state or
				// country. The keyboard is then hidden.
				next.setEnabled(true);
				next.setBackgroundColor(getResources().getColor(
						R.color.Header));
				hideKeyboard();
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_tutorial,
					container, false);
			spinner = (Spinner) rootView.findViewById(R.id.spinner);
			// Tints the spinner background with the Icones color.
			spinner.getBackground().setColorFilter(
					getResources().getColor(R.color.Icones), PorterDuff.Mode.SRC_ATOP);
			myLocation = (AutoCompleteTextView) rootView
					.findViewById(R.id.myLocation);
			tutorial_buttons = (LinearLayout) rootView
					.findViewById(R.id.tutorial_buttons);
			tutorial_buttons2 = (LinearLayout) rootView
					.findViewById(R.id.tutorial_buttons2);
			next = (TextView) rootView.findViewById(R.id.next);
			tutorial_option_vrod_button = (LinearLayout) rootView
					.findViewById(R.id.tutorial_option_vrod);
			tutorial_option_xr_button = (LinearLayout) rootView
					.findViewById(R.id.tutorial_option_xr);
			tutorial_option_sportster_button = (LinearLayout) rootView
					.findViewById(R.id.tutorial_option_sportster);
			tutorial_option_softail_button = (LinearLayout) rootView
					.findViewById(R.id.tutorial_option_softail);
			tutorial_option_dyna_button = (LinearLayout) rootView
					.findViewById(R.id.tutorial_option_dyna);
			tutorial_option_touring_button = (LinearLayout) rootView
					.findViewById(R.id.tutorial_option_touring);

			// The bold font is loaded from the app assets once per view and applied to all six
			// option labels.
			Typeface robotoBold = Typeface.createFromAsset(rootView.getContext()
					.getAssets(), "fonts/roboto-bold.ttf");
			TextView tv_tutorial_vrod = (TextView) tutorial_option_vrod_button
					.findViewById(R.id.tv_tutorial_vrod);
			tv_tutorial_vrod.setTypeface(robotoBold);
			TextView tv_tutorial_xr = (TextView) tutorial_option_xr_button
					.findViewById(R.id.tv_tutorial_xr);
			tv_tutorial_xr.setTypeface(robotoBold);
			TextView tv_tutorial_with_sportster = (TextView) tutorial_option_sportster_button
					.findViewById(R.id.tv_tutorial_with_sportster);
			tv_tutorial_with_sportster.setTypeface(robotoBold);
			TextView tv_tutorial_softail = (TextView) tutorial_option_softail_button
					.findViewById(R.id.tv_tutorial_softail);
			tv_tutorial_softail.setTypeface(robotoBold);
			TextView tv_tutorial_dyna = (TextView) tutorial_option_dyna_button
					.findViewById(R.id.tv_tutorial_dyna);
			tv_tutorial_dyna.setTypeface(robotoBold);
			TextView tv_tutorial_touring = (TextView) tutorial_option_touring_button
					.findViewById(R.id.tv_tutorial_touring);
			tv_tutorial_touring.setTypeface(robotoBold);

			// Opens the backend preferences file in private mode; only the city page's Next reads
			// from it.
			prefs = getActivity().getSharedPreferences(
					getString(R.string.backend_prefs),
					Context.MODE_PRIVATE);

			// Builds the year list from the current year down to 1900 inclusive, newest first. For
			// a current year Y the list holds Y − 1899 entries, and spinner position 0 is Y.
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			List<String> years = new ArrayList<>();

			for (int i = thisYear; i >= 1900; i--) {
				years.add(String.valueOf(i));
			}
			// Picks the section set by the pager adapter; each case sets up a different subset of
			// the widgets inflated above.
			switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
			case 1: // MOMENT
				// When the option page's view is rebuilt with an option already chosen, that
				// button is painted grey and the other five white, and Next stays enabled. In this
				// branch the other widgets keep the visibility given by the layout.
				if (momentState != null) {
					switch (momentState) {
					case VROD:
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
						break;
					case XR:
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
						break;
					case SPORTSTER:
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
						break;
					case SOFTAIL:
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
						break;
					case DYNA:
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
						break;
					case TOURING:
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
						break;
					}
				} else {
					// First display with nothing chosen. The title is set here because
					// onPageSelected does not fire for the first page. The option rows are shown,
					// the spinner and city field are hidden, and Next is disabled and tinted
					// Icones until a button is tapped.
					tutorial_title
							.setText(getString(R.string.welcome_moment));
					spinner.setVisibility(View.GONE);
					myLocation.setVisibility(View.GONE);
					tutorial_buttons.setVisibility(View.VISIBLE);
					tutorial_buttons2.setVisibility(View.VISIBLE);
					next.setEnabled(false);
					next.setBackgroundColor(getResources().getColor(
							R.color.Icones));
				}

				// Next on the option page advances one page; it only works once a button tap has
				// enabled it.
				next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
					}
				});
				// Each of the six option buttons stores its value in the static momentState and
				// repaints all six so that exactly one is grey, then enables Next. The same
				// pattern repeats for the remaining five buttons below.
				tutorial_option_vrod_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						momentState = MomentState.VROD;
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
				});
				tutorial_option_xr_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						momentState = MomentState.XR;
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
				});
				tutorial_option_sportster_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						momentState = MomentState.SPORTSTER;
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
				});
				tutorial_option_softail_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						momentState = MomentState.SOFTAIL;
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
				});
				tutorial_option_dyna_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						momentState = MomentState.DYNA;
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
				});
				tutorial_option_touring_button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						momentState = MomentState.TOURING;
						tutorial_option_vrod_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_xr_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_sportster_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_softail_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_dyna_button
								.setBackgroundColor(getResources().getColor(
										R.color.white));
						tutorial_option_touring_button
								.setBackgroundColor(getResources().getColor(
										R.color.grey));
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
				});
				break;
			case 2: // BIRTHDATE
				// Birth-year page: only the spinner is visible, and Next starts disabled and
				// tinted Icones.
				spinner.setVisibility(View.VISIBLE);
				myLocation.setVisibility(View.GONE);
				tutorial_buttons.setVisibility(View.GONE);
				tutorial_buttons2.setVisibility(View.GONE);
				next.setEnabled(false);
				next.setBackgroundColor(getResources().getColor(R.color.Icones));
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						getContext(),
						android.R.layout.simple_spinner_item, years);
				dataAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(dataAdapter);
				// A Spinner also reports its initial selection, so the newest year is stored and
				// Next enabled as soon as the list is laid out. The year is parsed back from the
				// item text into the static selectedBirthday, where the city page's Next reads it.
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String item = parent.getItemAtPosition(position).toString();
						selectedBirthday = Integer.valueOf(item);
						next.setEnabled(true);
						next.setBackgroundColor(getResources().getColor(
								R.color.Header));
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Next on the birth-year page advances to the city page.
				next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
					}
				});
				break;
			case 3: // CITY
				// City page: only the autocomplete field is visible, and Next stays disabled until
				// a place has been resolved.
				spinner.setVisibility(View.GONE);
				myLocation.setVisibility(View.VISIBLE);
				tutorial_buttons.setVisibility(View.GONE);
				tutorial_buttons2.setVisibility(View.GONE);
				next.setEnabled(false);
				next.setBackgroundColor(getResources().getColor(R.color.Icones));
				builder = new PlacePicker.IntentBuilder();
				// Suggestions are limited to cities. The new adapter gets the shared client, the
				// single-point bounds and this filter, and is stored in the static field that the
				// click listener reads.
				AutocompleteFilter mAutocompleteFilter = new AutocompleteFilter.Builder()
						.setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();
				mPlacesAdapter = new PlacesAutoCompleteAdapter(getActivity(),
						R.layout.item_places, mGoogleApiClient, bounds,
						mAutocompleteFilter);
				myLocation.setOnItemClickListener(mAutocompleteClickListener);
				myLocation.setAdapter(mPlacesAdapter);
				// Hides the keyboard whenever the city field loses focus.
				myLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							hideKeyboard();
						}
					}
				});

				myLocation.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						// Next is disabled until a place is chosen, and while the field holds text
						// that differs from the last chosen place. When the field is empty or equals
						// that place, Next is enabled.
						if (selectedCity == null || s.length() > 0 && !myLocation.getText().toString().equals(placeToString)) {
							// Example: after a pick the field reads P and selectedCity is set.
							// Typing one more letter disables Next, deleting it enables Next
							// again, and clearing the field also enables it.
							next.setEnabled(false);
							next.setBackgroundColor(getResources().getColor(
									R.color.Icones));
						} else {
							next.setEnabled(true);
							next.setBackgroundColor(getResources().getColor(
									R.color.Header));
						}
					}
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});
				next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the stored user token, with "empty" when the preference is
						// missing. The token is sent as the task's argument rather than inside the
						// user info.
						String userToken = prefs
								.getString(
										getString(R.string.backend_key_user_token),
										"empty");
						// Combines values from all three pages: the static year, the city details
						// of this fragment, and the option chosen on page one.
						final UserInfo userInfo = new UserInfo();
						userInfo.setYear(selectedBirthday);
						userInfo.setPlaceId(selectedCityPlaceId);
						userInfo.setCity(selectedCity);
						userInfo.setCountry(selectedCountry);
						userInfo.setState(selectedState);
						userInfo.setFormattedPlace(formattedPlace);
						// Each option maps to its lower-case label resource, which is passed to
						// setMotherPhase. The switch reads the static momentState that was set on
						// the first page.
						switch (momentState) {
						case VROD:
							userInfo.setMotherPhase(getActivity().getResources().getString(R.string.welcome_options_vrod_lower));
							break;
						case XR:
							userInfo.setMotherPhase(getActivity().getResources().getString(R.string.welcome_options_xr_lower));
							break;
						case SPORTSTER:
							userInfo.setMotherPhase(getActivity().getResources().getString(R.string.welcome_options_sportster_lower));
							break;
						case SOFTAIL:
							userInfo.setMotherPhase(getActivity().getResources().getString(R.string.welcome_options_softail_lower));
							break;
						case DYNA:
							userInfo.setMotherPhase(getActivity().getResources().getString(R.string.welcome_options_dyna_lower));
							break;
						case TOURING:
							userInfo.setMotherPhase(getActivity().getResources().getString(R.string.welcome_options_touring_lower));
							break;
						}
						// Runs the registration task with the Next view, the user info and a false
						// flag; the token is its only execute argument.
						new RegisterUserInfoTask(v, userInfo, false)
								.execute(userToken);
					}
				});
				break;
			}
			return rootView;
		}

		/**
		 * Hides the soft keyboard of the window that holds the city field. It is called after a
		 * place resolves and when that field loses focus.
		 */
		void hideKeyboard() {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(myLocation.getWindowToken(), 0);
		}

		/**
		 * Formats a date as year-month-day, a literal T, hours, minutes, seconds and milliseconds,
		 * then a literal Z; a null date gives null. The Z is quoted, so it is written as a plain
		 * letter, and the time comes from the formatter's default time zone.
		 */
		private String getTime(Date data_prevista) {
			if (data_prevista != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				return sdf.format(data_prevista);
			}
			return null;
		}
	}

	/**
	 * Option choices, one per button on the first page, each mapped to a label string when the
	 * user info is built.
	 */
	enum MomentState {
		VROD, XR, SPORTSTER, SOFTAIL, DYNA, TOURING
	}

	/**
	 * One value per page in pager order, set by onPageSelected.
	 */
	enum TutorialState {
		MOMENT, BIRTHDAY, CITY
	}
}
