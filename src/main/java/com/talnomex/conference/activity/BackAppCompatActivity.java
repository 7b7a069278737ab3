package com.talnomex.conference.activity;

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
