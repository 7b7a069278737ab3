/*
 * Shows the event information menu (About, Directions, Contacts, Floorplan, Sponsors, Exhibitors
 * and a main sponsor image) and opens the matching screen when an item is tapped. Building the
 * view locks most items, shows a progress dialog and starts a GET request. WebServiceCallback
 * parses the reply, unlocks the items, rewires Directions by the number of places and finds the
 * main sponsor. If the request fails, a cached eventinfo.json is tried before a reload dialog
 * appears. Inside MainActivity with a details container each item replaces that container;
 * otherwise it starts its own activity, and the shared field selected stops a repeat tap from
 * reloading the shown item.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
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
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * The buttons, selected, loading and aboutLoaded are shared by the click listeners, the web
 * service callback and readOfflineState, so all of them must be assigned in onCreateView before a
 * response can arrive.
 */
public class EventInfoFragment extends Fragment {

	private TextView about, directions, contacts, sponsors, exhibitors,
	floorplan;
	private Bitmap placeholder;
	private ImageButton avatar;
	private ImageButton mainSponsor;
	private FrameLayout mainSponsorLayout;
	/**
	 * loading is true while a request started here is running; the reload button checks it so one
	 * dialog cannot start two requests.
	 */
	private boolean loading = false, imageLoaded = false;
	private Resources res;
	private ProgressDialog progressDialog;
	/**
	 * Stays -1 until a response names a main sponsor, and the main sponsor button is enabled only
	 * for a value above zero.
	 */
	private int mainSponsorId = -1;
	private int imgWidth = -1, imgHeight = -1;
	/**
	 * Set once the About fragment has been placed in the details container, so the response
	 * callback does not replace it a second time.
	 */
	private boolean aboutLoaded = false;
	
	/**
	 * Code of the item shown in the details container: 1 About, 2 Directions, 3 Contacts, 4
	 * Sponsors, 5 Exhibitors, -1 none. It is not reset in onCreateView, so a rebuilt view keeps
	 * the earlier choice.
	 */
	int selected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment adds no menu items, so onOptionsItemSelected only sees items from
		// elsewhere.
		setHasOptionsMenu(false);
		res = getResources();
		placeholder = BitmapFactory.decodeResource(res,
				R.drawable.schedule_star_empty);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so directions is already assigned here. Without Google Play
		// services Directions is hidden and the platform error dialog is shown, on each resume.
		int avaiable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (avaiable != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(avaiable, getActivity(), 0)
			.show();
			directions.setVisibility(View.GONE);
		} else {
			directions.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.info, container, false);
		// Cleared on every new view, so the About fragment may be placed again for the new layout.
		aboutLoaded = false;
		avatar = (ImageButton) v
				.findViewById(R.id.event_info_sponsor_avatar);
		mainSponsor = ((ImageButton) v
				.findViewById(R.id.event_info_sponsor_avatar_clickable));
		mainSponsorLayout = ((FrameLayout) v
				.findViewById(R.id.event_info_sponsor_avatar_layout));

		// mainSponsorId is only set by a successful response, which arrives after this view is
		// built. The listener reads it on the tap; the response enables the button when it is set.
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

		ImageView view = (ImageView)v.findViewById(R.id.menu_logo);
		mainSponsor.setClickable(false);
		mainSponsor.setEnabled(false);
		
		about = (TextView) v.findViewById(R.id.event_info_about_btn);
		
