/*
 * Lists the event's speakers and attendees under two action-bar tabs, using a search box taken
 * from the host activity. Speakers come whole from PersonFactory and are filtered locally.
 * Attendees are fetched from the server ten at a time, each page appended as the list reaches its
 * end, and are searched on the server. switchPeople picks the list the adapter shows. The loading,
 * page and allLoaded fields keep attendee paging consistent across refreshes, scrolls and replies.
 * A tag tapped in a profile arrives through PeopleFragment's static tagClick and becomes an
 * attendee search when the options menu is rebuilt.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.activity.HomeAppCompatActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonDelegateWithSectionListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The delegates section: the event's speakers and its attendees under two tabs on the action bar,
 * listed with PersonDelegateWithSectionListAdapter. Speakers come from PersonFactory, attendees
 * from the server page by page. The search box of the host (MainActivity) filters the speakers
 * by name and asks the server for matching attendees.
 */
public class PeopleDelegatesFragment extends Fragment {

	public static PeopleDelegatesFragment staticPeople;
	/**
	 * Static, so every instance shares it. It follows the host's search box opening and closing,
	 * and while it is set, paging and late search replies are blocked.
	 */
	public static boolean searchEnabled = false;
	public SearchView searchView;
	/** A tag tapped in a profile, searched for once the menu (and with it the search box) is built again. */
	private String searchString = "";
	/**
	 * URL-encoded text of the latest attendee search. A reply for any other text is discarded.
	 */
	private String lastSearchText;

	/**
	 * Page size for attendee pages and for search results. A page with fewer entries ends the
	 * paging.
	 */
	final int limit = 10;
	private PersonDelegateWithSectionListAdapter adapter;
	private LoadMoreListView list;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private ProgressDialog progressDialog;

