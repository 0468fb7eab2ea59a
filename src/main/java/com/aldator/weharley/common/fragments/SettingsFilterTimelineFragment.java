/*
 * Lets the user choose which posts the timeline shows and collects feedback on that setting. The
 * choice is one of three strings saved under the preferences_filter key in the backend preferences
 * file, with apply. The saved choice is drawn in Header colour and the other two in Icones, both
 * when the view opens and after each tap. The feedback part works as a text watcher and a click
 * handler: typing reports to the host TimelineFilterSettingsActivity whether there is text, and
 * that answer gates Send. A send with a connection tags the message with the app version and runs
 * FeedbackTask. setLayout loads prefs before both parts read it.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.TimelineFilterSettingsActivity;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.tasks.FeedbackTask;

public class SettingsFilterTimelineFragment extends Fragment {

    View view;

    SharedPreferences prefs;

    TextView tv_picture_only, tv_text_only, tv_picture_everything;
    LinearLayout btnPictureOnly, btnTextOnly, btnPictureEverything;

    /**
     * These are the stored filter values; the initial highlight compares the saved preference
     * against them.
     */
    String photo = "photo";
    String text = "text";
    String all = "all";

    EditText editText;
    TextView tv_send;
    boolean hasText;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_filter, container, false);
        setLayout();
        return view;
    }

    private void setLayout() {
        // Both setPictureFilter and the Send handler read prefs, so it has to be set first.
        prefs = getContext().getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        setPictureFilter();
        setFeedback();
    }

    private void setPictureFilter() {
        tv_picture_only = (TextView) view.findViewById(R.id.tv_picture_only);
        tv_text_only = (TextView) view.findViewById(R.id.tv_text_only);
        tv_picture_everything = (TextView) view.findViewById(R.id.tv_picture_everything);

        btnPictureOnly = (LinearLayout) view.findViewById(R.id.layout_picture_only);
        btnTextOnly = (LinearLayout) view.findViewById(R.id.layout_text_only);
        btnPictureEverything = (LinearLayout) view.findViewById(R.id.layout_picture_everything);

        // Each branch reads the preference again. If the value is missing ("empty") or matches
        // none of the three, no branch runs and all labels keep their layout colours.
        if (prefs.getString(getString(R.string.preferences_filter), "empty").equals(all)) {
            tv_picture_only.setTextColor(getResources().getColor(R.color.Icones));
            tv_text_only.setTextColor(getResources().getColor(R.color.Icones));
            tv_picture_everything.setTextColor(getResources().getColor(R.color.Header));
        } else if (prefs.getString(getString(R.string.preferences_filter), "empty").equals(text)) {
            tv_picture_only.setTextColor(getResources().getColor(R.color.Icones));
            tv_text_only.setTextColor(getResources().getColor(R.color.Header));
            tv_picture_everything.setTextColor(getResources().getColor(R.color.Icones));
        } else if (prefs.getString(getString(R.string.preferences_filter), "empty").equals(photo)) {
            tv_picture_only.setTextColor(getResources().getColor(R.color.Header));
            tv_text_only.setTextColor(getResources().getColor(R.color.Icones));
            tv_picture_everything.setTextColor(getResources().getColor(R.color.Icones));
        }

        // Listeners are attached only after the current choice has been highlighted.
        setPictureFilterButtons();

    }

    @SuppressWarnings("deprecation")
    private void setPictureFilterButtons() {
        btnPictureOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply saves in the background, and the labels change at once without waiting for
                // the write.
                SharedPreferences.Editor editor = prefs.edit();
                // This is the same key that setPictureFilter reads, so the highlight shown next
                // time matches this choice.
                editor.putString(getContext().getString(R.string.preferences_filter), photo);
                editor.apply();
                tv_picture_only.setTextColor(getResources().getColor(R.color.Header));
                tv_text_only.setTextColor(getResources().getColor(R.color.Icones));
                tv_picture_everything.setTextColor(getResources().getColor(R.color.Icones));

            }
        });

        btnTextOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getContext().getString(R.string.preferences_filter), text);
                editor.apply();
                tv_picture_only.setTextColor(getResources().getColor(R.color.Icones));
                tv_text_only.setTextColor(getResources().getColor(R.color.Header));
                tv_picture_everything.setTextColor(getResources().getColor(R.color.Icones));
            }
        });

        btnPictureEverything.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getContext().getString(R.string.preferences_filter), all);
                editor.apply();
                tv_picture_only.setTextColor(getResources().getColor(R.color.Icones));
                tv_text_only.setTextColor(getResources().getColor(R.color.Icones));
                tv_picture_everything.setTextColor(getResources().getColor(R.color.Header));
            }
        });
    }

    private void setFeedback() {

        // Starts false, so Send does nothing until the user types.
        hasText = false;

        // The bold font is loaded from assets each time the view is built and is applied to the
        // title and to Send.
        Typeface robotoBold = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/roboto-bold.ttf");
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
                // The flag takes the value the activity returns. The cast throws
                // ClassCastException if the host is any other activity.
                hasText = ((TimelineFilterSettingsActivity) getActivity()).setHasText(s.length() > 0);
                // Header colour marks Send as active and Icones as dimmed; the enabled state
                // follows the same length test.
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
                // Clicks are ignored while the flag is false.
                if (hasText) {
                    // Without a connection, nothing is sent and the typed text stays in the field.
                    if (ConnectivityHelper.isConnected(getContext())) {
                        TextView content = (TextView) view.findViewById(R.id.feedback);

                        // Values missing from prefs are sent as the literal "empty".
                        String userId = prefs.getString(getString(R.string.backend_key_user_id), "empty");
                        String userName = prefs.getString(getString(R.string.backend_key_user_name), "empty");
                        String userToken = prefs.getString(getString(R.string.backend_key_user_token), "empty");

                        // Stays "-1" if the package lookup throws NameNotFoundException.
                        String versionNumber = "-1";
                        try {
                            PackageManager manager = getContext().getPackageManager();
                            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
                            versionNumber = info.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // With versionName 2.1 and the text "Hi", this gives
                        // "[Android_v2.1_timelineFilterFeedback] Hi". The tag tells this screen's
                        // feedback apart from the profile filter screen's.
                        String feedbackMessage = "[Android_v" + versionNumber + "_timelineFilterFeedback] " + content.getText().toString();

                        // FeedbackTask receives these by position: token, id, name, message.
                        String [] params = {userToken, userId, userName, feedbackMessage};

                        new FeedbackTask(getContext()).execute(params);

                        tv_send.setTextColor(getResources().getColor(R.color.Icones));
                        // Clearing the field fires afterTextChanged with length 0, which disables
                        // Send and resets hasText.
                        editText.setText("");

                        Toast toast = Toast.makeText(getContext(), getString(R.string.feedback_confirmation_message), Toast.LENGTH_SHORT);
                        toast.show();

                    } else {
                        Toast toast = Toast.makeText(getContext(), getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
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
}
