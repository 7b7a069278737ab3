/*
 * Lists the people of one sponsor, chosen by the "sponsor_id" extra, and opens a profile screen
 * for the person tapped. onCreate searches the event info's sponsor groups in a fixed order, binds
 * the sponsor's people groups to a RecyclerView through SpeakersListAdapter, and adds a touch
 * listener that starts ProfileActivityMeeting. The tapped Person is passed through a static field
 * on ProfileActivityMeeting rather than through the intent.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
import com.talnomex.conference.adapter.SpeakersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.iotglobal.R;
import com.talnomex.util.RecyclerItemClickListener;

import java.util.List;

public class PeopleGroupsActivity extends BackAppCompatActivity {

    PersonWithSectionListAdapter adapter;

    RecyclerView list;

    /**
     * The same list backs the RecyclerView, so a clicked position indexes it directly.
     */
    List<Person> persons;

    /**
     * Falls back to 0 when the intent has no "sponsor_id".
     */
    int sponsorId;

    Sponsor sponsor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        setTheme(ActionBarUtil.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_groups);
        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
        list = (RecyclerView) findViewById(R.id.rvSpeakers);
        adapter = new PersonWithSectionListAdapter(App.getContext());
        ActionBarUtil.initActionBar(getSupportActionBar());
        getSupportActionBar().setTitle("People");
        sponsorId = getIntent().getIntExtra("sponsor_id", 0);
        // Groups are searched in order: lead sponsors, exhibitors, getShoppingc, then
        // getShoppingn, and a later group is searched only when the earlier ones found nothing.
        // Inside one group the loops do not stop at a match, so with a duplicate id the last match
        // wins; for example, id 12 in both exhibitors and getShoppingc resolves to the exhibitor
        // entry.
        for (List<Sponsor> listSponsor : App.getEventInfo().getLeadSponsors()) {
            for (Sponsor s : listSponsor) {
                if (s.getId() == sponsorId) {
                    sponsor = s;
                }
            }
        }
        if (sponsor == null) {
            for (List<Sponsor> listSponsor : App.getEventInfo()
                    .getExhibitors()) {
                for (Sponsor s : listSponsor) {
                    if (s.getId() == sponsorId) {
                        sponsor = s;
                    }
                }
            }
            if (sponsor == null) {
                for (List<Sponsor> listSponsor : App.getEventInfo()
                        .getShoppingc()) {
                    for (Sponsor s : listSponsor) {
                        if (s.getId() == sponsorId) {
                            sponsor = s;
                        }
                    }
                }
                if (sponsor == null) {
                    for (List<Sponsor> listSponsor : App.getEventInfo()
                            .getShoppingn()) {
                        for (Sponsor s : listSponsor) {
                            if (s.getId() == sponsorId) {
                                sponsor = s;
                            }
                        }
                    }
                }
            }
        }
        // The layout manager and adapter are attached only when the sponsor has people groups.
        if (sponsor.getPeopleGroups() != null) {
            persons = sponsor.getPeopleGroups();
            mLayoutManager = new LinearLayoutManager(this);
            list.setLayoutManager(mLayoutManager);
            mAdapter = new SpeakersListAdapter(persons);
            list.setAdapter(mAdapter);
        }
        Log.e("SPONSOR: ", sponsor.toString());
        // The listener reports the position of the tapped row.
        list.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(PeopleGroupsActivity.this, ProfileActivityMeeting.class);
                // The profile gets the person through the static ProfileActivityMeeting.attendee
                // field, set before startActivity, together with the fixed ID extra -5 instead of
                // the person's id.
                intent.putExtra("ID", -5);
                ProfileActivityMeeting.attendee = persons.get(position);
                LogUtil.logE("ID: " + Integer.toString(persons.get(position).getId()));
                startActivity(intent);
            }
        }));
    }
    /**
     * Assigned only in the branch of onCreate where the sponsor has people groups.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so a Flurry session covers the time the activity is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button just finishes the screen; other items are left unhandled and the
        // method returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return false;
    }
}
