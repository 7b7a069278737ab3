/*
 * Lists the event's contacts as rows with a circular avatar, a name, an optional description, and
 * email and phone buttons that open a mail composer or the dialer. onCreate sets orientation and
 * theme, binds the empty-state views, registers a broadcast receiver and builds the shared
 * placeholder bitmap before building the rows, because the rows need both. While the screen is
 * alive, DISPLAY_MESSAGE broadcasts pop up an in-screen banner whose tap target depends on the
 * broadcast type. A NotificationHandler hides the banner 5 seconds later, and each new banner
 * cancels the previous hide through lastNotificationHandler; onDestroy unregisters the receiver.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.Contact;
import com.talnomex.iotglobal.R;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class EventInfoContactsActivity extends BackAppCompatActivity {

    TextView text;

    /**
     * Container that receives one inflated row per contact; it is emptied before each rebuild.
     */
    ViewGroup placeList;
    LayoutInflater inflater;
    private LinearLayout noDataLL;
    private TextView noDataText;
    private View noDataImg;
    /**
     * Rounded-square version of the placeholder drawable, built once in onCreate and wrapped in a
     * new BitmapDrawable for every row's avatar load.
     */
    private Bitmap placeholder;
    private Resources res;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Extra-large screens may rotate freely; all others stay in portrait.
		if (Util.isIfXlarge() == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The theme has to be applied before super.onCreate and setContentView so the inflated
		// layout and toolbar pick it up.
		ActionBarUtil.setTheme();	
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.event_info_contacts);
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		// Must run before initGui, since an empty contact list makes initSessionGui call
		// showNoData, which uses these views.
		initNoData();
		
		getSupportActionBar().setTitle(R.string.contact);
        ActionBarUtil.initActionBar(getSupportActionBar());

        // Paired with unregisterReceiver in onDestroy, so the receiver only runs between those two
        // calls.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));

        res = getResources();
        // Built before initGui because each row's Glide request uses it as the placeholder.
        placeholder = ImageUtil.getRoundedSquareBitmap(
                BitmapFactory.decodeResource(res, R.drawable.user_picture_placeholder));

        initGui();

        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Event info contacts view");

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

	private void initGui() {
		
		text = (TextView) findViewById(R.id.event_info_contacts_text);
		placeList = (ViewGroup) findViewById(R.id.event_info_contacts_list);
		inflater = LayoutInflater.from(this);
	
		initSessionGui();
	}

    private void initNoData(){
        noDataLL = (LinearLayout) findViewById(R.id.no_data_ll);
        noDataImg = findViewById(R.id.no_data_img);
        noDataText = (TextView) findViewById(R.id.no_data_text);
    }

    /**
     * Shows the empty-state panel with the given message, and shows the illustration only when
     * showImg is true. Requires initNoData to have run first.
     */
    public void showNoData(String text, boolean showImg){
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(text);
    }

    public void hideNoData(){
        noDataLL.setVisibility(View.GONE);
    }

	/**
	 * Rebuilds the rows from App.getEventInfo().getContacts(). An empty list shows the no-contacts
	 * message instead; otherwise one row per contact is appended in list order. Expects each
	 * contact's email and phone to be non-null, since their lengths are read directly.
	 */
	private void initSessionGui() {
		
		// Clearing first keeps a repeated call from appending a second copy of every row.
		placeList.removeAllViews();

        if(App.getEventInfo().getContacts().size() == 0){

            showNoData(getString(R.string.no_contactc), false);
        } else {

            for (final Contact contact : App.getEventInfo().getContacts()) {
                // Inflated without a parent, so the row's root layout parameters from XML are not
                // applied; addView later gives it default ones.
                View view = inflater.inflate(R.layout.element_contacts_row, null);
                final Button email;
                final Button phone;
                TextView txt;

                final FrameLayout layout;
                final ImageView avatar;
                final TextView desc;

                email = (Button) view.findViewById(R.id.element_contacts_row_email);
                phone = (Button) view.findViewById(R.id.element_contacts_row_phone);
                txt = (TextView) view.findViewById(R.id.element_contacts_row_title);
                layout = (FrameLayout) view.findViewById(R.id.element_contacts_row_avatar_layout);
                avatar = (ImageView) view.findViewById(R.id.element_contacts_row_avatar);
                desc = (TextView) view.findViewById(R.id.element_contacts_row_position);

                // Converts 50 dp into pixels for the current screen and truncates to an int; at a
                // density of 2.0 this gives 100.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

                // The server image is requested at the exact avatar size; for example, contact 42
                // at 100 px becomes STATIC_CONTACT + "42/100x100.jpg".
                String url = Customization.STATIC_CONTACT + contact.getId() + "/" + px + "x" + px + ".jpg";
                // The timestamp signature changes Glide's cache key whenever the contact's picture
                // timestamp changes, so a new picture replaces the cached one. The image is
                // cropped to a circle and faded in over 600 ms, with the placeholder shown
                // meanwhile.
                Glide.with(this)
                        .load(url)
                        .placeholder(new BitmapDrawable(placeholder))
                        .signature(new StringSignature("" + contact.getTimestamp()))
                        .bitmapTransform(new CropCircleTransformation(this))
                        .crossFade(600)
                        .into(avatar);

                txt.setText(contact.getName());

                // TextUtils.isEmpty treats null and "" alike, so a missing description hides the
                // line instead of leaving a blank gap.
                if (TextUtils.isEmpty(contact.getDescription())) {
                    desc.setVisibility(View.GONE);
                } else {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(contact.getDescription());
                }

                boolean isEmail = false;
                boolean isPhone = false;

                if (contact.getEmail().length() > 0) {
                    isEmail = true;
                }
                if (contact.getPhone().length() > 0) {
                    isPhone = true;
                }

                // When only one of the two buttons will show, it gets the single-cell background
                // instead of the layout's default. When both show, the defaults stay.
                if (isEmail && !isPhone) {
                    email.setBackgroundResource(R.drawable.selector_btn_cell_single);
                }

                if (!isEmail && isPhone) {
                    phone.setBackgroundResource(R.drawable.selector_btn_cell_single);
                }

                if (isEmail) {
                    email.setVisibility(View.VISIBLE);
                    email.setText(contact.getEmail());
                } else {
                    email.setVisibility(View.GONE);
                }

                if (isPhone) {
                    phone.setText(contact.getPhone());
                    phone.setVisibility(View.VISIBLE);
                } else {
                    phone.setVisibility(View.GONE);
                }

                // Sends an ACTION_SEND intent addressed to the contact's email as plain text. If
                // no app can handle it, the thrown exception is logged and the tap does nothing.
                email.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contact.getEmail()});
                            emailIntent.setType("text/plain");
                            startActivity(emailIntent);
                        } catch (Exception e) {
                            Log.e("com.talnomex.conference", "Error", e);
                        }
                    }
                });

                phone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {

                            // keep the digits and a leading plus of the displayed number
                            String number = "";
                            // For "+1 (555) 010-2030" the loop keeps "+15550102030"; a plus found
                            // after any kept character, as in "00+44", is dropped.
                            for (int i = 0; i < contact.getPhone().length(); i++) {
                                if (Character.isDigit(contact.getPhone().charAt(i)) || (contact.getPhone().charAt(i) == '+' && number.length() == 0)) {
                                    number += contact.getPhone().charAt(i);
                                }
                            }

                            System.err.println(number);

                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed and the user still confirms the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + number.trim()));
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("com.talnomex.conference", "Error", e);
                        }
                    }
                });

                // Padding is set after the background resources because setting a background
                // drawable replaces the view's padding with the drawable's own.
                email.setPadding((int) Calculation.convertDpToPixel(10, this), 0, (int) Calculation.convertDpToPixel(10, this), 0);
                phone.setPadding((int) Calculation.convertDpToPixel(10, this), 0, (int) Calculation.convertDpToPixel(10, this), 0);

                placeList.addView(view);
            }
        }
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen and returns to the previous one in the back stack.
        switch(item.getItemId()) {
        case android.R.id.home:
                finish();
        		break;
        }
        return false;
    }
	
	/**
	 * Handler of the banner currently on screen; the next banner uses it to cancel the pending
	 * hide.
	 */
	private NotificationHandler lastNotificationHandler;

	/**
	 * Hides its view when its delayed message arrives. As an inner class it shares
	 * lastNotificationHandler with the activity: constructing one cancels every pending message of
	 * the previous handler and takes its place. So a banner shown 4 seconds after another still
	 * stays up for its own 5 seconds instead of vanishing after 1. It is created on the main
	 * thread in onReceive and uses that thread's looper.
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
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from unregistering is ignored so super.onDestroy always runs.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
    
    /**
     * Receives DISPLAY_MESSAGE broadcasts on the main thread and fills the shared banner's title
     * and body according to the "type" extra. It sets the banner's click target, shows it with the
     * notification animation and schedules its hide 5000 ms later. Type values other than 1, 3, 4,
     * 5 and 6 are ignored.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
		new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		    	
		    	final int type = intent.getExtras().getInt("type");
		    	
		    	// Type 1 uses the "message" extra as the title and "body" as the text. On
		    	// extra-large screens a tap opens MainActivity with the person's id; otherwise it
		    	// hides the banner and opens PrivateConversationActivity with the id, name and
		    	// picture timestamp.
		    	if (type == 1) {
		    		
		    		String newMessage = intent.getExtras().getString("message");
			
					final int personId = intent.getExtras().getInt("id");
					final String personName = intent.getExtras().getString("name");
					final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
					final String msgBody = intent.getExtras().getString("body");
			
					final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
			
					// The listener is replaced on each broadcast, so a tap always acts on the
					// latest banner.
					notificationBtn.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View arg0) {
							
								if (Util.isIfXlarge() == true) {
							    	Intent intent = new Intent(context, MainActivity.class);
							    	intent.putExtra("id_notification", personId);
							    	intent.putExtra("type_notification", 1);    		    	
							    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    	startActivity(intent);
					      		} else {
									Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
									notificationIntent.putExtra("id", personId);
									notificationIntent.putExtra("name", personName);
									notificationIntent.putExtra("image_timestamp", imageTimestamp);
									notificationBtn.setVisibility(View.GONE);
									startActivity(notificationIntent);
					      		}
						}
					});
			
					notifTitle.setText(newMessage);
					notifBody.setText(msgBody);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));

					// Creating the handler cancels the previous banner's pending hide before this
					// one is scheduled.
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
				
		    	} else if (type == 3) {
		    		
		    		// Type 3 shows the news header with the message; a tap hides the banner and
		    		// opens NewsActivity.
		    		String newMessage = intent.getExtras().getString("message");
		    		
		    		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
			
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
			
			
					notificationBtn.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View arg0) {
							Intent notificationIntent = new Intent(context, NewsActivity.class);
							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}
					});
			
					notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
					
		    	}  else if (type == 4) {
		    		
		    		// Type 4 shows the appointment header. The "invId" extra is read from the
		    		// captured intent only when the banner is tapped, and FLAG_ACTIVITY_CLEAR_TOP
		    		// reuses an appointment screen already in the task by closing the screens
		    		// above it.
		    		String newMessage = intent.getExtras().getString("message");
		    		
		    		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
			
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
			
			
					notificationBtn.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View arg0) {
							Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
							intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
							intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentAppointment);
							
						}
					});
			
					notifTitle.setText(context.getResources().getString(R.string.appointment));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
		    		
		    	}  else if (type == 5 || type == 6) {
		    		
		    		// Types 5 and 6 share one branch and pass the received type on to MainActivity
		    		// so it can tell them apart.
		    		String newMessage = intent.getExtras().getString("message");
		    		
		    		final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
			
					TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
					TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
			
			
					notificationBtn.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(context, MainActivity.class);
					    	intent.putExtra("type_notification", type);    		    	
					    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    	startActivity(intent);
							
						}
					});
			
					notifTitle.setText(context.getResources().getString(R.string.appointment));
					notifBody.setText(newMessage);
					notificationBtn.setVisibility(View.VISIBLE);
					notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
					
					NotificationHandler h = new NotificationHandler(notificationBtn);
					h.sendMessageDelayed(new Message(), 5000);
		    		
		    	}
		    }
    };

}
