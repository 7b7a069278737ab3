/*
 * Shows a conference session's audience questions in two pager tabs, one SessionQuestionsFragment
 * per sort order, and passes search text to those fragments. onCreate reads the session id and
 * name from the launching intent and builds the tabs; onResume then binds the list container and
 * inflater that setViewsList needs to build rows with vote buttons. Question loads and vote posts
 * go through WebServiceClient with inner callback classes that update the shared questions list,
 * the empty-state panel and one shared progress dialog. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, turns pushed messages into a banner that
 * NotificationHandler hides five seconds later.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.adapter.FragmentPagesAdapter;
import com.talnomex.conference.fragment.SessionQuestionsFragment;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The ActionBar.TabListener callbacks match a tab by its label, set the sort type from it and
 * reload.
 */
@SuppressWarnings("deprecation")
public class SessionQuestionsActivity extends BackAppCompatActivity implements ActionBar.TabListener
{
	/**
	 * One dialog serves both list loads and vote posts; each callback dismisses it, so requests
	 * that overlap share it.
	 */
	private ProgressDialog progressDialog;
	private Resources res;
	/**
	 * Rounded once in onCreate, then rounded again for each row's Glide placeholder in
	 * setViewsList.
	 */
	private Bitmap placeholder;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;

	FragmentPagesAdapter adapter;
	LayoutInflater inflater;
	TabLayout tabLayout;
	public SearchView searchView;
	ViewGroup questionsList;

	String lastTabSelected;
	int sessionId;
	String sessionName;
	/**
	 * Replaced as a whole by each successful load; closing the search redraws rows from it, and
	 * onError checks its size.
	 */
	List<Question> questions = new ArrayList<Question>();
	/**
	 * Sent as the limit query parameter, giving for example questions?limit=500&sort=new.
	 */
	int limit = 500;
	/**
	 * loadData sends sort=popular when this is 2 and sort=new for any other value.
	 */
	int type = 1; // 1-new, 2-best

	boolean loading = false;
	boolean firstLoad = true;
	/**
	 * Follows the search view's open and close events through the listener set in
	 * onCreateOptionsMenu.
	 */
	boolean searchEnabled = false;

	/**
	 * showNoData and hideNoData dereference these fields, so they must not run before this has
	 * been called after setContentView.
	 */
	private void initNoData()
	{
		noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
		noDataImg = findViewById(R.id.no_data_img);
		noDataText = (TextView) findViewById(R.id.no_data_text);
	}

	/**
	 * showImg switches the image between VISIBLE and GONE, so a hidden image also gives up its
	 * layout space.
	 */
	public void showNoData(String text, boolean showImg)
	{
		noDataLL.setVisibility(View.VISIBLE);

		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(getString(R.string.no_questions));
	}

