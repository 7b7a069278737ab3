/*
 * Displays one day's schedule intervals in a list and fetches them again from the calendar service
 * every time the fragment resumes. onCreateView binds the list, progress and no-data views.
 * onResume then calls loadData, which builds the request URL from dayTimestamp and an optional
 * userId and starts an asynchronous GET. Its WebServiceCallback parses the reply, then either
 * attaches a new adapter or shows the no-data text, and hides the progress view. The loading flag,
 * shared by loadData, the callback and the reload button, keeps the error dialog from starting a
 * second request while one is running.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.CalendarDayListAdapter;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows each day in a list form.
 * 
 * 
 */
public class CalendarDayFragment extends Fragment {

	CalendarDayListAdapter adapter;

	TabHost mTabHost;
	/**
	 * First visible row, captured in onPause and restored together with top in onResume.
	 */
	private int index;
	private ListView listView;
	/**
	 * Pixel offset, from the list's top edge, of the row stored in index.
	 */
	private int top;

	/**
	 * userId >= 0 => calendar is requested only for this user
	 **/
	int userId = -1;
	/**
	 * Name handed to each CalendarDayListAdapter together with userId.
	 */
	String userName = "";

	/**
	 * True from loadData until the callback finishes, whether it succeeds or fails.
	 */
	private boolean loading = false;
	/**
	 * Day key appended as a path segment of the request URL; saved and restored through the
	 * instance state bundle.
	 */
	long dayTimestamp;
	List<CalendarDayInterval> list;

	/**
	 * Fragments are re-created through this public no-argument constructor. It yields userId -1
	 * (all users), an empty name and day 0, and onCreate then overwrites these from the saved
	 * bundle when one exists.
	 */
	public CalendarDayFragment() {
		this(-1, "", 0);
	}

	/**
	 * for initiating, pass userId >= 0 if schedule should be displayed only for
	 * a single user
	 * 
	 * @param userId
	 * @param userName
	 * @param dayNumber
	 * @param list
	 */
	public CalendarDayFragment(int userId, String userName, int dayNumber,
			List<CalendarDayInterval> list) {

		this.userId = userId;
		this.userName = userName;
		// The int day number is widened into dayTimestamp; the passed list stays only until a
		// response replaces it.
		dayTimestamp = dayNumber;
		this.list = list;

	}

	public CalendarDayFragment(int userId, String userName,
			long dayTimestamp2) {

		this.userId = userId;
		this.userName = userName;
		dayTimestamp = dayTimestamp2;
		list = new ArrayList<CalendarDayInterval>();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Example: row 4 is first visible but scrolled 30 px out (top -30) and row 5 exists, so
		// index becomes 5 and top takes row 5's offset, restoring to the first fully shown row.
		if (listView != null) {
			index = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();

			if (top < 0 && listView.getChildAt(1) != null) {
				index++;
				top = listView.getChildAt(1).getTop();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: {

			return super.onOptionsItemSelected(item);

		}

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onResume() {
		// Runs before super.onResume and relies on onCreateView having set progress, so a fresh
		// request starts on every resume.
		loadData();

		super.onResume();

		if (listView != null) {
			// Applies to whatever adapter is attached now; the fetched data arrives later through
			// setAdapter in the callback.
			listView.setSelectionFromTop(index, top);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keys match those written in onSaveInstanceState; without a bundle the constructor values
		// stay.
		if (savedInstanceState != null) {
			userId = savedInstanceState.getInt("userId");
			userName = savedInstanceState.getString("userName");
			dayTimestamp = savedInstanceState.getLong("dayTimestamp");
		}

	}

	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	/**
	 * showNoData and hideNoData dereference these three views, so they must run only after
	 * onCreateView.
	 */
	private void initNoData(final View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(final String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);

		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);

		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	private View progress;

	/**
	 * Throws NullPointerException when reference is null and otherwise returns without effect.
	 */
	private void checkNotNull(final Object reference, final String name) {
		if (reference == null) {
			throw new NullPointerException("");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.calendar_day, container, false);

		initNoData(v);

		listView = (ListView) v.findViewById(R.id.schedule_list);

		progress = v.findViewById(R.id.progresslayout);

		// Not attached to listView here; the list receives an adapter only once a response with
		// intervals arrives.
		adapter = new CalendarDayListAdapter(getActivity(), userId, userName);

		// somehow it's on xlarge
		if (getActivity() instanceof MainActivity
				&& (((MainActivity) getActivity()).contentDetails != null)) {
			adapter.xlarge = true;
		}

		// legend
		View legendDivider = v.findViewById(R.id.legend_divider);
		TextView legend = (TextView) v.findViewById(R.id.legend);

		// The legend and its divider are hidden for every day.
		legendDivider.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("userId", userId);
		outState.putString("userName", userName);
		outState.putLong("dayTimestamp", dayTimestamp);
	}

	/**
	 * start webcall
	 */
	private void loadData() {

		progress.setVisibility(View.VISIBLE);

		// Example: dayTimestamp 1500 with userId 7 gives CALENDAR_SERVICE + "/1500/?uid=7". With
		// userId -1 the query part is dropped, giving CALENDAR_SERVICE + "/1500".
		final String url = NetworkUtils.CALENDAR_SERVICE + "/" + dayTimestamp
				+ (userId >= 0 ? "/?uid=" + userId : "");

		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		/**
		 * Kept so the reload button repeats exactly the same request.
		 */
		String url;

		public WebServiceCallback(final String url) {
			this.url = url;

		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The meetings were left while the request ran: nothing is shown.
			if (!isAdded()) {
				loading = false;
				return;
			}

			final JSonParser parser = new JSonParser();

			list = parser.getCalendarDayIntervals(response);
			LogUtil.logD("data loaded from response. Size " + list.size());

			// A non-empty list gets a fresh adapter set on the list; a null or empty one shows the
			// no-scheduled text without the image.
			if ((list != null) && (list.size() > 0)) {
				hideNoData();
				adapter = new CalendarDayListAdapter(getActivity(), userId,
						userName);
				adapter.setItems(list);
				listView.setAdapter(adapter);

			} else {

				showNoData(getString(R.string.no_scheduled), false);
			}

			progress.setVisibility(View.GONE);
			loading = false;
		}

		@Override
		public void onError(final Exception exception) {
			// Cleared before the isAdded check so a detached fragment does not leave loading set.
			loading = false;
			progress.setVisibility(View.GONE);
			// The meetings were left while the request ran: nothing is shown.
			if (!isAdded())
				return;

			showNoData(getString(R.string.no_scheduled), false);

			// True for any non-null exception, so every such failure offers the reload dialog.
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						"Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));

				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));

				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// While a request is in flight, a tap does nothing and the dialog stays
						// open.
						if (!loading) {

							loading = true;

							progress.setVisibility(View.VISIBLE);
							// A new callback with the same url, so a repeated failure shows a new
							// dialog.
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
							dialog.dismiss();
						}

					}
				});
			}
		}
	}

}
