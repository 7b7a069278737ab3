/*
 * Shows the detail screen for one conference session, found by the "ID" intent extra in the app's
 * session list, with its speakers listed below a header and a footer. The activity lets the user
 * toggle the session as a favourite, add it to a calendar, open its address in maps or its web
 * link in a browser, and send a star rating. Favourite and rating requests go through
 * WebServiceClient.doPost, and the UI is updated in the callback classes. While the activity is
 * created, a broadcast receiver shows a temporary in-app banner for incoming message and news
 * broadcasts.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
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

/**
 * Needs a valid session id in the launching intent. Without one, onCreate finishes the activity
 * before any UI is built.
 */
public class SessionActivity extends BackAppCompatActivity {
	private ListView listView;
	private ImageView isFavouriteImg;
	private TextView title, subtitle, address, addressTitle, info, infoTitle, category, addFavouritesBtn, addCalendarBtn;
	private ImageView categoryColor;
	private View categoryDot, addressLayout, infoLayout, panelistTextTop;
	private TextView panelistText;
	View topLine;
	private LinearLayout wwwBtn;
	private TextView wwwBtnTxt;

	/**
	 * Holds -1 when the intent has no "ID" extra. Also used to build the favourite endpoint and
	 * the questions screen extras.
	 */
	private int sessionId;
	private UsersListAdapter adapter;
	private String url;
	/**
	 * Filled in onCreate from the session's speaker ids and handed to the adapter. Click positions
	 * in the list are indexes into this list once the header rows are subtracted.
	 */
	private List<Person> panelist = new ArrayList<Person>();
	private Context con;
	private Session session;
	/**
	 * Guards the favourite-retry button so repeated taps start only one request. It is cleared
	 * again only in WebServiceCallback.onError.
	 */
	private boolean loading;
    private RatingBar rating;
    private LinearLayout layoutRates;
    /**
     * The feedback entry whose id matches this session. It stays null when feedback has no such
     * entry, and then the rating UI is hidden.
     */
    private Rate rate;
    private ProgressDialog progressDialog;
    /**
     * True from the moment a rating POST starts until its callback runs. While it is set, sendData
     * does nothing, so at most one rating request is in flight.
     */
    private boolean rateInProgress = false;
    /**
     * Last rating the server accepted, or the initial feedback value. The rating bar falls back to
     * this value when a send fails.
     */
    private int lastValueRate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Large screens may rotate freely. All other screens are locked to portrait.
		if (Util.isIfXlarge())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The theme is set before super.onCreate and setContentView so that the inflated views
		// pick it up.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.session);
		ActionBarUtil.initToolbar(this,getActionBarHomeIconType());
		getSupportActionBar().setTitle(R.string.info_title);
		ActionBarUtil.initActionBar(getSupportActionBar());
		con = this;

