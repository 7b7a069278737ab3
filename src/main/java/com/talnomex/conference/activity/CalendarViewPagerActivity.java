/*
 * Loads the meeting days of the person named by the user_id and user_name extras and shows one tab
 * per day. onCreate looks up every view before it calls loadData, because the reply callback fills
 * the pager and tabs or the no-data panel. loadData raises the loading flag and shows a progress
 * dialog, then GETs CALENDAR_SERVICE/days. Both callbacks clear the flag and close the dialog. A
 * non-empty day list builds a CalendarViewPagerAdapter for that user, an empty or unparsable one
 * shows the "no scheduled" text, and a failure offers a reload.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.CalendarViewPagerAdapter;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.util.List;

/**
 * Another person's meetings calendar, started from the profiles with user_id and user_name: the
 * meeting days on tabs, each a CalendarDayFragment of that person's slots, where a free slot leads
 * to CalendarAddAppointmentActivity.
 */
public class CalendarViewPagerActivity extends BackAppCompatActivity {

	/**
	 * Stays -1 when the user_id extra is absent; the value is handed unchanged to the adapter,
	 * which gives it to each day page.
	 */
	int userId = -1;
	String userName = "";
	ViewPager vp;
	TabLayout mTabLayout;
	CalendarViewPagerAdapter adapter;
	/**
	 * True from loadData until either callback runs; the reload button checks it, so repeated taps
	 * while a request is out start no second one.
	 */
	boolean loading = false;
	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		// GONE rather than INVISIBLE, so a hidden image takes no room above the text.
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; all others stay in portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme is set before super.onCreate and setContentView, so the layout is inflated
		// with it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_view_pager);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		ActionBarUtil.initActionBar(getSupportActionBar());

		userId = getIntent().getIntExtra("user_id", -1);
		userName = getIntent().getStringExtra("user_name");
		getSupportActionBar().setTitle(userName);

		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
		vp = (ViewPager) findViewById(R.id.viewPager);
		mTabLayout = (TabLayout) findViewById(R.id.tablayout);
		mTabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
		ActionBarUtil.initTabLayout(mTabLayout, findViewById(R.id.indicatorLayout));
		// This screen shows neither the legend nor its divider.
		findViewById(R.id.legend_divider).setVisibility(View.GONE);
		findViewById(R.id.legend).setVisibility(View.GONE);

		// Called last, because its callbacks use the views looked up above.
		loadData();
	}

	/**
	 * The meeting days; each day's slots are loaded by its page.
	 */
	private void loadData() {
		loading = true;
		// A new dialog for each load; both callbacks dismiss the one held in this field.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		String url = NetworkUtils.CALENDAR_SERVICE + "/days";
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Cleared before anything else in both callbacks, so the reload button works again
			// once a reply or error has arrived.
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			List<Long> days = new JSonParser().getCalendarDays(response);
			// A null result (unparsable reply) and an empty list both lead to the no-data text,
			// shown without its image.
			if (days != null && days.size() > 0) {
				hideNoData();
				adapter = new CalendarViewPagerAdapter(getSupportFragmentManager(),
						CalendarViewPagerActivity.this, userId, userName, days);
				// setupWithViewPager runs after setAdapter, so the tabs are built from the
				// adapter's pages.
				vp.setAdapter(adapter);
				mTabLayout.setupWithViewPager(vp);
			} else {
				showNoData(getString(R.string.no_scheduled), false);
			}
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			final WarningDialog dialog = new WarningDialog(CalendarViewPagerActivity.this, "Error", true, true);
			dialog.show();
			dialog.setTitle(getString(R.string.error));
			dialog.setInfoText(getString(R.string.internet_connection_error));
			dialog.setOkButtonText(getString(R.string.reload));
			dialog.setCancelButtonText(getString(R.string.cancel));
			dialog.setOkButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores the tap while a load is running; otherwise it closes the dialog and
					// starts the request again.
					if (!loading) {
						dialog.dismiss();
						loadData();
					}
				}
			});
		}
	}
}
