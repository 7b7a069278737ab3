/*
 * Shows the slide decks passed in through setList() for one session, or the no-files text when
 * there are none. The id, title and list are written to the saved state and read back in onCreate.
 * A recreated fragment therefore shows the same decks without setList() being called again.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;

/**
 * The slide decks of one session in the details pane: the tablet twin of
 * SessionSlideDecsActivity, on the same layout and SlideDecksListAdapter.
 */
public class SessionSlideDecsFragment extends Fragment {

    int sessionId;
    String sessionTitle;
    private ArrayList<SlideDeck> slideDecks;

    public SessionSlideDecsFragment() {
    }

    public SessionSlideDecsFragment(int sessionId, String sessionTitle) {
        this.sessionId = sessionId;
        this.sessionTitle = sessionTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            sessionId = savedInstanceState.getInt("session_id");
            sessionTitle = savedInstanceState.getString("session_title");
            // The cast is unchecked; onSaveInstanceState stores the list under this key as an
            // ArrayList of SlideDeck.
            slideDecks = (ArrayList<SlideDeck>) savedInstanceState.getSerializable("list");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("session_id", sessionId);
        outState.putString("session_title", sessionTitle);
        outState.putSerializable("list", slideDecks);
    }

    /**
     * The list only takes effect if this is called before onCreateView, which reads it once.
     */
    public void setList(ArrayList<SlideDeck> arrayList) {
        slideDecks = arrayList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slide_decks, container, false);
        SlideDecksListAdapter adapter = new SlideDecksListAdapter(getActivity());
        adapter.setItems(slideDecks);
        ((ListView) v.findViewById(R.id.slide_decks_list)).setAdapter(adapter);
        // With no decks, the no-data box is made visible with the no-files text; otherwise it
        // keeps the layout's own visibility.
        if (adapter.getCount() == 0) {
            v.findViewById(R.id.no_data_ll).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.no_data_text)).setText(R.string.no_files);
        }
        return v;
    }
}