		// Registered before the session lookup, so it is also active when the activity finishes
		// early. onDestroy unregisters it.
		registerReceiver(mHandleMessageReceiver,	new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		this.sessionId = getIntent().getIntExtra("ID", -1);
		// Scans every session without stopping at the first match. Speaker ids that have no entry
		// in the person map are skipped, so the panelist list can be shorter than getSpeakersIds.
		if (sessionId != -1)
			for (Session ses : App.getSessionList()) {
				if (ses.getId() == sessionId) {
					this.session = ses;
					for (int i = 0; i < ses.getSpeakersIds().size(); i++) {
						Person p = App.getPersonMap().get(ses.getSpeakersIds().get(i));
						if (p != null) {
							panelist.add(p);
						}
					}


				}
			}

		if (session == null) {
			finish();
			return;
		}
		initGui();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Session View");
	}

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns false even after handling home, so the event still reaches other handlers.
		return false;
	}

	/**
	 * Inicialización del la interfaz.
	 */
	private void initGui() {
		// Wires the header (session info and buttons) and the footer (web link and rating) around
		// the speaker list. This must run after session is set. initSessionGui has to come before
		// the adapter count check, because the adapter is created there.
		listView = (ListView) findViewById(R.id.listview);

		LayoutInflater inflater = getLayoutInflater();
		ViewGroup mTop = (ViewGroup) inflater.inflate(R.layout.session_header,
				listView, false);

		// Passing false for isSelectable keeps the header from acting as a clickable list row.
		listView.addHeaderView(mTop, null, false);
		topLine = (View) mTop.findViewById(R.id.top_line);

		mTop.findViewById(R.id.session_alpha_color).setBackgroundColor(ActionBarUtil.getActionBarColor());
		mTop.findViewById(R.id.session_alpha_color).setAlpha(0.7f);
		ViewGroup mBottom = (ViewGroup) inflater.inflate(
				R.layout.session_footer, listView, false);

        layoutRates = (LinearLayout) mBottom.findViewById(R.id.layout_rating);
        listView.addFooterView(mBottom, null, false);

		View btnRate = mTop.findViewById(R.id.btnRate);
        TextView commentsCount = (TextView) mTop.findViewById(R.id.tvCommentsCount);

        ActionBarUtil.setTextActionBarColor((TextView)mBottom.findViewById(R.id.session_btn_rate_txt_color));


        // Check whether this session is part of conference feedback or is independent
        if (session != null && session.isInFeedback()){

            commentsCount.setText(Integer.toString(session.getQuestions()));
            btnRate.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!Util.isLogged())
                        WarningDialog.initLoginDialog(con);
                    else {

                        Intent intent = new Intent(getApplicationContext(), SessionQuestionsActivity.class);
                        intent.putExtra("id", sessionId);
                        intent.putExtra("name", session.getTitle());
                        startActivity(intent);
                    }
                }
            });
        }
        else  {
            btnRate.setVisibility(View.GONE);
            commentsCount.setVisibility(View.GONE);
        }

		title = (TextView) mTop.findViewById(R.id.session_name);
		subtitle = (TextView) mTop.findViewById(R.id.session_address);
		category = (TextView) mTop.findViewById(R.id.session_category);
		categoryColor = (ImageView) mTop.findViewById(R.id.session_category_color);
		categoryDot = (View) mTop.findViewById(R.id.category_dot);

		address = (TextView) mTop.findViewById(R.id.session_description);
		addressTitle = (TextView) mTop.findViewById(R.id.session_description_title);
		info = (TextView) mTop.findViewById(R.id.session_info);
		infoTitle = (TextView) mTop.findViewById(R.id.session_info_title);

		addressLayout = (View) mTop.findViewById(R.id.session_description_layout);
		infoLayout = (View) mTop.findViewById(R.id.session_info_layout);

		panelistTextTop = (View) mTop.findViewById(R.id.session_section_panelist_top);
		panelistText = (TextView) mTop.findViewById(R.id.session_section_panelist);
		panelistText.setText(StringManager.getString(this, "panelists:"));

        ActionBarUtil.setTextActionBarColor((TextView)mTop.findViewById(R.id.session_add_comment), addressTitle, infoTitle, panelistText);

		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView)mTop.findViewById(R.id.arrow_comment));
		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView)mTop.findViewById(R.id.arrow_address));
		ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), (ImageView)mBottom.findViewById(R.id.arrow_website));
		

		addressLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a maps directions request with the session address URL-encoded as the
				// destination. The layout is hidden when the address is empty, so it is only
				// clickable when an address exists.
				Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(session.getAddress())));
				startActivity(navigation);
			}
		});

		wwwBtn= (LinearLayout) mBottom.findViewById(R.id.session_btn_www);
		wwwBtnTxt= (TextView) mBottom.findViewById(R.id.session_btn_www_txt);

        ActionBarUtil.setTextActionBarColor((TextView)mBottom.findViewById(R.id.session_btn_www_txt_color));
		

		addFavouritesBtn= (TextView) mTop.findViewById(R.id.session_btn_add_favourites);

		addCalendarBtn = (TextView) mTop.findViewById(R.id.session_btn_add_calendar);
		
		isFavouriteImg = (ImageView) mTop.findViewById(R.id.session_favorite);

		// Endpoint is the session service path plus "/<sessionId>/favourite". The same POST is
		// used both to add and to remove a favourite, and the response says which state the
		// session is now in.
		url = NetworkUtils.SESSION_SERVICE + "/" + sessionId + "/favourite";
		
		initSessionGui();

        if (session.isInFeedback())
            initRates();
        else
            hideRates();

		// Checks the raw UsersListAdapter rather than the ListView's wrapped adapter, so the count
		// covers only panelists and not the header and footer. With no panelists, the whole
		// section heading is hidden.
		if (adapter.getCount() == 0) {
			panelistTextTop.setVisibility(View.GONE);
			panelistText.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);			
		}

	}

    public void hideRates() {
        layoutRates.setVisibility(View.GONE);
    }

    /**
     * Finds this session's entry in the feedback rate panels and shows its value. The initial
     * setRating happens before the listener is attached, so loading the screen never triggers a
     * send.
     */
    public void initRates(){

        TextView rateText = (TextView)findViewById(R.id.feedback_rate_text);
        TextView rateText2 = (TextView)findViewById(R.id.feedback_rate_text2);
        rating = (RatingBar)findViewById(R.id.feedback_rate_ratingbar);

        // Check if feedback data is available
        if (App.getFeedback() != null) {

            for (Rate r : App.getFeedback().getRatePanels()) {
                if (session.getId() == r.getId()) {
                    rate = r;
                    break;
                }
            }
            if (rate == null) {
                layoutRates.setVisibility(View.GONE);
                return;
            }
            lastValueRate = rate.getRate();
            rating.setRating(rate.getRate());

            // The float rating is cast to int, so a half star is dropped (3.5 becomes 3). The
            // listener also fires on programmatic setRating calls, which is why the callbacks
            // revert the bar before clearing rateInProgress.
            rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
                    rate.setRate((int) value);
                    sendData();
                }
            });
        }
        else
            layoutRates.setVisibility(View.GONE);
    }

	/**
	 * Determina si la sesión está marcada como favorita o no para su correcto
	 * pintado.
	 */
	private void checkSessionFavourite() {
		// Keeps the star icon and the button label in step with SessionFactory's favourite state.
		// It is called once at setup and again after each favourite response.
		if (SessionFactory.isSessionFavourite(session)) {
			isFavouriteImg.setVisibility(View.VISIBLE);
			addFavouritesBtn.setText(getResources().getString(
					R.string.btn_remove_from_favourites));
		} else {
			isFavouriteImg.setVisibility(View.INVISIBLE);
			addFavouritesBtn.setText(getResources().getString(
					R.string.btn_add_to_favourites));
		}
	}

	/**
	 * Inicializa la interfaz de la sesión (título, subtítulo, etc.)
	 */
	private void initSessionGui() {
		// An empty or null title is shown as an empty string.
		title.setText(!TextUtils.isEmpty(session.getTitle()) ? session.getTitle() : "");

		// Assumes getWww is non-null. An empty value hides the web button.
		if (!session.getWww().equalsIgnoreCase("")) {
			wwwBtn.setVisibility(View.VISIBLE);
			wwwBtnTxt.setText(session.getWww());
			Log.d("WWW", session.getWww());
			// With speakers present, the button gets the single-cell background.
			if (session.getSpeakersIds().size()>0)
				wwwBtn.setBackgroundResource(R.drawable.selector_btn_cell_single);
			wwwBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String url = session.getWww();
						if (!url.startsWith("http://") && !url.startsWith("https://"))
						   url = "http://" + url;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
						Log.e("com.talnomex.conference", "Error", e);
					}
				}
			});
		}
		else
			wwwBtn.setVisibility(View.GONE);

		// The subtitle, address and info sections are each hidden when their text is empty. For
		// address and info, the title and the tappable layout are hidden together with the text.
		if (session.getSubtitle().equalsIgnoreCase("")) {
			subtitle.setVisibility(View.GONE);
		} else {
	    	subtitle.setText(session.getSubtitle());
		}

		if (session.getAddress().equalsIgnoreCase("")) {
			address.setVisibility(View.GONE);
			addressTitle.setVisibility(View.GONE);
			addressLayout.setVisibility(View.GONE);
		} else {
			address.setText(session.getAddress());
		}

		if (session.getInfo().equalsIgnoreCase("")) {
			info.setVisibility(View.GONE);
			infoTitle.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
		}
		else {
			info.setText(session.getInfo());
		}

		// A negative category id means no category. The category views are then made INVISIBLE
		// rather than GONE, so the header layout keeps its spacing.
		if (session.getCategoryId() >= 0) {
			ColorCategory cc = ActionBarUtil.getColorCategory(session
					.getCategoryId());
			category.setText(Html.fromHtml(cc.getName()));
			categoryColor.setBackgroundColor(cc.getColor());
			// Assumes the dot's background drawable is a GradientDrawable, which is recoloured to
			// the category colour.
			GradientDrawable draw = (GradientDrawable) categoryDot
					.getBackground();
			draw.setColor(cc.getColor());
		} else {
			category.setVisibility(View.INVISIBLE);
			categoryColor.setVisibility(View.INVISIBLE);
			categoryDot.setVisibility(View.INVISIBLE);
		}

		checkSessionFavourite();
		this.adapter = new UsersListAdapter(this, panelist);
		listView.setAdapter(this.adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long l) {

				// the list's first row is the header (addHeaderView), so panelists start at row 1
				position -= listView.getHeaderViewsCount();
				Intent intent = new Intent(con, ProfileActivityMeeting.class);
				intent.putExtra("ID", panelist.get(position).getId());

				// Rows flagged as categories stay inert. Only real people open a profile.
				if (!panelist.get(position).isCategory()) {
					con.startActivity(intent);
				} 
			}

		});

		addFavouritesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only logged-in users can toggle a favourite. Others get the login dialog and no
				// request is sent.
				if (Util.isLogged()) {
					WebServiceClient.doPost(url, new HashMap<String, String>(),
							new WebServiceCallback(url));
				}
				else
					WarningDialog.initLoginDialog(con);
			}
		});
		
		addCalendarBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				    Calendar.getInstance();
				    // Opens a calendar insert screen with the session's start, location, title and
				    // subtitle. An end time is added only when the session has an end date.
				    Intent intent = new Intent(Intent.ACTION_EDIT);
				    intent.setType("vnd.android.cursor.item/event");
				    intent.putExtra("beginTime", session.getStartDate().getTime());
				    intent.putExtra("allDay", false);
				    intent.putExtra("eventLocation", session.getAddress());
				    if (session.getEndDate()!=null)
				    	intent.putExtra("endTime", session.getEndDate().getTime());
				    intent.putExtra("title", session.getTitle());
				    intent.putExtra("description", session.getSubtitle());
				    // When no app can handle the intent, a toast is shown instead of letting
				    // startActivity throw.
				    if (intent.resolveActivity(getPackageManager()) != null) {
				        startActivity(intent);
				    } else {
				       Toast.makeText(SessionActivity.this, getResources().getString(R.string.no_calendar_app), Toast.LENGTH_SHORT).show();
				    }
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Any exception from unregistering is swallowed, so super.onDestroy always runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

    /**
     * Posts a single rate panel for the current rate value. Calls made while a send is in flight
     * return without effect, and WebServiceRatesCallback resends afterwards if the value changed
     * in the meantime.
     */
    private void sendData() {
        if (!rateInProgress){
            rateInProgress = true;
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            progressDialog.setMessage(getString(R.string.sending_vote));
            String url = NetworkUtils.FEEDBACK_SERVICE;

            JSONObject data = new JSONObject();
            try {
                // The timestamp uses the device's default time zone and locale, in a form such as
                // "2024-01-31 18:05:00".
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                data.put("date", dateFormat.format(Calendar.getInstance().getTime()));

                // The answers array is sent empty. Only rate_panels carries data in this request.
                JSONArray answers = new JSONArray();
                data.put("answers", answers);

                JSONArray ratepanels = new JSONArray();

                JSONObject jRate = new JSONObject();
                jRate.put("session_id", rate.getId());
                jRate.put("question_rate", rate.getRate());
                ratepanels.put(jRate);
                data.put("rate_panels", ratepanels);

                WebServiceClient.doPost(url, data,new WebServiceRatesCallback(url));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }



    /**
     * Handles broadcasts with type 1 (a private message) and type 3 (news). Any other type is
     * ignored. Each handled broadcast fills the shared banner views, rebinds the banner click and
     * shows the banner with an animation for five seconds.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Assumes the intent carries extras. A missing "type" reads as 0 and is ignored.
            int type = intent.getExtras().getInt("type");
            if (type == 1) {
                final String newMessage = intent.getExtras().getString("message");
                final int id = intent.getExtras().getInt("id");
                final String name = intent.getExtras().getString("name");
                final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
                final String msgBody = intent.getExtras().getString("body");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On large screens the message id goes to MainActivity with clear-top.
                        // Otherwise the conversation opens directly and the banner is hidden
                        // first.
                        if (Util.isIfXlarge()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("id_notification", id);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        else {
                            Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
                            notificationIntent.putExtra("id", id);
                            notificationIntent.putExtra("name", name);
                            notificationIntent.putExtra("image_timestamp", imageTimestamp);
                            notificationBtn.setVisibility(View.GONE);
                            startActivity(notificationIntent);
                        }
                    }
                });

                notifTitle.setText(newMessage);
                notifBody.setText(msgBody);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.notification));
                // Creating a new handler cancels the previous banner's pending hide. Example: two
                // broadcasts 3 s apart hide the banner 5 s after the second one, not 2 s after it.
                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);
            }
            else if (type == 3) {
                final String newMessage = intent.getExtras().getString("message");

                final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
                final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
                final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);

                notificationBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent notificationIntent = new Intent(context, NewsActivity.class);
                        notificationBtn.setVisibility(View.GONE);
                        startActivity(notificationIntent);
                    }
                });

                notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
                notifBody.setText(newMessage);

                notificationBtn.setVisibility(View.VISIBLE);
                notificationBtn.startAnimation(AnimationUtils.loadAnimation(
                        context, R.anim.notification));
                new NotificationHandler(notificationBtn).sendMessageDelayed(
                        new Message(), 5000);
            }
        }
    };

    /**
     * Callback del envío de la valoración al WS
     */
    private class WebServiceRatesCallback implements WebServiceClient.IWebserviceCallback {

        ByteArrayInputStream stream = null;
        String url;
        /**
         * Captures the rate value at construction, which is the value sendData just serialized. A
         * later comparison with rate.getRate() then shows whether the user changed the rating
         * while the request was in flight.
         */
        int sentRate = rate.getRate();

        public WebServiceRatesCallback(String url) {
            this.url = url;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            boolean isOk = parser.isValid(response);
            if (isOk) {
                lastValueRate = sentRate;
                parser.getFeedback(response);
            } else
                rating.setRating(lastValueRate);
            rateInProgress = false;
            progressDialog.dismiss();
            // Example: the user sends 4, then taps 2 during the request. The listener stores 2 but
            // cannot send. When 4 succeeds, lastValueRate becomes 4 and 2 differs from the sent
            // value, so 2 is sent next.
            if (isOk && rate.getRate() != sentRate && !isFinishing())
                sendData();
        }

        @Override
        public void onError(final Exception exception) {
            // The bar is reset before rateInProgress is cleared so that the resulting listener
            // call does not start a new request.
            rating.setRating(lastValueRate);
            rateInProgress = false;
            if (exception instanceof Exception) {
                progressDialog.dismiss();
                final WarningDialog dialog = new WarningDialog(SessionActivity.this, "Error", true, false);
                dialog.show();
                dialog.setTitle(getString(R.string.error));
                dialog.setInfoText(getString(R.string.internet_connection_error));
                dialog.setOkButtonText(getString(R.string.ok));
                dialog.setOkButtonOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

	/**
	 * The handler whose delayed hide is currently pending. Only the latest banner's timer is kept.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Hides the given view when any message arrives. The constructor removes the previous
	 * handler's pending messages and registers itself as the latest.
	 */
	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			if (lastNotificationHandler != null) {
				lastNotificationHandler.removeCallbacksAndMessages(null);
			}
			lastNotificationHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			v.setVisibility(View.GONE);
		}
	};

	/**
	 * Callback del cambio de favorito en el WS
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser p = new JSonParser();
			int favourite = p.getFavouriteResponse(response);

			SessionFactory.setSessionFavourite(session, favourite == 1);
			checkSessionFavourite();
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(con, "Error",
						true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog
						.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!loading) {
							loading = true;
							WebServiceClient.doPost(url,
									new HashMap<String, String>(),
									new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
}
