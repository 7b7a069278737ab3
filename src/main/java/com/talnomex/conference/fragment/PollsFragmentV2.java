/*
 * Filters the sessions handed in by AudienceListFragment down to those the poll service names,
 * then lists them so that a tap opens SessionPollActivityV2.
 */
package com.talnomex.conference.fragment;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.activity.SessionPollActivityV2;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The "polls" section: the sessions that have a poll (GET_POLL_SERVICE). A tap opens the live
 * poll in SessionPollActivityV2.
 */
public class PollsFragmentV2 extends AudienceListFragment {

    @Override
    protected void onSessions(final List<Session> sessions) {
        get(NetworkUtils.GET_POLL_SERVICE, new Reply() {
            @Override
            public boolean onReply(byte[] response) {
                // The parser yields the ids of the sessions that have a poll; a null list means
                // the reply could not be read, and nothing is shown.
                List<Integer> ids = new JSonParser().getPollSessions(response);
                if (ids == null) {
                    return false;
                }
                List<Session> polls = new ArrayList<Session>();
                for (Session session : sessions) {
                    // The order follows the sessions list, not the ids. For example, sessions 3, 5
                    // and 7 with ids [7, 3] show 3, then 7.
                    if (ids.contains(session.getId())) {
                        polls.add(session);
                    }
                }
                showSessions(polls, SessionPollActivityV2.class);
                return true;
            }
        });
    }
}
