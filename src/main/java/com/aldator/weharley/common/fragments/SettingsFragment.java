/*
 * Builds the settings screen from R.xml.preferences, and confirms a region change with a dialog.
 * Confirming looks up the region's API in countries_array, shows the region as the list summary
 * and logs in again with LoginTask, using that API and the current Facebook token. Cancelling puts
 * the list back to the previous value.
 */
package com.aldator.weharley.common.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.aldator.weharley.R;
import com.aldator.weharley.common.tasks.LoginTask;

public class SettingsFragment extends PreferenceFragment {

    ListPreference mList;
    String[] countries_array;
    SharedPreferences prefs;
    String newAPI;
    Object oldValue;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK must be initialised before AccessToken is used in the dialog.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        addPreferencesFromResource(R.xml.preferences);

    }

    // Confirms a region change; on confirm, logs in again against the API of the chosen region
    private void Dialog(final Object newValue, final Object oldValues) {
        new AlertDialog.Builder(getActivity())
                .setTitle(this.getString(R.string.message_change_region_title))
                .setMessage(this.getString(R.string.message_change_region_message))
                .setPositiveButton(R.string.message_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The confirmed value becomes the one that a later cancel restores.
                        oldValue = newValue;

                        // Each entry is split on ";" into a region name and an API value. For
                        // example, the entry "North;apiN" with newValue "North" sets newAPI to
                        // "apiN". If no entry matches, newAPI keeps its earlier value.
                        for (String aux : countries_array) {
                            String[] auxCountries = aux.split(";");
                            if (auxCountries[0].equals(newValue)) {
                                newAPI = auxCountries[1];
                            }
                        }

                        mList.setSummary((CharSequence) newValue);

                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        // LoginTask receives these by position: the API, then the Facebook token.
                        String [] params = {newAPI, accessToken.getToken()};

                        new LoginTask(getView()).execute(params);

                    }
                })

                .setNegativeButton(R.string.message_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the list to the value it had before the change; String.valueOf
                        // turns the stored Object into the String that setValue needs.
                        mList.setValue(String.valueOf(oldValues));
                    }
                })

                .show();
    }
}
