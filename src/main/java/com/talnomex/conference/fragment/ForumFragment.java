/*
 * Fetches the forum's topics with a GET on FORUM_SERVICE, keeps the parsed list in topics and
 * shows only those whose title contains the search query. Three flags tie the flow together:
 * loading drops any load started while a request is out, firstLoaded limits the progress dialog to
 * the first load of a view and lets onResume reload afterwards, and select picks setItems or
 * setItemsNoSelect on the adapter. The instance is retained, so topics and query survive a
 * configuration change while onCreateView builds a new list and adapter. A failed request offers a
 * reload that retries with the same select value.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.activity.ForumTopicActivity;
import com.talnomex.conference.activity.HomeAppCompatActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.ForumTopicsListAdapter;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum section: the topics (ForumTopicsListAdapter opens one), a search on their titles and
 * a new topic (ForumTopicFragment / ForumTopicActivity for topic 0).
 */
public class ForumFragment extends Fragment {

	ListView list;
	public ForumTopicsListAdapter adapter;
	/**
	 * Static, so it is shared by every instance and outlives this fragment; only the search view's
	 * open and close listeners set it here.
	 */
	public static boolean searchEnabled = false;
	public SearchView searchView;
	public String nameText = "";
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * True while a FORUM_SERVICE request is out; both callbacks clear it, including when the
	 * fragment is no longer added.
	 */
	private boolean loading;
	/**
	 * False until a reply parses; while false, loadTopics shows the progress dialog and onResume
	 * does not reload.
	 */
	boolean firstLoaded = false;
	/**
	 * The whole list from the last parsed reply; showTopics filters it, so a query change needs no
	 * request.
	 */
	List<ForumTopic> topics = new ArrayList<ForumTopic>();
	String query = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// Retained, so topics, query and the flags persist across a configuration change; the view
		// and adapter are rebuilt in onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.forum_topics, container, false);
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
		list = (ListView) v.findViewById(R.id.forum_topics_list);
		adapter = new ForumTopicsListAdapter(getActivity());
		// A details pane in MainActivity marks the wide layout, and the adapter is switched to its
		// wide mode.
		if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).contentDetails != null) {
			adapter.xlarge = true;
		}
		list.setAdapter(adapter);
		// Reset for each new view, so its first load shows the progress dialog and onResume waits
		// until that load has succeeded.
		firstLoaded = false;
		loadTopics(true);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// back from a topic opened on a phone: its replies may have changed
		if (firstLoaded) {
			loadTopics(false);
		}
	}

	@Override
	public void onDestroyView() {
		// Dismissed so the dialog does not outlive the view; set to null so a late reply skips it
		// through the callbacks' null check.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroyView();
	}

	/**
	 * Called after a post in the details pane. The topics load again (replies, users) and the
	 * open topic stays selected; a new topic (0) is the newest, which setItems opens.
	 */
	public void refreshForum(int actualId) {
		// The id only picks the adapter call: refreshForum(0) gives loadTopics(true) and setItems,
		// while any other id, say 12, gives setItemsNoSelect, which keeps the current selection.
		loadTopics(actualId == 0);
	}

	private void loadTopics(boolean select) {
		// The dialog shows before the first parsed reply and only if none is already showing; it
		// is shown even when the request below is dropped because one is running.
		if (!firstLoaded && (progressDialog == null || !progressDialog.isShowing())) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_messages_));
		}
		// A call during a running request is dropped with its select value; the running request's
		// value applies when it answers.
		if (loading) {
			return;
		}
		loading = true;
		WebServiceClient.doGet(NetworkUtils.FORUM_SERVICE, new WebServiceCallback(select));
	}

	private void showTopics(boolean select) {
		List<ForumTopic> shown = new ArrayList<ForumTopic>();
		for (ForumTopic t : topics) {
			// Case-insensitive substring match in the default locale: the query "iot" keeps "Smart
			// IoT Devices", and an empty query keeps every topic.
			if (t.getTitle().toLowerCase().contains(query.toLowerCase())) {
				shown.add(t);
			}
		}
		if (select) {
			adapter.setItems(shown);
		} else {
			adapter.setItemsNoSelect(shown);
		}
		// Only the no-topics text shows; its image stays hidden.
		noDataLL.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
		noDataImg.setVisibility(View.GONE);
		noDataText.setText(R.string.no_topics);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.messages_menu, menu);
		menu.findItem(R.id.messages_add).setIcon(ActionBarUtil.getComposeIcon());
		menu.findItem(R.id.messages_search).setIcon(ActionBarUtil.getSearchIcon());

		// The host is cast to HomeAppCompatActivity and its search view is used; the listeners
		// below are set again each time the menu is created.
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
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String text) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change refilters the cached topics without a request, keeping the current
				// selection.
				query = newText;
				showTopics(false);
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.messages_add:
				MainActivity main = (MainActivity) getActivity();
				// With a details pane, the new-topic form replaces the pane's content in place; on
				// a phone, ForumTopicActivity opens with id 0 and an empty name.
				if (main.contentDetails != null) {
					ForumTopicFragment fragment = new ForumTopicFragment("", 0, false, 0, -1, true);
					main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
					nameText = "";
					main.invalidateOptionsMenu();
					adapter.checkAndSetId(-2);
				} else {
					Intent intent = new Intent(main, ForumTopicActivity.class);
					intent.putExtra("id", 0);
					intent.putExtra("name", "");
					intent.putExtra("from_list", false);
					intent.putExtra("enabled", true);
					startActivity(intent);
				}
				return true;
			case R.id.messages_search:
				// Opening the search view triggers its onOpen listener, which sets searchEnabled.
				searchView.open(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Carries select into both the reply handling and the reload offered on error.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		boolean select;

		WebServiceCallback(boolean select) {
			this.select = select;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Cleared before the isAdded check, so a reply arriving after detach does not block
			// the next loadTopics.
			loading = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isAdded()) {
				return;
			}
			JSonParser parser = new JSonParser();
			List<ForumTopic> respTopics = parser.getForumTopics(response);
			if (respTopics != null) {
				// The cache is replaced only when the reply parses; otherwise the old topics stay
				// on screen and the parser's error message shows as a toast.
				topics = respTopics;
				firstLoaded = true;
				showTopics(select);
			} else {
				Toast.makeText(getActivity(), parser.getError(response).getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isAdded()) {
				return;
			}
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
					// Retries with the select value of the failed request.
					loadTopics(select);
				}
			});
		}
	}
}
