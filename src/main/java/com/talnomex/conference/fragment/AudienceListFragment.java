package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A list of the audience tools: the sessions that take questions (QuestionsFragment), have polls
 * (PollsFragmentV2) or slide decks (SlideDecsFragment), the rate panels (RatesFragment) and the
 * survey questions (QuestionsListFragment). By default it takes the sessions the schedule has read
 * (App), reading the schedule first when that hasn't happened, and hands them to onSessions. Its
 * requests share the progress dialog and the reload dialog.
 */
public abstract class AudienceListFragment extends Fragment {

    protected ListView listView;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    private ProgressDialog progressDialog;
    private boolean loading = false;

    /** What a request does with its reply; false when the reply is not of its shape. */
    protected interface Reply {
        boolean onReply(byte[] response);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.schedule_new, container, false);
        v.findViewById(R.id.legend_divider).setVisibility(View.GONE);
        v.findViewById(R.id.legend).setVisibility(View.GONE);
        listView = (ListView) v.findViewById(R.id.schedule_list);
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);
        progressDialog = new ProgressDialog(getActivity());
        load();
        return v;
    }

    protected void load() {
        if (!App.getSessionList().isEmpty()) {
            onSessions(App.getSessionList());
            return;
        }
        get(NetworkUtils.SCHEDULE_SERVICE, new Reply() {
            @Override
            public boolean onReply(byte[] response) {
                List<Session> sessions = new JSonParser().getSessionList(response);
                if (sessions != null) {
                    onSessions(sessions);
                }
                return sessions != null;
            }
        });
    }

    /** Shows this list's part of the schedule's sessions. */
    protected void onSessions(List<Session> sessions) {
    }

    /** GET under the progress dialog; a network error or a reply of another shape offers a reload. */
    protected void get(String url, Reply reply) {
        send(url, null, reply, R.string.getting_data_);
    }

    /** POST of the JSON body, as get. */
    protected void post(String url, JSONObject json, Reply reply) {
        send(url, json, reply, R.string.sending_vote);
    }

    private void send(final String url, final JSONObject json, final Reply reply, final int message) {
        progressDialog.show();
        progressDialog.setMessage(getString(message));
        loading = true;
        WebServiceClient.IWebserviceCallback callback = new WebServiceClient.IWebserviceCallback() {
            @Override
            public void onResponseReceived(byte[] response) {
                if (getActivity() == null) {
                    return;
                }
                loading = false;
                progressDialog.dismiss();
                if (!reply.onReply(response)) {
                    onError(new WebServiceClient.WebServiceException("response error", false));
                }
            }

            @Override
            public void onError(Exception e) {
                if (getActivity() == null) {
                    return;
                }
                loading = false;
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.reload));
                dialog.setCancelButtonText(getString(R.string.cancel));
                dialog.setOkButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loading) {
                            dialog.dismiss();
                            send(url, json, reply, message);
                        }
                    }
                });
            }
        };
        if (json == null) {
            WebServiceClient.doGet(url, callback);
        } else {
            WebServiceClient.doPost(url, json, callback);
        }
    }

    /** A feedback POST (FEEDBACK_SERVICE) as SessionActivity sends it: the date, answers and rate_panels. */
    protected static JSONObject feedback(JSONArray answers, JSONArray ratePanels) {
        JSONObject data = new JSONObject();
        try {
            data.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
            data.put("answers", answers);
            data.put("rate_panels", ratePanels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Lists the sessions by title. A tap starts the activity with the session's "id" and "name";
     * signed out, it offers the sign-in as SessionActivity does.
     */
    protected void showSessions(final List<Session> sessions, final Class<?> activity) {
        List<String> titles = new ArrayList<String>();
        for (Session session : sessions) {
            titles.add(session.getTitle());
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!Util.isLogged()) {
                    WarningDialog.initLoginDialog(getActivity());
                    return;
                }
                Intent intent = new Intent(getActivity(), activity);
                intent.putExtra("id", sessions.get(position).getId());
                intent.putExtra("name", sessions.get(position).getTitle());
                startActivity(intent);
            }
        });
        showNoData(sessions.isEmpty(), R.string.no_sessions);
    }

    protected void showNoData(boolean show, int text) {
        noDataLL.setVisibility(show ? View.VISIBLE : View.GONE);
        noDataImg.setVisibility(View.VISIBLE);
        noDataText.setText(text);
    }
}
