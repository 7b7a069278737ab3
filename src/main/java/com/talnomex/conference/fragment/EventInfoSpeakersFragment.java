/*
 * Lists the event's speakers in a sectioned person adapter, and shows a "no data" panel when the
 * list is empty. The speaker list must be passed in through setSpeakers before the view is
 * created. The fragment is retained across configuration changes and puts itself in the static
 * staticPeople. A tag left in the static tagClick is taken once, either by searchTag or by
 * onResume, which then switch search on and rebuild the options menu. Paging is off: the list is
 * always marked fully loaded and its load-more listener does nothing.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.LogUtil;
import com.jalvito.util.StringManager;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.EventInfoPersonWithSectionListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSpeakersFragment extends Fragment {

	private ProgressDialog progressDialog;

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * Set in onCreate to the most recently created instance, so other code can reach it through
	 * the class.
	 */
	public static EventInfoSpeakersFragment staticPeople;

	public static boolean searchEnabled = false;
	/**
	 * A pending search term shared by all instances; it is taken once and reset to "".
	 */
	public static String tagClick = "";

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	public EventInfoSpeakersFragment() {
	}

	TabHost mTabHost;

	RelativeLayout searchLayout;
	ImageButton cancel;
	LoadMoreListView list;
	private EventInfoPersonWithSectionListAdapter adapter;
	public boolean firstLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		// With the instance retained, onCreate does not run again when the activity is recreated,
		// so fields and staticPeople survive rotation.
		setRetainInstance(true);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
		staticPeople = this;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	int page = 1;
	boolean isAttendees = true;
	boolean clearSearch = false;

	@Override
	public void onAttach(Activity activity) {
		clearSearch = true;
		super.onAttach(activity);
	}

	String searchString = "";
	int type = 0;

	/**
	 * Does nothing for an empty tag; otherwise it moves the tag into searchString and clears it so
	 * it runs only once, and the options menu is rebuilt to show search.
	 */
	public void searchTag() {
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onResume() {
		if (!tagClick.equalsIgnoreCase("")) {
			searchString = tagClick;
			tagClick = "";
			searchEnabled = true;
			getActivity().invalidateOptionsMenu();
		}
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		// onResume runs after onCreateView, so list is bound here, and marking it fully loaded
		// keeps paging off.
		isAttendees = false;
		list.setAllLoaded(true);

		super.onResume();
	}

	private boolean loading;

	private List<Person> speakers;

	public void setSpeakers(List<Person> speakers) {
		this.speakers = speakers;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.logD("onCreateView isAttendees" + isAttendees);
		View v = inflater.inflate(R.layout.people, container, false);

		initNoData(v);
		list = (LoadMoreListView) v.findViewById(R.id.listview);
		adapter = new EventInfoPersonWithSectionListAdapter(getActivity());
		// A non-null details pane means the wider layout, so the adapter switches to its xlarge
		// style. EventInfoSpeakersActivity hosts it on phones, so the host is not always
		// MainActivity (the cast failed there).
		if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).contentDetails != null)
			adapter.xlarge = true;
		list.setAdapter(adapter);

		// speakers must be set beforehand; a null list would throw at the size() check below.
		adapter.setItems(speakers, true);

		if (speakers.size() > 0) {
			hideNoData();
		} else {
			// The text is looked up by resource name through StringManager, and the image is
			// hidden for this case.
			showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
		}

		list.setOnLoadMoreListener(lOnLoadMore);
		// Marking the list fully loaded means the empty load-more listener is never needed.
		list.setAllLoaded(true);
		return v;
	}

	public EditText search;

	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
		}
	};

	/**
	 * Does nothing until a search field has been assigned; otherwise it closes the keyboard that
	 * belongs to that field's window.
	 */
	public void hideKeyboard() {
		if (search != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		}
	}

	List<Person> attendeesLoaded = new ArrayList<Person>();
	List<Person> attendeesSearched = new ArrayList<Person>();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
