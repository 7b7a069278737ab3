/*
 * Lists the place categories of one group, fetched from a web service by group id, with a cached
 * JSON file used when the request fails. initData must run before the view is created, because
 * groupName goes into the adapter and groupId goes into the URL and the cache file name.
 * loadCategories starts a request unless one is already running, and WebServiceCallback parses the
 * reply into categories. It then fills the adapter or opens the first category, and shows or hides
 * the no-data panel. On a network error with an empty list, readOfflineState renders the cached
 * file the same way, and if there is no cache a dialog offers to reload. Because the instance is
 * retained, a later onResume draws the saved categories again without a new request.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlacesCategoryActivity;
import com.talnomex.conference.adapter.PlacesGroupAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlacesGroupFragment extends Fragment {


	public static String tagClick="";
	
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	private ProgressDialog progressDialog;
	private PlacesGroupAdapter adapter;
	TabHost mTabHost;
	LinearLayout tabsLayout;
	/**
	 * Set by initData; used in the request URL, the cache file name and the parser call.
	 */
	int groupId; 
	String groupName;
	/**
	 * A result with fewer entries than this marks the list as fully loaded; for example, 4
	 * categories is below 10, so allLoaded is called.
	 */
	final int limit = 10;
	LoadMoreListView list;
	List<PlacesCategory> categories =new ArrayList<PlacesCategory>();
	/**
	 * Set after the first successful parse from the network or the cache; after that, onResume
	 * redraws the stored categories instead of fetching again, and loadCategories no longer shows
	 * the progress dialog.
	 */
	public boolean firstLoaded = false;
	int page = 1;
	public PlacesGroupFragment() {

	}
	
	public void initData(int groupId, String groupName){
		this.groupId = groupId;
		this.groupName = groupName;
	}
	
	
	
	public String getGroupName(){
		return groupName;
	}
	
	
	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = (View) v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created " + this);
		// Keeps fields such as categories and firstLoaded across configuration changes, which lets
		// onResume redraw without a request.
		setRetainInstance(true);

		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!firstLoaded) {
			loadCategories();
		} else {
			
			// Exactly one category, or a large screen with at least one: on a phone with one
			// category the list is filled and nothing is launched; on a large screen with three,
			// the list is filled and the first is shown in the details pane; on a phone with
			// three, only the list is filled.
			if(categories.size()==1 || (Util.isIfXlarge() && categories.size() >0 )){
				if(Util.isIfXlarge()){
					adapter.setItems(categories);
				}
				
				openFirstCategory(false);
			}
			else{
				adapter.setItems(categories);
			}
			if(categories.size()>0){
				hideNoData();
			}else{
				showNoData(getString(R.string.no_places),false);
			}

		}
		list.setAllLoaded(true);
			
	}
	
	/**
	 * Opens the first category: in the details pane, or on a phone, which has no
	 * R.id.content_main_details (replacing it crashed there), in PlacesCategoryActivity as a tap on
	 * it does, and listed for the way back. Coming back (onResume, start false) a phone lists it.
	 */
	private void openFirstCategory(boolean start) {
		if (Util.isIfXlarge()) {
			((MainActivity)getActivity()).initPlacesCategoryMapListTabs(categories.get(0),groupName);
		} else {
			adapter.setItems(categories);
			// Only a fresh load passes true, so returning to this screen does not launch the
			// category activity again.
			if (start) {
				Intent intent = new Intent(getActivity(), PlacesCategoryActivity.class);
				intent.putExtra("category_id", categories.get(0).getId());
				intent.putExtra("category_name", categories.get(0).getName());
				startActivity(intent);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.people, container, false);

		initNoData(v);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getString(
				R.string.getting_data_));

		
		list = (LoadMoreListView) v.findViewById(R.id.listview);
		
		adapter = new PlacesGroupAdapter(getActivity(), groupName);
		
		
		MainActivity main = (MainActivity)getActivity();
		// A non-null contentDetails on the host marks the two-pane layout; the cast assumes the
		// host is MainActivity.
		if(main.contentDetails!=null){
			adapter.xlarge = true;
		}
		
		list.setAdapter(adapter);
		list.setOnLoadMoreListener(lOnLoadMore);

		list.setAllLoaded(true);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rez;
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (item.getItemId()) {
		case android.R.id.home:
			rez = super.onOptionsItemSelected(item);
			break;
		default:
			rez = super.onOptionsItemSelected(item);
			break;
		}
		return rez;

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private boolean loading;

	public void loadCategories() {
		// The flag stops a second request while one is running; the callbacks clear it.
		if (!loading) {
			loading = true;
			if (!firstLoaded) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				progressDialog.setMessage(getActivity().getString(
						R.string.getting_data_));
			}

			// For groupId 7 the URL is PLACES_GROUP_SERVICE followed by "?group_id=7".
			String url = NetworkUtils.PLACES_GROUP_SERVICE
					+ "?group_id=" + groupId;

			WebServiceClient.doGet(url, new WebServiceCallback(url));
		}
	}
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		/**
		 * Kept so the reload button in the error dialog can repeat the same request with a fresh
		 * callback.
		 */
		String url;
		public WebServiceCallback(String url) {
			this.url = url;

		}

		@Override
		public void onResponseReceived(byte[] response) {

			// The dialog is dismissed before parsing, so it closes for both valid and error
			// replies.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			JSonParser parser = new JSonParser();
			if(parser.isValid(response)){
				
				if(page==1){
				}
				
				List<PlacesCategory> resultList = parser.getPlacesGroupCategories(response, groupId);
				
				// The whole list is replaced rather than appended to.
				categories = resultList;
				
				loading = false;
				if (!firstLoaded) {
					firstLoaded = true;
				}
				if(categories.size()==1 || (Util.isIfXlarge() && categories.size() >0 )){
					if(Util.isIfXlarge()){
						adapter.setItems(categories);
					}
					
					openFirstCategory(true);
				}
				else{
					adapter.setItems(categories);
				}
				if(categories.size()>0){
					hideNoData();
				}else{
					showNoData(getString(R.string.no_places),false);
				}
				list.onLoadMoreComplete();
				if (resultList.size() < limit) {
					list.allLoaded();
				}
				
			} else {
				loading = false;
				// An invalid reply shows the parser's error message as a toast and leaves the
				// current list as it was.
				ConnectionError error = parser.getError(response);
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception e) {
			LogUtil.logD("WebServiceCallback on error");
			if (e instanceof Exception) {
				// The cache or the dialog is used only when nothing is on screen; if the adapter
				// already has items, they stay.
				if (adapter.getCount() == 0) {
					loading = false;
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						System.err.println("progress dismiss");
					}
					//if there are no saved files, or there are but something is wrong with the file
					if(!readOfflineState()){
						final WarningDialog dialog;
						dialog = new WarningDialog(getActivity(), "Error",
								true, true);
						dialog.show();
						dialog.setTitle(getString(R.string.error));
						dialog.setInfoText(getString(R.string.internet_connection_error));
						dialog.setOkButtonText(getString(R.string.reload));
						dialog.setCancelButtonText(getString(R.string.cancel));
						dialog.setOkButtonOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reload starts a new request only when none is running, and the
								// dialog closes only when that request has started.
								if (!loading) {
									loading = true;
									progressDialog.show();
									WebServiceClient.doGet(url, new WebServiceCallback(url));
									dialog.dismiss();
								}
							}
						});	
					}
				}
			}
		}
	}
	
	// Loads the cached group categories from the content directory; returns true if a cached file was found.
	private boolean readOfflineState(){

		final int BUFFER_SIZE = 1024;

		// For groupId 7 the path is the content directory plus "/placesgroup7.json".
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/placesgroup"
				+ String.valueOf(groupId) + ".json";
		File file = new File(filename);
		FileInputStream fis;
		boolean exists = file.exists();
		try {
			if (exists) {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[BUFFER_SIZE];

				try {
					// Copies the file in chunks of up to 1024 bytes until read returns -1; a read
					// error stops the loop, and the bytes read so far are still parsed.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum
								+ " bytes,");
					}
				} catch (IOException e) {
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}

				byte[] bytes = bos.toByteArray();
				
				JSonParser parser = new JSonParser();
				List<PlacesCategory> results = parser
						.getPlacesGroupCategories(bytes, groupId);
				categories = results;
				page += 1;
				loading = false;
				
				// Rendering here matches the network path, including openFirstCategory(true).
				if (!firstLoaded) {
					firstLoaded = true;
				}
				if(categories.size()==1 || (Util.isIfXlarge() && categories.size() >0 )){
					if(Util.isIfXlarge()){
						adapter.setItems(categories);
					}
					
					openFirstCategory(true);
				}
				else{
					adapter.setItems(categories);
				}
				if(categories.size()>0){
					hideNoData();
				}else{
					showNoData(getString(R.string.no_places),false);
				}
				list.onLoadMoreComplete();
				if (results.size() < limit) {
					list.allLoaded();
				}
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		
		return false;
	}

	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // True when the active network is connected or connecting; a null NetworkInfo, meaning no
	    // active network, gives false.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	

	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			System.err.println("onLoadMore");
			
			// Online, the list shows its online state and a fetch starts unless one is already
			// running; offline, only the offline info is shown and no request is made.
			if(isOnline()){

				list.displayOnlineInfo();
				if (!loading) {
					loadCategories();
				}
				
			}else{
				list.DisplayOfflineInfo();
			}

		}
	};
}
