/*
 * Base activity that finds the layout's searchView widget by id and defaults the toolbar home icon
 * to IconType.NONE, which subclasses may override.
 */
package com.talnomex.conference.activity;

import android.support.v7.app.AppCompatActivity;

import com.jalvito.util.ActionBarUtil;
import com.lapism.searchview.SearchView;
import com.talnomex.iotglobal.R;

public class HomeAppCompatActivity extends AppCompatActivity {
	public SearchView getSearchView(){
		return (SearchView) findViewById(R.id.searchView);
	}

	
	public ActionBarUtil.IconType getActionBarHomeIconType(){
		return ActionBarUtil.IconType.NONE;
	}
}
