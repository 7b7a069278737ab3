/*
 * Fetches slide decks keyed by session id and keeps the sessions from AudienceListFragment that
 * have a key. Both the map and the filtered list go to SlideDecsSessionsListAdapter.
 */
package com.talnomex.conference.fragment;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.talnomex.conference.adapter.SlideDecsSessionsListAdapter;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The "files" section: the sessions that have slide decks (SLIDE_DECKS_SERVICE), grouped by
 * SlideDecsSessionsListAdapter, which opens a session's decks.
 */
public class SlideDecsFragment extends AudienceListFragment {

    @Override
    protected void onSessions(final List<Session> sessions) {
        get(NetworkUtils.SLIDE_DECKS_SERVICE, new Reply() {
            @Override
            public boolean onReply(byte[] response) {
                // Keys are session ids, and the LinkedHashMap keeps the order of the reply; null
                // means the reply could not be parsed.
                LinkedHashMap<Integer, ArrayList<SlideDeck>> slideDecks = new JSonParser().getSlideDecks(response);
                if (slideDecks == null) {
                    return false;
                }
                List<Session> withDecks = new ArrayList<Session>();
                for (Session session : sessions) {
                    // Sessions keep their own order. A key with no matching session stays in the
                    // map but gets no row.
                    if (slideDecks.containsKey(session.getId())) {
                        withDecks.add(session);
                    }
                }
                // A new adapter is built for each reply and given the screen-size flag, the map
                // and the filtered sessions.
                SlideDecsSessionsListAdapter adapter = new SlideDecsSessionsListAdapter(getActivity(), false);
                adapter.xlarge = Util.isIfXlarge();
                adapter.setHashMap(slideDecks);
                adapter.setItems(withDecks);
                listView.setAdapter(adapter);
                showNoData(withDecks.isEmpty(), R.string.no_files);
                return true;
            }
        });
    }
}
