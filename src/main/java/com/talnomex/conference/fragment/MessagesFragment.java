/*
 * Shows the user's private conversations as a paged list loaded from the messages web service,
 * with a fallback to a cached JSON file when a request fails. onCreateView builds the adapter and,
 * if the USER_CHAT preference is on, sends the first request. WebServiceCallback then adds each
 * parsed page to conversations, updates the adapter and advances page. The flags firstLoaded,
 * allLoaded and loading, plus page, are shared by the lifecycle methods, the load-more listener,
 * the search filter and the callbacks. Refreshing resets them and detaches and reattaches the
 * fragment so that onCreateView runs again.
 */
package com.talnomex.conference.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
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
import com.talnomex.conference.activity.PrivateMessageRecipientActivity;
import com.talnomex.conference.adapter.ConversationsListAdapter;
import com.talnomex.conference.model.Conversation;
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

public class MessagesFragment extends Fragment {

    LoadMoreListView list;
    public ConversationsListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * True while a request is in flight; it blocks load-more and updateList from sending another,
     * and each callback clears it when it finishes.
     */
    private boolean loading;
    /**
     * Set by the first successful response. It decides whether a later response replaces the
     * adapter items or is added to them, and whether onCreateView sends the first request.
     */
    boolean firstLoaded = false;
    /**
     * Set once a page comes back shorter than limit; filterConversations reads it to restore
     * load-more when the search text is cleared.
     */
    boolean allLoaded = false;
    /**
     * Page size sent to the service. A response with fewer items than this is taken as the last
     * page: 25 items means more may follow, 12 means the list is done.
     */
    final int limit = 25;
    /**
     * Number of the next page that load-more will ask for. The first request sends no page
     * parameter and still increments this, so after it the first load-more asks for page=2.
     */
    int page = 1;
    MenuItem item;
    public EditText search;
    /**
     * Static, so it is shared by all instances; the search view's open and close listener toggles
     * it.
     */
    public static boolean searchEnabled = false;
    public SearchView searchView;
    private LinearLayout noDataLL;
    private View noDataImg;
    private TextView noDataText;
    RelativeLayout nameLayout;
    Handler updateHandler;
    /**
     * Calls notifyDataSetChanged on the adapter every 60 seconds by posting itself again; onResume
     * starts the cycle and onPause removes it.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            updateHandler.postDelayed(run, 60000);
        }
    };
    /**
     * Complete unfiltered list built up across pages; while a search is active the adapter may
     * hold only a subset of it.
     */
    List<Conversation> conversations = new ArrayList<>();
    /**
     * -1 means no conversation to preselect. Values of 0 or more go to adapter.checkAndSetId in
     * onCreateView.
     */
    int idFromNotification = -1;
    public String nameText = "";

    public MessagesFragment(int id){
        super();
        idFromNotification = id;
    }

