/*
 * Binds a day's time slots, each a CalendarDayInterval with a timestamp in seconds, into rows that
 * show the slot's time and act on a tap. The userId field picks the mode. At zero or above, rows
 * show another person's availability, and a free slot starts a meeting request to them. Below
 * zero, rows show my own slots with their first appointment. getView inflates a row only when no
 * recycled view is offered and otherwise rebinds it through setItem, so setItem must reset every
 * view state it touches. getActualListElement gives the row to scroll to for the current time.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Calculation;
import com.jalvito.util.Customization;
import com.jalvito.util.IcsColorDrawable;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.CalendarAddAppointmentActivity;
import com.talnomex.conference.activity.CalendarAppointmentDetailsActivity;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalendarDayListAdapter extends BaseAdapter {

    Context context;
    List<CalendarDayInterval> items = new ArrayList<CalendarDayInterval>();
    LayoutInflater mInflater;
    /**
     * Zero or above selects availability mode in setItem and is sent as user_id when a free slot
     * is tapped; the default of -1 selects own-calendar mode.
     */
    public int userId = -1;
    /**
     * Sent as user_name together with user_id when a free slot is tapped in availability mode.
     */
    String userName = "";
    public boolean xlarge = false;

    public CalendarDayListAdapter(Context ctx,int id,String name) {
        // A null context leaves mInflater null, so inflating a row needs the adapter to have been
        // built with a real context.
        if (ctx != null)
            mInflater = LayoutInflater.from(ctx);
        context = ctx;
        userId = id;
        userName = name;
    }

    /**
     * Replaces userId, which switches the mode setItem uses. Nothing is redrawn here, so rows
     * already on screen keep their old mode until the list rebinds them.
     */
    public void setSelectedItemId(int id) {
        this.userId = id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids do not stay with a slot across setItems calls.
        return pos;
    }

    /**
     * Returns the index of the slot in progress, the one just before the first slot that starts
     * after now. For slots at 9:00, 10:00 and 11:00 and a current time of 10:30, the first later
     * slot is index 2, so 1 is returned. If the first slot is already later, 0 is returned, and 0
     * is also returned when no slot is later than now.
     */
    public int getActualListElement() {
        Calendar c = Calendar.getInstance();
        for (int i=0; i<items.size(); i++) {
            Calendar ca = Calendar.getInstance();

            // Slot timestamps are seconds since the epoch, hence the factor of 1000.
            ca.setTimeInMillis(items.get(i).getTimestamp() * 1000L);

            if (ca.getTime().after(c.getTime())) {
                if (i>0)
                    return i - 1;
                else
                    return i;
            }
        }
        return 0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final CalendarDayInterval item = items.get(pos);
        // Every row uses the same layout, so a recycled view can always be rebound in place and
        // only a missing one is inflated.
        if (convertView == null) {
            convertView = inflateAndSetItem(convertView, item);
        } else {
            setItem(convertView, item);
        }
        return convertView;
    }

    private View inflateAndSetItem(View convertView, CalendarDayInterval item) {
        convertView = mInflater.inflate(R.layout.element_calendar_interval, null);
        convertView.setTag(false);
        setItem(convertView, item);
        return convertView;
    }

    private void setItem(View convertView, final CalendarDayInterval item) {

        View arrow_layout = (View)convertView.findViewById(R.id.element_schedule_row_arrow);
        View arrow_bg = convertView.findViewById(R.id.arrow_bg);
        View im = (View)convertView.findViewById(R.id.element_schedule_row_texts);

        TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_title);
        TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);

        TextView hour = (TextView) convertView.findViewById(R.id.element_schedule_row_hour);
        LinearLayout appLayout = (LinearLayout)convertView.findViewById(R.id.element_appointments);
        hour.setVisibility(View.VISIBLE);

        // Title text and arrow tint follow the action bar color on every bind.
        ActionBarUtil.setTextActionBarColor(title);
        ActionBarUtil.setWidgetSourceTintColor(ActionBarUtil.getActionBarColor(), ((ImageView) convertView.findViewById(R.id.arrow)));

        // set time
        java.text.DateFormat mDateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
        // Formatting in UTC shows the slot's stored wall-clock time whatever the device's zone. A
        // slot stored as 14:00 UTC shows as 14:00, or as 2:00 PM under the device's 12-hour
        // setting.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(item.getTimestamp() * 1000L);
        Date da = ca.getTime();
        hour.setText(mDateFormat.format(da));

        // Cleared here and hidden in every branch below, so no appointment views from a recycled
        // row stay visible.
        appLayout.removeAllViews();
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int marg = (int)Calculation.convertDpToPixel(5, context);

        LLParams.setMargins(marg,marg,marg,marg);

        // Availability mode: a row only says whether the other person is busy or free, never who
        // their appointment is with.
        if (userId >= 0) {

            im.setVisibility(View.VISIBLE);
            appLayout.setVisibility(View.GONE);

            // Any appointment in the slot makes it busy. Such a row has no arrow, no selector
            // background and no tap action.
            if (item.getAppointments().size() > 0) {
                title.setText(context.getString(R.string.meeting_status_busy));
                subtitle.setVisibility(View.GONE);
                arrow_layout.setVisibility(View.GONE);
                convertView.setBackgroundColor(0);
                // a recycled row may still carry the listener of another slot
                convertView.setOnClickListener(null);
            } else {
                // Tapping a free slot opens CalendarAddAppointmentActivity with the person's id,
                // their name and the slot's timestamp in seconds, so the meeting is asked of that
                // person at that time.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent2 = new Intent(context, CalendarAddAppointmentActivity.class);
                        intent2.putExtra("user_id", userId);
                        intent2.putExtra("user_name", userName);
                        intent2.putExtra("meeting_time", item.getTimestamp());
                        context.startActivity(intent2);
                    }
                });
                title.setText(context.getString(R.string.add_meeting));
                subtitle.setVisibility(View.GONE);
                arrow_layout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.selector_white);
            }

        } else {

            // Own-calendar mode: only the first appointment of the slot is shown and opened, even
            // when the slot holds more than one.
            if (item.getAppointments().size() > 0) {

                title.setText(item.getAppointments().get(0).getPersonName());
                subtitle.setText(item.getAppointments().get(0).getMeetingStatusText());
                arrow_layout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.selector_white);
                im.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
                appLayout.setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CalendarAppointmentDetailsActivity.class);
                        // The appointment list is read when the row is tapped, not when it is
                        // bound, so the id comes from whatever the item holds at that moment.
                        intent.putExtra("appointment_id", item.getAppointments().get(0).getId());
                        context.startActivity(intent);
                    }
                });

            } else {

                // A free slot of my own calendar proposes a meeting to a person picked in
                // CalendarInviteActivity; nothing started CalendarAddAppointmentActivity without
                // user_id, so that job had no way in.
                title.setText(context.getString(R.string.add_meeting));
                arrow_layout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.selector_white);
                im.setVisibility(View.VISIBLE);
                subtitle.setText("");
                appLayout.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CalendarAddAppointmentActivity.class);
                        intent.putExtra("meeting_time", item.getTimestamp());
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    private View inflateAndSetChildItem(CalendarDayAppointment item) {
        View convertView = mInflater.inflate(R.layout.element_calendar_appointment, null);
        convertView.setTag(false);
        setChildItem(convertView, item);
        return convertView;
    }

    private void setChildItem(View convertView, CalendarDayAppointment item) {
        TextView subtitle = (TextView) convertView.findViewById(R.id.element_schedule_row_subtitle);
        TextView place = (TextView) convertView.findViewById(R.id.element_schedule_row_place);
        TextView title = (TextView) convertView.findViewById(R.id.element_schedule_row_title);

        String personName = item.getPersonName();
        String nameAndCompany;
        if (TextUtils.isEmpty(item.getPersonCompany()))
            nameAndCompany = personName;
        else
            nameAndCompany = personName + (TextUtils.isEmpty(personName)?"":", ") + item.getPersonCompany();

        title.setText(nameAndCompany);

        String time = "";

        java.text.DateFormat mDateFormat = android.text.format.DateFormat.getTimeFormat(App.getContext());
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(item.getMeetingDate() * 1000L);
        Date da = ca.getTime();
        time = mDateFormat.format(da);

        String cessName = "";
        if (item.getMeetingStatus().equals("pending")) {
            cessName = context.getString(R.string.meeting_status_pending);
        } else if (item.getMeetingStatus().equals("waiting")) {
            cessName = context.getString(R.string.meeting_status_waiting);
        } else if (item.getMeetingStatus().equals("confirmed")) {
            cessName = context.getString(R.string.meeting_status_confirmed);
        } else if (item.getMeetingStatus().equals("busy")) {
            cessName = context.getString(R.string.meeting_status_busy);
        }

        time += " " + cessName;

        subtitle.setText(time);
        place.setText(item.getPlace());

        convertView.setBackgroundDrawable(new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground())));

        if (Customization.getThemeType() == 0) {
            title.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
            convertView.findViewById(R.id.clickable).setBackgroundResource(R.drawable.selector_background_dark);
        } else {
            title.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
            convertView.findViewById(R.id.clickable).setBackgroundResource(R.drawable.selector_background_light);
        }
    }

    /**
     * A different old list is cleared and the caller's list is then kept by reference, not copied.
     * Passing back the instance already held keeps its contents. Later changes the caller makes to
     * its list show up here.
     */
    public void setItems(List<CalendarDayInterval> items) {
        if (this.items != items)
            this.items.clear();
        this.items = items;
        // Notifying after the swap makes the list recount and rebind from the new list.
        notifyDataSetChanged();
    }

}
