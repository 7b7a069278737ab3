/*
 * Waits for the sessions from AudienceListFragment, then fetches the feedback and pairs each of
 * its rate panels with its session. rates and sessions are parallel lists, filled in the same
 * order, and the adapter reads them by position. Moving a rating bar changes that Rate in place
 * and posts only that panel.
 */
package com.talnomex.conference.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rate panels of the feedback: a rating bar for each session that takes ratings, of one
 * feedback category (RatesActivity) or of all (FeedbackFragment). A changed rating is sent at once
 * in rate_panels, as SessionActivity sends its own.
 */
public class RatesFragment extends AudienceListFragment {

    /**
     * 0 or less means every category.
     */
    int categoryId = 0;
    /**
     * rates.get(i) belongs to sessions.get(i); the two lists are cleared and refilled together.
     */
    List<Rate> rates = new ArrayList<Rate>();
    List<Session> sessions = new ArrayList<Session>();

    public RatesFragment() {
    }

    public RatesFragment(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    protected void onSessions(final List<Session> all) {
        get(NetworkUtils.FEEDBACK_SERVICE, new Reply() {
            @Override
            public boolean onReply(byte[] response) {
                // A null parse means the reply could not be read; otherwise show() reads the
                // panels from App.getFeedback().
                if (new JSonParser().getFeedback(response) == null) {
                    return false;
                }
                show(all);
                return true;
            }
        });
    }

    private void show(List<Session> all) {
        rates.clear();
        sessions.clear();
        // The outer loop keeps the order of the feedback's panels. A panel whose session is
        // missing, or belongs to another category, is left out; for example, categoryId 4 keeps
        // only sessions of category 4.
        for (Rate rate : App.getFeedback().getRatePanels()) {
            for (Session session : all) {
                if (session.getId() == rate.getId() && (categoryId <= 0 || session.getCategoryId() == categoryId)) {
                    rates.add(rate);
                    sessions.add(session);
                }
            }
        }
        // The adapter reads the two fields directly, so it is built after they are refilled.
        listView.setAdapter(new RatesAdapter());
        showNoData(rates.isEmpty(), R.string.no_sessions);
    }

    private void sendRate(Rate rate) {
        JSONArray ratePanels = new JSONArray();
        try {
            // Only this session's rate is sent, with an empty list of question answers.
            ratePanels.put(new JSONObject().put("session_id", rate.getId()).put("question_rate", rate.getRate()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(NetworkUtils.FEEDBACK_SERVICE, feedback(new JSONArray(), ratePanels), new Reply() {
            @Override
            public boolean onReply(byte[] response) {
                // The reply is only checked; the list is not redrawn.
                return new JSonParser().getFeedback(response) != null;
            }
        });
    }

    private class RatesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rates.size();
        }

        @Override
        public Object getItem(int position) {
            return rates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.element_rate_row, parent, false);
            }
            final Rate rate = rates.get(position);
            ((TextView) convertView.findViewById(R.id.element_rate_row_title)).setText(sessions.get(position).getTitle());
            RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.element_rate_row_ratingbar);
            // a recycled row's listener would send its old session's rating
            ratingBar.setOnRatingBarChangeListener(null);
            ratingBar.setRating(rate.getRate());
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
                    // The bar's float value is truncated to an int, so 3.5 becomes 3.
                    rate.setRate((int) value);
                    sendRate(rate);
                }
            });
            return convertView;
        }
    }
}