    public MessagesFragment() {
        super();
        idFromNotification = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActionBarUtil.setTheme();
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps conversations, the flags and page across configuration
        // changes, so onCreateView can skip the first request when firstLoaded is already true.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    public void hideKeyboard() {
        if (search != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (search != null) {
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        }
    }

    /**
     * Clears the paging state and the list, then detaches and reattaches the fragment. The rebuilt
     * view, now with firstLoaded false, sends a new first request with the progress dialog.
     */
    public void refreshMessages() {
        firstLoaded = false;
        allLoaded = false;
        loading = false;
        page = 1;
        conversations = new ArrayList<Conversation>();
        hideNoData();
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Reloads the first page without rebuilding the view, and uses select=false so the adapter
     * gets setItemsNoSelect. If a request is already in flight, none is sent; its response then
     * arrives with firstLoaded false and replaces the adapter items.
     */
    public void updateList(){
        firstLoaded = false;
        allLoaded = false;
        page = 1;
        conversations = new ArrayList<Conversation>();
        hideNoData();
        if (!loading) {
            loading = true;
            String recipientsResource = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
            WebServiceClient.doGet(recipientsResource, new WebServiceCallback(recipientsResource, false));
        }
    }

    @Override
    public void onResume() {
        // Resets the stored MSG_EXCLAMATION counter to 0 each time the fragment resumes.
        PreferencesUtil.putInt("MSG_EXCLAMATION", 0);
        // When the fragment comes back after data has already loaded, it resets the state and
        // rebuilds the view so the first page is fetched again.
        if (!isDetached() && firstLoaded) {
            firstLoaded = false;
            allLoaded = false;
            loading = false;
            page = 1;
            conversations = new ArrayList<Conversation>();
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
        if (search != null) {
            search.setText("");
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringManager.getString(getActivity(), "messages_menu"));
        // This uses the adapter that onCreateView creates, so onCreateView must have run before
        // this point.
        adapter.notifyDataSetChanged();
        // A new Handler is made on each resume; the first periodic refresh runs 60 seconds later.
        updateHandler = new Handler();
        updateHandler.postDelayed(run, 60000);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the periodic adapter refresh while the fragment is not visible.
        updateHandler.removeCallbacks(run);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (search != null) {
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
        super.onPause();
    }

    private void initNoData(View v) {
        noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
        noDataImg = v.findViewById(R.id.no_data_img);
        noDataText = (TextView) v.findViewById(R.id.no_data_text);
    }

    /**
     * Only the two chat-disabled resource strings are shown word for word; any other text, such as
     * "No Messages", shows the no_messages resource. showImg switches the image between visible
     * and gone.
     */
    public void showNoData(String noDataStr, boolean showImg) {
        noDataLL.setVisibility(View.VISIBLE);
        noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
        if (noDataStr.equalsIgnoreCase(getString(R.string.chat_disabled1)) || noDataStr.equalsIgnoreCase(getString(R.string.chat_disabled2))) {
            noDataText.setText(noDataStr);
        } else {
            noDataText.setText(R.string.no_messages);
        }
    }

    public void hideNoData() {
        noDataLL.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.private_conversations, container, false);

        initNoData(v);

        list = (LoadMoreListView) v.findViewById(R.id.private_messages_list);
        adapter = new ConversationsListAdapter(getActivity());
        // The host must be a MainActivity. A non-null contentDetails marks the two-pane layout,
        // and the adapter is then switched to its xlarge mode.
        MainActivity main = (MainActivity)getActivity();
        if (main.contentDetails != null) {
            adapter.xlarge = true;
        }
        if (idFromNotification>=0){
            adapter.checkAndSetId(idFromNotification);
        }
        list.setAdapter(adapter);

        // The USER_CHAT preference decides whether anything loads here; onCreateOptionsMenu reads
        // it too.
        boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");

        if (chatEnabled) {

            // With a retained instance that has already reached the end, no listener is set and
            // the list is told there is nothing more to load.
            if (!allLoaded) {
                list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

                    @Override
                    public void onLoadMore() {
                        // Requests the stored page only after the first page has arrived and while
                        // no request is pending.
                        if (firstLoaded && !loading) {
                            String messages = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit + "&page=" + page;
                            WebServiceClient.doGet(messages, new WebServiceCallback(messages));
                        }
                    }
                });
            } else {
                list.allLoaded();
            }

            // The first load shows the progress dialog before sending the request. Both callbacks
            // call progressDialog, so it has to exist before any response comes back.
            if (!firstLoaded) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.show();
                progressDialog.setMessage(getActivity().getString(R.string.getting_messages_));

                loading = true;
                String messages = NetworkUtils.MESSAGES_SERVICE + "?limit=" + limit;
                WebServiceClient.doGet(messages, new WebServiceCallback(messages));
            }
        } else {
            // showNoData shows this text only if it matches chat_disabled1 or chat_disabled2;
            // otherwise it shows the no_messages text.
            showNoData(StringManager.getString(getActivity(), "chat_disabled"),false);
        }

        return v;
    }

    /**
     * Matches conversations whose other participant's first or last name contains the text,
     * ignoring case. For example, "an" matches "Ana" and "Hansen". Non-empty text turns off
     * load-more. Empty text restores the full list, and load-more follows allLoaded.
     */
    private void filterConversations(String text) {
        if (text.length() > 0 && !text.equals("")) {
            List<Conversation> filteredList = new ArrayList<>();
            list.setAllLoaded(true);
            for (Conversation c : conversations) {
                if (c.getWith().getFirstName().toLowerCase().contains(text.toLowerCase()) || c.getWith().getLastName().toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(c);
                }
                // The adapter and the no-data view are updated inside the loop, so they match the
                // full filter only after the last item. When conversations is empty, nothing
                // changes here.
                adapter.setItems(filteredList);
                if (filteredList.size() > 0) {
                    hideNoData();
                }else{
                    System.err.println("filterconversations nomessages");
                    showNoData("No Messages",false);
                }
            }
        } else {
            adapter.setItems(conversations);
            if(conversations.size()>0){
                hideNoData();
            } else {
                System.err.println("filterconversations2 nomessages");
                showNoData("No Messages",false);
            }
            // Restores the list's load-more state to match the allLoaded field once the filter is
            // cleared.
            if (allLoaded) {
                list.setAllLoaded(true);
            } else {
                list.setAllLoaded(false);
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

        nameLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.collapsible_textview, null);

        inflater.inflate(R.menu.messages_menu, menu);
        menu.findItem(R.id.messages_add).setIcon(ActionBarUtil.getComposeIcon());
        menu.findItem(R.id.messages_search).setIcon(ActionBarUtil.getSearchIcon());

        boolean chatEnabled = PreferencesUtil.getBoolean("USER_CHAT");
        // With chat disabled, the compose and search items are both hidden and disabled.
        if (!chatEnabled) {
            menu.findItem(R.id.messages_add).setVisible(false);
            menu.findItem(R.id.messages_search).setVisible(false);
            menu.findItem(R.id.messages_add).setEnabled(false);
            menu.findItem(R.id.messages_search).setEnabled(false);
        }

        Activity currentActivity = getActivity();
        // The search view belongs to the host activity, which must be a HomeAppCompatActivity.
        searchView = ((HomeAppCompatActivity)currentActivity).getSearchView();
        searchView.setNavigationIcon(R.drawable.icon_back_dark);

        searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
            @Override
            public void onOpen() {
                searchEnabled = true;
            }

            @Override
            public void onClose() {
                searchEnabled = false;
            }
        });

