/*
 * Keeps two lists apart. attendees grows page by page from the people service while the search box
 * is empty, and each keystroke fetches a separate search result that replaces what the adapter
 * shows. The shared query field decides which list a reply may display. loading keeps scrolling
 * from asking for the same page twice. Both kinds of request go through one callback class, which
 * tells them apart by a null search text.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.adapter.PersonSearchListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The tablet twin of PrivateMessageRecipientActivity, in MainActivity's details pane: the paged
 * attendees, or the server's search for the typed text; a tap (PersonSearchListAdapter) opens the
 * conversation in the same pane.
 */
public class PrivateMessageRecipientFragment extends Fragment {

	SearchView searchView;
	LoadMoreListView list;
	PersonSearchListAdapter adapter;
	private LinearLayout noDataLL;
	private TextView noDataText;
	/**
	 * Page size for both services; a page shorter than this marks the end of the attendee list.
	 */
	final int limit = 10;
	/**
	 * The next page to ask for, starting at 1; it advances only after a page arrives and parses.
	 */
	int page = 1;
	/**
	 * True while a page request is out, so onLoadMore does not send a second request for the same
	 * page; search requests never touch it.
	 */
	boolean loading = false;
	boolean allLoaded = false;
	List<Person> attendees = new ArrayList<Person>();
	/**
	 * The text now in the search box; an empty string means the paged attendees are showing.
	 */
	String query = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.private_conversation_recipient_fragment, container, false);
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		v.findViewById(R.id.no_data_img).setVisibility(View.GONE);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
		noDataText.setText(R.string.no_people);

		list = (LoadMoreListView) v.findViewById(R.id.listview);
		adapter = new PersonSearchListAdapter(getActivity(), true);
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!loading) {
					loadPeople();
				}
			}
		});

		searchView = (SearchView) v.findViewById(R.id.recipient_search);
		searchView.setHint(getString(R.string.search));
		searchView.open(false);
		searchView.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
			@Override
			public void onMenuClick() {
				searchView.hideKeyboard();
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				query = newText;
				if (newText.length() > 0) {
					// A search is one request of at most limit rows, so load-more is switched off
					// while text is typed.
					list.setAllLoaded(true);
					String text = newText;
					try {
						// Encoding keeps spaces, & and other reserved characters from breaking the
						// query string; if encoding throws, the raw text is sent.
						text = URLEncoder.encode(newText, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String url = NetworkUtils.PEOPLE_SEARCH_SERVICE + "?text=" + text + "&limit=" + limit;
					WebServiceClient.doGet(url, new WebServiceCallback(url, newText));
				} else {
					// Clearing the box restores the paged list and whether its end was reached.
					list.setAllLoaded(allLoaded);
					show(attendees);
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});

		// Paging is reset on each view creation, because the instance can outlive its view;
		// without this, a recreated view would append page 1 after the pages it already holds.
		attendees.clear();
		query = "";
		page = 1;
		allLoaded = false;
		loadPeople();
		return v;
	}

	private void loadPeople() {
		loading = true;
		String url = NetworkUtils.PEOPLE_SERVICE + "?page=" + page + "&limit=" + limit + "&person_type=attendee";
		WebServiceClient.doGet(url, new WebServiceCallback(url, null));
	}

	private void show(List<Person> people) {
		adapter.setItems(people);
		noDataLL.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** A page of attendees (search null) or the result of a search for that text. */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;
		String search;

		WebServiceCallback(String url, String search) {
			this.url = url;
			this.search = search;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Only a page request sets loading, so it is cleared even when the fragment is
			// detached; otherwise paging would stay blocked.
			if (search == null) {
				loading = false;
			}
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			// An invalid reply and an unreadable list both end in null, which shows the server's
			// error message as a toast.
			List<Person> people = parser.isValid(response) ? parser.getPeopleSearch(response, false, "/attendees.json") : null;
			if (people == null) {
				Toast.makeText(getActivity(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
				if (search == null) {
					list.onLoadMoreComplete();
				}
				return;
			}
			if (search == null) {
				attendees.addAll(people);
				list.onLoadMoreComplete();
				// With limit 10, a reply of 10 rows moves on to the next page, while a reply of 4
				// marks the end and stops further load-more.
				page++;
				if (people.size() < limit) {
					allLoaded = true;
					list.allLoaded();
				}
				// A page that arrives during a search is stored but not shown, so it does not
				// overwrite the search results.
				if (query.length() == 0) {
					show(attendees);
				}
			} else if (search.equals(query)) {
				// an answer to an older text than the one in the box is dropped
				show(people);
			}
		}

		@Override
		public void onError(Exception exception) {
			if (search == null) {
				loading = false;
			}
			if (!isAdded()) {
				return;
			}
			if (search == null) {
				list.onLoadMoreComplete();
			}
			// Reload repeats the same url with the same search text.
			final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (search == null) {
						// For a page request, loading is set again so that scrolling does not send
						// a second request while the retry is out.
						loading = true;
					}
					WebServiceClient.doGet(url, new WebServiceCallback(url, search));
					dialog.dismiss();
				}
			});
		}
	}
}
