/*
 * Shows a feedback survey built from two XML resources. Questions from the grade file become radio
 * groups where one option is chosen; questions from the rating file become lists of options that
 * the user numbers in turn. buildData parses each file into maps of a title and its options, and
 * buildQuestions turns those maps into views during onCreate. Every answer is held in
 * mSelectedData, where the value not_selected marks an unanswered entry. submitFeedback accepts
 * the survey only when no such entry remains; it then lets the subclass save, sets RESULT_OK and
 * finishes.
 */
package com.lanretro.android.wifisecurity.ui.base;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

import com.lanretro.android.wifisecurity.R;

public abstract class BaseFeedbackDialog extends Activity {
	private static final String TAG = "BaseFeedbackDialog";
	/**
	 * Value held in mSelectedData for a grade question with no chosen option, or for a rating
	 * option with no number yet.
	 */
	private static final String NotSelected = "not_selected";
    /**
     * Grade answers are keyed by question title and rating answers by option text; both share this
     * one map, so identical texts share one entry.
     */
    protected final HashMap mSelectedData = new HashMap(); // <String title, String data>
    /**
     * Rating numbers still free to hand out, kept in ascending order; onRatingOptionSelected takes
     * from the front and puts released numbers back in place.
     */
    private ArrayList mRatingOrder;
    
    protected abstract void onOptionSelected();
    protected abstract void saveStateBeforeSubmit();
    
