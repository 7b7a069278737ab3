/*
 * Shows the conference schedule as a swipeable pager with a tab strip and an indicator, whose
 * pages index the outer list produced by SessionFactory.getSortSession. Each resume requests the
 * schedule service. The callback parses the response, keeps only sessions whose category matches
 * App.getCurrentAgenda(), records favourites and then builds or refreshes the pager adapter. If
 * the request fails, the schedule falls back to the session.json cache in the content directory;
 * if that cannot be opened, a reload dialog is offered. Inside a MainActivity with a details pane,
 * page changes also load the chosen session into that pane.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.LegendActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.StartActivity;
import com.talnomex.conference.adapter.ScheduleViewPagerAdapter;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.BannedDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Retained fragment whose fields sessionList, adapter, loading and progressDialog are shared by
 * the lifecycle methods, the web-service callback and the reload button.
 */
public class ScheduleViewPagerFragment extends Fragment {
	
    ScheduleViewPagerAdapter adapter;
    TabHost mTabHost;
    
    ViewPager vp;
    ExceptionFriendlyTabIndicator mIndicator;
    TabLayout mTabLayout;
    
    /**
     * Stays null until a response or the cache is parsed, and afterwards holds only current-agenda
     * sessions. The callback's version comparison runs only while this is non-null.
     */
    List<Session> sessionList = null;
    
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    ArrayList<Bundle> savedPositions = new ArrayList<Bundle>();
    private ProgressDialog progressDialog;
    /**
     * Set before each request and cleared in onError. The reload button starts a new request only
     * while it is false, so repeated taps do not send parallel requests.
     */
    private boolean loading = false;
    
    /**
     * Set once a response with sessions has been shown. checkVersion passes it as the callback's
     * check flag, so the version comparison can run only after a first successful load.
     */
    public boolean isFirstLoaded = false;
    
    private void initNoData(View root) {
        noDataLL = (LinearLayout) root.findViewById(R.id.no_data_ll);
        noDataImg = root.findViewById(R.id.no_data_img);
        noDataText = (TextView) root.findViewById(R.id.no_data_text);
    }
    
    /**
     * showImg selects VISIBLE or GONE for the image, while the container itself is always made
     * visible.
     */
    public void showNoData(String text, boolean showImg){
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        noDataText.setText(R.string.no_scheduled);
    }
    
