/*
 * Runs a three-page, full-screen setup flow. Page one picks one of six options, page two a birth
 * year and page three a city, and page three's Next builds a UserInfo and hands it to
 * GetUserInfoTask. The activity owns a Places GoogleApiClient and a pager whose three pages are
 * all UserInfoFragment instances, told apart only by a section-number argument. Fragment instances
 * do not share fields, so values that must cross pages live in static fields of the activity and
 * in its altered flags. Page three reads what pages one and two stored there. Each page first
 * restores earlier answers from SharedPreferences, unless the user already changed that answer in
 * this activity.
 */
package com.aldator.weharley.common;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.aldator.weharley.common.tasks.GetUserInfoTask;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The three connection callbacks below have empty bodies, so a connection failure or suspension
 * changes nothing on screen and no work waits for onConnected.
 */
public class UserInfoActivity extends FragmentActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Bundle key under which the pager adapter stores the 1-based page number that onCreateView
     * switches on.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static so page three can read the year chosen on page two. It is filled either by the
     * spinner listener or from the saved preference, and it stays 0 if neither has run.
     */
    public static int selectedBirthday;
    /**
     * Static so a fragment's fallback branch can reset the title that belongs to the activity
     * layout.
     */
    public static TextView tutorial_title;
    /**
     * Static because every fragment's Next button advances this pager directly with
     * setCurrentItem.
     */
    public static CustomViewPager mViewPager;
    /**
     * Replaced each time page three builds its view. The autocomplete click listener reads
     * suggestions back from whichever adapter was assigned last.
     */
    private static PlacesAutoCompleteAdapter mPlacesAdapter;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop. Fragments use it for
     * autocomplete and for the getPlaceById lookup.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Set by onPageSelected to match the page the pager is showing.
     */
    public static TutorialState tutorialState;
    /**
     * Null until an option is tapped or restored from preferences. Being static, it keeps its
     * value across fragment instances, and page three's Next switches on it to choose the string
     * that is sent.
     */
    public static MomentState momentState;
    public GeoDataApi places;
    /**
     * Becomes true once the user taps an option on page one. While it is false, page one
     * overwrites momentState from the saved preference each time its view is built.
     */
    public boolean alteredMotherPhase = false;
    public boolean alteredBirthday = false;
    /**
     * Becomes true after a tapped suggestion resolves to a place. While it is false, page three
     * refills the city fields from preferences whenever its view is built.
     */
    public boolean alteredCity = false;
    private ImageView iv_arrow_back;
    private UserInfoPagerAdapter mSectionsPagerAdapter;
    private PlacePicker.IntentBuilder builder;

    public boolean getAlteredMotherPhase() {
        return alteredMotherPhase;
    }

    public boolean getAlteredCity(){
        return alteredCity;
    }

    /**
     * Called by each option button on page one, so a later rebuild of that page keeps the tapped
     * choice rather than the stored one.
     */
    public void setAlteredMotherPhase(boolean status) {
        this.alteredMotherPhase = status;
    }

    /**
     * Called only from the place-details callback once a lookup succeeds.
     */
    public void setAlteredCity(boolean status) {
        this.alteredCity = status;
    }

    /**
     * The client must exist before onStart calls connect, and the pager must hold its adapter
     * before the fragments it creates call back into static fields such as mViewPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window. The flag is set before setContentView so the first
        // layout already uses the full screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only the builder runs here; no connection is attempted until onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        setContentView(R.layout.activity_tutorial);
        tutorial_title = findViewById(R.id.tutorial_title);
        iv_arrow_back = findViewById(R.id.iv_arrow_back);
        // Shown by default here, then hidden again further down when the activity was opened with
        // one of two specific extras.
        iv_arrow_back.setVisibility(View.VISIBLE);
        iv_arrow_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first page closes the activity, and the second and third step back one page.
                // The pager holds only three pages, so no other index reaches this switch.
                switch (mViewPager.getCurrentItem()) {
                    case 0:
                        finish();
                        break;
                    case 1:
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                        break;
                    case 2:
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                        break;
                }
            }
        });
        // All three pages come from this adapter. Each call to getItem yields a fresh
        // UserInfoFragment carrying its section number.
        mSectionsPagerAdapter = new UserInfoPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Pages move only through the setCurrentItem calls made by the Next buttons, the back
        // arrow and the back key.
        mViewPager.setPagingEnabled(false);

        // When launched with the "splashScreen" or "timeline" extra, the first page offers no
        // arrow. The hardware back key still reaches onBackPressed, which on that page falls
        // through to the default behaviour.
        if (getIntent().hasExtra("splashScreen") || getIntent().hasExtra("timeline")) {
            iv_arrow_back.setVisibility(View.GONE);
        } else {
            iv_arrow_back.setVisibility(View.VISIBLE);
        }
        // Keeps the title text and the arrow visibility in step with whichever page becomes
        // selected.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        tutorialState = TutorialState.MOMENT;
                        // Repeats the launch-time rule so that returning to the first page hides
                        // or shows the arrow exactly as it was at start.
                        if (!getIntent().hasExtra("splashScreen") && !getIntent().hasExtra("timeline")) {
                            iv_arrow_back.setVisibility(View.VISIBLE);
                        } else {
                            iv_arrow_back.setVisibility(View.GONE);
                        }
                        tutorial_title.setText(getString(R.string.welcome_moment));
                        break;
                    case 1:
                        tutorialState = TutorialState.BIRTHDAY;
                        // The arrow always shows on the second and third pages, because there it
                        // steps back a page rather than leaving the activity.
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
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting in onStart and disconnecting in onStop bounds the client's session to the
        // time the activity is visible. Autocomplete and place lookups depend on it.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnects before the superclass stops, the reverse of the order used in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Steps back one page at a time, and only the first page hands off to the default back
     * handling that ends the activity.
     */
    @Override
    public void onBackPressed() {
        // On the third page, for example, one press shows the second page and a second press shows
        // the first.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the first press of the back key, sending it to onBackPressed.
        // Auto-repeats, where getRepeatCount is above 0, and every other key go to the superclass.
        boolean result;

        // Build.VERSION.SDK is the API level as a decimal string, so parseInt turns "21" into 21,
        // which passes the > 5 test.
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
     * One constant per pager page, in page order: MOMENT for index 0, BIRTHDAY for 1 and CITY for
     * 2.
     */
    enum TutorialState {
        MOMENT,
        BIRTHDAY,
        CITY
    }

    /**
     * The six choices offered on page one. Each maps to a lower-case string resource, both when
     * restoring from preferences and when filling UserInfo on page three.
     */
    enum MomentState {
        VROD,
        XR,
        SPORTSTER,
        SOFTAIL,
        DYNA,
        TOURING
    }

    /**
     * Renders whichever page its section argument names by showing or hiding the option rows, the
     * year spinner and the city field, all of which come from one layout. Its own fields belong to
     * a single instance, so the city fields and the text compared by the TextWatcher only matter
     * on the page-three instance.
     */
    public static class UserInfoFragment extends Fragment {

        /**
         * Both corners are the same point, so this box has no area. It is passed to the places
         * adapter when page three builds it.
         */
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(-23.551163, -46.63456),
                new LatLng(-23.551163, -46.63456));
        private AutoCompleteTextView myLocation;
        private LinearLayout tutorial_buttons, tutorial_buttons2, tutorial_option_vrod_button, tutorial_option_xr_button,
                tutorial_option_sportster_button, tutorial_option_softail_button, tutorial_option_dyna_button, tutorial_option_touring_button;
        private TextView next;
        private Spinner spinner;
        private PlacePicker.IntentBuilder builder;
        /**
         * The city, place id, formatted address, state and country are filled either by
         * mUpdatePlaceDetailsCallback or from preferences, and page three's Next copies them into
         * UserInfo. placeToString is set only by the callback.
         */
        private String placeToString, selectedState, selectedCountry, selectedCity, formattedPlace, selectedCityPlaceId;

        /**
         * Assigned in onCreateView before any branch reads saved answers from it.
         */
        SharedPreferences prefs;

        /**
         * Handles a tap on a suggestion under the city field. The tapped row decides whether a
         * place lookup starts or the field is cleared.
         */
        private AdapterView.OnItemClickListener mAutocompleteClickListener
                = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mPlacesAdapter.getItem(position).placeId != "poweredByGoogle") {
                    // The suggestion's id is resolved through the Places geo data API on the
                    // activity's client. The details arrive later in mUpdatePlaceDetailsCallback,
                    // so nothing here changes the selection yet.
                    final PlacesAutoCompleteAdapter.PlaceAutocomplete item = mPlacesAdapter.getItem(position);
                    final String placeId = String.valueOf(item.placeId);
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                            .getPlaceById(mGoogleApiClient, placeId);
                    placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
                } else {
                    // Clears the field and closes the keyboard, which leaves the selected city
                    // fields as they were.
                    myLocation.setText(null);
                    hideKeyboard();
                }
            }
        };

        /**
         * On a failed query it logs the status and returns, leaving the earlier selection and the
         * Next button untouched. On success it fills the city fields from the first place in the
         * buffer.
         */
        private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
                = new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                if (!places.getStatus().isSuccess()) {
                    Log.e("place", "Place query did not complete. Error: " + places.getStatus().toString());
                    return;
                }
                final Place place = places.get(0);
                selectedCity = place.getName().toString();
                selectedCityPlaceId = place.getId();
                formattedPlace = place.getAddress().toString();
                // Records the text the field shows at selection time. The TextWatcher keeps Next
                // enabled only while the field still equals this text.
                placeToString = myLocation.getText().toString();
                // The geocoder is created with the place's locale. If the lookup throws
                // IOException, only the stack trace is printed and selectedState and
                // selectedCountry keep their previous values.
                Geocoder geocoder = new Geocoder(getActivity(), place.getLocale());
                try {
                    // Up to five geocoder results are requested, but only the first one supplies
                    // the state and country; with none, both are left unknown.
                    List<Address> addresses = geocoder.getFromLocationName(selectedCity, 5);
                    selectedState = addresses.isEmpty() ? null : addresses.get(0).getAdminArea();
                    selectedCountry = addresses.isEmpty() ? null : addresses.get(0).getCountryName();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((UserInfoActivity) getActivity()).setAlteredCity(true);
                // Only a successful lookup reaches this point, so typing alone never enables Next
                // on page three.
                next.setEnabled(true);
                next.setBackgroundColor(getResources().getColor(R.color.Header));
                hideKeyboard();
            }
        };

        /**
         * Uses myLocation's window token, so it may run only after onCreateView has inflated the
         * field.
         */
        void hideKeyboard() {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow((myLocation.getWindowToken()), 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Every page inflates the same layout, and the section switch below decides which of
            // its widgets are visible.
            View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
            spinner = rootView.findViewById(R.id.spinner);
            // Tints the spinner's background drawable with the Icones color, keeping the
            // drawable's shape.
            spinner.getBackground().setColorFilter(getResources().getColor(R.color.Icones), PorterDuff.Mode.SRC_ATOP);
            myLocation = (AutoCompleteTextView) rootView.findViewById(R.id.myLocation);
            tutorial_buttons = rootView.findViewById(R.id.tutorial_buttons);
            tutorial_buttons2 = rootView.findViewById(R.id.tutorial_buttons2);
            next = rootView.findViewById(R.id.next);
            tutorial_option_vrod_button = rootView.findViewById(R.id.tutorial_option_vrod);
            tutorial_option_xr_button = rootView.findViewById(R.id.tutorial_option_xr);
            tutorial_option_sportster_button = rootView.findViewById(R.id.tutorial_option_sportster);
            tutorial_option_softail_button = rootView.findViewById(R.id.tutorial_option_softail);
            tutorial_option_dyna_button = rootView.findViewById(R.id.tutorial_option_dyna);
            tutorial_option_touring_button = rootView.findViewById(R.id.tutorial_option_touring);

            // Loads the bold font once per view build and applies it to the six option labels that
            // follow.
            Typeface tfBold = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/roboto-bold.ttf");

            TextView tv_tutorial_vrod = tutorial_option_vrod_button.findViewById(R.id.tv_tutorial_vrod);
            tv_tutorial_vrod.setTypeface(tfBold);

            TextView tv_tutorial_xr = tutorial_option_xr_button.findViewById(R.id.tv_tutorial_xr);
            tv_tutorial_xr.setTypeface(tfBold);

            TextView tv_tutorial_with_sportster = tutorial_option_sportster_button.findViewById(R.id.tv_tutorial_with_sportster);
            tv_tutorial_with_sportster.setTypeface(tfBold);

            TextView tv_tutorial_softail = tutorial_option_softail_button.findViewById(R.id.tv_tutorial_softail);
            tv_tutorial_softail.setTypeface(tfBold);

            TextView tv_tutorial_dyna = tutorial_option_dyna_button.findViewById(R.id.tv_tutorial_dyna);
            tv_tutorial_dyna.setTypeface(tfBold);

            TextView tv_tutorial_touring = tutorial_option_touring_button.findViewById(R.id.tv_tutorial_touring);
            tv_tutorial_touring.setTypeface(tfBold);

            // Saved answers are read from this private preferences file. Each read passes "empty"
            // as the default, so "empty" marks a key that was never written.
            prefs = getActivity().getSharedPreferences(
                    getString(R.string.backend_prefs), MODE_PRIVATE);

            // Used only to build the list of years offered on page two.
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);

            List<String> years = new ArrayList<String>();

            // Years run newest first down to 1900 inclusive, so index i holds thisYear - i. If the
            // current year is Y, index 0 is Y, index 3 is Y-3, and the list has Y-1899 entries.
            for (int i = thisYear; i >= 1900; i--) {
                years.add(String.valueOf(i));
            }

            // The number comes from the pager adapter as position + 1, so the cases 1, 2 and 3
            // correspond to pages 0, 1 and 2.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 1:
                    // Restores the choice only if no option was tapped in this activity and a
                    // value was saved. The saved string is compared with the six lower-case
                    // resources, and a value matching none of them leaves momentState unchanged.
                    if (((UserInfoActivity) getActivity()).getAlteredMotherPhase() == false && !prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals("empty")) {

                        if (prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals(getString(R.string.welcome_options_vrod_lower))) {
                            momentState = MomentState.VROD;
                        } else if (prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals(getString(R.string.welcome_options_xr_lower))) {
                            momentState = MomentState.XR;
                        } else if (prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals(getString(R.string.welcome_options_sportster_lower))) {
                            momentState = MomentState.SPORTSTER;
                        } else if (prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals(getString(R.string.welcome_options_softail_lower))) {
                            momentState = MomentState.SOFTAIL;
                        } else if (prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals(getString(R.string.welcome_options_dyna_lower))) {
                            momentState = MomentState.DYNA;
                        } else if (prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_moment), "empty").equals(getString(R.string.welcome_options_touring_lower))) {
                            momentState = MomentState.TOURING;
                        }
                    }

                    // With a choice known, its row turns grey, the other five turn white, and Next
                    // is enabled. The default case runs only for a constant missing from this
                    // list.
                    if (momentState != null) {
                        switch (momentState) {
                            case VROD:
                                tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.grey));
                                tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                                break;
                            case XR:
                                tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.grey));
                                tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                                break;
                            case SPORTSTER:
                                tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.grey));
                                tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                                break;
                            case SOFTAIL:
                                tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.grey));
                                tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                                break;
                            case DYNA:
                                tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.grey));
                                tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                                break;
                            case TOURING:
                                tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                                tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.grey));
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                                break;
                            default:
                                tutorial_title.setText(getString(R.string.welcome_moment));
                                spinner.setVisibility(View.GONE);
                                myLocation.setVisibility(View.GONE);
                                tutorial_buttons.setVisibility(View.VISIBLE);
                                tutorial_buttons2.setVisibility(View.VISIBLE);
                                next.setEnabled(false);
                                next.setBackgroundColor(getResources().getColor(R.color.Icones));
                                break;
                        }
                    } else {
                        // With no choice yet, only the option rows are shown and Next stays
                        // disabled in the Icones color until an option is tapped.
                        tutorial_title.setText(getString(R.string.welcome_moment));
                        spinner.setVisibility(View.GONE);
                        myLocation.setVisibility(View.GONE);
                        tutorial_buttons.setVisibility(View.VISIBLE);
                        tutorial_buttons2.setVisibility(View.VISIBLE);
                        next.setEnabled(false);
                        next.setBackgroundColor(getResources().getColor(R.color.Icones));
                    }

                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Moves from page one to page two. The chosen option stays in the
                            // static momentState for page three.
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                        }
                    });

                    // Every option listener follows the same steps: it records its constant, marks
                    // the choice as altered so a rebuild will not restore the saved value over it,
                    // greys its own row, whitens the other five and enables Next.
                    tutorial_option_vrod_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            momentState = MomentState.VROD;
                            ((UserInfoActivity) getActivity()).setAlteredMotherPhase(true);
                            tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.grey));
                            tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }
                    });

                    tutorial_option_xr_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            momentState = MomentState.XR;
                            ((UserInfoActivity) getActivity()).setAlteredMotherPhase(true);
                            tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.grey));
                            tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }
                    });

                    tutorial_option_sportster_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            momentState = MomentState.SPORTSTER;
                            ((UserInfoActivity) getActivity()).setAlteredMotherPhase(true);
                            tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.grey));
                            tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }
                    });

                    tutorial_option_softail_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            momentState = MomentState.SOFTAIL;
                            ((UserInfoActivity) getActivity()).setAlteredMotherPhase(true);
                            tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.grey));
                            tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }
                    });

                    tutorial_option_dyna_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            momentState = MomentState.DYNA;
                            ((UserInfoActivity) getActivity()).setAlteredMotherPhase(true);
                            tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.grey));
                            tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.white));
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }
                    });

                    tutorial_option_touring_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            momentState = MomentState.TOURING;
                            ((UserInfoActivity) getActivity()).setAlteredMotherPhase(true);
                            tutorial_option_vrod_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_xr_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_sportster_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_softail_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_dyna_button.setBackgroundColor(getResources().getColor(R.color.white));
                            tutorial_option_touring_button.setBackgroundColor(getResources().getColor(R.color.grey));
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }
                    });
                    break;
                case 2:

                    // Page two shows only the year spinner and hides the option rows and the city
                    // field.
                    spinner.setVisibility(View.VISIBLE);
                    myLocation.setVisibility(View.GONE);
                    tutorial_buttons.setVisibility(View.GONE);
                    tutorial_buttons2.setVisibility(View.GONE);

                    // The adapter shows the years list, so spinner position i is the year thisYear
                    // - i.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, years);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(dataAdapter);

                    // A Spinner also reports a selection after layout, including its first entry,
                    // so this listener can set selectedBirthday and enable Next without a tap.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            String item = parent.getItemAtPosition(position).toString();
                            // Items always come from the years list, so they are plain decimal
                            // years that Integer.valueOf accepts.
                            selectedBirthday = Integer.valueOf(item);
                            next.setEnabled(true);
                            next.setBackgroundColor(getResources().getColor(R.color.Header));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    });

                    // Restores the year only when the saved value is neither the default "empty",
                    // an empty string nor "0". That value must be a decimal integer for
                    // Integer.valueOf to parse it.
                    if (!prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_birthday), "empty").equals("empty") && !prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_birthday), "empty").equals("") && !prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_birthday), "empty").equals("0")) {
                        selectedBirthday = Integer.valueOf(prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_birthday), "empty"));
                        // Each year appears once in the list, so at most one index matches. A
                        // saved year older than 1900 or newer than the current year matches none,
                        // and the position stays 0, the current year.
                        int position = 0;
                        for (int i = 0; i < years.size(); i++) {
                            if (years.get(i).equals(prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_birthday), "empty"))) {
                                position = i;
                            }
                        }
                        // For example, a saved year of thisYear - 30 is found at index 30 and is
                        // selected here.
                        spinner.setSelection(position);
                        next.setEnabled(true);
                        next.setBackgroundColor(getResources().getColor(R.color.Header));
                    } else {
                        // Without a saved year, Next starts disabled, though the spinner's own
                        // selection report may enable it afterwards.
                        next.setEnabled(false);
                        next.setBackgroundColor(getResources().getColor(R.color.Icones));
                    }

                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                        }
                    });
                    break;
                case 3:
                    // Page three shows only the city field.
                    spinner.setVisibility(View.GONE);
                    myLocation.setVisibility(View.VISIBLE);
                    tutorial_buttons.setVisibility(View.GONE);
                    tutorial_buttons2.setVisibility(View.GONE);

                    // Restores the city, state, country, place id and formatted address from
                    // preferences when no place was picked in this activity and a non-empty city
                    // was saved. placeToString is not set on this path.
                    if (((UserInfoActivity) getActivity()).getAlteredCity() == false && !prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_city), "empty").equals("empty") && !prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_city), "empty").equals("")) {

                        selectedCity = prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_city), "empty");
                        selectedState = prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_state), "empty");
                        selectedCountry = prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_country), "empty");
                        selectedCityPlaceId = prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_place_id), "empty");
                        formattedPlace = prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_formatted_place), "empty");

                        // This text is set before the TextWatcher below is attached, so it does
                        // not reach afterTextChanged.
                        myLocation.setText(prefs.getString(getActivity().getResources().getString(R.string.backend_key_user_info_formatted_place), "empty"));

                        next.setEnabled(true);
                        next.setBackgroundColor(getResources().getColor(R.color.Header));
                    } else if (((UserInfoActivity) getActivity()).getAlteredCity() == true) {
                        next.setEnabled(true);
                        next.setBackgroundColor(getResources().getColor(R.color.Header));
                    } else {
                        // With neither a saved city nor a pick in this activity, Next waits for a
                        // suggestion to resolve.
                        next.setEnabled(false);
                        next.setBackgroundColor(getResources().getColor(R.color.Icones));
                    }

                    builder = new PlacePicker.IntentBuilder();
                    // The filter restricts autocomplete results to cities, and the adapter also
                    // receives the activity's shared client and the bounds field.
                    AutocompleteFilter mAutocompleteFilter = new AutocompleteFilter.Builder()
                            .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                            .build();
                    // The new adapter replaces the static one, so the click listener resolves
                    // items against this page's suggestions.
                    mPlacesAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.item_places, mGoogleApiClient,
                            bounds, mAutocompleteFilter);
                    myLocation.setOnItemClickListener(mAutocompleteClickListener);
                    myLocation.setAdapter(mPlacesAdapter);

                    // Closes the keyboard whenever the city field loses focus.
                    myLocation.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        hideKeyboard();
                                    }
                                }
                            }
                    );

                    // With a city restored from preferences, placeToString is null and alteredCity
                    // is false, so only an empty field keeps Next enabled. For example, deleting
                    // one character of the saved text disables Next, and clearing the whole field
                    // enables it again.
                    myLocation.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Next is enabled when the field is empty while a city is held, or
                            // when the text still equals the last picked place. Any other typing
                            // disables it until a suggestion is picked again.
                            if (s.length() <= 0 && selectedCity != null || (((UserInfoActivity) getActivity()).getAlteredCity() == true && myLocation.getText().toString().equals(placeToString))) {
                                next.setEnabled(true);
                                next.setBackgroundColor(getResources().getColor(R.color.Header));
                            } else {
                                next.setEnabled(false);
                                next.setBackgroundColor(getResources().getColor(R.color.Icones));
                            }

                        }
                    });

                    // Gathers answers from all three pages: the year from the static
                    // selectedBirthday, the option from the static momentState and the place
                    // fields from this instance. It then starts GetUserInfoTask with the clicked
                    // view.
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.setYear(selectedBirthday);
                            userInfo.setPlaceId(selectedCityPlaceId);
                            userInfo.setCity(selectedCity);
                            userInfo.setCountry(selectedCountry);
                            userInfo.setState(selectedState);
                            userInfo.setFormattedPlace(formattedPlace);
                            // Turns the option back into the same lower-case string that page one
                            // compares against, so saving and restoring use one set of values.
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

                            // The task receives the activity, the filled UserInfo and the clicked
                            // view. Whatever happens after submission is decided inside the task.
                            new GetUserInfoTask(getActivity(), userInfo, v).execute();
                        }
                    });
                    break;
            }
            return rootView;
        }

        /**
         * Formats as day/month/year with two-digit day and month in the default time zone. A null
         * date returns null.
         */
        private String getFormattedTime(Date create_date) {
            String formattedTime = null;
            if (create_date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                formattedTime = sdf.format(create_date);
            }

            return formattedTime;
        }

        /**
         * Parses text of the form year-month-dayThour:minute:second.millis followed by a literal
         * Z, reading it as GMT. A ParseException prints its trace and returns null.
         */
        private Date stringToDate(String dateString) {
            SimpleDateFormat dateFormatGMT = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = null;

            try {
                date = dateFormatGMT.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }

        /**
         * Writes the same pattern that stringToDate reads, and a null date returns null.
         */
        private String getTime(Date create_date) {
            String formattedTime = null;
            if (create_date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                formattedTime = sdf.format(create_date);
            }

            return formattedTime;
        }
    }

    /**
     * Supplies the three pages. FragmentPagerAdapter calls getItem only for a page whose fragment
     * it does not already hold, so each page is created once per fragment manager.
     */
    public class UserInfoPagerAdapter extends FragmentPagerAdapter {
        public UserInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new UserInfoFragment();
            Bundle args = new Bundle();
            // Shifts the 0-based position to the 1-based section number, so pages 0, 1 and 2 reach
            // cases 1, 2 and 3 in onCreateView.
            args.putInt(ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Three pages match the three TutorialState constants and the three indices handled by
            // the back arrow.
            return 3;
        }
    }
}
