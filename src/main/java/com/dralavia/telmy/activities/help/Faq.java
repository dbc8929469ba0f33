/*
 * Shows a help screen that swaps between two layouts inside one activity: a list of questions and
 * the answer to one chosen question. onCreate resets the shared "Navigate" preference and calls
 * showQuestions, which loads the question and answer string arrays from resources and builds one
 * row per question. showAnswer replaces the layout with the chosen pair, and onBackPressed reads
 * ON_VIEW to return from an answer to the list before leaving the activity. The newest instance is
 * kept in a static field so the static showAnswerForQuestion can open an answer from outside the
 * activity.
 */
package com.dralavia.telmy.activities.help;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.telmy.R;
import com.dralavia.telmy.Telmy;
import com.dralavia.telmy.adapter.FaqListAdapter;
import com.dralavia.telmy.elements.TelmyActivityNavigation;

public class Faq extends TelmyActivityNavigation {

    protected static String TAG = "Faq";

    /**
     * Set in onCreate to the newest instance and read by getContext; a Faq created later replaces
     * it.
     */
    protected static Faq context;
    /**
     * The two values ON_VIEW takes; onBackPressed only tests for VIEW_OVERVIEW.
     */
    public static int VIEW_OVERVIEW = 1;
    public static int VIEW_ANSWER = 2;
    /**
     * Each screen's own; showQuestions resets it to overview and showAnswer sets it to answer.
     */
    protected int ON_VIEW = VIEW_OVERVIEW;

    /**
     * Parallel arrays filled by showQuestions: entry i of faqAnswers answers question i, and a row
     * position indexes both.
     */
    private String[] faqQuestions;
    private String[] faqAnswers;


    public static Faq getContext() {
        return context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(Telmy.getContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // Stores "0" under "Navigate" before the base class's onCreate runs; apply updates the
        // in-memory value at once and writes to disk in the background.
        prefsEditor.putString("Navigate", "0");
        prefsEditor.apply();

        super.onCreate(savedInstanceState);

        showQuestions();
    }


    public void showQuestions() {

        // Replacing the content view discards the answer screen's views, so the action bar and
        // drawer are set up again for the new layout.
        setContentView(R.layout.faq);

        setTitle(getString(R.string.faq_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.faq);

        this.createNavigationDrawer();
        ON_VIEW = VIEW_OVERVIEW;

        // First load the questions and answers from the string array resources.
        faqQuestions = getResources().getStringArray(R.array.faq_questions);
        faqAnswers = getResources().getStringArray(R.array.faq_answers);

        // now with our list loaded, configure our custom adapter that will draw our custom layout row and load it up with
        // our question data.
        FaqListAdapter adapter;

        adapter = new FaqListAdapter(this, faqQuestions, R.layout.faq_cell);

        LinearLayout listView = (LinearLayout) findViewById(R.id.listView);

        // Each row is built up front with no recycled view or parent and added to a plain
        // LinearLayout, so n questions give n children.
        for (int i = 0; i < adapter.getCount(); i++) {

            View faqChild = adapter.getDropDownView(i, null, null);

            listView.addView(faqChild);
        }

    }

    public AdapterView.OnItemClickListener faqClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, "question no.: " + position);
            showAnswer(position);
        }
    };


    public void onBackPressed() {

        // From the list, back keeps the default behaviour; from an answer it only rebuilds the
        // list, so leaving from an answer takes two presses.
        if (ON_VIEW == VIEW_OVERVIEW) {
            super.onBackPressed();
        } else {
            showQuestions();
        }
    }

    /**
     * Acts on whichever Faq getContext holds, so a Faq must already have been created and
     * questionId must index both arrays.
     */
    public static void showAnswerForQuestion(int questionId) {
        getContext().showAnswer(questionId);
    }


    public void showAnswer(int row) {

        // Set before the layout switch so a later back press returns to the list.
        ON_VIEW = VIEW_ANSWER;

        setContentView(R.layout.faq_answer);

        setTitle(getString(R.string.faq_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.faq);

        this.createNavigationDrawer();

        //read these text fields from the layout.
        TextView questionText = (TextView) findViewById(R.id.question);
        TextView answerText = (TextView) findViewById(R.id.answer);

        // Relies on the arrays loaded by showQuestions, which onCreate always calls first; a row
        // past either array's end throws ArrayIndexOutOfBoundsException.
        questionText.setText(faqQuestions[row]);
        // Html.fromHtml treats line breaks as plain whitespace, so each newline becomes <br />;
        // for example "Step 1\nStep 2" shows on two lines.
        answerText.setText(Html.fromHtml(faqAnswers[row].replace("\n", "<br />")));
    }
}
