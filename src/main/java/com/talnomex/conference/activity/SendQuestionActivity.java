/*
 * Lets a user type a question for a session and post it to that session's questions endpoint; the
 * session id comes from the launching intent. On extra-large screens the activity appears as a
 * dialog with its own exit and send buttons. On other screens it uses a toolbar, a send menu item
 * and a broadcast receiver registered at runtime. That receiver turns push broadcasts into a
 * sliding in-app banner whose tap opens a related screen. NotificationHandler instances share
 * lastNotificationHandler, so only the newest banner's hide timer stays pending.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SendQuestionActivity extends BackAppCompatActivity {

	private ProgressDialog progressDialog;
	
	EditText question;
	
	/**
	 * Filled from the "id" extra in onCreate, or -1 if the extra is absent, and inserted into the
	 * questions URL.
	 */
	int sessionId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The dialog theme and the no-title feature must be set before super.onCreate and
        // setContentView; requesting a window feature after the content is set throws.
        if (Util.isIfXlarge()) {
		       setTheme(R.style.CustomHoloDialog);
		       requestWindowFeature(Window.FEATURE_NO_TITLE);
		       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		} else {
			setTheme(ActionBarUtil.THEME);
		       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        ActionBarUtil.setTheme();
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_question);
        
        
        // Only non-xlarge layouts get a toolbar and listen for push broadcasts. The xlarge layout
        // wires its own exit and send buttons instead.
        if (!Util.isIfXlarge()) {
	        ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
	        getSupportActionBar().setTitle(R.string.new_question);	
	        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
	        // broadcasts from this app reach it. Older versions use the two-argument overload.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        	this.registerReceiver(mHandleMessageReceiver,
	        			new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
	        			Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	this.registerReceiver(mHandleMessageReceiver,
	        			new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"));
	        }
	        
	        ActionBarUtil.initActionBar(getSupportActionBar());
        } else {
        	ImageButton exit = (ImageButton) findViewById(R.id.exit);
        	
        	exit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The keyboard is hidden before finishing so that it does not stay on screen
					// over the previous activity.
					InputMethodManager imm = (InputMethodManager) SendQuestionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
					finish();
				}
			});
        	
        	Button send = (Button) findViewById(R.id.send_question_send_btn);
        	
        	send.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveData();
				}
			});
        }

        // Example: an extra of 42 gives SESSION_SERVICE + "/42/questions". With no extra, the URL
        // uses -1.
        sessionId = getIntent().getIntExtra("id", -1);
        
        initGui();
        
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Send question view");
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_question_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	private void initGui() {
		question = (EditText) findViewById(R.id.send_question_message);
		question.setHint(getString(R.string.type_in_question));
		
		question.requestFocus();
		
		// Uses the same 200 ms delay before asking for the keyboard, so the request runs after the
		// focus request has taken effect.
		question.postDelayed(
				new Runnable() {
					public void run() {
						InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(question,0);
					}
				},
				200);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Both cases return false. Home hides the keyboard before finishing, and send goes through
    	// the empty-text check in saveData.
    	switch (item.getItemId()) {
        	case android.R.id.home:
        		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
        		finish();
        		break;
    		case R.id.send:
    			saveData();
    			break;
        }
        return false;
    }
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
     * Receiving push messages
     * */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
    	// Shows a sliding banner for push types 1, 3, 4, 5 and 6, and ignores any other type. Type
    	// 1 carries a person id, name and image timestamp. Each banner shown is hidden again 5000
    	// ms later by its own NotificationHandler; a newer banner cancels the earlier pending hide.
    	@Override
        public void onReceive(final Context context, Intent intent) {
    		int type = intent.getExtras().getInt("type");
    		if (type == 1) {
    			String newMessage = intent.getExtras().getString("message");
    			int personId = intent.getExtras().getInt("id");
    			final String personName = intent.getExtras().getString("name");
    			final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
    			String msgBody = intent.getExtras().getString("body");
    			
    			// The banner views are looked up in this activity's layout on each broadcast.
    			// Setting a new click listener replaces the target of any earlier banner.
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
    			final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View view) {
    					if (Util.isIfXlarge()) {
    						// On xlarge screens the tap opens MainActivity with the person id and
    						// type 1. CLEAR_TOP clears any activities that sit above an existing
    						// MainActivity.
    						Intent intent = new Intent(context,
        							MainActivity.class);
    						intent.putExtra("id_notification", personId);
    						intent.putExtra("type_notification", 1);
    						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			    	startActivity(intent);	
    					} else {
	    					// On other screens the tap opens the private conversation with that
	    					// person, hiding the banner first.
	    					Intent notificationIntent = new Intent(context,
	    							PrivateConversationActivity.class);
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
            	
            	// The banner becomes visible before the slide-in animation starts, and the hide
            	// timer starts after that.
            	notificationBtn.setVisibility(View.VISIBLE);
            	
            	Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
            	notificationBtn.startAnimation(anim);
            	
            	NotificationHandler notifHandler = new NotificationHandler(notificationBtn);
            	notifHandler.sendMessageDelayed(new Message(), 5000);
    		} else if (type == 3) {
    			final String newMessage = intent.getExtras().getString("message");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
    			final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View view) {
    					Intent notificationIntent = new Intent(context,
    							NewsActivity.class);
    					notificationBtn.setVisibility(View.GONE);
    					startActivity(notificationIntent);
    				}
    			});
            	
            	notifTitle.setText(context.getResources().getString(R.string.news_notif_header));
            	notifBody.setText(newMessage);
            	
            	notificationBtn.setVisibility(View.VISIBLE);
            	
            	Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
            	notificationBtn.startAnimation(anim);
            	
            	NotificationHandler notifHandler = new NotificationHandler(notificationBtn);
            	notifHandler.sendMessageDelayed(new Message(), 5000);
    		} else if (type == 4) {
    			final String newMessage = intent.getExtras().getString("message");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
    			final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View view) {
    					Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
    							
    					// invId is read from the broadcast intent only when the banner is tapped,
    					// not when the broadcast arrives.
    					intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
    					intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(intentAppointment);
    				}
    			});
            	
            	notifTitle.setText(context.getResources().getString(R.string.appointment));
            	notifBody.setText(newMessage);
            	
            	notificationBtn.setVisibility(View.VISIBLE);
            	
            	Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
            	notificationBtn.startAnimation(anim);
            	
            	NotificationHandler notifHandler = new NotificationHandler(notificationBtn);
            	notifHandler.sendMessageDelayed(new Message(), 5000);
    		} else if (type == 5 || type == 6) {
    			final String newMessage = intent.getExtras().getString("message");
    			
    			final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.button_notification_ll);
    			final TextView notifTitle = (TextView) findViewById(R.id.button_notification_title);
    			final TextView notifBody = (TextView) findViewById(R.id.button_notification_body);
    			
    			notificationBtn.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View view) {
    					Intent intent = new Intent(context, MainActivity.class);
    					// The received type, 5 or 6, is passed on unchanged as type_notification.
    					intent.putExtra("type_notification", type);
    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(intent);
    				}
    			});
            	
            	notifTitle.setText(context.getResources().getString(R.string.appointment));
            	notifBody.setText(newMessage);
            	
            	notificationBtn.setVisibility(View.VISIBLE);
            	
            	Animation anim = AnimationUtils.loadAnimation(context, R.anim.notification);
            	notificationBtn.startAnimation(anim);
            	
            	NotificationHandler notifHandler = new NotificationHandler(notificationBtn);
            	notifHandler.sendMessageDelayed(new Message(), 5000);
    		}
        }
    };
    
    /**
     * Shared by every NotificationHandler and holds the one created most recently.
     */
    private NotificationHandler lastNotificationHandler;

    /**
     * One instance is created per banner. Its constructor cancels every pending message of the
     * previous handler, so an older banner's 5000 ms hide cannot fire while a newer banner shows;
     * the newest handler hides the view when its own message arrives. Example: banners at 0 ms and
     * 3000 ms leave a single hide, at 8000 ms. It is built inside onReceive, which runs on the
     * main thread, so the hide runs there too.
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
    
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;

        public WebServiceCallback(String url) {
            this.url = url;
        }
        
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// On success the keyboard is hidden and the screen closes. A rejected response becomes
			// a ConnectionError whose message is shown as a toast, and the typed text stays for
			// another try.
			progressDialog.dismiss();
			if (parser.isValid(response)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(question.getWindowToken(), 0);
				finish();
			} else {
				ConnectionError error = parser.getError(response);
				Toast.makeText(SendQuestionActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onError(Exception exception) {
			if ((exception instanceof Exception)) {
				progressDialog.dismiss();
				// Failure keeps the screen open and offers Reload. Reload posts the current
				// question text to the same session URL again, with a new callback and the
				// existing progress dialog.
				final WarningDialog dialog = new WarningDialog(SendQuestionActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressDialog.show();
						String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId +"/questions";
						Map<String, String> params = new HashMap<String, String>();
						params.put("message", question.getText().toString());
						WebServiceClient.doPost(url, params, new WebServiceCallback(url));
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	private void saveData() {
		// Only non-empty text is sent; whitespace-only text counts as non-empty. An empty field
		// shows the hint string as a toast and makes no request.
		if(question.getText().toString().length() > 0) {
			// A fresh progress dialog is stored in the field so that both callback paths can
			// dismiss it or show it again.
			progressDialog = new ProgressDialog(SendQuestionActivity.this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.sending_question_));
			String url = NetworkUtils.SESSION_SERVICE + "/" + sessionId +"/questions";
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", question.getText().toString());
			WebServiceClient.doPost(url, params, new WebServiceCallback(url));
		} else {
			Toast.makeText(SendQuestionActivity.this, R.string.type_in_question, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is registered only on non-xlarge screens, so unregistering can throw when
		// it was never registered; the catch absorbs that case.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			
		}
		super.onDestroy();
	}
}