        // Every text change filters the list again at once; submitting the query does nothing
        // more.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterConversations(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true, so the compose and search items are reported as handled.
        boolean ret = true;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (item.getItemId()) {
            case android.R.id.home:
                ret = super.onOptionsItemSelected(item);
                break;
            case R.id.messages_add:
                if (search != null) {
                    if (search != null) {
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    }
                }
                MainActivity main = (MainActivity)getActivity();
                // In the two-pane layout, the recipient picker replaces the details pane, the name
                // text and menu are reset, and the adapter gets -2. In the single-pane layout, a
                // separate recipient activity is started.
                if (main.contentDetails != null){
                    PrivateMessageRecipientFragment fragment = new PrivateMessageRecipientFragment();
                    main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details,fragment).commit();
                    nameText = "";
                    getActivity().invalidateOptionsMenu();
                    adapter.checkAndSetId(-2);
                } else {
                    Intent intent = new Intent(getActivity(), PrivateMessageRecipientActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.messages_search:

                searchView.open(true);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Returns true only when the cache file exists and parses. The cached list replaces conversations and is
     * treated as complete, so load-more is turned off. If an IOException happens partway through
     * reading, the bytes read so far are still parsed.
     */
    private boolean readOfflineState() {
        boolean ret = false;

        // Load cached conversations if present
        String filename = SDCardUtil.getContentDir(App.getContext()) + "/conversations.json";
        File file = new File(filename);
        byte[] bytes = null;
        boolean exists = file.exists();

        try {
            if (exists) {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        bos.write(buf, 0, readNum);
                        System.out.println("read " + readNum + " bytes,");
                    }
                } catch (IOException ex) {
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
                bytes = bos.toByteArray();
                JSonParser parser = new JSonParser();
                List<Conversation> cached = parser.getConversations(bytes);
                // A null result means the cached bytes did not parse. Returning false lets onError
                // show the connection warning.
                if (cached == null)
                    return false;
                conversations = cached;
                adapter.setItems(conversations);
                if (conversations.size() > 0) {
                    hideNoData();
                }else {
                    System.err.println("readofflinestate nomessages");
                    showNoData("No Messages",false);
                }
                // Only the list widget is marked as complete; the allLoaded field keeps its value,
                // so clearing a later search brings load-more back according to that field.
                list.onLoadMoreComplete();
                list.allLoaded();
                ret = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * One instance per request. It keeps url so the error dialog can resend the same request.
     * select picks setItems or setItemsNoSelect when the first page is shown.
     */
    private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
        String url;
        ByteArrayInputStream stream = null;
        boolean select = true;

        public WebServiceCallback(String url) {
            this.url = url;
            select = true;
        }

        public WebServiceCallback(String url, boolean select) {
            this.url = url;
            this.select = select;
        }

        @Override
        public void onResponseReceived(byte[] response) {
            JSonParser parser = new JSonParser();
            // Null means the response could not be parsed. The list and page then stay unchanged,
            // but the dialog is still dismissed and loading is cleared.
            List<Conversation> respMessages = parser.getConversations(response);

            if (respMessages != null) {
                // Makes a new list with the existing conversations first and then the new page,
                // instead of adding to the old list in place.
                List<Conversation> newMessages = new ArrayList<Conversation>();
                newMessages.addAll(conversations);
                newMessages.addAll(respMessages);
                conversations = newMessages;

                // The first response replaces the adapter contents; each later page is added to
                // the end.
                if (!firstLoaded) {
                    if (select) {
                        adapter.setItems(respMessages);
                    } else {
                        adapter.setItemsNoSelect(respMessages);
                    }
                    firstLoaded = true;
                } else {
                    adapter.addItems(respMessages);
                }

                if (conversations.size() > 0) {
                    hideNoData();
                }else {
                    System.err.println("onresponsereceived nomessages");
                    showNoData("No Messages",false);
                }
                list.onLoadMoreComplete();
                // A short page ends paging. With limit 25, a page of 25 lets load-more continue,
                // while a page of 10 marks both the list and allLoaded as complete.
                if (respMessages.size() < limit) {
                    list.allLoaded();
                    allLoaded = true;
                }
                page++;
            }

            // Load-more requests never show this dialog, so it is dismissed only when it is
            // actually showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            loading = false;
        }

        @Override
        public void onError(final Exception exception) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Tries the cached conversations first; if they load, the failure is handled quietly
            // and loading is cleared.
            boolean ret = readOfflineState();
            if (ret) {
                loading = false;
            }
            if (!ret) {
                System.err.println("onerror nomessages");
                showNoData("No Messages",false);
                // Without a cache, a warning dialog offers Reload. Reload resends url with a new
                // callback that uses select=true, and shows the progress dialog again. It does
                // nothing if another request has already started.
                if (exception instanceof Exception) {
                    loading = false;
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
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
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
