/*
 * Shows a full-screen tutorial screen that hosts a suggestions fragment. The next control starts a
 * logged session and replaces this screen with the timeline.
 */
package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.TutorialSuggestionsFragment;
import com.aldator.weharley.common.tasks.LoggedTask;

public class TutorialSuggestionsActivity extends AppCompatActivity{

    private TextView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_suggestion);
        // Runs after setContentView, so the window is full screen from the first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        nextButton = (TextView) findViewById(R.id.next);
        setNextButtonAction();

        // After a configuration change the fragment manager restores the fragment it added under
        // this tag, so the lookup keeps a second copy from being stacked on top.
        TutorialSuggestionsFragment frag = (TutorialSuggestionsFragment) getSupportFragmentManager().findFragmentByTag("mainFrag");
        if (frag == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.rl_fragment_container, new TutorialSuggestionsFragment(), "mainFrag");
            ft.commit();
        }

    }


    private void setNextButtonAction() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new user's first session begins here rather than through the launcher.
                LoggedTask.startSession(TutorialSuggestionsActivity.this);
                Intent intent = new Intent(TutorialSuggestionsActivity.this, TimelineActivity.class);
                startActivity(intent);
                // Finishing removes the tutorial from the back stack, so pressing back on the
                // timeline does not return here.
                finish();
            }
        });
    }





}