    public void hideNoData(){
        noDataLL.setVisibility(View.GONE);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it sessionList, across activity re-creation. onCreateView
		// still runs again, so every view field is looked up afresh there.
		setRetainInstance(true);
		Log.e("CREATE", "CREAAAATE");
		 setHasOptionsMenu(true);
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View v = inflater.inflate(R.layout.schedule_view_pager, container, false);
		initNoData(v);
		// A freshly inflated ViewPager has no adapter. Clearing the field makes the next response
		// build one through switchToViewPager instead of only notifying an adapter bound to the
		// old view.
		adapter = null;
		vp = (ViewPager) v.findViewById(R.id.viewPager);
		
		mIndicator = (ExceptionFriendlyTabIndicator) v.findViewById(R.id.indicator);
		mTabLayout = (TabLayout) v.findViewById(R.id.tablayout);
		mTabLayout.setSelectedTabIndicatorColor(ActionBarUtil.getTabIndicatorColor());

		View mIndicatorLayout = v.findViewById(R.id.indicatorLayout);
        ActionBarUtil.initTabIndicator(mIndicator, mIndicatorLayout);
        ActionBarUtil.initTabLayout(mTabLayout, mIndicatorLayout);
        
        final View legendDivider = v.findViewById(R.id.legend_divider);
        final TextView legend = (TextView) v.findViewById(R.id.legend);
        legend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), LegendActivity.class));
			}
		});
        if (PreferencesUtil.getInt("COLOR_CAT_COUNT") > 0) {
        	legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
		} else {
			legendDivider.setVisibility(View.GONE);
			legend.setVisibility(View.GONE);
		}
        return v;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the window of the view being torn down, so it is dismissed and
		// dropped here; the reload button creates a new one when needed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void switchFragment(Fragment fragment) {
		// Does nothing when the fragment is detached or its host is not a MainActivity.
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof MainActivity) {
			MainActivity fca = (MainActivity) getActivity();
			fca.switchContent(fragment);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("CUSTOM", "ScheduleViewPagerFragment");
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
        // The flag is cleared before the switch so that the replacement instance does not replace
        // itself again on its own resume. This instance still calls loadData afterwards.
        if (App.getChange()) {
        	App.setChange(false);
        	switchFragment(new ScheduleViewPagerFragment());
		}
        loadData();
        
	}

	public void checkVersion() {
		int sessionCurrentVersion = PreferencesUtil.getInt("SESSION_VERSION");
		if (sessionCurrentVersion != -1)
			sessionCurrentVersion = PreferencesUtil.getInt("SESSION_VERSION");
		
		int peopleCurrentVersion = PreferencesUtil.getInt("PEOPLE_VERSION");
		if (peopleCurrentVersion != -1)
			peopleCurrentVersion = PreferencesUtil.getInt("PEOPLE_VERSION");
		
		// Unlike loadData, the callback receives isFirstLoaded as its check flag, so before the
		// first successful load the response is always parsed in full.
		String url = NetworkUtils.SCHEDULE_SERVICE;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url, isFirstLoaded));
	}
	
	/**
	 * Uses the one-argument callback, whose check flag defaults to true, so an instance that
	 * already holds sessionList may keep it when the server reports the version as current.
	 */
	private void loadData() {
		String url = NetworkUtils.SCHEDULE_SERVICE;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	// Loads the cached schedule from the content directory; returns true if the cache file could be opened.
	private boolean readOfflineState() {
		// Same cache path that the fallback in onError depends on; the progress dialog is
		// dismissed first because no request is pending any more.
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
		if (progressDialog != null)
			progressDialog.dismiss();

		File file = new File(filename);
		if (file.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {
					// Copies the file in 1024-byte chunks until read returns -1. An IOException
					// partway through keeps the bytes already copied, and those are parsed as they
					// are.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {}
				try {
					fis.close();
				} catch (IOException ex) {}

				byte[] bytes = bos.toByteArray();
						
				JSonParser parser = new JSonParser();
				sessionList = parser.getSessionList(bytes);					
				
				// Drops sessions from other agendas. For example, with current agenda 2 and
				// categories 1, 2, 2, two sessions remain.
				if (sessionList != null) {
					for (Iterator<Session> itr = sessionList.iterator(); itr.hasNext();) {
				        Session session = itr.next();
				        if (session.getCategoryId() != App.getCurrentAgenda())
				            itr.remove();
				    }
				}

				// If nothing survives the filter, the no-data view set by onError stays visible.
				// The method still returns true, so no reload dialog appears.
				if (sessionList != null && sessionList.size() > 0) {
					hideNoData();
					switchToViewPager(SessionFactory.getSortSession(sessionList));
				}
				return true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
		}
		return false;
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		
		/**
		 * Kept so that the reload button can repeat the same request with a new callback.
		 */
		String url;
		ByteArrayInputStream stream = null;
		/**
		 * When false, the version comparison is skipped and the response's session list is always
		 * parsed.
		 */
		boolean check = true;
		
		public WebServiceCallback(String url) {
			this.url = url;
		}
		
		public WebServiceCallback(String url, boolean check) {
			this.url = url;
			this.check = check;
		}
		
		@Override
		public void onResponseReceived(byte[] response) {
			boolean isActualVersion = false;
			JSonParser parser = new JSonParser();
			if (parser.isError(response) != null) {
				Err err = parser.isError(response);

				// Error code 3: the user's session is no longer valid, reset stored state and restart
				if (err.getCode() == 3) {
					PreferencesUtil.putInt("USER_ID",-1);
					PreferencesUtil.putString("USER_TOKEN", "");
					PreferencesUtil.putInt("FEEDBACK_VERSION", 1);
					PreferencesUtil.putInt("EVENT_INFO_VERSION", -1);
					PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
					PreferencesUtil.putInt("INVITATION_EXCLAMATION", 0);
					PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
					PreferencesUtil.putInt("PEOPLE_VERSION", -1);
					PreferencesUtil.clearPreferences();
					// Starting StartActivity and finishing the host leaves the user signed out,
					// with the schedule gone from the back stack.
					startActivity(new Intent(getActivity(), StartActivity.class));
					getActivity().finish();
					return;
				}
			}
			
            // When the server reports the cached schedule version as current, the response's
            // session list is not parsed and the existing sessionList is shown instead. An instance
            // with no list yet (after sign-in or a tab switch) parses it, or it would stay blank.
            if (check && sessionList != null) {
    			isActualVersion = parser.isActualScheduleVersion(response);
            	
            }
			
            // A user status of 0 shows a non-cancelable ban dialog and skips the schedule update
            // entirely. When the fragment is detached, this check is skipped and the else branch
            // runs.
            if (getActivity() != null && parser.getUserStatus(response) == 0) {
                BannedDialog dialog = new BannedDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
            	if (!isActualVersion) {
            		// Replaces the stored list with the parsed one. A null result shows the empty
            		// state and returns before the progress dialog is dismissed.
            		sessionList = parser.getSessionList(response);
	            	
	    			if (sessionList == null) {
	    				showNoData("No Scheduled", false);
	    				return;
	    			}
	    			
	    			LogUtil.logD("data loaded from response. Size " + sessionList.size());
	
	    			// Same agenda filter as the cache path, applied before the list is sorted into
	    			// pages.
	    			for (Iterator<Session> itr = sessionList.iterator(); itr.hasNext();) {
	    		        Session session = itr.next();
	    		        if (session.getCategoryId() != App.getCurrentAgenda())
	    		            itr.remove();
	    		    }
	
	    			if (sessionList != null && sessionList.size() > 0) {
	    				hideNoData();
	    				// Copies each session's favourite flag into SessionFactory, so that its
	    				// record matches the server for both true and false.
	    				for (Session s: sessionList) {
	    					if (s.isFavourite())
								SessionFactory.setSessionFavourite(s, true);
							else
								SessionFactory.setSessionFavourite(s, false);
	    				}
	    				
	    				// An adapter that survives from an earlier response in the same view is
	    				// refilled in place. Otherwise a new pager setup is built, which also
	    				// refreshes the details pane.
	    				if (adapter != null) {
	    					adapter.setData(SessionFactory.getSortSession(sessionList));
	    					adapter.notifyDataSetChanged();
	    				} else {
	    					switchToViewPager(SessionFactory.getSortSession(sessionList));
	    				}
	    				
	    				if (progressDialog != null)
	    					progressDialog.dismiss();

	    				isFirstLoaded = true;
	    				
	    			} else showNoData("No Scheduled", false);
	    			
            	} else {
            		// The list this instance already shows is kept. It is filtered again because
            		// the current agenda may have changed since it was stored.
            		if (sessionList != null) {
			            for (Iterator<Session> itr = sessionList.iterator(); itr.hasNext();) {
			            	Session session = itr.next();
			            	if (session.getCategoryId() != App.getCurrentAgenda())
			                    itr.remove();
			            }
	
		    			// The kept list was filtered in place, so an existing adapter is only
		    			// notified; without an adapter, the pager is built from the sorted list.
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			} else {
		    				switchToViewPager(SessionFactory.getSortSession(sessionList));
		    			}
            		}
	
				}
	    			
				if (progressDialog != null)
						progressDialog.dismiss();
            }

		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			// The schedule was left while the request ran: nothing is shown.
			if (!isAdded())
				return;
			
			// The empty state is shown first; readOfflineState hides it again when the cache
			// yields sessions.
			showNoData("No Scheduled", false);
			
			 if (!readOfflineState()) {
				 if (exception instanceof Exception) {

					// Shown only when the cache file is missing or cannot be opened. Its OK button
					// retries the stored url.
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error", true, true);
						dialog.show();
						dialog.setTitle(getString(R.string.error));
						dialog.setInfoText(getString(R.string.internet_connection_error));
						dialog.setOkButtonText(getString(R.string.reload));
						dialog.setCancelButtonText(getString(R.string.cancel));

						dialog.setOkButtonOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!loading) {
									
									loading = true;
									// The progress dialog is created lazily and reused.
									// onDestroyView dismisses and clears it.
									if (progressDialog == null)
										progressDialog = new ProgressDialog(getActivity());
									
									progressDialog.show();
									
									// The retry uses a callback with check true, like loadData.
									// The dialog is dismissed only when a request was actually
									// started.
									WebServiceClient.doGet(url, new WebServiceCallback(url));
									dialog.dismiss();
								}
							}
						});
    			}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);
	        inflater.inflate(R.menu.schedule_menu, menu);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean result;
	    	
	    	System.err.println("onoptionsitemselected");
	    	switch(item.getItemId()) {
	        case android.R.id.home:
	        	
	            result = super.onOptionsItemSelected(item);
	            break;

	        case R.id.schedule_now:
	        	// Jumps the pager to the adapter's current element, with start passed as false.
	        	setActualElement(false);
	    		
	        	result = true;
	            break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	        	break;
	        }
	        return result;
	        
		}
		
	    public void setActualElement(boolean start) {
	    	// Acts only once an adapter exists and the pager has laid out child pages. Otherwise
	    	// the menu action does nothing.
	    	if (adapter != null) {
	    		int act = adapter.getActualElement();
	    		
	    		if (vp.getChildCount() > 0) {
		    		vp.setCurrentItem(act, true);
		    		adapter.setActualListElement(act,start);
	    		}
	    	}
	    	
	    }
	    
	    public void switchToViewPager() { 
        	// Gives the pager an id computed from a constant string, so the value is the same on
        	// every call.
        	vp.setId(("VP").hashCode()); 
        
        	// Reuses an existing adapter, so pages keep whatever data it already holds.
        	if(adapter == null){
        		adapter = new ScheduleViewPagerAdapter(getActivity());
        	}
        	
	        vp.setAdapter(adapter);
	        
	        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        	    
				@Override
				public void onPageScrollStateChanged(int arg0) {		
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
	
				@Override
				public void onPageSelected(int position) {
					mIndicator.onPageSelected(position);
				}
	        });
	        
	        vp.setCurrentItem(0);
	  		// The indicator is attached both before and after its listener is set; the second call
	  		// follows the listener change.
	  		mIndicator.setViewPager(vp);
        	mTabLayout.setupWithViewPager(vp);
  		
        	mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        		
				@Override
				public void onPageSelected(int position) {
					
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
        	});
        	mIndicator.setViewPager(vp);
	    }
	    
	    /**
	     * Always builds a new adapter from the given pages, replacing any earlier one. The
	     * listeners keep the indicator and the details pane in step with the selected page.
	     */
	    public void switchToViewPager(final List<List<Session>> sessionList) { 
	    	
	    	LogUtil.logD("Switched to ViewPager");
	    	
        	vp.setId(("VP").hashCode()); 
        
        		adapter = new ScheduleViewPagerAdapter(getActivity(), sessionList);
        	
	        vp.setAdapter(adapter);
	        
	        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        	    
				@Override
				public void onPageScrollStateChanged(int arg0) {		
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
	
				@Override
				public void onPageSelected(final int position) {
					mIndicator.onPageSelected(position);
					
					// getSelectedOnList yields -1 when the current page has no selection, which
					// triggers the fallback below.
					int sessionId = ((ScheduleViewPagerAdapter) vp.getAdapter()).getSelectedOnList(vp.getCurrentItem());
					// No selection on this page: fall back to the first non-category session
					if (sessionId == -1) {
						for (Session s : sessionList.get(position)) {
							if (!s.isCategory()) {
								sessionId = s.getId();
								break;
							}
						}
					}
					
					if (getActivity() instanceof MainActivity) {
						final MainActivity main = (MainActivity) getActivity();
						// The details pane is replaced only in a layout with contentDetails and
						// only when a session id was found. A page holding only category rows
						// leaves the pane unchanged.
						if (main.contentDetails != null && sessionId >= 0) {

							final SessionFragment fragment = new SessionFragment(sessionId); 
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
						}
					}
				}
	        });
	        
	        vp.setCurrentItem(0);
	        int sessionId = -1;
	        // An empty outer list shows the empty state and leaves sessionId at -1, so the details
	        // pane is not touched.
	        if (sessionList.size() == 0) {
	        	showNoData("No Scheduled", false);
	        }
	        
	        // Picks the first non-category row of page 0. For example, rows [category, session 17,
	        // session 20] give 17.
	        if (sessionList.size() > 0) {
	        	for (Session s : sessionList.get(0)) {
					if (!s.isCategory()) {
						sessionId = s.getId();
						break;
					}
				}
	        }	
	        if (getActivity() instanceof MainActivity) {
	        	final MainActivity main = (MainActivity) getActivity();
	        	if (main.contentDetails != null && sessionId >= 0) {
	        		final SessionFragment fragment = new SessionFragment(sessionId); 
					main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
	        	}
	        }

	  		mIndicator.setViewPager(vp);
        	// Repeats the pager's details-pane update for selections made through the indicator,
        	// using the same -1 fallback to the page's first non-category session.
        	mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        		
				@Override
				public void onPageSelected(int position) {
					int sessionId = ((ScheduleViewPagerAdapter) vp.getAdapter()).getSelectedOnList(vp.getCurrentItem());
					if (sessionId == -1) {
						for (Session s : sessionList.get(position)) {
							if (!s.isCategory()) {
								sessionId = s.getId();
								break;
							}
						}
					}
					
					if (getActivity() instanceof MainActivity) {
						final MainActivity main = (MainActivity) getActivity();
						if (main.contentDetails != null && sessionId >= 0) {
							final SessionFragment fragment = new SessionFragment(sessionId); 
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
						}
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {		
				}
        	});
        	mIndicator.setViewPager(vp);	 
        	// The tab layout is bound last, after the adapter has its final data, so the tabs
        	// reflect these pages.
        	mTabLayout.setupWithViewPager(vp);
	    }
	    
	    /**
	     * Casts the pager's adapter to ScheduleViewPagerAdapter and refreshes favourites on the
	     * visible page only.
	     */
	    public void refreshFavs() {
	    	((ScheduleViewPagerAdapter) vp.getAdapter()).refreshFav(vp.getCurrentItem());
	    }
	   
}