	private List<Person> speakers = new ArrayList<Person>();
	private List<Person> attendees = new ArrayList<Person>();
	/**
	 * The tab shown. It survives in the retained instance, so a recreated view opens on the same
	 * tab.
	 */
	private boolean isSpeakers = true;
	/**
	 * True while an attendee page request is in flight. loadPeople returns at once while it is
	 * set.
	 */
	private boolean loading = false;
	private boolean allLoaded = false;
	/**
	 * Next attendee page to request. A value of 1 means nothing has been loaded yet, or a refresh
	 * asked to start over.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the pages loaded so far survive a configuration change
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// the profile screens hand a tapped tag to the latest instance (PeopleFragment's tagClick)
		staticPeople = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.people, container, false);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		v.findViewById(R.id.no_data_img).setVisibility(View.GONE);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
		list = (LoadMoreListView) v.findViewById(R.id.listview);
		adapter = new PersonDelegateWithSectionListAdapter(getActivity());
		// A MainActivity with a details pane is the large two-pane layout, and the adapter is told
		// so.
		if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).contentDetails != null)
			adapter.xlarge = true;
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Only the attendees list pages, and not during a search. In every other case the
				// footer is completed at once so it does not stay in its loading state.
				if (!isSpeakers && !searchEnabled)
					loadPeople();
				else
					list.onLoadMoreComplete();
			}
		});

		// Speakers are read again each time the view is made, while attendees keep the pages
		// loaded earlier.
		speakers = PersonFactory.getSpeakers();
		switchPeople(isSpeakers);
		// A retained instance that has already loaded pages does not fetch again when its view is
		// recreated.
		if (page == 1)
			loadPeople();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// searchTag runs before the tabs are put back on the action bar. It stores the tag and
		// invalidates the options menu.
		searchTag();
		initTabs();
	}

	/** Takes the tag tapped in a profile (PeopleFragment.tagClick), once, for the attendees' search. */
	public void searchTag() {
		if (PeopleFragment.tagClick.length() > 0 && isAdded()) {
			searchString = PeopleFragment.tagClick;
			PeopleFragment.tagClick = "";
			// Rebuilding the options menu runs onCreateOptionsMenu, which searches for
			// searchString.
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Removes the tabs from the action bar so the next section does not keep them.
	 */
	@Override
	public void onDetach() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	/** The speakers / attendees tabs as the action bar's custom view, as MainActivity builds the schedule's. */
	private void initTabs() {
		LinearLayout tabsLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_tabs_new, null);
		TabLayout tabLayout = (TabLayout) tabsLayout.findViewById(R.id.tablayout);
		ActionBarUtil.initTabLayout(tabLayout, null);
		// The second argument selects the tab, so the tab matching isSpeakers starts selected.
		// Position 0 is speakers.
		tabLayout.addTab(tabLayout.newTab().setText(StringManager.getString(getActivity(), "speakers")), isSpeakers);
		tabLayout.addTab(tabLayout.newTab().setText(StringManager.getString(getActivity(), "attendees")), !isSpeakers);
		tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				switchPeople(tab.getPosition() == 0);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(tabsLayout);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	/** Shows the speakers (true) or the attendees (false); an open search is closed first. */
	public void switchPeople(boolean speakersTab) {
		isSpeakers = speakersTab;
		// Before the view exists only the flag is stored, and onCreateView later shows the
		// matching list.
		if (list == null)
			return;
		if (searchView != null && searchView.isSearchOpen())
			searchView.close(true);
		showPeople(isSpeakers ? speakers : attendees);
		// Speakers are all present, so their list never asks for more. Attendees keep asking until
		// a short page sets allLoaded.
		list.setAllLoaded(isSpeakers || allLoaded);
	}

	private void showPeople(List<Person> people) {
		adapter.setItems(people, isSpeakers);
		// The no-data text names the list being shown. It also appears for a search with no
		// matches.
		if (adapter.getCount() > 0) {
			noDataLL.setVisibility(View.GONE);
		} else {
			noDataLL.setVisibility(View.VISIBLE);
			noDataText.setText(isSpeakers ? StringManager.getString(getActivity(), "no_speakers") : getString(R.string.no_attendees));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.people_menu, menu);
		menu.findItem(R.id.people_search).setIcon(ActionBarUtil.getSearchIcon());
		menu.findItem(R.id.people_refresh).setIcon(ActionBarUtil.getRefreshIcon());
		menu.findItem(R.id.people_empty).setVisible(false);

		// The search box belongs to the host, which must be a HomeAppCompatActivity. Its listeners
		// are set again each time this menu is built.
		searchView = ((HomeAppCompatActivity) getActivity()).getSearchView();
		searchView.setNavigationIcon(R.drawable.icon_back_dark);
		searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
			@Override
			public void onOpen() {
				searchEnabled = true;
			}

			@Override
			public void onClose() {
				searchEnabled = false;
				// Closing the search puts back the full list of the current tab.
				showPeople(isSpeakers ? speakers : attendees);
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every change searches. Clearing the text shows the full list again without a
				// request.
				if (newText.length() > 0)
					searchPeople(newText);
				else
					showPeople(isSpeakers ? speakers : attendees);
				return false;
			}
		});
		// a tag from a profile lists the attendees the server finds for it, in the opened search box
		if (searchString.length() > 0) {
			switchPeople(false);
			initTabs();
			searchView.open(true);
			searchPeople(searchString);
			// Cleared so that a later menu rebuild does not repeat the search.
			searchString = "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.people_refresh:
			// Restarts paging from page 1, whose reply clears the attendees. If a page is already
			// in flight, loadPeople returns at once. That reply then sees page no longer equal to
			// the one it asked for, and starts the page 1 request itself.
			page = 1;
			allLoaded = false;
			loadPeople();
			return true;
		case R.id.people_search:
			searchView.open(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void searchPeople(String text) {
		if (!searchEnabled)
			return;
		// Speakers are matched locally on "first last" in lower case; e.g. "ann sm" finds Ann
		// Smith.
		if (isSpeakers) {
			String s = text.toLowerCase();
			List<Person> found = new ArrayList<Person>();
			for (Person speaker : speakers) {
				if ((speaker.getFirstName() + " " + speaker.getLastName()).toLowerCase().contains(s))
					found.add(speaker);
			}
			showPeople(found);
		} else {
			String searchText = text;
			try {
				// Encoded for the query string; e.g. "ann smith" is sent as "ann+smith". If
				// encoding fails, the raw text is sent.
				searchText = URLEncoder.encode(text, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			lastSearchText = searchText;
			final String sentText = searchText;
			WebServiceClient.doGet(NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + searchText + "&limit=" + limit,
					new WebServiceClient.IWebserviceCallback() {
						@Override
						public void onResponseReceived(byte[] response) {
							JSonParser parser = new JSonParser();
							// a reply that comes after the search was closed or the tab changed is dropped
							if (parser.isValid(response) && searchEnabled && !isSpeakers && isAdded() && sentText.equals(lastSearchText))
								showPeople(parser.getPeopleSearch(response, false, "/attendees.json"));
						}

						@Override
						public void onError(Exception exception) {
							// A search error only shows a toast, and the list keeps what it
							// showed.
							if (isAdded())
								Toast.makeText(getActivity(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/** The next page of attendees (page 1 replaces what was loaded). */
	public void loadPeople() {
		if (loading)
			return;
		loading = true;
		// The progress dialog appears only for the first page. Later pages use the list's footer.
		if (page == 1 && !progressDialog.isShowing())
			progressDialog.show();
		final String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
		// Kept so the reply can tell whether a refresh reset page while the request was in flight.
		final int requestedPage = page;
		WebServiceClient.doGet(url, new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				loading = false;
				if (requestedPage != page) {
					if (isAdded())
						loadPeople();
					return;
				}
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				list.onLoadMoreComplete();
				JSonParser parser = new JSonParser();
				if (!parser.isValid(response)) {
					if (isAdded())
						Toast.makeText(getActivity(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				// The reply for page 1 replaces the attendees. Later pages are appended.
				List<Person> result = parser.getPeopleSearch(response, page == 1, "/attendees.json");
				if (page == 1)
					attendees.clear();
				attendees.addAll(result);
				// E.g. with limit 10, a reply of 10 moves on and keeps paging, while a reply of 7
				// or 0 marks the list complete.
				page++;
				// a page shorter than the limit is the last one
				allLoaded = result.size() < limit;
				// The attendees are stored even while speakers or a search are shown, and appear
				// when the tab or the search changes back.
				if (!isSpeakers && !searchEnabled) {
					showPeople(attendees);
					list.setAllLoaded(allLoaded);
				}
			}

			@Override
			public void onError(Exception exception) {
				loading = false;
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				if (!isAdded())
					return;
				// with attendees on screen the list's footer tells that the next page can't be had
				if (page > 1) {
					list.DisplayOfflineInfo();
					return;
				}
				// When the first page fails, the error dialog is shown, and its reload button asks
				// for the same page again.
				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						loadPeople();
					}
				});
			}
		});
	}
}