	/**
	 * Returns one map per Question element, holding a "title" entry and "option0", "option1" and
	 * so on in document order. A question with neither a title nor options is dropped. A parse or
	 * read error is logged, and the questions completed so far are returned.
	 */
	private ArrayList buildData(int resId) {
        ArrayList list = new ArrayList();
        XmlResourceParser xml = getResources().getXml(resId);
        HashMap record = null;
        try {
            int eventType;
            int index = 0;
            record = new HashMap();
            // The event values compared here are XmlPullParser's END_DOCUMENT (1), START_TAG (2)
            // and END_TAG (3), so the loop runs to the end of the document.
            for (eventType = xml.getEventType(); eventType != 1; eventType = xml.next()) {
                if ((eventType == 2) && (xml.getName().equals("Question"))) {
                    record = new HashMap();
                    // Option numbering restarts for each question, so every record's keys begin at
                    // option0.
                    index = 0;
                } else if ((eventType == 2) && (xml.getName().equals("Title"))) {
                    // for title
                    xml.next();
                    // The parser first steps to the event after the start tag and takes its text,
                    // so a Title or Option must hold plain text directly.
                    record.put("title", xml.getText());
                } else if ((eventType == 2) && (xml.getName().equals("Option"))) {
                    // for options
                    xml.next();
                    record.put("option" + index, xml.getText());
                    index++;
                } else if ((eventType == 3) && (xml.getName().equals("Question"))) {
                    if (!record.isEmpty()) {
                        list.add(record);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage(), e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }

        return list;
    }

    private List buildQuestions(ViewGroup container) {
        ArrayList gradeData = buildData(R.xml.feedback_questions_for_grade);
        ArrayList ratingData = buildData(R.xml.feedback_questions_for_rating);
        // Grade questions come first in the combined list, so this count splits it: earlier
        // questions get radio buttons and later ones get rating rows.
        final int NumberOfGradeQuestions = gradeData.size();
        gradeData.addAll(ratingData);

        ArrayList layoutList = new ArrayList();
        String optionTitle = null;
        if (gradeData != null) {
            int questionCount = 0;
            for (Iterator iterQuestion = gradeData.iterator(); iterQuestion.hasNext(); ) {
                HashMap recordMap = (HashMap) iterQuestion.next();
                View questionView = getLayoutInflater().inflate(R.layout.feedback_question, container, false);
                RadioGroup questionRadioGroup = (RadioGroup) questionView.findViewById(R.id.question_radio_group);
                LinearLayout questionRatingLayout = (LinearLayout) questionView.findViewById(R.id.question_rating_layout);
                if (recordMap.containsKey("title")) {
                    TextView titleView = (TextView) questionView.findViewById(R.id.question_title);
                    optionTitle = (String) recordMap.get("title");
                    titleView.setText(optionTitle);
                    // A record holds its title plus its options, so size minus one is the option
                    // count. Example: a title with three options gives size 4, so keys option0 to
                    // option2 are read.
                    final int OptionNum = -1 + recordMap.size();
                    if (OptionNum > 0) {
                        for (int i = 0; i < OptionNum; i++) {
                            String optionKey = "option" + i;
                            if (recordMap.containsKey(optionKey)) {
                                String optionData = (String) recordMap.get(optionKey);
                                if (questionCount < NumberOfGradeQuestions) {
                                    // for questions for grade
                                    questionRatingLayout.setVisibility(View.GONE);
                                    RadioButton optionRadioButton = (RadioButton) getLayoutInflater().inflate(R.layout.feedback_option_radio, container, false);
                                    if (optionRadioButton != null) {
                                        questionRadioGroup.addView(optionRadioButton);
                                        optionRadioButton.setText(Html.fromHtml(optionData));
                                        // mSelectedData starts empty in each new activity, so
                                        // every grade title is stored as not_selected until one of
                                        // its buttons is clicked. A click overwrites the entry
                                        // with that option's text and notifies the subclass.
                                        if (mSelectedData.containsKey(optionTitle) && (((String) mSelectedData.get(optionTitle)).equals(optionData))) {
                                            optionRadioButton.setChecked(true);
                                        } else {
                                            optionRadioButton.setChecked(false);
                                            mSelectedData.put(optionTitle, NotSelected);
                                        }
                                        final String category = optionTitle;
                                        final String data = optionData;
                                        optionRadioButton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                mSelectedData.put(category, data);
                                                BaseFeedbackDialog.this.onOptionSelected();
                                            }
                                        });
                                    }
                                } else {
                                	// Each rating option adds its position plus one to the free
                                	// numbers, so a question with three options makes 1, 2 and 3
                                	// available.
                                	mRatingOrder.add(i + 1);
                                    // for questions for rating
                                    questionRadioGroup.setVisibility(View.GONE);
                                    LinearLayout optionRatingLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.feedback_option_rating, container, false);
                                    if (optionRatingLayout != null) {
                                        questionRatingLayout.addView(optionRatingLayout);
                                        TextView optionRatingTextView = (TextView) optionRatingLayout.findViewById(R.id.feedback_rating_text);
                                        final TextView optionRatingNumber = (TextView) optionRatingLayout.findViewById(R.id.feedback_rating_number);
                                        final String optionName = optionData;
                                        optionRatingTextView.setText(optionName);
                                        // Every rating option starts unnumbered, so the survey
                                        // cannot be complete until each one has been tapped.
                                        mSelectedData.put(optionName, NotSelected);
                                        optionRatingLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                            	BaseFeedbackDialog.this.onRatingOptionSelected(optionRatingNumber, optionName);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    questionCount++;
                    // Only records with a title produce a view and advance questionCount.
                    layoutList.add(questionView);
                }
            }
        }

        return layoutList;
    }
    
    private int getQuestionCount() {
    	return mSelectedData.size();
    }
    
    /**
     * Returns true when no entry holds not_selected, which includes the case of an empty map.
     */
    private boolean isSurveyComplete() {
    	boolean isComplete = true;
    	Set optionSet = mSelectedData.keySet();
    	final Iterator itQuestion = optionSet.iterator();
		while (itQuestion.hasNext()) {
			String key = (String) itQuestion.next();
			if (((String) mSelectedData.get(key)).equals(NotSelected)) {
				isComplete = false;
				break;
			}
		}
    	return isComplete;
    }
    
    /**
     * A tap on an unnumbered option, whose text equals the placeholder string, gives it the
     * smallest free number; when none are left, the tap does nothing. A tap on a numbered option
     * clears it and returns its number to the free list in ascending position. Example: with free
     * numbers [3] after two options have been numbered, clearing the option holding 1 inserts 1
     * before 3, giving [1, 3].
     */
    final void onRatingOptionSelected(TextView optionRatingNumber, String optionName) {
    	String text = optionRatingNumber.getText().toString();
    	if ((text != null) && text.equals(BaseFeedbackDialog.this.getText(R.string.feedback_rating_init_number))) {
    		if (mRatingOrder.size() > 0) {
	    		final String number = String.valueOf(mRatingOrder.get(0));
	    		optionRatingNumber.setText(number);
	    		optionRatingNumber.setBackgroundResource(R.drawable.circle_button_selected);
	    		mSelectedData.put(optionName, number);
	    		mRatingOrder.remove(0);
    		}
    	} else if (text != null) {
    		int number = Integer.parseInt(text);
    		optionRatingNumber.setText(BaseFeedbackDialog.this.getText(R.string.feedback_rating_init_number));
    		optionRatingNumber.setBackgroundResource(R.drawable.circle_button_unselected);
    		mSelectedData.put(optionName, NotSelected);
    		for (Object obj : mRatingOrder) {
    			Integer existedNumber = (Integer) obj;
    			if (number < existedNumber) {
    				// Returning right after the insert stops the loop before it goes on over the
    				// list it has just changed.
    				mRatingOrder.add(mRatingOrder.indexOf(existedNumber), Integer.valueOf(number));
    				return;
    			}
    		}
    		// A number larger than every free number is appended at the end, and the contains
    		// check keeps it from being listed twice.
    		if (!mRatingOrder.contains(number)) {
    			mRatingOrder.add(Integer.valueOf(number));
    		}
    	}
    }
    
    final void submitFeedback() {
    	if (isSurveyComplete()) {
    		Log.d(TAG, "submit the feedback");
    		toastComplete();
    		// The subclass saves its state before the result is set and the activity finishes.
    		saveStateBeforeSubmit();
    		setResult(RESULT_OK);
        	finish();
    	} else {
    		toastNotComplete();
    	}
    }
    
    private void toastComplete() {
    	String msg = getResources().getText(R.string.feedback_app_survey_complete).toString();
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    private void toastNotComplete() {
    	String msg = getResources().getText(R.string.feedback_app_survey_not_complete).toString();
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Created before super.onCreate and before buildQuestions, which fills this list while
    	// building the rating rows.
    	mRatingOrder = new ArrayList();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_dialog);
        ViewGroup mainLayout = (LinearLayout) findViewById(R.id.feedback_dialog_layout);
        List questionLayoutList = buildQuestions(mainLayout);
        if (!questionLayoutList.isEmpty()) {
            int index = 0;
            for (Iterator questionLayout = questionLayoutList.iterator(); questionLayout.hasNext(); ) {
                View record = (View) questionLayout.next();
                if (record != null) {
                    // Questions are inserted from index 0 upward, so they keep their order and
                    // come before the views the layout already holds.
                    mainLayout.addView(record, index);
                    index++;
                }
            }
        }
        TextView submitView = (TextView) findViewById(R.id.submit_view);
        // Each tap checks completion again in submitFeedback, which shows a toast and keeps the
        // dialog open while answers are missing.
        submitView.setClickable(isSurveyComplete());
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	BaseFeedbackDialog.this.submitFeedback();
            }
        });
    }
}
