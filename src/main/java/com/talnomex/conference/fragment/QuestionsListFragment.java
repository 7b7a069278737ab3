package com.talnomex.conference.fragment;

import android.os.Bundle;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.OnAnswerClickListener;
import com.talnomex.conference.adapter.SurveyQuestionsAdapter;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.Survey;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The survey questions of the feedback: type 1 the overall questions, 2 the additional ones (0
 * both, SurveyFragment). A tapped answer becomes the question's answer: it is sent at once and the
 * list shows what the server kept.
 */
public class QuestionsListFragment extends AudienceListFragment implements OnAnswerClickListener {

    int type;
    SurveyQuestionsAdapter adapter;

    public QuestionsListFragment(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // type arrives only through the constructor, so it survives a rotation only this way
        setRetainInstance(true);
    }

    @Override
    protected void load() {
        adapter = new SurveyQuestionsAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        get(NetworkUtils.FEEDBACK_SERVICE, new FeedbackReply());
    }

    private void show() {
        Feedback feedback = App.getFeedback();
        List<Survey> questions = new ArrayList<Survey>();
        if (type != 2) {
            questions.addAll(feedback.getOverall());
        }
        if (type != 1) {
            questions.addAll(feedback.getAdditional());
        }
        adapter.setItems(questions);
        showNoData(questions.isEmpty(), R.string.no_questions);
    }

    @Override
    public void onAnswerClick(Survey item, int i) {
        JSONArray answers = new JSONArray();
        try {
            answers.put(new JSONObject().put("question_id", item.getId()).put("answer", new JSONArray().put(String.valueOf(i))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(NetworkUtils.FEEDBACK_SERVICE, feedback(answers, new JSONArray()), new FeedbackReply());
    }

    private class FeedbackReply implements Reply {
        @Override
        public boolean onReply(byte[] response) {
            if (new JSonParser().getFeedback(response) == null) {
                return false;
            }
            show();
            return true;
        }
    }
}
