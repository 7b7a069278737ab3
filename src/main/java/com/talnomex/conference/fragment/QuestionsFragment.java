package com.talnomex.conference.fragment;

import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.model.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The "questions" section: the sessions that take audience questions (as SessionActivity offers
 * its questions button: the sessions in the feedback). A tap opens SessionQuestionsActivity.
 */
public class QuestionsFragment extends AudienceListFragment {

    @Override
    protected void onSessions(List<Session> sessions) {
        List<Session> open = new ArrayList<Session>();
        for (Session session : sessions) {
            if (session.isInFeedback()) {
                open.add(session);
            }
        }
        showSessions(open, SessionQuestionsActivity.class);
    }
}
