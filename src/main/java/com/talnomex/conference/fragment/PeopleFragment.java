/*
 * Shows the conference's people as a list in one of two modes chosen by peopleType. Attendees are
 * fetched from a web service ten at a time as the list scrolls, and speakers are taken whole from
 * PersonFactory and filtered in memory. loadPeople sends a page request whose WebServiceCallback
 * stores the reply in attendeesLoaded and advances page, falling back to a cached attendees.json
 * file when a request fails while nothing is listed. Searching through the host's SearchView sends
 * attendee queries to a search service, handled by WebServiceCallback2, and filters speakers
 * locally. Each callback captures requestSerial or searchSerial, so replies that arrive after a
 * refresh or a newer search are dropped.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.lapism.searchview.SearchView;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.HomeAppCompatActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.adapter.PersonWithSectionListAdapterMeeting;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.PersonFactory;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;
import com.talnomex.util.LoadMoreListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends Fragment {

	/**
	 * Values for peopleType; setPeopleType treats every value other than ATTENDEES as speaker
	 * mode.
	 */
	public static final int ATTENDEES = 1;
	public static final int SPEAKERS = 2;
	/**
	 * Points at the most recently created instance, set in onCreate; being static, it keeps that
	 * reference until another instance is created.
	 */
	public static PeopleFragment staticPeople;
	/**
	 * Static, so the search state is shared by every instance; it is set by opening the SearchView
	 * or by a pending tag, cleared on close, and gates searchPeople and the paging listener.
	 */
	public static boolean searchEnabled = false;
	public static boolean searchShown = false;
	private PersonWithSectionListAdapterMeeting adapter;
	private List<Person> speakers;
	/**
	 * Called by LoadMoreListView when more rows are wanted; for online attendee loads, the reply
	 * callbacks later call onLoadMoreComplete.
	 */
	private LoadMoreListView.OnLoadMoreListener lOnLoadMore = new LoadMoreListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			System.err.println("onLoadMore");
			// Only attendees are paged from the server; speakers are already complete in memory.
			// While a search is shown no page is asked for, so its results stay.
			if(searchEnabled)
				list.onLoadMoreComplete();
			else if(isOnline())
			{
				list.displayOnlineInfo();
				// A request already in flight is not repeated; its own callback ends the load-more
				// state when it finishes.
				if(!loading && isAttendees)
					loadPeople();
			}
			else if(isAttendees)
				list.DisplayOfflineInfo();
		}
	};
	/**
	 * Built anew in each onCreateView for the current activity, because the retained fragment
	 * outlives activities; shown only while the first attendee page is loading.
	 */
	private ProgressDialog progressDialog; 
	TabHost mTabHost;
	ImageButton cancel;
	/**
	 * Page size: a reply with fewer than limit people marks the list fully loaded, e.g. 7 people
	 * on page 3 means no page 4 is asked for. It matches the limit=10 written into the request
	 * URLs.
	 */
	final int limit = 10;
		
	/**
	 * Set once the first attendee page, from the server or the cache, has been stored; while
	 * false, loadPeople shows the progress dialog and onCreateView and onResume start a load.
	 */
	public  boolean firstLoaded = false;
	private LinearLayout noDataLL;
	private TextView noDataText;
	private View noDataImg;
	/**
	 * True from the moment loadPeople sends a request until its reply or error is handled, so
	 * scrolling and onResume do not send a second request for the same page.
	 */
	private boolean loading;
	/**
	 * Next attendee page to ask for, starting at 1; each stored page increments it and
	 * loadPeople(true) resets it. Page 1 replaces attendeesLoaded, while later pages are appended.
	 */
	int page = 1;
	
	LinearLayout tabsLayout;
	
	/**
	 * Mode flag read by loading, search and menu code; setPeopleType and onResume keep it in step
	 * with peopleType.
	 */
	boolean isAttendees = true;
    /**
     * Pending tag to search for; a non-empty value means a search is due, and searchTag or
     * onResume consume it by moving it into searchString and resetting it to the empty string.
     */
    public static String tagClick = "";
	public EditText search;
	boolean clearSearch = false;
	public SearchView searchView;
	/**
	 * Text to search for the next time onCreateOptionsMenu runs with searchEnabled set; it is
	 * cleared once that search has started.
	 */
	String searchString = "";
	
	int type = 0;
	public int peopleType = 0;
	
	/**
	 * Chooses the mode. Call it before the view is created, since onCreateView reads getPeopleType
	 * and isAttendees to decide what to show and load.
	 */
	public void setPeopleType(int type)
	{
		LogUtil.logD("Setting people type "+type);
		peopleType = type;
		isAttendees = peopleType == ATTENDEES;
		if(isAttendees)
			mStrategy = new AttendeesStrategy();
		else
			mStrategy = new SpeakersStrategy();
		LogUtil.logD("Setting people isAttendees= "+ isAttendees);
	}
	
	public int getPeopleType()
	{
		return peopleType;
	}
	private void initNoData(View v)
	{
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}
	
	
	/**
	 * Shows the placeholder layout with the given message, and its image only when showImg is
	 * true; it needs the views found by initNoData, so it works only after onCreateView.
	 */
	public void showNoData(String text, boolean showImg)
	{
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE );
		noDataText.setText(text);
	}

	public void hideNoData()
	{
		noDataLL.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logD("People fragment created "+this);
		// A retained instance keeps attendeesLoaded, page, loading and the serials across
		// configuration changes; only the views are rebuilt in onCreateView.
		setRetainInstance(true);
	    setHasOptionsMenu(true);
	    staticPeople = this;
	}

	@Override
	public void onPause() {
		// Remembers the typed text so it is still available after the pause.
		if(search != null)
			searchString = search.getText().toString();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		// Dismisses the dialog before the view goes, so it is not left showing for a view that no
		// longer exists.
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroyView();
	}

	/**
	 * Removes the custom action bar view when leaving the activity.
	 */
	@Override
	public void onDetach() {
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		super.onDetach();
	}

	
	@Override
	public void onAttach(Activity activity) {
		clearSearch = true;
		super.onAttach(activity);

	}
    /**
     * Starts a search for a pending tag while the fragment is added; invalidateOptionsMenu makes
     * the menu be rebuilt, and onCreateOptionsMenu then opens the search view with searchString.
     */
    public void searchTag()
    {
        if(!tagClick.equalsIgnoreCase("") && isAdded())
        {
            searchString = tagClick;

            tagClick = "";
            searchEnabled = true;

            getActivity().invalidateOptionsMenu();
        }
    }

	@Override
	public void onResume() {
        // Same tag hand-off as searchTag, done on each resume; a resumed fragment is attached, so
        // getActivity is available without the isAdded check.
        if(!tagClick.equalsIgnoreCase(""))
        {
        	searchString = tagClick;
            tagClick = "";
            searchEnabled = true;

            getActivity().invalidateOptionsMenu();

        }

		// With the SEPARATE_PEOPLE preference set, the action bar shows a plain title for the
		// current mode instead of a custom view, and the list is refilled for that mode.
		if(PreferencesUtil.getBoolean("SEPARATE_PEOPLE"))
		{

			if(peopleType == ATTENDEES)
			{
				((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
				((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringManager.getString(getActivity(), "attendees"));
				
				switchPeople(false);
				isAttendees = true;
				// Paging is re-enabled for attendees, and the first page is requested only if none
				// has been stored yet, so returning to the screen keeps the pages already loaded.
				list.setAllLoaded(false);
		
				list.setOnLoadMoreListener(lOnLoadMore);
				if (firstLoaded == false)
					loadPeople();
				list.setAllLoaded(false);
			}
			else if(peopleType == SPEAKERS)
			{
				((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
				((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringManager.getString(getActivity(), "speakers"));
				
				switchPeople(true);
				isAttendees = false;
				// Speakers are all in memory, so the list is marked fully loaded.
				list.setAllLoaded(true);
			
			}
		}
		
        super.onResume();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logD("onCreateView isAttendees"+isAttendees);
		View v = inflater.inflate(R.layout.people, container, false);

		speakers = PersonFactory.getSpeakers();
	
		initNoData(v);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
			// If a first-page request started before the view was rebuilt is still running, the
			// new dialog is shown at once.
			if(loading && !firstLoaded)
				progressDialog.show();
			list = (LoadMoreListView) v.findViewById(R.id.listview);
			adapter = new PersonWithSectionListAdapterMeeting(getActivity());
			MainActivity main = (MainActivity) getActivity();
			// The cast requires the host to be a MainActivity; a non-null contentDetails there
			// means a details pane is present, and adapter.xlarge is then set.
			if(main.contentDetails != null)
				adapter.xlarge = true;
			list.setAdapter(adapter);

			if(getPeopleType() == SPEAKERS)
			{
				adapter.setItems(speakers, true);
			}
			if(speakers.size() > 0)
				hideNoData();
			else
			{
				showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
			}

			System.err.println("!allLoaded");
			list.setOnLoadMoreListener(lOnLoadMore);
			

			switchPeople(false);
			list.setAllLoaded(false);
			list.setOnLoadMoreListener(lOnLoadMore);
			// The first attendee page is requested only once per retained instance; later view
			// rebuilds show the stored attendeesLoaded through switchPeople.
			if(!firstLoaded)
     			loadPeople();
			

			list.setAllLoaded(false);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.people_menu, menu);

		menu.findItem(R.id.people_search).setIcon(ActionBarUtil.getSearchIcon());
		MenuItem refresh = menu.findItem(R.id.people_refresh).setIcon(ActionBarUtil.getRefreshIcon());
		
		MenuItem empty = menu.findItem(R.id.people_empty).setIcon(R.drawable.icon_empty);
		
		// Refresh is offered only for attendees, who come from the server; speakers get the
		// disabled empty item in its place.
		if(isAttendees)
		{
			refresh.setVisible(true);
			empty.setVisible(false);
		}
		else
		{
			refresh.setVisible(false);
			empty.setVisible(true);
		}
		empty.setEnabled(false);
		searchView = ((HomeAppCompatActivity)getActivity()).getSearchView();
		searchView.setNavigationIcon(R.drawable.icon_back_dark);

		searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
			@Override
			public void onClose() {
				searchEnabled = false;
				// Bumping searchSerial makes any search reply still in flight be dropped, so it
				// cannot overwrite the full list restored below.
				searchSerial++;
				if(adapter != null)
				{
					if(isAttendees)
					{
						adapter.setItems(attendeesLoaded, false);
						if(attendeesLoaded.size() > 0)
							hideNoData();
						else
						{
							showNoData(getActivity().getString(R.string.no_attendees),false);
						}
					}
					else
					{
						adapter.setItems(speakers, true);
						if(speakers.size() > 0)
							hideNoData();
						else
						{
							showNoData(StringManager.getString(getActivity(), "no_speakers"),false);
						}
					}
				}
			}

			@Override
			public void onOpen() {
				searchEnabled = true;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each change to non-empty text starts a new search; an emptied box restores the
				// full list just as closing does.
				if(newText.length() > 0)
					searchPeople(newText);
				else
				{
					searchSerial++;
					if(adapter != null)
					{
						if(isAttendees)
						{
							adapter.setItems(attendeesLoaded, false);
							if(attendeesLoaded.size() > 0)
								hideNoData();
							else
							{
								showNoData(getActivity().getString(R.string.no_attendees),false);
							}
						}
						else
						{
							adapter.setItems(speakers, true);
							if(speakers.size() > 0)
								hideNoData();
							else
							{
								showNoData(StringManager.getString(getActivity(), "no_speakers"),false);
							}
						}
					}
				}
				return false;
			}
		});
		// A tag tapped in a profile (searchTag, onResume) is kept in searchString and searched for
		// in the opened search box, which closes back to the list.
		if(searchEnabled && searchString.length() > 0)
		{
			searchView.open(true);
			searchPeople(searchString);
			searchString = "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (item.getItemId()) {
		case android.R.id.home:
			result =  super.onOptionsItemSelected(item);
			break;
		case R.id.people_refresh:
			// A refresh discards paging state and in-flight replies and starts over from page 1.
			loadPeople(true);
			break;
		case R.id.people_search:
			searchView.open(true);
			break;
		default:
			result =  super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Hides the soft keyboard for whichever of the two search inputs exists.
	 */
	public void hideKeyboard()
	{
		
		if(search != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(search!= null){
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		    }
		}
		if(searchView != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}

	}

	
	/**
	 * Fills the adapter with speakers or the loaded attendees and shows the no-data text when that
	 * list is empty; it does nothing before onCreateView has created the adapter and loaded
	 * speakers.
	 */
	public void switchPeople(boolean isSpeakers) {
		
		if (adapter != null && speakers != null) {
			if (isSpeakers) {

				adapter.setItems(speakers, isSpeakers);
				if(speakers.size() > 0)
				{
					hideNoData();
					if(getActivity() instanceof MainActivity)
					{
						MainActivity main = (MainActivity) getActivity();
						if(main.contentDetails != null)
						{
							// On a two-pane MainActivity, the first entry whose isCategory() is
							// false is opened in the details pane; if every entry is a category,
							// speakerId stays -1 and no profile is opened.
							int speakerId = -1;
							for(Person p : speakers)
							{
								if(!p.isCategory())
								{
									speakerId = p.getId();
									break;
								}
							}
							if(speakerId >= 0)
							{
								ProfileFragment fragment = new ProfileFragment(speakerId);
								fragment.peopleFragment = PeopleFragment.this;
								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							}
						}
					}
				}
				else
				{
					showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
				}					
			} else {
				adapter.setItems(attendeesLoaded, isSpeakers);
				if(attendeesLoaded.size() > 0)
				{
					hideNoData();
					if(getActivity() instanceof MainActivity)
					{
						MainActivity main = (MainActivity) getActivity();
						if(main.contentDetails != null)
						{
							boolean found = false;
							for(Person p : attendeesLoaded)
							{
								if(!p.isCategory())
								{
									// Attendees are handed to ProfileFragment through its static
									// attendee field, which is set here before the fragment with
									// -5 is committed.
									ProfileFragment.attendee = p;
									found = true;
									break;
								}
							}
							if(found)
							{
								ProfileFragment fragment = new ProfileFragment(-5);
								fragment.peopleFragment = PeopleFragment.this;
								main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
							}
						}
					}
				}
				else
					{
					showNoData(getActivity().getString(R.string.no_attendees), false);
					}
			   }


			}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * With refreshAll, resets paging so the next request is page 1 again. Clearing loading lets a
	 * new request go out even if one is still running, and incrementing requestSerial makes the
	 * older request's reply be ignored: a callback made at serial 3 sees 4 after the refresh and
	 * returns.
	 */
	public void loadPeople(boolean refreshAll)
	{
		System.err.println("dsad refresh loadpeople");
		if (refreshAll)
		{
			loading = false;
			firstLoaded=false;
			page=1;
			requestSerial++;
			list.setAllLoaded(false);

		}
		loadPeople();

	}
	
	
	/**
	 * Requests the next attendee page; for speakers it does nothing, since they are never fetched
	 * here.
	 */
	public void loadPeople()
	{
		LogUtil.logD("isAttendees "+isAttendees);
		// loading blocks overlapping requests. It is cleared when a reply or an error arrives,
		// and in readOfflineState.
		if (isAttendees && !loading) {
			loading = true;

			if(!firstLoaded)
			{
				// The blocking progress dialog is used only for the first page; later pages are
				// loaded without it.
				if(!progressDialog.isShowing())
				{
					progressDialog.show();
					System.err.println ("progress show");
				}
				progressDialog.setMessage(getActivity().getString(R.string.getting_data_));
			}


			// Asks for the current page with ten people of type attendee; the new callback
			// captures requestSerial as it is now.
			String url = NetworkUtils.PEOPLE_SERVICE+"?page="+page+"&limit=10&person_type=attendee";
			WebServiceClient
			.doGet(url, new WebServiceCallback(url));
		}
		

	}

	LoadMoreListView list;
	private PeopleTypeStrategy mStrategy;



	/**
	 * All attendee pages stored so far, in order; this is the list shown when no search is active.
	 */
	List<Person> attendeesLoaded = new ArrayList<Person>();
	/**
	 * Results of the latest attendee search, cleared and refilled on each accepted reply.
	 */
	List<Person> attendeesSearched = new ArrayList<Person>();
	/**
	 * Generation of the paging requests, raised by loadPeople(true).
	 */
	int requestSerial = 0;
	/**
	 * Generation of the search requests, raised by each new search and whenever the search is
	 * closed or emptied.
	 */
	int searchSerial = 0;

	/**
	 * Handles a paged attendee reply. Each instance remembers the serial and URL of its request,
	 * so a stale reply can be recognised and the same URL retried.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback
	
	{
		ByteArrayInputStream stream = null;
		String url;
		
		
		   /**
		    * Field initialisers run when the callback is constructed, so this holds requestSerial
		    * as it was at request time.
		    */
		   final int serial = requestSerial;
		   public WebServiceCallback(String url)
		   {
		   this.url= url;
		   }
		
		@Override
		public void onResponseReceived(byte[] response) {
			// A reply to a request older than the last refresh is ignored entirely, leaving
			// loading and the dialog to the newer request.
			if(serial != requestSerial)
				return;
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
				System.err.println("progress dismiss");
			}
			JSonParser parser = new JSonParser();
			if (parser.isValid(response))
			{
				boolean shouldSaveResult = false;
				// Only page 1 is parsed with shouldSaveResult true, together with the file name
				// /attendees.json that readOfflineState also reads.
				if(page == 1)
					shouldSaveResult = true;
				List<Person>resultList = parser.getPeopleSearch(response, shouldSaveResult, "/attendees.json");

				if(isAttendees)
				{
					if(page == 1)
						attendeesLoaded = resultList;
					else
						attendeesLoaded.addAll(resultList);

					// A page that arrives while a search is shown is kept without being shown.
					if(!searchEnabled)
					{
						adapter.setItems(attendeesLoaded, false);
						if(attendeesLoaded.size() > 0)
							hideNoData();
						else
						{
							showNoData(getActivity().getString(R.string.no_attendees), false);
						}
					}
					list.onLoadMoreComplete();
					// A short page ends paging: with limit 10, a reply of 4 people on page 2
					// leaves 14 loaded and marks the list complete, and page is still advanced.
					if(resultList.size() < limit)
					{
						list.allLoaded();
					}
					page++;
					loading = false;
					
				if (!firstLoaded)
					firstLoaded = true;	
				}
			}
			else
			{
				loading = false;
				list.onLoadMoreComplete();
				// An invalid body becomes an error message for a toast, and loading is cleared so
				// the next scroll or refresh can try again; the toast is skipped once the fragment
				// is no longer added.
				ConnectionError error = parser.getError(response);
				if(isAdded())
					Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			LogUtil.logD("WebServiceCallback on error");
			// Errors from superseded requests are ignored, just like their replies.
			if(serial != requestSerial)
				return;
			loading = false;
			list.onLoadMoreComplete();
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			// The fallback and warning are only used while the adapter is empty; otherwise the
			// people already shown stay as they are.
			if(exception instanceof Exception && adapter.getCount() == 0)
			{
				
				loading = false;
				if(progressDialog.isShowing())
				{
					progressDialog.dismiss();
					System.err.println ("progress dismiss");
				}
				
				// If the cached file fills the list, no dialog is shown.
				if (!readOfflineState())
				{
					final WarningDialog dialog = new WarningDialog(getActivity(),"Error",true,true); 
					dialog.show(); 
					dialog.setTitle(getString(R.string.error)); 
					// Reload resends the same URL with a new callback that captures the current
					// requestSerial; if another request is already loading, nothing is sent and
					// the dialog stays open.
					dialog.setInfoText(getString(R.string.internet_connection_error)); dialog.setOkButtonText(getString(R.string.reload)); dialog.setCancelButtonText(getString(R.string.cancel)); dialog.setOkButtonOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (!loading) {
						loading = true;
						
						progressDialog.show();
						WebServiceClient.doGet(url, new WebServiceCallback(url));
						dialog.dismiss(); } } }); 
					}
			}
		}
	}
	
	/**
	 * Handles attendee search replies by replacing attendeesSearched and the adapter contents with
	 * the results; attendeesLoaded is left untouched, so closing the search can restore it.
	 */
	private class WebServiceCallback2 implements WebServiceClient.IWebserviceCallback
	{
		ByteArrayInputStream stream = null;
		String url;
		
		
		   final int serial = searchSerial;
		   public WebServiceCallback2(String url)
		   {
		   this.url= url;
		   }
		
		@Override
		public void onResponseReceived(byte[] response) {
			
			JSonParser parser = new JSonParser();
			if (parser.isValid(response))
			{
				
				// The serial is compared only for valid replies; a result from an older search, or
				// one arriving after the search was closed or emptied, is dropped so it cannot
				// replace what is now shown.
				if(serial != searchSerial)
					return;
				List<Person>resultList = parser.getPeopleSearch(response, false, "/attendees.json");

				attendeesSearched.clear(); 
				attendeesSearched.addAll(resultList);
				adapter.setItems(attendeesSearched, false);
					if(attendeesSearched.size() > 0)
						hideNoData();
					else
					{
						showNoData(getActivity().getString(R.string.no_attendees), false);
					}

			}
			else
			{
				ConnectionError error = parser.getError(response);
				if(isAdded())
					Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(Exception exception) {
			// The retry dialog appears only when nothing is listed, so a failed search leaves any
			// people already shown in place; Reload repeats the same query under the searchSerial
			// current at that moment.
			if(exception instanceof Exception  && adapter.getCount() == 0)
			{
				final WarningDialog dialog = new WarningDialog(getActivity(),"Error",true,true); 
					dialog.show(); 
					dialog.setTitle(getString(R.string.error)); 
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload)); dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
							WebServiceClient.doGet(url, new WebServiceCallback2(url));
							dialog.dismiss();
					} }); 
				}
			
		}
	}
	
	private interface PeopleTypeStrategy {
		void requestPeople(int page, int limit);

		void onRequestedPeopleLoaded(List<Person> result);
	}

	private class AttendeesStrategy implements PeopleTypeStrategy {

		@Override
		public void requestPeople(int page, int limit) {

		}

		@Override
		public void onRequestedPeopleLoaded(List<Person> result) {

		}
	}

	private class SpeakersStrategy implements PeopleTypeStrategy {

		@Override
		public void requestPeople(int page, int limit) {

		}

		@Override
		public void onRequestedPeopleLoaded(List<Person> result) {

		}
	}
	/**
	 * Runs a search only while searchEnabled is set. Attendees are searched on the server under a
	 * fresh searchSerial, and speakers are filtered here from the in-memory list.
	 */
	private void searchPeople(String search)
	{
		if(searchEnabled)
		{
			if(isAttendees)
			{
				String searchText = search;
				// UTF-8 is always supported by Java, so the catch does not occur in practice;
				// spaces become + and other reserved characters are percent-encoded for the query
				// string.
				try {
					searchText = URLEncoder.encode(search, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				searchSerial++;
				String url = NetworkUtils.PEOPLE_SEARCH_SERVICE+"?text="+searchText+"&limit=" + 10;
				WebServiceClient.doGet(url, new WebServiceCallback2(url));
			}
			else
			{
				// Matching is a case-insensitive substring test on first and last name joined by
				// one space, so a query can span both: "A LOVE" matches a speaker stored as Ada
				// Lovelace, because "ada lovelace" contains "a love".
				String s = search.toLowerCase();
				List<Person> foundSpeakers = new ArrayList<Person>();
				for (Person speaker : speakers) {
					String all = speaker.getFirstName()+" "+speaker.getLastName();
					if (all.toLowerCase().contains(s))
						foundSpeakers.add(speaker);
				}
				adapter.setItems(foundSpeakers, true);
				MainActivity main = (MainActivity) getActivity();
				if(foundSpeakers.size() > 0)
				{
					hideNoData();
					// On a two-pane layout the first non-category match is opened in the details
					// pane, as switchPeople does.
					if(main.contentDetails != null)
					{
						int speakerId = -1;
						for(Person p : foundSpeakers)
						{
							if(!p.isCategory())
							{
								speakerId = p.getId();
								break;
							}
						}
						if(speakerId >= 0)
						{
							ProfileFragment fragment = new ProfileFragment(speakerId);
							fragment.peopleFragment = PeopleFragment.this;
							main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
						}
					}
				}
				else
				{
					showNoData(StringManager.getString(getActivity(), "no_speakers"), false);
					// With no match, the details pane is replaced by a NextFragment, removing any
					// profile shown there.
					if(main.contentDetails != null)
					{
						main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, new NextFragment()).commit();
					}
				}
			}
		}
	}

	// Falls back to the attendee list cached on disk when the request fails.
	private boolean readOfflineState()
    {
		 
		 // The path joins SDCardUtil's content directory and the same /attendees.json name that is
		 // passed to the parser for page 1.
		 String filename = SDCardUtil.getContentDir(App.getContext())+"/attendees.json";
			
		 File file = new File (filename);
		 boolean exists = file.exists();
		 if(exists)
	        {
	            try {
	            	FileInputStream fis = new FileInputStream(filename);
					// Reads the whole file in 1024-byte chunks; a read error ends the loop
					// quietly, and whatever was read so far is parsed.
					byte[] buf = new  byte[1024];
				
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int readNum;
					try {
						while ((readNum = fis.read(buf)) != -1) {
							bos.write(buf, 0, readNum);
							System.out.println("read " + readNum + " bytes,");
						}
					} catch (IOException ex) {
					}
					try {
						fis.close();
					} catch (IOException ex) {
					}
			
                    byte[] bytes = bos.toByteArray();
                    
                	List<Person>attendees = new JSonParser().getPeopleSearch(bytes, false, "/attendees.json");
            		// A null parse means the cache can't be used, and returning false lets onError
            		// show its warning dialog.
            		if(attendees == null)
            			return false;
            		
            		// From here the cached list is merged exactly like an online page, including
            		// advancing page, so a later scroll asks the server for the page after it.
            		if(page == 1)
            			attendeesLoaded = attendees;
            		else
            			attendeesLoaded.addAll(attendees);
            		
    				adapter.setItems(attendeesLoaded, false);
    				if(attendeesLoaded.size() > 0)
    					hideNoData();
    				else
    				{
    					showNoData(getActivity().getString(R.string.no_attendees), false);
    				}
    				list.onLoadMoreComplete();
    				if(attendees.size() < limit)
    					list.allLoaded();
    				page++;
    				loading = false;
    				if (!firstLoaded)
    					firstLoaded = true;
    				return true;
	            	   
            	} catch (FileNotFoundException e) {
	                e.printStackTrace();
	            }
	        }
	    return false;}

	/**
	 * Reports whether the active network is connected or connecting; with no active network,
	 * getActiveNetworkInfo returns null and the answer is false.
	 */
	public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
