/*
 * Shows one event category as a column of buttons (about, directions, contacts, floor plan,
 * sponsors) and loads that category's event info from a web service before most of them respond.
 * onCreateView disables the data-dependent buttons, shows a progress dialog and calls loadData,
 * which builds the request URL from categoryId, so setCategoryId has to come first. A successful
 * parse in WebServiceCallback re-enables the buttons and swaps in directions and sponsors
 * listeners bound to the parsed data. A failure falls back to a cached JSON file and offers a
 * reload dialog only when that also fails. Inside MainActivity, each button either fills the
 * details pane and restyles the buttons to mark the chosen one, or starts a separate activity when
 * there is no pane.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.ImageUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EventInfoAboutActivity;
import com.talnomex.conference.activity.EventInfoContactsActivity;
import com.talnomex.conference.activity.EventInfoMapActivity;
import com.talnomex.conference.activity.EventInfoPlaceActivity;
import com.talnomex.conference.activity.EventInfoSponsorDetailsActivity;
import com.talnomex.conference.activity.EventInfoSponsorsActivity;
import com.talnomex.conference.activity.ImagePinchActivity;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class EventInfoCategoryFragment extends Fragment {

	/**
	 * Set when a request starts and cleared in onError; the reload button checks it so repeated
	 * taps start at most one new request.
	 */
	private boolean loading = false;
	private boolean imageLoaded = false;
	private ProgressDialog progressDialog;


	private ImageButton avatar;
	private ImageButton mainSponsor;
	private FrameLayout mainSponsorLayout;
	/**
	 * onCreateView attaches the sponsor click handler only for a positive id, so the initial -1
	 * leaves the clickable avatar without one.
	 */
	private int mainSponsorId = -1;
	/**
	 * Captured in onResume and checked by lPlacesMapComm, so a chosen place reaches MainActivity
	 * only after the fragment has been resumed at least once.
	 */
	Activity mainAct;

	private int imgWidth = -1;
	private int imgHeight = -1;

	/**
	 * Every listener below reads these fields, including listeners created in onCreateView before
	 * the later fields are assigned; this works because no click can arrive until onCreateView has
	 * returned.
	 */
	private TextView about;
	private TextView directions;
	private TextView contacts;
	private TextView floorplan;
	private TextView sponsors;
	private boolean aboutLoaded = false;

	private Resources res;
	private Bitmap placeholder;

	/**
	 * Appended to both the service URL and the cache file name; it keeps its default 0 if
	 * setCategoryId is not called before the view is created.
	 */
	int categoryId;

	/**
	 * Call before the fragment's view is created, since onCreateView starts the load that reads
	 * this value.
	 */
	public void setCategoryId(int category_id){
		this.categoryId = category_id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.schedule_star_empty);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//event info map
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		// directions is assigned in onCreateView, which runs before onResume, so it is set here.
		// When Play services are unavailable, the GooglePlayServicesUtil error dialog is shown
		// with request code 0 and the button is hidden. A later resume that gets SUCCESS shows it
		// again.
		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0)
					.show();
			directions.setVisibility(View.GONE);
		} else
			directions.setVisibility(View.VISIBLE);
		
		mainAct = getActivity();
		
		((AppCompatActivity) getActivity()).getSupportActionBar()
		.setDisplayShowCustomEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.info, container, false);
		
		aboutLoaded = false;
		avatar = (ImageButton) v.findViewById(R.id.event_info_sponsor_avatar);
		mainSponsor = (ImageButton) v
				.findViewById(R.id.event_info_sponsor_avatar_clickable);
		mainSponsorLayout = (FrameLayout) v
				.findViewById(R.id.event_info_sponsor_avatar_layout);

		// Only a positive sponsor id gets a handler, which opens EventInfoSponsorDetailsActivity
		// with that id in the sponsor_id extra.
		if (mainSponsorId > 0) {
			mainSponsor.setClickable(true);

			mainSponsor.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							EventInfoSponsorDetailsActivity.class);

					intent.putExtra("sponsor_id", mainSponsorId);

					getActivity().startActivity(intent);
				}
			});
		}

		avatar.setImageBitmap(ImageUtil.getRoundedBitmap(BitmapFactory
				.decodeResource(v.getContext().getResources(),
						R.drawable.info_logo), 5));

		// Setting a click listener makes a view clickable, so the clickable avatar is switched off
		// again here and also disabled, whether or not a handler was attached above.
		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);

		about = (TextView) v.findViewById(R.id.event_info_about_btn);
		about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only inside MainActivity, and clearTabs runs whichever branch follows. With
				// a details pane (contentDetails non-null), EventInfoAboutFragment replaces the
				// pane content under back-stack name CategoryAbout. Without one,
				// EventInfoAboutActivity is started.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					
					main.clearTabs();

					if (main.contentDetails != null) {
						Fragment fragment = new EventInfoAboutFragment();
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.addToBackStack("CategoryAbout")
								.commit();
						// The chosen button gets the selection color and the others go back to
						// cell drawables. About is always the top cell. Contacts becomes the
						// bottom cell when sponsors is not visible. Sponsors becomes the bottom
						// cell when floorplan is not visible, otherwise a middle one.
						about.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						if(sponsors.getVisibility()!=View.VISIBLE)
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						if(floorplan.getVisibility()!=View.VISIBLE)
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						else
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						
						// The backgrounds change above, so all five buttons get the same padding
						// again: 10 dp converted to pixels and truncated by the int cast on the
						// left and right, and none at the top or bottom.
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoAboutActivity.class);

						getActivity().startActivity(intent);
					}
				}
			}
		});

		directions = (TextView) v.findViewById(R.id.event_info_directions_btn);
		directions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This handler is used until a response arrives, and it stays when the response
				// lists no places or the cache path is taken. With a pane it asks MainActivity to
				// build the map and list tabs using the current action bar title; otherwise it
				// opens EventInfoMapActivity. Unlike the other buttons it does not call clearTabs.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					
					if (main.contentDetails != null) {
						main.initMapListTabs(null, true,((AppCompatActivity) getActivity())
								.getSupportActionBar().getTitle()
								.toString());
						about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						directions.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						if(sponsors.getVisibility()!=View.VISIBLE)
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						if(floorplan.getVisibility()!=View.VISIBLE)
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						else
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoMapActivity.class);
	
						getActivity().startActivity(intent);
					}
				}
			}
		});

		contacts = (TextView) v.findViewById(R.id.event_info_contact_btn);
		contacts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a pane, EventInfoContactsFragment goes into it under CategoryContacts;
				// otherwise EventInfoContactsActivity is started.
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					
					main.clearTabs();

					if (main.contentDetails != null) {
						Fragment fragment = new EventInfoContactsFragment();
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.addToBackStack("CategoryContacts")
								.commit();
						about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						contacts.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						// Contacts is the selected button here, so it keeps the selection color
						// even when sponsors is hidden and contacts would otherwise be the bottom
						// cell.
						if(sponsors.getVisibility()!=View.VISIBLE)
							contacts.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						if(floorplan.getVisibility()!=View.VISIBLE)
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						else
							sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoContactsActivity.class);
	
						getActivity().startActivity(intent);
					}
				}
			}
		});

		floorplan = (TextView) v.findViewById(R.id.event_info_floorplan_btn);
		// Opens ImagePinchActivity with no extras in every case, without checking the activity
		// type or waiting for data.
		floorplan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ImagePinchActivity.class);

				getActivity().startActivity(intent);
			}
		});
		
		sponsors = (TextView) v.findViewById(R.id.event_info_sponsors_btn);
		sponsors.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					
					main.clearTabs();

					if (main.contentDetails != null) {
						// Before data arrive, the speakers fragment gets an empty list.
						// onResponseReceived replaces this listener with one that passes the
						// parsed speakers under the same back-stack name.
						EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
						fragment.setSpeakers(new ArrayList<>());
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.content_main_details, fragment)
								.addToBackStack("CategorySpeakers")
								.commit();
						about.setBackgroundResource(R.drawable.selector_btn_cell_top);
						directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
						if(sponsors.getVisibility()!=View.VISIBLE)
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
						// Sponsors is selected here, so both branches give it the selection color
						// whatever floorplan's visibility.
						if(floorplan.getVisibility()!=View.VISIBLE)
							sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						else
							sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						
						about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
						directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
						sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
					} else {
						// Without a pane, EventInfoSponsorsActivity is started with no extras.
						Intent intent = new Intent(getActivity(),
								EventInfoSponsorsActivity.class);
	
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// Blocks taps on the data-dependent buttons until onResponseReceived or a readable cache
		// switches them back on. floorplan is not in this list and stays tappable throughout.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		mainSponsor.setClickable(false);

		// The dialog is shown before its message is set. It is dismissed by onResponseReceived on
		// success or by onError on failure.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getActivity().getString(
				R.string.getting_data_));

		// Runs only after every button field is assigned, since both the response and the cache
		// path touch them.
		loadData();
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds nothing to the bundle, so a recreated fragment relies on setCategoryId being called
		// again.
		super.onSaveInstanceState(outState);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// schedule_now is consumed with no action; every other item goes to the default handling.
		case R.id.schedule_now:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Receives a Place picked on EventPlacesMapFragment and, when mainAct is a MainActivity, hands
	 * it to setEventInfoPlaceDetailsFragment. With any other host it only logs.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

		@Override
		public void onPlaceChosen(Place place) {
			// Logs true when the fragment has no activity at the moment the place is chosen.
			Log.d("PLACE","onPlaceChosen "+(getActivity()==null));

			Fragment fragment = new EventInfoPlaceFragment(
					place.getId());
			if (mainAct instanceof MainActivity) {
				Log.d("PLACE","onPlaceChosen mainactivity ok");
				MainActivity main = (MainActivity) getActivity();
				main.setEventInfoPlaceDetailsFragment(place);
			}
		}
	};

	
	private void loadData() {

		// The id is appended directly to the service base, so category 12 requests
		// EVENT_CATEGORY_SERVICE followed by 12. The callback keeps this URL so a reload repeats
		// the same request.
		String url = NetworkUtils.EVENT_CATEGORY_SERVICE + categoryId;

		loading = true;
		WebServiceClient
				.doGet(url, new WebServiceCallback(url));
	}
	
	private boolean readOfflineState() {
		// Returns true only when the cache file exists, opens and parses, so a corrupt cache still
		// leads to the reload dialog.
		boolean readOfflineState = true;
		// The cache lives in the content directory as eventinfo plus the id plus .json, so
		// category 12 reads eventinfo12.json.
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/eventinfo"+ categoryId + ".json";
		File file = new File(filename);
		byte[] bytes;
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads in 1024-byte chunks until read returns -1. An IOException mid-read ends
				// the loop silently, so whatever was read so far still goes to the parser.
				byte[] buf = new byte[1024];
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				} finally {
					// A failed close is ignored and the bytes already collected are kept.
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				bytes = bos.toByteArray();

				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser
						.getEventInfo(bytes, "" + categoryId);

				// A successful cache parse only re-enables the buttons. The listeners stay those
				// set in onCreateView, so the per-place directions and speaker-filled sponsors
				// handlers from onResponseReceived are not installed on this path.
				if (eventInfo != null) {
					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					sponsors.setClickable(true);
					mainSponsor.setClickable(true);
				} else
					readOfflineState = false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				readOfflineState = false;
			}
		} else
			readOfflineState = false;
		return readOfflineState;
	}
	
	/**
	 * Callback for one GET request. It keeps the URL so the reload button can issue an identical
	 * request with a fresh callback.
	 */
	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// The category id goes to the parser as a string next to the response bytes; a null
			// result means no event info could be read. The result is final so the listeners below
			// can capture it.
			final EventInfo eventInfo = parser
					.getEventInfo(response, "" + categoryId);

			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				mainSponsor.setClickable(true);

				// Directions depends on the place count. Exactly one place opens that place's
				// details: a pane fragment, or EventInfoPlaceActivity with the place_id extra.
				// More than one opens the map and list tabs or EventInfoMapActivity. Zero keeps
				// the listener from onCreateView.
				if (eventInfo.getPlaces().size() == 1) {
					directions.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (getActivity() instanceof MainActivity) {

								MainActivity mainA = (MainActivity) getActivity();

								if (mainA.contentDetails != null) {

									// The id is read from the captured eventInfo at click time;
									// index 0 is the only place in this branch.
									Fragment fragment = new EventInfoPlaceFragment(eventInfo.getPlaces().get(0).getId());
									getActivity().getSupportFragmentManager()
											.beginTransaction()
											.replace(R.id.content_main_details,
													fragment)
											.addToBackStack("CategoryDirections")
											.commit();
									about.setBackgroundResource(R.drawable.selector_btn_cell_top);
									directions.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
									contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									if(sponsors.getVisibility()!=View.VISIBLE)
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									if(floorplan.getVisibility()!=View.VISIBLE)
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									else
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									
									about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
									directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
									contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
									floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
									sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
								} else {
									Intent intent = new Intent(getActivity(),
											EventInfoPlaceActivity.class);
									intent.putExtra("place_id",eventInfo.getPlaces().get(0).getId());
									startActivity(intent);
								}
							}
						}
					});
				} else if (eventInfo.getPlaces().size() > 1) {
					// Same behaviour as the directions handler from onCreateView, re-attached for
					// the multi-place case.
					directions.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
	
							if (getActivity() instanceof MainActivity) {
	
								MainActivity mainA = (MainActivity) getActivity();
								
								if (mainA.contentDetails != null) {
									mainA.initMapListTabs(null, true,
											((AppCompatActivity) getActivity())
													.getSupportActionBar().getTitle()
													.toString());
									about.setBackgroundResource(R.drawable.selector_btn_cell_top);
									directions.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
									contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									if(sponsors.getVisibility()!=View.VISIBLE)
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									if(floorplan.getVisibility()!=View.VISIBLE)
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
									else
										sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
									
									about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
									directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
									contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
									floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
									sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
								} else {
									Intent intent = new Intent(getActivity(),
											EventInfoMapActivity.class);
		
									getActivity().startActivity(intent);
								}
							}
						}
					});
				}
				
				// Replaces the empty-list sponsors listener from onCreateView, so the speakers
				// fragment now receives eventInfo.getSpeakers().
				sponsors.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof MainActivity) {
							MainActivity main = (MainActivity) getActivity();
							
							main.clearTabs();

							if (main.contentDetails != null) {
								EventInfoSpeakersFragment fragment = new EventInfoSpeakersFragment();
								fragment.setSpeakers(eventInfo.getSpeakers());
								getActivity().getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.content_main_details, fragment)
										.addToBackStack("CategorySpeakers")
										.commit();
								about.setBackgroundResource(R.drawable.selector_btn_cell_top);
								directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								if(sponsors.getVisibility()!=View.VISIBLE)
									contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								if(floorplan.getVisibility()!=View.VISIBLE)
									sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
								else
									sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
								
								about.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()), 0);
								directions.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
								contacts.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
								floorplan.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
								sponsors.setPadding((int)Calculation.convertDpToPixel(10, getActivity()),0,(int)Calculation.convertDpToPixel(10, getActivity()),0);
							} else {
								Intent intent = new Intent(getActivity(),
										EventInfoSponsorsActivity.class);
			
								getActivity().startActivity(intent);
							}
						}
					}
				});
								
				// The progress dialog is dismissed here when parsing succeeds; a null result is
				// handled as an error.
				progressDialog.dismiss();
			} else {
				// A null parse is routed through onError, so it gets the same cache fallback and
				// reload dialog as a network failure.
				onError(new IOException("Unparsable event info"));
			}

		}

		@Override
		public void onError(Exception exception) {
			// loading is cleared before the fallback so the reload button can start a new request.
			loading = false;
			progressDialog.dismiss();
			// fall back to cached data; offer a reload only when none is available
			if (!readOfflineState()) {
				// instanceof is false only for a null exception, so a null exception with no
				// usable cache ends here without any dialog.
				if (exception instanceof Exception) {
					final WarningDialog dialog = new WarningDialog(
							getActivity(), getString(R.string.error), true,
							true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));
					dialog.setOkButtonOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// While a reload is in flight, extra taps do nothing and the warning
							// dialog stays open. It closes only when a new request actually
							// starts, and the same progress dialog is shown again.
							if (!loading) {
								loading = true;
								progressDialog.show();
								// Each reload gets its own callback with the same URL, so another
								// failure builds a new warning dialog through onError.
								WebServiceClient.doGet(url,
										new WebServiceCallback(url));
								dialog.dismiss();
							}

						}
					});
				}
			}
		}
	}

}
