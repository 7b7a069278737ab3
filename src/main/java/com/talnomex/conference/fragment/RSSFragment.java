/*
 * Shows a list of news items fetched as JSON from a web service, with a search field in the action
 * bar that filters the list by title. onCreateView shows a progress dialog and starts loadData,
 * whose callback parses the response into the shared news list and rebuilds the rows through
 * initSessionGui. On a failed request it falls back to a cached rss.json file, and only when no
 * such file exists does it show the no-data view and a dialog offering a reload. filterNews and
 * initSessionGui both clear newsViews and inflate one row per item, so they rely on newsViews and
 * inflater from initGui and the no-data views from initNoData.
 */
package com.talnomex.conference.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.RSSItem;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.iotglobal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class RSSFragment extends Fragment {
	
	
	/**
	 * Found in initNoData from the inflated layout and toggled by showNoData and hideNoData.
	 */
	private TextView noDataText;
	private View noDataImg;
	private LinearLayout noDataLL;
	
	/**
	 * Set in initGui from the activity and used to inflate every news row.
	 */
	LayoutInflater inflater;
	

	/**
	 * Both are set only in onCreateOptionsMenu; filterNews is reached only through the search
	 * field's watcher, so cancel already exists when it is toggled.
	 */
	EditText search;
	ImageButton cancel;
	
	/**
	 * Starts empty and is replaced as a whole, never appended to, by a non-empty parse from the
	 * network or from the cache file.
	 */
	List<RSSItem> news = new ArrayList<RSSItem>();
	ViewGroup newsViews;
	
	String title;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	
	
	public String getTitle() {
		return title;
	}





	private ProgressDialog progressDialog;
	
	/**
	 * Set before each request and cleared in onError; the reload button checks it so repeated taps
	 * start only one request.
	 */
	boolean loading = false;
	
	private View mView;
	
	
	/**
	 * Opening of an HTML page: a head with a viewport meta tag and style rules that load fonts
	 * from the app assets, with no body or closing tags.
	 */
	public static String HTML = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0;'><style>* @font-face {"
			+ "font-family:\"myfont\";"
			+ "src:url('file:///android_asset/fonts/roboto_thin.ttf');"
			+ "} "
			+ "{padding:0px 0px 0px 0px;"
			+ "font-family:Arial;"
			+ "font-size:16px;"
			+ "line-height:150%;}"
			+ "a {-webkit-tap-highlight-color:rgba(0,0,0,0);"
			+ " color:black;} @font-face { font-family: roboto; src: url('file:///android_asset/roboto_regular.ttf');} body { margin: 0; font-family: roboto, Verdana, sans-serif;}</style></head>";
	
	
	
	private void initNoData() {
		noDataLL = (LinearLayout) mView.findViewById(R.id.no_data_ll);
		noDataImg = mView.findViewById(R.id.no_data_img);
		noDataText = (TextView) mView.findViewById(R.id.no_data_text);
	}

	/**
	 * The image is shown or removed (GONE) according to showImg; the label is set only while the
	 * fragment is attached to an activity.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		if (getActivity()!=null) noDataText.setText(getActivity().getString(R.string.no_news));
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
	public void onResume() {
		super.onResume();
		// Resets the stored NEWS_EXCLAMATION value to 0 every time the fragment resumes.
		PreferencesUtil.putInt("NEWS_EXCLAMATION", 0);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.news_menu, menu);
		menu.findItem(R.id.news_search).setIcon(ActionBarUtil.getSearchIcon());
		// The search item's action view is a RelativeLayout holding the edit text and its clear
		// button.
		RelativeLayout searchLayout = (RelativeLayout) menu.findItem(R.id.news_search).getActionView();
		search = (EditText) searchLayout.findViewById(R.id.search_edit_text);
		cancel = (ImageButton) searchLayout.findViewById(R.id.search_clear_button);
		ActionBarUtil.setEditTextTheme(search, 1);
		
		cancel.setImageResource(ActionBarUtil.getXIcon());
		// Stays hidden until filterNews sees non-empty text.
		cancel.setVisibility(View.GONE);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText("") from the clear button, so
				// clearing routes back through filterNews and restores the full list.
				String text = s.toString();
				filterNews(text);
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				search.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (search != null) {
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}

			}
		});
		
		MenuItem menuItem = menu.findItem(R.id.news_search);
		MenuItemCompat.setOnActionExpandListener(menuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						search.requestFocus();
						InputMethodManager mgr = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// SHOW_FORCED opens the keyboard as soon as the search item expands.
						mgr.showSoftInput(search, InputMethodManager.SHOW_FORCED);
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);

						if (search != null) {
							imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
						}	
						return true;
					}
				});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.news, null);
		
		// Shown before loading starts; both callback paths dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data));

		// The request is started before initNoData and initGui, whose views initSessionGui needs
		// when the callback runs.
		loadData();
		initNoData();
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("News view");
        // Without this, onCreateOptionsMenu is not called and search and cancel are never set.
        setHasOptionsMenu(true);
		return mView;
	}

	private void initGui() {
		newsViews = (ViewGroup) mView.findViewById(R.id.news_list);
		inflater = LayoutInflater.from(getActivity());
		initSessionGui();
	}

	private void filterNews(String text) {
		// Matching is a case-insensitive substring test on the title: typing "iot" keeps an item
		// titled "IoT Summit" because "iot summit" contains "iot".
		if (text.length() > 0 && !text.equals("")) {
			cancel.setVisibility(View.VISIBLE);
			newsViews.removeAllViews();
			for (RSSItem n : news) {
				
				if (n.getTitle().toLowerCase().contains(text.toLowerCase())) {
					View view = inflater.inflate(R.layout.rss_news_row, null);

					TextView title = (TextView) view
							.findViewById(R.id.news_row_title);
					TextView content = (TextView) view
							.findViewById(R.id.news_row_text);
					TextView time = (TextView) view
							.findViewById(R.id.news_row_time);
					ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
					// The photo container is hidden for every row.
					imgView.setVisibility(View.GONE);
					title.setText(n.getTitle());
					// The item text is HTML, rendered into styled text by Html.fromHtml.
					content.setText(Html.fromHtml(n.getText()));
					time.setText(n.getDate());

					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							// The item link is opened in whatever app handles ACTION_VIEW for that
							// URI.
							i.setData(Uri.parse(n.getLink()));
							startActivity(i);
						}
					});
					newsViews.addView(view);
				}
			}
		}else{
			cancel.setVisibility(View.GONE);
			initSessionGui();
		}
	}
	
	private void initSessionGui() {
		newsViews.removeAllViews();
		for (RSSItem n : news) {
			View view = inflater.inflate(R.layout.rss_news_row, null);

			TextView title = (TextView) view.findViewById(R.id.news_row_title);
			TextView content = (TextView) view.findViewById(R.id.news_row_text);
			TextView time = (TextView) view.findViewById(R.id.news_row_time);
			ImageView imgView = (ImageView) view.findViewById(R.id.photo_container);
			imgView.setVisibility(View.GONE);
			title.setText(n.getTitle());
			content.setText(Html.fromHtml(n.getText()));
			time.setText(n.getDate());

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(n.getLink()));
					startActivity(i);
				}
			});
			newsViews.addView(view);
		}
		// The no-data view is chosen by list size alone, so an empty list shows it after the rows
		// are cleared.
		if (news.size() > 0) {
			hideNoData();
		} else {
			showNoData(getString(R.string.no_news), false);
		}
	}
	private void runHomeOrFinish() {

	}
	
	
	private void loadData() {
		// The url is handed to the callback so a retry hits the same feed.
		// The feed comes from the conference server.
		String url = NetworkUtils.RSS_SERVICE;
		loading = true;
		WebServiceClient.doGet(url, new WebServiceCallback(url));
	}
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		ByteArrayInputStream stream = null;
		String url;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			// The network response is parsed with the second argument true; the cached file is
			// parsed with false.
			List<RSSItem> newsList = new JSonParser().getRSSNews(response, true);

			// A null or empty result keeps the previous list and rows on screen.
			if (newsList != null && newsList.size() > 0) {
				news = newsList;
				initSessionGui();
			}
			// Dismissed whether or not the parse produced items.
			progressDialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			loading = false;
			// readOfflineState may itself replace news and rebuild the rows; its result decides
			// whether the error UI appears.
			boolean offline = readOfflineState();
			progressDialog.dismiss();
			if (!offline) {
				showNoData("No News", false);
				if (exception instanceof Exception) {
					// The dialog's OK button is relabelled as a reload action that repeats the
					// same request.
					final WarningDialog dialog = new WarningDialog(getActivity(), "Error",
							true, true);
					dialog.show();
					dialog.setTitle(getString(R.string.error));
					dialog.setInfoText(getString(R.string.internet_connection_error));
					dialog.setOkButtonText(getString(R.string.reload));
					dialog.setCancelButtonText(getString(R.string.cancel));

					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The retry reuses the stored url with a fresh callback, and the
							// dialog is dismissed only when a request actually starts.
							if (!loading) {
								loading = true;
								progressDialog.show();
								WebServiceClient.doGet(url, new WebServiceCallback(
										url));
								dialog.dismiss();
							}

						}
					});

				}
			}
		}
	}

	// Loads cached news from the content directory; returns true if the cache file exists.
	private boolean readOfflineState() {
		boolean result = false;
		// The cache path is the app content directory plus "/rss.json".
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/" + "rss.json";
		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int readNum;
				byte[] buf = new byte[1024];

				try {

					// Copies the file in 1024-byte chunks until read returns -1.
					while ((readNum = fis.read(buf)) != -1) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {

				} finally {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}

				// After a read error the loop stops, and the bytes read so far are still parsed.
				byte[] bytes = bos.toByteArray();

				List<RSSItem> newsList = new JSonParser().getRSSNews(bytes, false);

				if (newsList != null && newsList.size() > 0) {
					news = newsList;
					initSessionGui();
				}
				// True as soon as the file was opened, even if parsing yielded no items, which
				// suppresses the error dialog.
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
