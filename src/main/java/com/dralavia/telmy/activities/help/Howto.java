/*
 * Shows how-to help as one activity with two layouts: a list of topics and the text for one chosen
 * topic. onCreate resets the shared "Navigate" preference and calls showQuestions, which loads
 * topics and texts from string array resources and adds a row per topic. showAnswer swaps in the
 * topic and its text, and onBackPressed uses ON_VIEW to go from a text back to the list before
 * leaving. A static field holds the newest instance so the static showAnswerForQuestion can open a
 * topic from elsewhere.
 */
package com.dralavia.telmy.activities.help;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.adapter.HowtoListAdapter;
import com.dralavia.telmy.elements.TelmyActivityNavigation;
import com.dralavia.telmy.elements.TextViewTelmy;

public class Howto extends TelmyActivityNavigation {

    protected static String TAG = "Howto";

    /**
     * Overwritten in every onCreate, so it always refers to the last Howto created.
     */
    protected static Howto context;
    public static int VIEW_OVERVIEW = 1;
    public static int VIEW_ANSWER = 2;
    /**
     * Each screen's own; showQuestions sets overview and showAnswer sets answer, and
     * onBackPressed reads it.
     */
    protected int ON_VIEW = VIEW_OVERVIEW;

    /**
     * Parallel arrays: howtoText[i] belongs to howtoTopic[i], and both are indexed by the row
     * position.
     */
    private String[] howtoTopic;
    private String[] howtoText;


    public static Howto getContext() {
        return context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(Telmy.getContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // Stores "0" under "Navigate" before super.onCreate; apply changes the in-memory value
        // immediately and saves asynchronously.
        prefsEditor.putString("Navigate", "0");
        prefsEditor.apply();

        super.onCreate(savedInstanceState);

        showQuestions();
    }


    public void showQuestions() {

        // The new layout replaces any answer views, so the title, action bar and drawer are set up
        // again below.
        setContentView(R.layout.howto);

        setTitle(getString(R.string.howto_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.howto);

        this.createNavigationDrawer();
        // Reset here because showQuestions is also how onBackPressed returns from a topic's text.
        ON_VIEW = VIEW_OVERVIEW;

        // First load the topics and texts from the string array resources.
        howtoTopic = getResources().getStringArray(R.array.howto_questions);
        howtoText = getResources().getStringArray(R.array.howto_answers);

        // now with our list loaded, configure our custom adapter that will draw our custom layout row and load it up with
        // our topic data.
        HowtoListAdapter adapter;
        adapter = new HowtoListAdapter(this, howtoTopic, R.layout.howto_cell);

        LinearLayout listView = (LinearLayout) findViewById(R.id.listView);

        // All rows are created at once, without recycling, and appended to a LinearLayout; one
        // child per topic.
        for (int i = 0; i < adapter.getCount(); i++) {
            View howtoChild = adapter.getDropDownView(i, null, null);
            listView.addView(howtoChild);
        }

    }


    public AdapterView.OnItemClickListener faqClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showAnswer(position);
        }
    };


    public void onBackPressed() {

        // Back only leaves the activity from the list; from a topic's text it rebuilds the list
        // instead.
        if (ON_VIEW == VIEW_OVERVIEW) {
            super.onBackPressed();
        } else {
            showQuestions();
        }
    }


    /**
     * Uses the instance from getContext, so a Howto must exist and questionId must be a valid
     * index into both arrays.
     */
    public static void showAnswerForQuestion(int questionId) {
        getContext().showAnswer(questionId);
    }


    public void showAnswer(int row) {

        ON_VIEW = VIEW_ANSWER;

        setContentView(R.layout.howto_answer);

        setTitle(getString(R.string.howto_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.howto);

        this.createNavigationDrawer();

        //read these text fields from the layout.
        TextViewTelmy topicText = (TextViewTelmy) findViewById(R.id.question);
        TextViewTelmy answerText = (TextViewTelmy) findViewById(R.id.answer);

        topicText.setText(howtoTopic[row]);
        // Texts are rendered as HTML, which ignores newlines, so "\n" becomes <br />; "Open
        // menu\nTap Settings" therefore shows as two lines.
        answerText.setText(Html.fromHtml(howtoText[row].replace("\n", "<br />")));
    }
}