	public void hideNoData()
	{
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Inflates the question menu, swaps in themed icons and wires the search view: opening sets
	 * searchEnabled, closing redraws the full list, and every text change is sent to each question
	 * fragment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		{
			getMenuInflater().inflate(R.menu.question_menu, menu);
			menu.findItem(R.id.question_search).setIcon(ActionBarUtil.getSearchIcon());
			menu.findItem(R.id.question_add).setIcon(ActionBarUtil.getComposeIcon());

			// change home icon back
			searchView = getSearchView();
			searchView.setNavigationIcon(R.drawable.icon_back_dark);

			searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener()
			{
				@Override
				public void onClose()
				{
					searchEnabled = false;

					// Redrawing from the unfiltered questions list undoes any filtering the search
					// applied.
					setViewsList(questions);
				}

				@Override
				public void onOpen()
				{
					searchEnabled = true;
				}
			});
			searchView.setOnQueryTextListener(new com.lapism.searchview.SearchView.OnQueryTextListener()
			{

				@Override
				public boolean onQueryTextChange(String newText)
				{
					filterConversations(newText);
					// Returning false leaves the event to the search view's own default handling.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					return false;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sends the text to every adapter page that is a SessionQuestionsFragment and skips pages of
	 * any other type.
	 */
	private void filterConversations(String text)
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Fragment f = adapter.getItem(i);
			if (f instanceof SessionQuestionsFragment)
			{
				((SessionQuestionsFragment) f).filterConversations(text);
			}
		}
	}

	/**
	 * Clears questionsList and inflates one row per question, in list order, with avatar, name,
	 * age, HTML message, vote count and an upvote toggle. It does nothing while questionsList is
	 * null, that is before initGui has run in onResume; an empty list leaves the container empty.
	 */
	public void setViewsList(final List<Question> result)
	{
		if (questionsList != null)
		{
			questionsList.removeAllViews();

			int i = 0;
			for (final Question q : result)
			{

				{
					final View view = inflater.inflate(R.layout.element_question_row, null);
					ImageView avatar = (ImageView) view.findViewById(R.id.element_question_avatar);
					TextView name = (TextView) view.findViewById(R.id.element_question_name);
					TextView time = (TextView) view.findViewById(R.id.element_question_time);
					TextView message = (TextView) view.findViewById(R.id.element_question_message);
					final TextView rate = (TextView) view.findViewById(R.id.element_question_rate);
					final TextView up = (TextView) view.findViewById(R.id.element_question_up);

					view.findViewById(R.id.element_question_bottomline);

					// Converts 50dp to pixels for the current display; at density 2.0 px is 100,
					// so the avatar URL ends in the person id followed by /100x100.jpg.
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
					String url = Customization.STATIC_USER + q.getPerson().getId() + "/" + String.valueOf(px) + "x" + String.valueOf(px) + ".jpg";
					// The person's image timestamp is the Glide cache signature, so a new
					// timestamp forces a fresh download instead of a cached avatar. The rounded
					// placeholder shows while loading, and the result is cropped to a circle with
					// a 600 ms crossfade.
					Glide.with(this).load(url).placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
							.signature(new StringSignature("" + q.getPerson().getImageTimestamp())).bitmapTransform(new CropCircleTransformation(this)).crossFade(600).into(avatar);

					name.setText(q.getPerson().getFirstName() + " " + q.getPerson().getLastName());
					// The seconds value is narrowed to int before it is formatted as a relative
					// date.
					time.setText(Calculation.changeSecondsToDate((int) q.getSecondsago(), this));
					message.setText(Html.fromHtml(q.getMessage()));
					// Only exactly 1 takes the singular string; 0 and every larger count take the
					// plural.
					if (q.getVotes() == 1)
						rate.setText(String.valueOf(q.getVotes()) + getString(R.string.vote));
					else
						rate.setText(String.valueOf(q.getVotes()) + getString(R.string.votes));

					// Any nonzero myVote counts as already voted.
					if (q.getMyVote() != 0)
					{
						up.setText(R.string.upvoted);
						up.setTextColor(getResources().getColor(R.color.light));
					}
					else
					{
						up.setText(R.string.upvote_question);
						up.setTextColor(Color.parseColor("#4C5D7F"));
					}

					// The direction comes from the button's current label rather than from q, so
					// after a vote response flips the label, the next click sends the opposite
					// value. myvote 0 withdraws the vote and 1 adds it; both go to the same
					// questions/{id}/vote URL. rate and up are passed to the callback so the
					// response updates this row in place.
					up.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							if (up.getText().toString().equalsIgnoreCase(getString(R.string.upvoted)))
							{
								progressDialog.show();
								progressDialog.setMessage(getString(R.string.sending_vote));
								String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
								Map<String, String> params = new HashMap<String, String>();
								params.put("myvote", String.valueOf(0));
								WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 0, rate, up));
							}

							else
							{
								progressDialog.show();
								progressDialog.setMessage(getString(R.string.sending_vote));
								String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
								Map<String, String> params = new HashMap<String, String>();
								params.put("myvote", String.valueOf(1));
								WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 1, rate, up));
							}
						}
					});

					questionsList.addView(view);
					i++;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Only extra-large screens may rotate; all others are locked to portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The theme is applied before super.onCreate and setContentView because Android reads it
		// when views are inflated.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_questions_container);
		ActionBarUtil.initToolbar(this, this.getActionBarHomeIconType());
		// Stays registered until onDestroy, so banners can be built even while the activity is
		// stopped.
		this.registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Falls back to -1 when the intent has no id, and that value is passed on as is to the
		// fragments and request URLs.
		sessionId = getIntent().getIntExtra("id", -1);
		sessionName = getIntent().getStringExtra("name");

		res = this.getResources();
		// Decoded and rounded once here, then reused by every row.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));

		progressDialog = new ProgressDialog(this);

		getSupportActionBar().setTitle(sessionName);

		ActionBarUtil.setTheme();
		ActionBarUtil.initActionBar(getSupportActionBar());

		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		tabLayout.setVisibility(View.VISIBLE);
		ActionBarUtil.initTabLayout(tabLayout, findViewById(R.id.indicatorLayout));
		tabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());
		// The shadow is applied only when the indicator view is a FrameLayout, because
		// setForeground is called through that cast.
		if ((findViewById(R.id.indicatorLayout) != null) && (findViewById(R.id.indicatorLayout) instanceof FrameLayout))
		{
			((FrameLayout) findViewById(R.id.indicatorLayout)).setForeground(getResources().getDrawable(R.drawable.toolbar_shadow));
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

		adapter = new FragmentPagesAdapter(getSupportFragmentManager());

		// Best (sort 2) is page 0 and Recent (sort 1) is page 1; the push banner for type 2
		// depends on this order when it selects a tab by index.
		adapter.addFragment(new SessionQuestionsFragment(sessionId, sessionName, 2), getString(R.string.best));

		adapter.addFragment(new SessionQuestionsFragment(sessionId, sessionName, 1), getString(R.string.recent));

		// Whenever any fragment reports an update, every question fragment refreshes, which keeps
		// both sort orders in step.
		SessionQuestionsFragment.OnUpdatedListener onUpdatedListener = new SessionQuestionsFragment.OnUpdatedListener()
		{
			@Override
			public void update()
			{
				for (int i = 0; i < adapter.getCount(); i++)
				{
					if (adapter.getItem(i) instanceof SessionQuestionsFragment)
					{
						((SessionQuestionsFragment) adapter.getItem(i)).update();
					}
				}
			}
		};
		// The same listener instance is given to every question fragment.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) instanceof SessionQuestionsFragment)
			{
				((SessionQuestionsFragment) adapter.getItem(i)).setOnUpdatedListener(onUpdatedListener);
			}
		}

		viewPager.setAdapter(adapter);

		// Tabs are created from the adapter's page titles.
		tabLayout.setupWithViewPager(viewPager);

		initNoData();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Session questions view");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * initGui runs on every resume, rebinding questionsList and inflater before setViewsList can
	 * use them.
	 */
	@Override
	protected void onResume()
	{
		initGui();
		super.onResume();
	}

	private void initGui()
	{
		questionsList = (ViewGroup) findViewById(R.id.session_questions_list);
		inflater = LayoutInflater.from(this);

		if (firstLoad)
		{
			firstLoad = false;
		}
	}

	/**
	 * Returns false for every item, including the ones it handles. Home finishes the activity, add
	 * opens SendQuestionActivity with the session id under "id", and search opens the search view.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.question_add:
			Intent intent = new Intent(this, SendQuestionActivity.class);
			intent.putExtra("id", sessionId);
			startActivity(intent);
			break;
		case R.id.question_search:
			// searchView is only set once onCreateOptionsMenu has run.
			searchView.open(true);
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * The dialog is shown only if it is not already showing, so a load that starts during a
	 * pending vote reuses it. With sessionId 42 and type 2 the request goes to SESSION_SERVICE +
	 * "/42/questions?limit=500&sort=popular".
	 */
	private void loadData()
	{
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.getting_questions));
		}
		String sorttype = "new";
		if (type == 2)
			sorttype = "popular";
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions?limit=" + limit + "&sort=" + sorttype;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Labels are compared, ignoring case, with the localized best and recent strings; any other
	 * label leaves type and the data unchanged.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (tab.getText().toString().equalsIgnoreCase(getString(R.string.best)))
		{
			type = 2;
			loadData();
		}
		else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.recent)))
		{
			type = 1;
			loadData();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	/**
	 * Uses the same mapping as onTabSelected, so reselecting a tab reloads it.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (tab.getText().toString().equalsIgnoreCase(getString(R.string.best)))
		{
			type = 2;
			loadData();
		}
		else if (tab.getText().toString().equalsIgnoreCase(getString(R.string.recent)))
		{
			type = 1;
			loadData();
		}
	}

	/**
	 * Only stores the value; it takes effect on the next loadData.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	protected void onDestroy()
	{

		// A failure here, such as the receiver no longer being registered, is swallowed so
		// teardown still reaches super.onDestroy.
		try
		{
			this.unregisterReceiver(mHandleMessageReceiver);
		}
		catch (Exception e)
		{

		}
		super.onDestroy();
	}

	/**
	 * Handles the question list GET; keeps the URL so the error dialog can repeat the same
	 * request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	{
		String url;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url)
		{
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();
			// A null parse result leaves questions, the empty-state panel and the dialog exactly
			// as they were.
			List<Question> result = parser.getQuestions(response);

			if (result != null)
			{
				// The new list replaces the old one; nothing is merged.
				questions = result;

				if ((questions.size() > 0))
				{
					hideNoData();
				}
				else
				{
					showNoData(getString(R.string.no_questions), false);
				}

				progressDialog.dismiss();
			}
		}

		@Override
		public void onError(Exception exception)
		{

			// After a failure, the previously loaded questions decide whether the empty-state
			// panel shows.
			if ((questions.size() > 0))
			{
				hideNoData();
			}
			else
			{
				showNoData(getString(R.string.no_questions), false);
			}

			// True for any non-null exception, so only a null exception skips the dialog.
			if (exception instanceof Exception)
			{
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(SessionQuestionsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload repeats the same URL with a fresh callback, so another failure shows a
				// new dialog.
				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						progressDialog.show();
						WebServiceClient.doGet(url, new WebServiceCallback(url));

						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Handles a vote POST; keeps the URL, the vote value and the row's two TextViews so a retry
	 * can resend and a success updates that row.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback
	{
		String url;
		ByteArrayInputStream stream = null;
		int vote;
		TextView rate;
		TextView up;

		public WebServiceCallbackSend(String url, int vote, TextView rate, TextView up)
		{
			this.url = url;
			this.vote = vote;
			this.rate = rate;
			this.up = up;
		}

		@Override
		public void onResponseReceived(byte[] response)
		{
			JSonParser parser = new JSonParser();
			// Dismissed before validation, so a response that is not valid closes the dialog and
			// leaves the row unchanged.
			progressDialog.dismiss();

			if (parser.isValid(response))
			{
				// The displayed count comes from the server's response, not from a local
				// increment.
				Question questionResult = parser.getQuestionResult(response);

				if (questionResult.getVotes() == 1)
					rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string._vote));
				else
					rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string.votes));

				// The label is flipped rather than set from vote, which mirrors the state the
				// click changed.
				if (up.getText().toString().equalsIgnoreCase(getString(R.string.upvoted)))
				{
					up.setText(R.string.upvote_question);
					up.setTextColor(Color.parseColor("#4C5D7F"));
				}
				else
				{
					up.setText(R.string.upvoted);
					up.setTextColor(getResources().getColor(R.color.light));
				}
			}
		}

		@Override
		public void onError(Exception exception)
		{
			if (exception instanceof Exception)
			{
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(SessionQuestionsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("myvote", String.valueOf(vote));
						// A retry resends the same vote value and updates the same views.
						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote, rate, up));

						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Every handled type fills the shared banner, animates it in, and schedules a hide after 5000
	 * ms through a new NotificationHandler. Type values other than 1 to 6 are ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final int type = intent.getExtras().getInt("type");
			// +-------------------------------+
			// | INCOMING PRIVATE MESSAGE |
			// +-------------------------------+
			if (type == 1)
			{
				final String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				final String msgBody = intent.getExtras().getString("body");

				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Extra-large screens go to MainActivity with the person id as
						// id_notification; other screens open PrivateConversationActivity directly
						// with the person's id, name and image timestamp.
						if (Util.isIfXlarge())
						{
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1); // 1-conversation
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SessionQuestionsActivity.this.startActivity(intent);
						}
						else
						{
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);
							notificationBtn.setVisibility(View.GONE);
							SessionQuestionsActivity.this.startActivity(notificationIntent);
						}
					}
				});
				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler hnd = new NotificationHandler(notificationBtn);
				// Creating the handler cancels the previous pending hide, so the newest banner
				// gets its full five seconds.
				hnd.sendMessageDelayed(new Message(), 5000);
			}
			else if (type == 3)
			{
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						SessionQuestionsActivity.this.startActivity(notificationIntent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler hnd = new NotificationHandler(notificationBtn);
				hnd.sendMessageDelayed(new Message(), 5000);
			}
			else if (type == 2)
			{
				final String newMessage = intent.getExtras().getString("message");
				final int pushType = intent.getExtras().getInt("pushtype");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView view = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// pushtype 1 selects tab index 1 (Recent) and pushtype 2 selects index 0
						// (Best), following the adapter order set in onCreate; any other value
						// only hides the banner.
						if (pushType == 1)
						{
							tabLayout.getTabAt(1).select();
						}
						else if (pushType == 2)
						{
							tabLayout.getTabAt(0).select();
						}
						notificationBtn.setVisibility(View.GONE);
					}
				});
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				notifTitle.setText(newMessage);
				NotificationHandler hnd = new NotificationHandler(notificationBtn);
				hnd.sendMessageDelayed(new Message(), 5000);
			}
			else if (type == 4)
			{
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// invId is read from the broadcast intent when the banner is clicked, not
						// when the broadcast arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SessionQuestionsActivity.this.startActivity(intentAppointment);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler hnd = new NotificationHandler(notificationBtn);
				hnd.sendMessageDelayed(new Message(), 5000);
			}
			else if (type == 5 || type == 6)
			{
				final String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
				notificationBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent intent = new Intent(context, MainActivity.class);
						// The broadcast's type, 5 or 6, is passed through so MainActivity can tell
						// the two apart.
						intent.putExtra("type_notification", type);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
				notifTitle.setText(context.getResources().getString(R.string.appointment));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				NotificationHandler hnd = new NotificationHandler(notificationBtn);
				hnd.sendMessageDelayed(new Message(), 5000);
			}
		}
	};

	/**
	 * The most recently created handler; only its pending hide is kept alive.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * The constructor clears every pending message of the previous handler before taking its
	 * place, and handleMessage hides the view whatever the message holds. For example, with a
	 * banner at 0 s and another at 3 s, the first hide is cancelled and the banner disappears at 8
	 * s.
	 */
	public class NotificationHandler extends Handler
	{
		View v;

		public NotificationHandler(View v)
		{
			this.v = v;
			if (lastNotificationHandler != null)
			{
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}

		@Override
		public void handleMessage(Message msg)
		{
			v.setVisibility(View.GONE);
		}
	}
}
