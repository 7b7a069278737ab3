package com.talnomex.conference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.jalvito.util.ActionBarUtil;
import com.lapism.searchview.SearchView;
import com.talnomex.iotglobal.R;

public class BackAppCompatActivity extends AppCompatActivity {
	public SearchView getSearchView(){
		return (SearchView) findViewById(R.id.searchView);
	}

	public ActionBarUtil.IconType getActionBarHomeIconType(){
		return ActionBarUtil.IconType.BACK;
	}

	/** Held only by apps signed as this one (the manifest declares it with protection level signature). */
	public static final String DISPLAY_MESSAGE_PERMISSION = "com.talnomex.iotglobal.permission.DISPLAY_MESSAGE";

	/**
	 * The screens register only the push banner's receiver (DISPLAY_MESSAGE, sent by the app's
	 * own FcmReceiver). From API 33 it is registered as not exported; before, only senders that
	 * hold DISPLAY_MESSAGE_PERMISSION reach it. So other apps can't reach it.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerDisplayMessageReceiver(this, receiver, filter);
	}

	/** Registers the receiver on the context as the screens register theirs (see above). */
	public static Intent registerDisplayMessageReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return context.registerReceiver(receiver, filter, DISPLAY_MESSAGE_PERMISSION, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
