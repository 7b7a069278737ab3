package com.talnomex.conference.fragment;

/**
 * The "survey" section: all the survey questions of the feedback, overall and additional, to
 * answer in one list.
 */
public class SurveyFragment extends QuestionsListFragment {

    public SurveyFragment() {
        super(0);
    }
}
