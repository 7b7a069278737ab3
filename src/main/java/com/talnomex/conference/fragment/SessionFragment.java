/*
 * Shows one conference session in a list: title, subtitle, address, info, category colour, a
 * website button, the panelists, favourite and calendar buttons, and a rating bar while the
 * session takes feedback. onCreate finds the session and its speakers by id in App's lists.
 * onCreateView calls initGui, which wraps the panelist ListView in a header and a footer;
 * initSessionGui then fills these, and initRates hooks up the rating bar. Favourite taps post to
 * the session's favourite URL, and WebServiceCallback stores the state the server returns. Votes
 * are posted one at a time by sendData, and WebServiceRatesCallback resends if the rating changed
 * while a vote was pending.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.StringManager;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.SessionQuestionsActivity;
import com.talnomex.conference.adapter.UsersListAdapter;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionFragment extends Fragment {

	View main;
	private Context con;
	private Session session;
	private TextView title;
	private TextView subtitle;
	private TextView category;
	private ImageView categoryColor;
	private View categoryDot;
	private TextView address;
	private TextView addressTitle;
	private TextView info;
	private TextView infoTitle;
	private View addressLayout;
	private View infoLayout;
	private TextView addFavouritesBtn;
	private TextView addCalendarBtn;
	private ImageView isFavouriteImg;
	private ListView listView;
	private LinearLayout wwwBtn;
	private TextView wwwBtnTxt;
	/**
	 * Filled in onCreate in speaker-id order and handed to UsersListAdapter, so the list rows
	 * follow this order.
	 */
	private List<Person> panelist = new ArrayList<Person>();
	private UsersListAdapter adapter;
	protected ListFragment mFrag;
	/**
	 * -1 means no id was given, and then onCreate looks up no session; the id also goes into the
	 * favourite URL and the questions intent.
	 */
	private int sessionId = -1;
	private String url;
	/**
	 * Set by the error dialog's Reload button and cleared in onError, so repeated taps start only
	 * one retry.
	 */
	private boolean loading;
	private View panelistTextTop;
	private TextView panelistText;
	View topLine;
	private Fragment mContent;
	private LinearLayout layoutRates;
	private RatingBar rating;

	/**
	 * The App feedback entry whose id equals the session's; the rating listener writes to it, and
	 * sendData and WebServiceRatesCallback read it.
	 */
	private Rate rate;
	/**
	 * True from a vote post until its reply or error, so at most one vote request is pending at a
	 * time.
	 */
	private boolean rateInProgress = false;
	/**
	 * Rating last confirmed by a reply, or the stored value at start; onError puts the bar back to
	 * it.
	 */
	private int lastValueRate = 0;
	private ProgressDialog progressDialog;

	/**
	 * Used when the system re-creates the fragment; sessionId stays -1, so session remains null.
	 */
	public SessionFragment(){

	}

	public SessionFragment(int id){
		sessionId = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.session, container, false);

		// A fragment that the system re-creates has no session (see onCreate): its view stays
		// empty until the schedule opens one.
		if (session != null)
			initGui();

		return main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		super.onCreate(savedInstanceState);
		// A retained instance keeps session and panelist across activity re-creation, and onCreate
		// does not run again for it.
		setRetainInstance(true);
		// The loop has no break, so when several sessions share the id, session ends as the last
		// match and panelist holds the speakers of every match.
		if(sessionId != -1){
			for(Session ses: App.getSessionList()){
				if(ses.getId() == sessionId){
					session = ses;
					for(int i = 0; i < ses.getSpeakersIds().size(); i++){
						panelist.add(App.getPersonMap().get(ses.getSpeakersIds().get(i)));
					}
				}
			}
		}

		// Kept for the WarningDialog built in WebServiceCallback.onError.
		con = getActivity();
	}

	/**
	 * Header and footer are added before initSessionGui sets the adapter; on older Android
	 * versions ListView rejects addHeaderView after setAdapter.
	 */
	private void initGui() {

		listView = (ListView) main.findViewById(R.id.listview);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header, listView, false);
		// false makes the header rows unselectable, so taps on header widgets don't count as
		// list-item clicks.
		listView.addHeaderView(mTop, null, false);

		topLine = mTop.findViewById(R.id.top_line);
		mTop.findViewById(R.id.session_alpha_color).setBackgroundColor(ActionBarUtil.getActionBarColor());
		mTop.findViewById(R.id.session_alpha_color).setAlpha(0.7f);

		ViewGroup mBottom = (ViewGroup) inflater.inflate(R.layout.session_footer, listView, false);

		layoutRates =(LinearLayout) mBottom.findViewById(R.id.layout_rating);


		listView.addFooterView(mBottom,null,false);

		View btnRate = mTop.findViewById(R.id.btnRate);
		TextView commentsCount = (TextView) mTop.findViewById(R.id.tvCommentsCount);
		// This local TextView shadows the rate field, which is not touched here.
		TextView rate =(TextView) mBottom.findViewById(R.id.session_btn_rate_txt_color);
		ActionBarUtil.setTextActionBarColor(rate);
		// Comments are only reachable while the session takes feedback; the activity receives the
		// session id and title.
		if(session != null && session.isInFeedback()) {
			commentsCount.setText(Integer.toString(session.getQuestions()));

			btnRate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), SessionQuestionsActivity.class);
					intent.putExtra("id", sessionId);
					intent.putExtra("name", session.getTitle());
					startActivity(intent);
				}
			});
		}
		else {
			btnRate.setVisibility(View.GONE);
			commentsCount.setVisibility(View.GONE);
		}


		title = (TextView) mTop.findViewById(R.id.session_name);
		subtitle = (TextView) mTop.findViewById(R.id.session_address);
		category = (TextView) mTop.findViewById(R.id.session_category);
		categoryColor = (ImageView) mTop.findViewById(R.id.session_category_color);
		categoryDot = mTop.findViewById(R.id.category_dot);
		address = (TextView) mTop.findViewById(R.id.session_description);
		addressTitle = (TextView) mTop.findViewById(R.id.session_description_title);
		info = (TextView) mTop.findViewById(R.id.session_info);
		infoTitle = (TextView) mTop.findViewById(R.id.session_info_title);
		addressLayout = (View) mTop.findViewById(R.id.session_description_layout);
		infoLayout = (View) mTop.findViewById(R.id.session_info_layout);
		panelistTextTop = mTop.findViewById(R.id.session_section_panelist_top);
		panelistText = (TextView) mTop.findViewById(R.id.session_section_panelist);

		ActionBarUtil.setTextActionBarColor(
				(TextView) mTop.findViewById(R.id.session_add_comment),
				addressTitle,
				infoTitle,
				panelistText,
				(TextView) mBottom.findViewById(R.id.session_btn_www_txt_color)
		);

		ActionBarUtil.setWidgetSourceTintColor(
				ActionBarUtil.getActionBarColor(),
				(ImageView) mTop.findViewById(R.id.arrow_comment)
		);

		ActionBarUtil.setWidgetSourceTintColor(
				ActionBarUtil.getActionBarColor(),
				(ImageView) mTop.findViewById(R.id.arrow_address)
		);

		ActionBarUtil.setWidgetSourceTintColor(
				ActionBarUtil.getActionBarColor(),
				(ImageView) mBottom.findViewById(R.id.arrow_website)
		);

		panelistText.setText(StringManager.getString(getActivity(), "panelists:"));

		addressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The address is URI-encoded so that spaces and commas survive in the query
				// parameter.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?daddr="+Uri.encode(session.getAddress())));
				startActivity(intent);
			}
		});

		wwwBtn = (LinearLayout) mBottom.findViewById(R.id.session_btn_www);
		wwwBtnTxt = (TextView) mBottom.findViewById(R.id.session_btn_www_txt);
		addFavouritesBtn = (TextView) mTop.findViewById(R.id.session_btn_add_favourites);
		addCalendarBtn = (TextView) mTop.findViewById(R.id.session_btn_add_calendar);
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);

		// For sessionId 12 this gives SESSION_SERVICE + "/12/favourite"; both the click handler
		// and the retry post to it.
		url = NetworkUtils.SESSION_SERVICE+"/"+sessionId+"/favourite";
		// Must run before the check below, because initSessionGui creates the adapter.
		initSessionGui();
		if(session.isInFeedback())
			initRates();
		else
			hideRates();

		// Without panelists, the section heading and its separator line are hidden.
		if(adapter.getCount() == 0){
			panelistTextTop.setVisibility(View.GONE);
			panelistText.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
		}

	}

	public void hideRates(){
		layoutRates.setVisibility(View.GONE);
	}



	/**
	 * If there is no feedback data, or no entry for this session, the rating footer is hidden and
	 * the bar stays unbound.
	 */
	public void initRates(){

		TextView tv = (TextView) main.findViewById(R.id.feedback_rate_text);
		TextView tv2 = (TextView) main.findViewById(R.id.feedback_rate_text2);
		rating =(RatingBar) main.findViewById(R.id.feedback_rate_ratingbar);

		if(App.getFeedback() != null) {
			for (Rate r: App.getFeedback().getRatePanels()){
				if(session.getId() == r.getId()){
					rate = r;
					break;
				}
			}
			if(rate == null){
				layoutRates.setVisibility(View.GONE);
				return;
			}

			lastValueRate = rate.getRate();
			// The value is set before the listener is attached, so showing the stored rating
			// doesn't post a vote.
			rating.setRating(rate.getRate());
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
					// The float is truncated: a half-star value such as 3.5 is stored and sent as
					// 3.
					rate.setRate((int)arg1);
					// While a vote is in flight, further changes update rate and are posted after the reply.
					sendData();
				}
			});
		}
		else
			layoutRates.setVisibility(View.GONE);
	}


	/**
	 * Brings the star icon and the button text in line with SessionFactory's stored state;
	 * INVISIBLE keeps the icon's space.
	 */
	private void checkSessionFavourite(){
		if(SessionFactory.isSessionFavourite(session)){
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText((getResources().getString(R.string.btn_remove_from_favourites)));
		}else{
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText((getResources().getString(R.string.btn_add_to_favourites)));
		}

	}

	/**
	 * Each optional field whose text is empty is hidden together with its title and row, so no
	 * empty sections show.
	 */
	private void initSessionGui() {

		title.setText(session.getTitle());

		//www
		if(!session.getWww().equalsIgnoreCase("")){
			wwwBtn.setVisibility(View.VISIBLE);
			wwwBtnTxt.setText(session.getWww());
			// With speakers listed below, the website row uses the single-cell background.
			if(session.getSpeakersIds().size() > 0){
				wwwBtn.setBackgroundResource(R.drawable.selector_btn_cell_single);
			}
			wwwBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						String url = session.getWww();
						if (!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://" + url;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}catch(Exception e){
						Log.e("com.talnomex.conference","Error",e);
					}
				}
			});
		}else{
			wwwBtn.setVisibility(View.GONE);
		}

		//subtitle
		if(session.getSubtitle().length() == 0){
			subtitle.setVisibility(View.GONE);
		}else{
			subtitle.setText(session.getSubtitle());
		}

		//address
		if(session.getAddress().length() == 0){
			address.setVisibility(View.GONE);
			addressTitle.setVisibility(View.GONE);
			addressLayout.setVisibility(View.GONE);
		}else{
			address.setText(session.getAddress());
		}

		//info
		if(session.getInfo().equalsIgnoreCase("")){
			info.setVisibility(View.GONE);
			infoTitle.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
		}else{
			info.setText(session.getInfo());
		}

		// A negative id means no category; INVISIBLE rather than GONE keeps the header layout
		// unchanged.
		if(session.getCategoryId() >= 0){
			ColorCategory cc = ActionBarUtil.getColorCategory(session.getCategoryId());
			category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());
			// The dot's background must be a GradientDrawable for this cast, and it is recoloured
			// to the category colour.
			GradientDrawable draw = (GradientDrawable)categoryDot.getBackground();
			draw.setColor(cc.getColor());
		}else{
			category.setVisibility(View.INVISIBLE);
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);

		}

		checkSessionFavourite();
		adapter = new UsersListAdapter(getActivity(), panelist);
		listView.setAdapter(adapter);
		// Only logged-in users can post; the body is empty, and the reply decides whether the
		// session is stored as favourite.
		addFavouritesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Util.isLogged()){
					WebServiceClient.doPost(url, new HashMap(),new WebServiceCallback(url));
				}else{
					WarningDialog.initLoginDialog(getActivity());
				}
			}
		});
		addCalendarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				Intent intent = new Intent(Intent.ACTION_EDIT);
				// Opens a calendar event editor filled with the session's details; endTime is sent
				// only when the session has an end date.
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", session.getStartDate().getTime());
				intent.putExtra("allDay", false);
				intent.putExtra("eventLocation", session.getAddress());
				if(session.getEndDate() != null)
					intent.putExtra("endTime", session.getEndDate().getTime());
				intent.putExtra("title", session.getTitle());
				intent.putExtra("description", session.getSubtitle());
				// Checking for a handler first avoids ActivityNotFoundException; without a
				// calendar app, a toast is shown instead.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), getResources().getString(R.string.no_calendar_app), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Does nothing while a vote is pending; the latest value stays in rate, and the callback sends
	 * it after the reply.
	 */
	private void sendData(){
		if(!rateInProgress) {
			rateInProgress = true;
			progressDialog = new ProgressDialog(getContext());
			// The dialog is kept in a field so that whichever callback arrives can dismiss it.
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.sending_vote));
			String url = NetworkUtils.FEEDBACK_SERVICE;
			JSONObject data = new JSONObject();
			try {
				// The timestamp uses the device's time zone and default locale.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				data.put("date", dateFormat.format(Calendar.getInstance().getTime()));

				// The payload always has an empty answers array and a single rate_panels entry for
				// this session.
				JSONArray answers = new JSONArray();
				data.put("answers", answers);

				JSONArray ratepanels = new JSONArray();
				JSONObject jRate = new JSONObject();
				jRate.put("session_id", rate.getId());
				jRate.put("question_rate", rate.getRate());
				ratepanels.put(jRate);
				data.put("rate_panels", ratepanels);

				WebServiceClient.doPost(url, data, new WebServiceRatesCallback(url));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Clears rateInProgress on every outcome, so the next rating change can post again.
	 */
	private class WebServiceRatesCallback implements WebServiceClient.IWebserviceCallback{
		ByteArrayInputStream stream = null;
		String url;
		/**
		 * Initialised when sendData builds the callback, so it holds the value that was actually
		 * sent.
		 */
		int sentRate = rate.getRate();

		public WebServiceRatesCallback(String url){
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			rateInProgress = false;
			// The value the reply answered becomes the fallback for onError.
			lastValueRate = sentRate;

			JSonParser parser = new JSonParser();
			boolean isOk = parser.isValid(response);
			progressDialog.dismiss();
			if (isOk) {
				parser.getFeedback(response);
			}
			// Example: 3 is sent, then the user picks 5 before the reply; rate is 5 and sentRate
			// is 3, so 5 is sent next, but only if the fragment is still attached.
			if (rate.getRate() != sentRate && isAdded())
				sendData();
		}

		@Override
		public void onError(Exception exception) {
			// This runs while rateInProgress is still true: the listener fires, rate goes back to
			// lastValueRate, and sendData skips posting.
			rating.setRating(lastValueRate);
			rateInProgress = false;

			if (exception instanceof Exception) {
				progressDialog.dismiss();
				// The session was left while the rating was sent: nothing more is shown.
				if (!isAdded())
					return;
				final WarningDialog dialog = new WarningDialog(getContext(), "Error", true, false);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.ok));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Handles the favourite post, both from the button and from the error dialog's Reload.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url){
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			int favourite = parser.getFavouriteResponse(response);
			// Only 1 marks the session as favourite; any other parsed value stores it as not
			// favourite.
			if(favourite == 1)
				SessionFactory.setSessionFavourite(session, true);
			else
				SessionFactory.setSessionFavourite(session, false);
			// The session was left while the request ran: the choice is kept, nothing is shown.
			if (!isAdded())
				return;
			checkSessionFavourite();
			((MainActivity)getActivity()).refreshFavs();
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// The session was left while the request ran: nothing is shown.
			if (!isAdded())
				return;
			if (exception instanceof Exception) {
				// Uses the activity context saved in onCreate; Reload posts again with a new
				// callback, and Cancel closes the dialog.
				final WarningDialog dialog = new WarningDialog(con, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// loading stays true until this retry's onError clears it, so taps made
						// while the retry runs post nothing.
						if(!loading){
							loading = true;
							WebServiceClient.doPost(url, new HashMap(),new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});

			}
		}
	}
}
