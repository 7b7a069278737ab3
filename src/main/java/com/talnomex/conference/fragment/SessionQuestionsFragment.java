/*
 * Shows the questions asked in one conference session as a list of rows, each with the asker's
 * avatar, name, age, message, vote count and an upvote toggle. onResume and the tab callbacks set
 * the sort type and call loadData, which fetches up to limit questions; WebServiceCallback stores
 * the parsed list in questions and renders it through setViewsList. A tap on a row's upvote posts
 * a vote, and WebServiceCallbackSend rewrites that row's count and button from the server's reply.
 * The list, filter and no-data views exist only after onCreateView, so rendering, filtering and
 * loading depend on it having run. A broadcast receiver shows a temporary banner for private
 * messages, news and question pushes.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import com.talnomex.conference.activity.NewsActivity;
import com.talnomex.conference.activity.PrivateConversationActivity;
import com.talnomex.conference.activity.SendQuestionActivity;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SessionQuestionsFragment extends Fragment implements
		ActionBar.TabListener {

	/**
	 * Session whose questions are loaded; restored in onCreate because a recreated fragment goes
	 * through the no-argument constructor and loses constructor values.
	 */
	int sessionId;
	String sessionName;
	/**
	 * Last list parsed from the server; filterConversations searches it and onError uses its size
	 * to decide whether to show the no-data message.
	 */
	List<Question> questions = new ArrayList<Question>();
	ViewGroup questionsList;
	/**
	 * Sent as the limit query parameter on every question fetch.
	 */
	int limit = 500;
	/**
	 * Current sort: 2 requests sort=popular and any other value requests sort=new, e.g. type 2
	 * gives "questions?limit=500&sort=popular".
	 */
	int type = 1;
	/**
	 * Tab requested at construction, saved and restored across recreation; onCreateView copies it
	 * into type, and the question-push banner checks it.
	 */
	int initType = 1;
	boolean loading = false;
	View main;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	String lastTabSelected;
	LayoutInflater inflater;
	private ProgressDialog progressDialog;
	private Bitmap placeholder;
	TabLayout tabLayout;
	private Resources res;
	/**
	 * Set in onViewCreated; filterConversations does nothing until then because the list views are
	 * not yet bound.
	 */
	boolean viewCreated =false;
	public interface OnUpdatedListener {
		public void update();
	}

	public OnUpdatedListener onUpdatedListener;
	/**
	 * Lets initGui skip the tab re-selection the first time the view is built.
	 */
	boolean firstLoad =true;

	public void setOnUpdatedListener(OnUpdatedListener onUpdatedListener) {
		this.onUpdatedListener = onUpdatedListener;
	}

	public SessionQuestionsFragment() {
	}

	public SessionQuestionsFragment(int id, String name) {
		sessionId = id;
		this.sessionName = name;
	}

	/**
	 * selectTab values other than 1 or 2 leave initType at its default of 1, so the fragment opens
	 * on the recent sort.
	 */
	public SessionQuestionsFragment(int id, String name,int selectTab) {
		sessionId = id;
		this.sessionName = name;
		if (selectTab ==1){
			initType = 1;
		}else if (selectTab ==2) {
			initType =2;
		}
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * noDataLL and the other no-data views are bound in initNoData, so these two methods only work
	 * after onCreateView.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * The framework calls this only while the fragment has an options menu; onCreate passes false
	 * to setHasOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		System.err.println("oncreateoptionsmenu");
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.question_menu, menu);

		menu.findItem(R.id.question_search).setIcon(ActionBarUtil.getSearchIcon());
		menu.findItem(R.id.question_add).setIcon(ActionBarUtil.getComposeIcon());

	}

	/**
	 * A question matches when the text occurs, ignoring case, in the asker's first name, last name
	 * or message; an empty string renders the full list again.
	 */
	public void filterConversations(String text) {
		System.err.println("filterconversations");
		if (viewCreated) {
			if (text.length() > 0 && !text.equals("")) {
				List<Question> filteredList = new ArrayList<Question>();
				for (Question c : questions) {
					if (c.getPerson().getFirstName().toLowerCase().contains(text.toLowerCase()) || c.getPerson().getLastName().toLowerCase().contains(text.toLowerCase())
							|| c.getMessage().toLowerCase().contains(text.toLowerCase())) {
						filteredList.add(c);
					}
					setViewsList(filteredList);
				}
			} else {
				setViewsList(questions);
			}

		}
	}

	/**
	 * Rebuilds every row from scratch: old rows are removed and one element_question_row is
	 * inflated per question. It uses inflater and res from onCreateView and returns without
	 * drawing if the fragment is detached from its activity.
	 */
	public void setViewsList(List<Question> result) {

		Activity act = getActivity();
		if (act != null) {
			if (result.size() > 0) {
				hideNoData();
				if (questionsList != null) {
					questionsList.removeAllViews();
					int i = 0;

					for (final Question q : result) {
						View view = inflater.inflate(R.layout.element_question_row, null);
						ImageView avatar = (ImageView) view.findViewById(R.id.element_question_avatar);
						TextView name = (TextView) view.findViewById(R.id.element_question_name);
						TextView time = (TextView) view.findViewById(R.id.element_question_time);
						TextView message = (TextView) view.findViewById(R.id.element_question_message);
						final TextView rate = (TextView) view.findViewById(R.id.element_question_rate);
						final TextView up = (TextView) view.findViewById(R.id.element_question_up);
						view.findViewById(R.id.element_question_bottomline);

						// Avatar size is 50 dp in pixels; at a display density of 2.0 this is 100,
						// giving a URL ending in "<personId>/100x100.jpg".
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());

						String url = Customization.STATIC_USER + q.getPerson().getId() + "/" + px + "x" + px + ".jpg";

						// Keying the cache signature on the image timestamp makes Glide fetch the
						// avatar again when that timestamp changes, instead of reusing a cached
						// image.
						Glide.with(getContext()).load(url).placeholder(new BitmapDrawable(ImageUtil.getRoundedSquareBitmap(placeholder)))
								.signature(new StringSignature("" + q.getPerson().getImageTimestamp())).bitmapTransform(new CropCircleTransformation(getContext())).crossFade(600).into(avatar);

						name.setText(q.getPerson().getFirstName() + " " + q.getPerson().getLastName());
						time.setText(Calculation.changeSecondsToDate((int) q.getSecondsago(), act));
						message.setText(Html.fromHtml(q.getMessage()));
						// Exactly one vote takes the singular suffix; 0 or 2 and above take the
						// plural one.
						if (q.getVotes() == 1) {
							rate.setText(String.valueOf(q.getVotes()) + getString(R.string.vote));
						} else {
							rate.setText(String.valueOf(q.getVotes()) + getString(R.string._vote));
						}
						// Any nonzero myVote counts as already voted and shows the highlighted
						// upvoted state.
						if (q.getMyVote() != 0) {
							up.setText(R.string.upvoted);
							up.setTextColor(getResources().getColor(R.color.light));
						} else {
							up.setText(R.string.upvote_question);
							up.setTextColor(Color.parseColor("#4C5D7F"));
						}

						// Both branches post to the same vote endpoint and differ only in myvote,
						// 0 to withdraw and 1 to vote; the row's rate and up views go to the
						// callback so that only this row is updated.
						up.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Already upvoted: withdraw the vote, otherwise cast it
								if (up.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.upvoted))) {
									progressDialog.show();
									progressDialog.setMessage(getActivity().getString(R.string.sending_vote_));

									String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions/" + q.getId() + "/vote";
									Map<String, String> params = new HashMap<String, String>();
									params.put("myvote", String.valueOf(0));

									WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, 0, rate, up));
								} else {
									progressDialog.show();
									progressDialog.setMessage(getActivity().getString(R.string.sending_vote_));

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
			} else {
				// On an empty result questionsList must already be bound, as it is cleared here
				// without a null check.
				questionsList.removeAllViews();
				showNoData(getString(R.string.no_questions), false);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.err.println("oncreateview");
		main = inflater.inflate(R.layout.session_questions, container, false);
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		res = getResources();
		// Decoded once per view creation and reused as the base for every row's avatar
		// placeholder.
		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));
		// Shared by loading and voting; loadData and the callbacks show and dismiss it, so it must
		// exist before onResume calls loadData.
		progressDialog = new ProgressDialog(getActivity());

		tabLayout = (TabLayout) main.findViewById(R.id.tablayout);
		tabLayout.setVisibility(View.GONE);
		ActionBarUtil.initTabLayout(tabLayout, main.findViewById(R.id.indicatorLayout));


		lastTabSelected = getResources().getString(R.string.best);

		// Both branches map initType onto type in the same way; an initType outside 1 and 2 leaves
		// type unchanged.
		if (Util.isIfXlarge()) {
			if (initType == 1) {
				type = 1;
			} else if (initType == 2) {
				type = 2;
			}
		} else {
			if (initType == 1) {
				type = 1;
			} else if (initType == 2) {
				type = 2;
			}
		}

		initNoData(main);


		initGui();


		System.err.println("typ " + type);
		return main;
	}

	@Override
    public void onViewCreated(View arg0, Bundle arg1) {
		viewCreated = true;
	    super.onViewCreated(arg0, arg1);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values written in onSaveInstanceState; initType defaults to 1 when the key
		// is absent.
		if (savedInstanceState != null) {
			sessionId = savedInstanceState.getInt("sessionId");
			sessionName = savedInstanceState.getString("sessionName");
			initType = savedInstanceState.getInt("initType", 1);
		}

		setHasOptionsMenu(false);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sessionId", sessionId);
		outState.putString("sessionName", sessionName);
		outState.putInt("initType", initType);
	}

	/**
	 * Reloads on every resume, so questions sent from SendQuestionActivity appear on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadData();

	}

	/**
	 * On later builds of the view it re-selects the support action bar's current tab so the tab
	 * callbacks run again and reload with that tab's sort.
	 */
	private void initGui() {
		questionsList = (ViewGroup) main.findViewById(R.id.session_questions_list);

		inflater = LayoutInflater.from(getActivity());

			if (firstLoad) {
				firstLoad = false;
			} else {
				((AppCompatActivity) getActivity()).getSupportActionBar().selectTab(((AppCompatActivity) getActivity()).getSupportActionBar().getSelectedTab());
			}

	}

	 @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Starts SendQuestionActivity with the session id under "id"; returning false lets the
		// menu event pass on to other handlers.
		InputMethodManager systemService = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (item.getItemId()) {
		case R.id.question_add:
			Intent intent = new Intent(getActivity(), SendQuestionActivity.class);
			intent.putExtra("id", sessionId);
			startActivity(intent);
			break;

		default:
			break;
		}

		return false;
	}

	public void update() {
		loadData();
	}

	/**
	 * The dialog is shown only if it is not already visible, so back-to-back calls from resume and
	 * tab events do not stack it.
	 */
	private void loadData() {
		System.err.println("loaddata");
		if (!progressDialog.isShowing()){
		progressDialog.show();
		progressDialog.setMessage(getActivity().getString(R.string.getting_questions));
		}
		String sorttype = "new";
		if (type == 2) {
			sorttype = "popular";
		}
		String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/questions?limit=" + limit + "&sort=" + sorttype;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Tabs are matched by their displayed text against the localized best and recent strings; a
	 * tab with any other text changes nothing.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.best))) {
			System.err.println("ontabselected best");
			type = 2;
			loadData();
		} else if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.recent))) {
			System.err.println("ontabselected recent");
			type = 1;
			loadData();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Reselecting a tab reloads with the same sort, giving a manual refresh.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.best))) {
			System.err.println("ontabreselected best");
			type = 2;
			loadData();
		} else if (tab.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.recent))) {
			System.err.println("ontabreselected recent");
			type = 1;
			loadData();
		}

	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Handles a question fetch; url is kept so the error dialog's reload can repeat the same
	 * request.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		String url = null;
		ByteArrayInputStream stream = null;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			// A null parse result leaves questions and the rows as they were; only the progress
			// dialog is dismissed.
			List<Question> result = parser.getQuestions(response);
			if (result != null) {
				questions = result;
				if (questions.size() > 0) {
					hideNoData();
					setViewsList(questions);
				} else {
					showNoData(getString(R.string.no_questions), false);
				}
			}
			progressDialog.dismiss();

		}

		/**
		 * Rows already on screen stay visible; the no-data message appears only when nothing has
		 * been loaded. Reload repeats the request with a fresh callback.
		 */
		@Override
		public void onError(Exception exception) {
			if (questions.size() > 0) {
				hideNoData();
			} else {
				showNoData(getString(R.string.no_questions), false);
			}
			if ((exception instanceof Exception)) {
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
						progressDialog.show();
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Handles one vote post and carries the vote value and the row's views, so a retry can resend
	 * the same vote and update the same row.
	 */
	private class WebServiceCallbackSend implements WebServiceClient.IWebserviceCallback {
		String url = null;
		ByteArrayInputStream stream = null;
		int vote = 0;
		TextView rate;
		TextView up;

		public WebServiceCallbackSend(String url, int vote, TextView rate, TextView up) {
			this.url = url;
			this.vote = vote;
			this.rate = rate;
			this.up = up;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The dialog is dismissed before validation, so an invalid reply closes it and leaves
			// the row as it was.
			JSonParser parser = new JSonParser();
			progressDialog.dismiss();

			if (parser.isValid(response)) {
				Question questionResult = parser.getQuestionResult(response);
				// The count comes from the server's question result rather than local arithmetic,
				// so it matches the server after each toggle.
				if (questionResult.getVotes() == 1) {
					rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string.vote));
				} else {
					rate.setText(String.valueOf(questionResult.getVotes()) + getString(R.string._vote));
				}
				// Flips the button to the opposite state from the one it showed when the reply
				// arrived.
				if (up.getText().toString().equalsIgnoreCase("Upvoted")) {
					up.setText(R.string.upvote_question);
					up.setTextColor(Color.parseColor("#4C5D7F"));
				} else {
					up.setText(R.string.upvoted);
					up.setTextColor(getResources().getColor(R.color.light));
				}

				// Lets the owner refresh other screens after a successful vote.
				if (onUpdatedListener != null) {
					onUpdatedListener.update();
				}
			}
		}

		@Override
		public void onError(Exception exception) {

			if ((exception instanceof Exception)) {
				progressDialog.dismiss();

				final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				// Reload builds a new callback with the same url, vote and views, so each retry
				// can show its own error dialog.
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						progressDialog.show();

						Map<String, String> params = new HashMap<String, String>();
						params.put("myvote", String.valueOf(vote));

						WebServiceClient.doPost(url, params, new WebServiceCallbackSend(url, vote, rate, up));
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Hides the given view when any message reaches it; created with no looper argument, so it
	 * runs on the looper of the thread that builds it.
	 */
	public class NotificationHandler extends Handler{
		View v;
		
		public NotificationHandler(View v) {
		    super();
		    this.v =v;
	    }

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}

		
	}
	
	/**
	 * The intent's "type" extra selects the banner: 1 private message, 3 news, 2 question push;
	 * other values show nothing. Each banner is hidden 5000 ms later by a NotificationHandler.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// This local type shadows the fragment's sort field, which is why the question-push
			// branch writes SessionQuestionsFragment.this.type.
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notif = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				// Tapping the banner opens the private conversation with the sender's id, name and
				// image timestamp, and hides the banner first.
				notif.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context, PrivateConversationActivity.class);
						intent.putExtra("id", personId);
						intent.putExtra("name", personName);
						intent.putExtra("image_timestamp", imageTimestamp);
						notif.setVisibility(View.GONE);
						startActivity(intent);
					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notif.setVisibility(View.VISIBLE);

				Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notif.startAnimation(anim);
				new NotificationHandler(notif).sendMessageDelayed(new Message(), 5000);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notif = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);
				
				notif.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(context, NewsActivity.class);
						notif.setVisibility(View.GONE);
						startActivity(intent);
					}
				});

				notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
				notifBody.setText(newMessage);
				notif.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notif.startAnimation(anim);
				new NotificationHandler(notif).sendMessageDelayed(new Message(), 5000);
			} else if (type == 2) {
				String newMessage = intent.getExtras().getString("message");
				final int pushType = intent.getExtras().getInt("pushtype");
				final LinearLayout notif = (LinearLayout) main.findViewById(R.id.button_notification_ll);
				TextView notifTitle = (TextView) main.findViewById(R.id.button_notification_title);
				TextView notifBody = (TextView) main.findViewById(R.id.button_notification_body);

				// pushtype 1 switches to the tab at index 1 with the recent sort; any other
				// pushtype reloads with the popular sort from the tab at index 0, but only when
				// the fragment was opened with initType 2.
				notif.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pushType == 1) {
							tabLayout.getTabAt(1).select();
							SessionQuestionsFragment.this.type = 1;
							loadData();
						} else {
							if (initType == 2) {
								tabLayout.getTabAt(0).select();
								SessionQuestionsFragment.this.type = 2;
								loadData();
							}
						}
						notif.setVisibility(View.GONE);
					}
				});

				notif.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
				notif.startAnimation(anim);
				notifTitle.setText(newMessage);

				new NotificationHandler(notif).sendMessageDelayed(new Message(), 5000);
			}

		}
	};

}
