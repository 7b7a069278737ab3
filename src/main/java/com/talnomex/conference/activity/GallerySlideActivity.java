/*
 * Shows a swipeable gallery: onCreate reads a list of GalleryItem ("list") and a start index
 * ("actual") from the launching intent, wraps each item in an ImageGalleryFragment on a
 * GallerySlideAdapter behind a ViewPager, then opens the requested page. The no-data views are
 * looked up once in initNoData, and showNoData and hideNoData rely on that lookup.
 */
package com.talnomex.conference.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Util;
import com.talnomex.conference.adapter.GallerySlideAdapter;
import com.talnomex.conference.fragment.ImageGalleryFragment;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.iotglobal.R;

import java.util.List;

public class GallerySlideActivity extends BackAppCompatActivity {

View main;
	
ViewPager viewPager;
GallerySlideAdapter adapter;
	
List<GalleryItem> items;
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	/**
	 * Caches the empty-state views from gallery_slide; it must run after setContentView, or every
	 * lookup returns null.
	 */
	private void initNoData(){
		noDataLL = (LinearLayout)findViewById(R.id.no_data_ll);
		noDataImg = (View)findViewById(R.id.no_data_img);
		noDataText = (TextView)findViewById(R.id.no_data_text);
	}
	
	/**
	 * Shows the empty-state block with the given text; showImg false collapses the image with GONE
	 * so it takes no space.
	 */
	public void showNoData(String text, boolean showImg){
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg?View.VISIBLE:View.GONE);
		noDataText.setText(text);
	}
	
	public void hideNoData(){
		noDataLL.setVisibility(View.GONE);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button closes this screen; other items fall through, and false is
		// returned in every case.
		switch (item.getItemId()) {
		case android.R.id.home:
				finish();
			break;
		}		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely and all others are locked to portrait; this and
		// the theme are set before super.onCreate builds the window.
		if(Util.isIfXlarge())setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gallery_slide);		
		
		ActionBarUtil.initToolbar(this, getActionBarHomeIconType());
		getSupportActionBar().setTitle(getString(R.string.gallery));
		ActionBarUtil.initActionBar(getSupportActionBar());
		initNoData();
		initGui();
		
		
		// Unchecked cast of the serializable extra; a missing "actual" opens the first image.
		items = (List<GalleryItem>) getIntent().getSerializableExtra("list");
		int actual = getIntent().getIntExtra("actual", 0);
		
		for(GalleryItem gi : items){
			ImageGalleryFragment igf = new ImageGalleryFragment();
			igf.setItem(gi);
			adapter.addItem(igf);
		}
	
		
		// Called after all fragments are added, so an index such as 3 refers to a page that
		// already exists.
		viewPager.setCurrentItem(actual);
		
	}
	
	
	private void initGui(){
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new GallerySlideAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
	}
}
