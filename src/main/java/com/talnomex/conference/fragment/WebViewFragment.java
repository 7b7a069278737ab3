package com.talnomex.conference.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.talnomex.iotglobal.R;

/**
 * A web page in a WebView with JavaScript on: the page at the "url" argument, or without one the
 * event's how-to-get-there page (the menu section titled "Jak trafić"; its address is the event
 * data's DIRECTIONS_URL). The web page screens are this one: WebPageFragment (a web link, which
 * WebPageActivity shows too) and PageFragment (a content page) extend it.
 */
public class WebViewFragment extends Fragment {
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	
	WebView webView;
	
	String url;
	
	boolean loading = false;
	
	private ProgressDialog progressDialog;

	private View mView;

	public WebViewFragment() {
	}

	public WebViewFragment(String url) {
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}
	
	public void showNoData(String text, boolean showImg) {
	    noDataLL.setVisibility(View.VISIBLE);
	    noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
	    noDataText.setText(text);
	}
    
	public void hideNoData() {
	    noDataLL.setVisibility(View.GONE);
	}
	
	private void initNoData() {
		noDataLL = (LinearLayout)mView.findViewById(R.id.no_data_ll);
	    noDataImg = mView.findViewById(R.id.no_data_img);
	    noDataText = (TextView)mView.findViewById(R.id.no_data_text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.page, container, false);
		url = getArguments() != null ? getArguments().getString("url", "") : PreferencesUtil.getString("DIRECTIONS_URL");

		initNoData();
		
		progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setMessage(getString(R.string.getting_data_));
	    progressDialog.show();
		
		initGui();
		return mView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initGui() {
		webView = (WebView) mView.findViewById(R.id.webView);
		
		if (loading == false) {
			loading = true;
			webView.setWebViewClient(new WebViewClient() {
	            public void onPageFinished(WebView view, final String url) {
	                if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
	                if (url.equals(WebViewFragment.this.url)) 
	                	webView.clearHistory();
	            }
	    	});
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			Log.d("URL", url);
		}
	}

	@Override
	public void onDestroyView() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		loading = false;
		super.onDestroyView();
	}

	/** Steps the page back in its history; false when it shows its first page. */
	public static boolean goBack(WebView webView) {
	    boolean result;
	    WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		if (mWebBackForwardList.getCurrentIndex() > 0) {
		  webView.goBack();
		  result = true;
		} else
		  result = false;
		
		return result;
    }
}
