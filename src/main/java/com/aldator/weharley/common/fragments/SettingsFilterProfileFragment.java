/*
 * Shows a feedback form under a title that names the signed-in user, both read from the backend
 * preferences file. Typing reports through the host TimelineFilterSettingsActivity whether the
 * field has text, and that answer sets hasText, which gates the Send click. A send with a
 * connection tags the message with the app version, hands token, id, name and message to
 * FeedbackTask, clears the field and confirms with a toast. Without a connection, a centred error
 * toast is shown instead. setLayout must load prefs before the title and the click handler read
 * them.
 */
package com.aldator.weharley.common.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.TimelineFilterSettingsActivity;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.tasks.FeedbackTask;

public class SettingsFilterProfileFragment extends Fragment {

    View view;
    SharedPreferences prefs;
    EditText editText;
    TextView tv_send;
    boolean hasText;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_filter_profile, container, false);
        setLayout();
        return view;
    }

    private void setLayout() {
        // The same prefs file supplies the user name, id and token.
        prefs = getContext().getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        setCityUserName();
        setFeedback();
    }

    private void setFeedback() {

        // Starts false, so Send does nothing until the user types.
        hasText = false;

        Typeface robotoBold = Typeface.createFromAsset(view.getContext().getAssets(),  "fonts/roboto-bold.ttf");
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        editText = (EditText) view.findViewById(R.id.feedback);
        tv_send = (TextView) view.findViewById(R.id.tv_send);

        tv_title.setTypeface(robotoBold);
        tv_send.setTypeface(robotoBold);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The flag takes the value the activity returns, not the length test itself. The
                // cast throws ClassCastException if the host is any other activity.
                hasText = ((TimelineFilterSettingsActivity)getActivity()).setHasText(s.length() > 0);
                // Header colour marks Send as active and Icones as dimmed.
                if (s.length() > 0) {
                    tv_send.setEnabled(true);
                    tv_send.setTextColor(getResources().getColor(R.color.Header));
                } else {
                    tv_send.setEnabled(false);
                    tv_send.setTextColor(getResources().getColor(R.color.Icones));
                }
            }
        });

        tv_send.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // Clicks are ignored while the flag is false, even when the button is enabled.
                if (hasText) {
                    if (ConnectivityHelper.isConnected(getContext())) {
                        TextView content = (TextView) view.findViewById(R.id.feedback);

                        // Any value missing from prefs is sent as the literal "empty".
                        String userId = prefs.getString(getString(R.string.backend_key_user_id), "empty");
                        String userName = prefs.getString(getString(R.string.backend_key_user_name), "empty");
                        String userToken = prefs.getString(getString(R.string.backend_key_user_token), "empty");

                        // Stays "-1" if the package lookup throws.
                        String versionNumber = "-1";

                        try {
                            PackageManager manager = getContext().getPackageManager();
                            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
                            versionNumber = info.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // With versionName 2.1 and the text "Hi", this gives
                        // "[Android_v2.1_profileFilterFeedback] Hi".
                        String feedbackMessage = "[Android_v" + versionNumber + "_profileFilterFeedback] " + content.getText().toString();

                        // FeedbackTask receives these by position: token, id, name, message.
                        String [] params = {userToken, userId, userName, feedbackMessage};

                        new FeedbackTask(getContext()).execute(params);

                        tv_send.setTextColor(getResources().getColor(R.color.Icones));
                        // Clearing the field fires afterTextChanged with length 0, which disables
                        // Send and resets hasText through the activity.
                        editText.setText("");

                        Toast toast = Toast.makeText(getContext(), getString(R.string.feedback_confirmation_message), Toast.LENGTH_SHORT);
                        toast.show();

                    } else {
                        Toast toast = Toast.makeText(getContext(),
                                getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                        // The toast's view may lack the standard message TextView, so centring is
                        // skipped when it is null.
                        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (textView != null)
                            textView.setGravity(Gravity.CENTER);
                        toast.show();
                    }
                }
            }
        });

    }

    private void setCityUserName() {
        TextView tv_city_title = (TextView) view.findViewById(R.id.tv_city_title);
        // Adds " <name>?" to the title text from the layout. Each new view starts from the
        // inflated text, so the name is not added twice.
        tv_city_title.setText(tv_city_title.getText().toString() + " " + prefs.getString(getString(R.string.backend_key_user_name), "empty") + "?");

    }

}