		// When event info from an earlier load is already present, About is placed at once instead
		// of waiting for the request; selected != 1 prevents placing it twice on a rebuilt view.
		if (getActivity() instanceof MainActivity) {
			MainActivity main = (MainActivity) getActivity();
			main.clearTabs();
			if (main.contentDetails != null && App.getEventInfo() != null && selected != 1) {
				EventInfoAboutFragment fragment = new EventInfoAboutFragment();
				main.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_main_details, fragment).commit();
				aboutLoaded = true;
				about.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
				setButtonPaddings();
				selected = 1;
			}
		}
		
		// Each item listener follows one pattern: outside MainActivity nothing happens, with a
		// details container the fragment is replaced only if this item is not already selected,
		// and without one a full-screen activity is started.
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if (selected != 1) {
							EventInfoAboutFragment fragment = new EventInfoAboutFragment();
							main.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_main_details, fragment)
									.commit();
							about.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							// The last visible button gets the bottom cell drawable. For example,
							// with floorplan and exhibitors hidden, sponsors gets
							// selector_btn_cell_bottom; when floorplan is visible, sponsors and
							// exhibitors both get the middle cell.
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							} else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							// Setting a background drawable replaces the view's padding with the
							// drawable's own, so the horizontal padding is applied again after
							// each change of background.
							setButtonPaddings();
							selected = 1;
						}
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
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					if (main.contentDetails != null) {
						if (selected != 2) {
							// Unlike the other items, Directions does not call clearTabs; it sets
							// up map and list tabs, and a place chosen there returns through
							// lPlacesMapComm. This listener stays in use until a response with at
							// least one place replaces it.
							main.initMapListTabs(lPlacesMapComm, true);
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							} else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							setButtonPaddings();
							selected = 2;
						}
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
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if (selected != 3) {
							EventInfoContactsFragment fragment = new EventInfoContactsFragment();
							main.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_main_details, fragment)
									.commit();
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							} else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							setButtonPaddings();
							selected = 3;
						}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoContactsActivity.class);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		floorplan = (TextView) v.findViewById(R.id.event_info_floorplan_btn);
		// Floorplan always opens the image screen, whatever the host activity is, and it is not
		// locked while data loads.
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
						if (selected != 4) {
							EventInfoSponsorsFragment fragment = new EventInfoSponsorsFragment();
							// Sponsors and Exhibitors use the same fragment and activity; group 0
							// lists sponsors and group 1 exhibitors, passed as the groupId extra
							// when no details container exists.
							fragment.setGroupId(0);
							main.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_main_details, fragment)
									.commit();
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
								else
									exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							} else {
								sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
								exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							}
							setButtonPaddings();
							selected = 4;
						}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoSponsorsActivity.class);
						intent.putExtra("groupId", 0);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		exhibitors = (TextView) v.findViewById(R.id.event_info_exhibitors_btn);
		exhibitors.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					main.clearTabs();
					if (main.contentDetails != null) {
						if (selected != 5) {
							EventInfoSponsorsFragment fragment = new EventInfoSponsorsFragment();
							fragment.setGroupId(1);
							main.getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.content_main_details, fragment)
									.commit();
							about.setBackgroundResource(R.drawable.selector_btn_cell_top);
							directions.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
							if (exhibitors.getVisibility() != View.VISIBLE)
								sponsors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							if (sponsors.getVisibility() != View.VISIBLE)
								contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
							if (floorplan.getVisibility() != View.VISIBLE) {
								if (exhibitors.getVisibility() != View.VISIBLE)
									sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
								else
									exhibitors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							} else {
								sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
								exhibitors.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
							}
							setButtonPaddings();
							selected = 5;
						}
					} else {
						Intent intent = new Intent(getActivity(),
								EventInfoSponsorsActivity.class);
						intent.putExtra("groupId", 1);
						getActivity().startActivity(intent);
					}
				}
			}
		});

		// Every setOnClickListener call above made its view clickable again, so the items are
		// locked here, after all listeners are attached, until data has been parsed.
		about.setClickable(false);
		directions.setClickable(false);
		contacts.setClickable(false);
		sponsors.setClickable(false);
		exhibitors.setClickable(false);
		mainSponsor.setClickable(false);

		// The dialog stays up until the response is parsed or onError runs; both dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getActivity().getString(
				R.string.getting_data_));
		loadData();
		return v;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// schedule_now is consumed without any action; other items go to the default handling.
			case R.id.schedule_now:
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	private void loadData() {
		if (PreferencesUtil.getInt("EVENT_INFO_VERSION") != -1)
			PreferencesUtil.getInt("EVENT_INFO_VERSION");
		// the stored version is read but the request always asks for version 1
		int eventVersion = 1;
		// With eventVersion 1 the request is EVENT_SERVICE followed by "?list_version=1".
		String url = NetworkUtils.EVENT_SERVICE + "?list_version=" + eventVersion;
		loading = true;
		// The callback keeps the URL so the reload button in onError can repeat the same request.
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}

	/**
	 * Reads eventinfo.json from the content directory into memory in 1024-byte chunks. A read
	 * error ends the loop, and whatever was read so far is still parsed. Returns true only when the
	 * file exists, opens and parses, so a cache that does not parse still leads to the error
	 * dialog.
	 */
	private boolean readOfflineState() {
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/eventinfo.json";
		File file = new File(filename);

		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					// read returns -1 at end of file; each pass appends only the readNum bytes
					// actually read, so a short last chunk does not copy stale bytes from buf.
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						/*
						 * Writes len bytes from the specified byte array
						 * starting at offset off to this byte array output
						 * stream.
						 */
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {
				}
				try {
					fis.close();
				} catch (IOException ex) {
				}
				// Any bytes collected before a read error are parsed as they are, so a cut-off
				// file usually fails to parse and makes the method return false.
				byte[] bytes = bos.toByteArray();
				JSonParser parser = new JSonParser();
				EventInfo eventInfo = parser.getEventInfo(bytes);
				// The cached path unlocks the items but does not look up a main sponsor or rewire
				// Directions, so the main sponsor button stays disabled and Directions keeps the
				// listener from onCreateView.
				if (eventInfo != null) {
					about.setClickable(true);
					directions.setClickable(true);
					contacts.setClickable(true);
					sponsors.setClickable(true);
					exhibitors.setClickable(true);
					mainSponsor.setClickable(true);
				}
				return eventInfo != null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * Each request gets its own instance holding its URL; the reload button creates a fresh one
	 * for the retried request.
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
			final EventInfo eventInfo = parser.getEventInfo(response);

			// When parsing yields null, the response is handled as an error.
			if (eventInfo != null) {
				about.setClickable(true);
				directions.setClickable(true);
				contacts.setClickable(true);
				sponsors.setClickable(true);
				exhibitors.setClickable(true);
				mainSponsor.setClickable(true);

				if (getActivity() instanceof MainActivity) {
					MainActivity main = (MainActivity) getActivity();
					// Places About in the details container when event info is present and neither
					// onCreateView nor an earlier response has done so already.
					if (main.contentDetails != null && App.getEventInfo() != null && !aboutLoaded && selected != 1) {
						EventInfoAboutFragment fragment = new EventInfoAboutFragment();
						main.getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_main_details, fragment).commit();
						aboutLoaded = true;
						about.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
						setButtonPaddings();
						selected = 1;
					}
				}
				
				// With exactly one place, Directions opens that place's details directly; with
				// more than one it shows the map and list; with none it keeps the listener set in
				// onCreateView.
				if (eventInfo.getPlaces().size() == 1) {
					directions.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									if (selected != 2) {
										EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(
												eventInfo.getPlaces().get(0).getId());
										mainA.getSupportFragmentManager()
												.beginTransaction()
												.replace(R.id.content_main_details, fragment)
												.commit();
										about.setBackgroundResource(R.drawable.selector_btn_cell_top);
										directions.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										if (exhibitors.getVisibility() != View.VISIBLE)
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (sponsors.getVisibility() != View.VISIBLE)
											contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (floorplan.getVisibility() != View.VISIBLE) {
											if (exhibitors.getVisibility() != View.VISIBLE)
												sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
											else
												exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										} else {
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
											exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										}
										setButtonPaddings();
										selected = 2;
									}
								} else {
									Intent intent = new Intent(getActivity(),
											EventInfoPlaceActivity.class);
									// Without a details container the place id is passed as the
									// place_id extra to the place activity.
									intent.putExtra("place_id", eventInfo.getPlaces().get(0).getId());
									startActivity(intent);
								}

							}
						}
					});
				} else if (eventInfo.getPlaces().size() > 1) {
					directions.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() instanceof MainActivity) {
								MainActivity mainA = (MainActivity) getActivity();
								if (mainA.contentDetails != null) {
									if (selected != 2) {
										mainA.initMapListTabs(lPlacesMapComm, true);
										about.setBackgroundResource(R.drawable.selector_btn_cell_top);
										directions.setBackgroundColor(ActionBarUtil.getSelectionColorAlpha());
										contacts.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										if (exhibitors.getVisibility() != View.VISIBLE)
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (sponsors.getVisibility() != View.VISIBLE)
											contacts.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										if (floorplan.getVisibility() != View.VISIBLE) {
											if (exhibitors.getVisibility() != View.VISIBLE)
												sponsors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
											else
												exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_bottom);
										} else {
											sponsors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
											exhibitors.setBackgroundResource(R.drawable.selector_btn_cell_middle);
										}
										setButtonPaddings();
										selected = 2;
									}
								} else {
									Intent intent = new Intent(getActivity(),
											EventInfoMapActivity.class);
									getActivity().startActivity(intent);
								}
							}
						}
					});
				}

				// Lead sponsors arrive as a list of lists and every entry is checked, so the last
				// sponsor with getIsMain() above zero wins. For example, ids 4 and 9 both marked
				// main give mainSponsorId 9.
				for (List<Sponsor> sponsorList : eventInfo.getLeadSponsors()) {
					for (Sponsor s : sponsorList) {
						if (s.getIsMain() > 0)
							mainSponsorId = s.getId();
					}
				}
				// A main sponsor id of 0 or the initial -1 leaves the button disabled; the tap
				// listener reads the id when the button is tapped.
				mainSponsor.setEnabled(mainSponsorId > 0);
				
				progressDialog.dismiss();
			} else {
				// An unparsable reply goes through the same path as a network failure, including
				// the cached-file fallback.
				onError(new IOException("Unparsable event info"));
			}

		}

		@Override
		public void onError(Exception exception) {
			// Cleared before anything else so the reload button in the dialog below can start a
			// new request.
			loading = false;
			progressDialog.dismiss();
			// The event info was left while the request ran: nothing is shown.
			if (!isAdded())
				return;

			// The offline file is tried first, and the error dialog appears only when no saved
			// file could be opened and parsed. A null exception is never an instance of Exception,
			// so in that case no dialog is shown.
			if (!readOfflineState() && exception instanceof Exception) {
				final WarningDialog dialog = new WarningDialog(getActivity(),
						getString(R.string.error), true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.error));
				dialog.setInfoText(getString(R.string.internet_connection_error));
				dialog.setOkButtonText(getString(R.string.reload));
				dialog.setCancelButtonText(getString(R.string.cancel));
				dialog.setOkButtonOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A second tap while a retried request is running does nothing; the dialog
						// closes only when a request was actually started.
						if (!loading) {
							loading = true;
							progressDialog.show();
							WebServiceClient.doGet(url,
									new WebServiceCallback(url));
							dialog.dismiss();
						}
					}
				});

			}
		}
	}

	/**
	 * Each button gets 10 dp of left and right padding and none at top and bottom; the converted
	 * value is truncated by the int cast, so 27.5 becomes 27 pixels. The null checks let this run
	 * before onCreateView has assigned the buttons.
	 */
	public void setButtonPaddings() {

		if (about != null) {
			about.setPadding(
					(int) Calculation.convertDpToPixel(10.0F,
							getActivity()), 0, (int) Calculation
							.convertDpToPixel(10.0F, getActivity()),
							0);
		}
		if (directions != null) {
			directions
			.setPadding(
					(int) Calculation.convertDpToPixel(10.0F,
							getActivity()), 0, (int) Calculation
							.convertDpToPixel(10.0F, getActivity()),
							0);
		}
		if (contacts != null) {
			contacts.setPadding(
					(int) Calculation.convertDpToPixel(10.0F,
							getActivity()), 0, (int) Calculation
							.convertDpToPixel(10.0F, getActivity()),
							0);
		}
		if (sponsors != null) {
			sponsors.setPadding(
					(int) Calculation.convertDpToPixel(10.0F,
							getActivity()), 0, (int) Calculation
							.convertDpToPixel(10.0F, getActivity()),
							0);
		}
		if (floorplan != null) {
			floorplan.setPadding(
					(int) Calculation.convertDpToPixel(10.0F,
							getActivity()), 0, (int) Calculation
							.convertDpToPixel(10.0F, getActivity()),
							0);
		}
	}

	/**
	 * Passed to MainActivity.initMapListTabs by the Directions listeners; when a place is picked,
	 * MainActivity is asked to show that place's details, and outside MainActivity the choice is
	 * ignored.
	 */
	private EventPlacesMapFragment.PlacesMapCommunicationInterface lPlacesMapComm = new EventPlacesMapFragment.PlacesMapCommunicationInterface() {

		@Override
		public void onPlaceChosen(Place place) {
			EventInfoPlaceFragment fragment = new EventInfoPlaceFragment(place.getId());
			if (getActivity() instanceof MainActivity) {
				MainActivity mainA = (MainActivity) EventInfoFragment.this.getActivity();
				mainA.setEventInfoPlaceDetailsFragment(place);
			}

		}

	};

}
