/*
 * Shows each deck's name in a one-line platform list row and gives every row a click listener that
 * sends a view intent for the deck's URL. setItems refills the adapter's own list from the
 * caller's and notifies the list view, which then reads getCount and getView again.
 */
package com.talnomex.conference.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnomex.conference.model.SlideDeck;

import java.util.ArrayList;
import java.util.List;

/**
 * The slide decks of one session (SessionSlideDecsActivity on phones, SessionSlideDecsFragment on
 * tablets). A tap opens the deck's file in the app that views it.
 */
public class SlideDecksListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater mInflater;
    /**
     * The adapter's own list: setItems clears and refills it, so later changes to the caller's
     * list do not show until setItems runs again.
     */
    List<SlideDeck> items = new ArrayList<SlideDeck>();

    public SlideDecksListAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SlideDeck deck = items.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(deck.getName());
        // The listener is set again on every getView, so a recycled row opens the deck of its
        // current position, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // When no installed app handles the URL, startActivity throws
                    // ActivityNotFoundException; the catch below only logs it, so the tap does
                    // nothing.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deck.getUrl())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }

    /** A null list shows no decks. */
    public void setItems(List<SlideDeck> slideDecks) {
        items.clear();
        if (slideDecks != null) {
            items.addAll(slideDecks);
        }
        notifyDataSetChanged();
    }
}
