/*
 * Lists the categories of a places group as text-only rows and opens the tapped category. In a
 * MainActivity with contentDetails set, a click asks the activity to show that category's map and
 * list tabs along with the group name; otherwise it starts PlacesCategoryActivity with the
 * category id and name as extras. setItems replaces the list and resets the highlight to the first
 * row.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.ImageUtil;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.activity.PlacesCategoryActivity;
import com.talnomex.conference.fragment.ProfileFragmentMeeting;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesGroupAdapter extends BaseAdapter {
	
	List<PlacesCategory> items = new ArrayList<>();
	LayoutInflater mInflater;
	boolean isFavourite = false;
    int selected = 0;
	public boolean xlarge = false;
	Context context;
    private Bitmap placeholder;
    /**
     * Given at construction and passed unchanged to initPlacesCategoryMapListTabs on each click.
     */
    String groupName;

	public PlacesGroupAdapter(Context ctx, String groupName) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
        this.groupName = groupName;

		placeholder = ImageUtil.getRoundedSquareBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_picture_placeholder));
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
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final PlacesCategory item = items.get(pos);
		// Each call inflates a fresh row and ignores convertView.
		View view = inflateAndSetItem(convertView, item);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                selected = pos;

                Intent intent = new Intent(context, PlacesCategoryActivity.class);
                // PlacesCategoryActivity receives the category under the keys "category_id" and
                // "category_name".
                intent.putExtra("category_id", item.getId());
                intent.putExtra("category_name", item.getName());

                // When the context is not a MainActivity, a click only updates selected.
                if (context instanceof MainActivity) {
                    MainActivity main = ((MainActivity) context);
                    if (main.contentDetails != null) {
                        main.initPlacesCategoryMapListTabs(item, groupName);
                        // Redrawing the list makes the tapped row take the selection color on
                        // large screens.
                        notifyDataSetChanged();
                    } else {
                        context.startActivity(intent);
                    }
                }
			}
		});

        if (pos == selected && xlarge) {
            view.setBackgroundColor(ActionBarUtil.getSelectionColor());
        } else {
            view.setBackgroundResource(R.drawable.selector_white);
        }

		return view;
	}

	private View inflateAndSetItem(View convertView, PlacesCategory item) {

		View view = mInflater.inflate(R.layout.element_user_section_row, null);
		view.setTag(false);
		setItem(view, item);
		return view;
	}

	private void setItem(View convertView, final PlacesCategory item) {
		ImageView pictureImg;
		TextView nickTxt;
        TextView descTxt;
		TextView companyTxt;

		pictureImg = (ImageView) convertView.findViewById(R.id.element_user_avatar_img_btn);
        nickTxt = (TextView) convertView.findViewById(R.id.element_user_nick_text);
        descTxt = (TextView) convertView.findViewById(R.id.element_user_desc_text);
        companyTxt = (TextView) convertView.findViewById(R.id.element_user_company_text);

        // The row layout is the one used for people. Hiding both lower text lines here and the
        // avatar container below leaves only the category name.
        descTxt.setVisibility(View.GONE);
        companyTxt.setVisibility(View.GONE);

        int sizeInDp = 50;
		int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources().getDisplayMetrics());
		String str = Customization.STATIC_USER + item.getId() + "/" + dimensionInDp + "x" + dimensionInDp + ".jpg";

        // Hiding ll_img_left removes the picture area, so category rows show no image or
        // placeholder.
        convertView.findViewById(R.id.ll_img_left).setVisibility(View.GONE);
		nickTxt.setText(item.getName());
        descTxt.setVisibility(View.GONE);
        companyTxt.setVisibility(View.GONE);


	}

	public void setItems(List<PlacesCategory> itemss) {

		items.clear();
        items.addAll(itemss);

        // The context is cast without a check, so setItems requires a MainActivity context, unlike
        // the click handler, which tests instanceof.
        MainActivity main = ((MainActivity) context);
        if (main.contentDetails != null) {

            int speakerId = -1;

            if (speakerId >= 0) {
                speakerId = items.get(0).getId();

                ProfileFragmentMeeting fragment = new ProfileFragmentMeeting(speakerId);
                main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main_details, fragment).commit();
            }

        }

        // Resetting selected to 0 highlights the first category after each reload on large
        // screens.
        selected = 0;

		notifyDataSetChanged();
	}

}
