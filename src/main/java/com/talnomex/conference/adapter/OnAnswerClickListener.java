package com.talnomex.conference.adapter;

import com.talnomex.conference.model.Survey;

/**
 * Told by SurveyQuestionsAdapter which answer (its id) of which survey question was tapped.
 */
public interface OnAnswerClickListener {

    void onAnswerClick(Survey item, int i);
}
