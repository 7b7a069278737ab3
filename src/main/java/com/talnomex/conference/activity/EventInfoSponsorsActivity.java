/*
 * Shows the event's sponsors or, when a groupId extra is passed, only the sponsors of that group.
 * onCreate reads that extra, picks the exhibitors or sponsors title from it, and gives the
 * filtered nested sponsor lists to a SponsorsListAdapter through initGui. While the activity
 * exists, a broadcast receiver turns incoming notifications of types 1 and 3 into a banner that
 * opens a conversation, the main screen or the news screen. A NotificationHandler hides that
 * banner five seconds after the newest notification.
 */
package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.SponsorsListAdapter;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class EventInfoSponsorsActivity extends BackAppCompatActivity
{
	/**
	 * leadList is the container that initSessionGui clears and refills with header and row views.
	 */
	ViewGroup	leadList, coList;

	/**
	 * -1 means no filter, so initGui keeps every sponsor. Any value of 0 or more keeps only
	 * sponsors whose getGroupParam equals it, and the value 1 also switches the toolbar title to
	 * exhibitors.
	 */
	int groupId = -1;
	
	TextView	text;

	LayoutInflater	inflater;

	private Resources				res;
	/**
	 * Decoded once in onCreate from the empty-star drawable. It is wrapped in a new BitmapDrawable
	 * for each row image as the Glide placeholder.
	 */
	private Bitmap placeholder;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Extra-large devices may rotate freely; all other devices are locked to portrait.
		if(Util.isIfXlarge())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// EventInfoCategoryFragment starts it with no extras (getExtras() was null there): all groups
		if(this.getIntent().hasExtra("groupId"))
		{
			// The hasExtra check above guarantees that getExtras is non-null here.
			groupId = this.getIntent().getExtras().getInt("groupId");
		}
		// The theme has to be applied before super.onCreate and setContentView, so that the
		// inflated views and the toolbar use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_info_sponsors);


		ActionBarUtil.initToolbar(this, this.getActionBarHomeIconType());
		if(groupId == 1)
		{
			getSupportActionBar().setTitle(R.string.exhibitors);
		}
		else
		{
			getSupportActionBar().setTitle(R.string.sponsors);
		}
		ActionBarUtil.initActionBar(getSupportActionBar());

		// Registered here and unregistered in onDestroy, so banners can appear at any point while
		// this activity instance exists.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

		res = getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.schedule_star_empty);

		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Event info sponsors view");
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Each onStart opens an analytics session that onStop closes, so a session spans the time
		// the activity is started.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Builds the adapter's data from App.getEventInfo().getLeadSponsors(), a list of groups that
	 * each hold sponsors, and keeps that nested shape. A sponsor passes when groupId is negative
	 * or when its group parameter equals groupId. Groups left empty are dropped, so no empty
	 * section reaches the adapter. Example: groups [[A(1), B(2)], [C(2)]] with groupId 1 give
	 * [[A]]; with groupId -1 they give both groups unchanged.
	 */
	private void initGui()
	{
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		ListView schedule_list = (ListView) findViewById(R.id.schedule_list);
		// Both the divider drawable and its gap height are cleared, so rows sit directly against
		// each other.
		schedule_list.setDivider(null);
		schedule_list.setDividerHeight(0);
		SponsorsListAdapter adapter = new SponsorsListAdapter(this, false, dm, false, false);
		schedule_list.setAdapter(adapter);

		List<List<Sponsor>> list = new ArrayList<List<Sponsor>>();

		for (int i = 0; i < App.getEventInfo().getLeadSponsors().size(); i++)
		{
			List<Sponsor> l = new ArrayList<Sponsor>();
			
			for (int j = 0; j < App.getEventInfo().getLeadSponsors().get(i).size(); j++)
			{
				if(groupId >= 0)
				{
					if(App.getEventInfo().getLeadSponsors().get(i).get(j).getGroupParam() == groupId)
					{
						Log.d("SPONSOR", groupId + " add " + App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
						l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					}
				}
				else
				{
					l.add(App.getEventInfo().getLeadSponsors().get(i).get(j));
					Log.d("SPONSOR", groupId + " add " + App.getEventInfo().getLeadSponsors().get(i).get(j).getId());
				}
			}
			
			if (l.size() > 0)
			{
				list.add(l);
			}
		}

		adapter.setItems(list);

		// The inflater is stored for initSessionGui, which inflates header and row views by hand.
		inflater = LayoutInflater.from(this);
	}

	/**
	 * Builds sponsor views directly into leadList: for each group, one header titled with the
	 * first sponsor's group name, then one row per sponsor. It needs leadList assigned and
	 * inflater set by initGui beforehand. It also reads get(0) of each group, so each group must
	 * hold at least one sponsor.
	 */
	private void initSessionGui()
	{
		final DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		leadList.removeAllViews();

		for (final List<Sponsor> sponsorList: App.getEventInfo().getLeadSponsors())
		{
			if(sponsorList.size() < 0)
			{
				break;
			}
			final View sposnorHeader = inflater.inflate(R.layout.sponsors_header, null);
			TextView sponsorHeaderTv = (TextView) sposnorHeader.findViewById(R.id.sponsors_header_title);
			sponsorHeaderTv.setText(sponsorList.get(0).getGroupName());
			leadList.addView(sposnorHeader);
			for (final Sponsor sponsor: sponsorList)
			{
				final View view = inflater.inflate(R.layout.element_sponsors_row, null);
				final FrameLayout layout = (FrameLayout) view.findViewById(R.id.element_sponsors_row_image_layout);
				// The image frame is 60% as tall as the screen is wide. For example, a 1080 px
				// wide screen gives a 648 px tall frame, truncated by the int cast.
				layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (dm.widthPixels * 0.6)));

				final ImageView avatar = (ImageView) view.findViewById(R.id.element_sponsors_row_image);

				final ViewTreeObserver vto = avatar.getViewTreeObserver();
				// The image URL embeds the view's pixel size, which is only known after layout, so
				// loading waits for the first global layout pass.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// We must make sure before getting the height,else it will give you an incorrect size!
						String url = Customization.STATIC_SPONSOR + sponsor.getId() + "/" + avatar.getWidth() + "x" + avatar.getHeight() + ".jpg";

						// For sponsor id 42 in a 1080x648 view, the server is asked for
						// STATIC_SPONSOR followed by 42/1080x648.jpg. The timestamp signature
						// makes Glide treat a changed sponsor timestamp as a new cache key, so an
						// updated image is fetched again.
						Glide.with(EventInfoSponsorsActivity.this).load(url).asBitmap()
								.placeholder(new BitmapDrawable(placeholder))
								.signature(new StringSignature("" + sponsor.getTimestamp())).into(avatar);
						// The listener removes itself after the first pass, so each row requests
						// its image once. The isAlive check matters because modifying a dead
						// observer throws.
						if(vto.isAlive())
						{
							vto.removeGlobalOnLayoutListener(this);
						}
					
					}
				});

				leadList.addView(view);
			}
		}
	}

	/**
	 * Home closes the activity. Every item, home included, returns false and so is left
	 * unconsumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}
		return false;
	}

	
	/**
	 * Holds the newest banner timer and is shared by every NotificationHandler created in this
	 * activity.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Hides its view when the delayed message arrives. Creating a new handler cancels all pending
	 * messages of the previous one, so only the newest timer runs. A banner shown at 0 s and
	 * refreshed at 3 s therefore stays visible until 8 s, not 5 s.
	 */
	public class NotificationHandler extends Handler
	{
		View	v;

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

	/**
	 * Reads the notification type from the broadcast extras. Type 1 carries a person's message and
	 * type 3 a news item; any other type is ignored. Both handled types fill the shared banner
	 * views, replace its click listener, show the banner with the notification animation and
	 * schedule it to hide after 5000 ms.
	 */
	private final BroadcastReceiver	mHandleMessageReceiver	= new BroadcastReceiver()
															{
																@Override
																public void onReceive(final Context context, final Intent intent)
																{
																	int type = intent.getExtras().getInt("type");
																	if(type == 1)
																	{
																		final String newMessage = intent.getExtras().getString("message");
																		final int personId = intent.getExtras().getInt("id");
																		final String personName = intent.getExtras().getString("name");
																		final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
																		final String msgBody =  intent.getExtras().getString("body");
																		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
																		TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
																		TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
																		notificationBtn.setOnClickListener(new View.OnClickListener() {									
																			@Override
																			public void onClick(View v) {
																				// On extra-large screens, the main activity is
																				// brought forward with CLEAR_TOP, which drops the
																				// activities above it, and is told which person the
																				// notification concerns. On other devices, the
																				// conversation opens directly and the banner is
																				// hidden first.
																				if(Util.isIfXlarge())
																				{
																						Intent intent = new Intent(context, MainActivity.class);
																						intent.putExtra("id_notification", personId);
																						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																						EventInfoSponsorsActivity.this.startActivity(intent);
																				}
																				else
																				{
																						Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
																						notificationIntent.putExtra("id", personId);
																						notificationIntent.putExtra("name", personName);
																						notificationIntent.putExtra("image_timestamp", imageTimestamp);
																						notificationBtn.setVisibility(View.GONE);
																						EventInfoSponsorsActivity.this.startActivity(notificationIntent);
																				}
																			}
																		});	
																		notifTitle.setText(newMessage);
																		notifBody.setText(msgBody);
																		notificationBtn.setVisibility(View.VISIBLE);
																		notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
																		NotificationHandler handler = new NotificationHandler(notificationBtn);
																		handler.sendMessageDelayed(new Message(), 5000);
																	}
																	else if(type == 3)
																	{
																		final String newMessage = intent.getExtras().getString("message");
																		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
																		TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
																		TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
																		notificationBtn.setOnClickListener(new View.OnClickListener() {								
																			@Override
																			public void onClick(View v) {
																				Intent notificationIntent = new Intent(context, NewsActivity.class);
																				notificationBtn.setVisibility(View.GONE);
																				EventInfoSponsorsActivity.this.startActivity(notificationIntent);
																			}
																		});	
																		// News banners use a fixed header string as the
																		// title and the message as the body.
																		notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
																		notifBody.setText(newMessage);
																		notificationBtn.setVisibility(View.VISIBLE);
																		notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
																		NotificationHandler handler = new NotificationHandler(notificationBtn);
																		handler.sendMessageDelayed(new Message(), 5000);
																	}
																}
															};


	@Override
	protected void onDestroy()
	{
		// Any exception from unregistering is swallowed, so super.onDestroy still runs.
		try
		{
			unregisterReceiver(mHandleMessageReceiver);
		}
		catch(Exception e)
		{
		}
		super.onDestroy();

	}
}
