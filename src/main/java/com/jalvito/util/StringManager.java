/*
 * Returns a localized string for a text key, picking one of two string resources per key from the
 * value of Customization.getEVENT_TYPE(). The value 2 selects one variant, and any other value
 * selects the other. Keys are matched ignoring case, and branches are tested from top to bottom,
 * so the first key that matches wins. A key that matches no branch gives an empty string rather
 * than null or an exception.
 */
package com.jalvito.util;

import android.app.Activity;
import android.content.Context;

import com.talnomex.iotglobal.R;

public class StringManager {
    
    /**
     * The cast makes Java pick the Context overload. Without it, this call would pick this same
     * method again and recurse until the stack overflowed.
     */
    public static String getString(Activity context, String key){
        return getString((Context)context, key);
    }
    
    public static String getString(Context context, String key){
        // Default result for an unknown key, so getString(ctx, "unknown") returns "". A null key
        // throws NullPointerException at the first equalsIgnoreCase, because the call is made on
        // key.
        String string="";
        // Matching ignores case, so "SKILLS", "Skills" and "skills" all reach this branch and give
        // the same resource.
        if (key.equalsIgnoreCase("skills")){
            // The event type is read again inside every branch, so the result reflects its value
            // at the moment of the call, not when the class was loaded.
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.skills_tag_festival);
            }else{
                string = context.getString(R.string.skills);
            }
        }else if (key.equalsIgnoreCase("fill_out_your_profile")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.fill_out_your_profile2);
            }else{
                string = context.getString(R.string.fill_out_your_profile1);
            }
        }else if (key.equalsIgnoreCase("messages_menu")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.chats);
            }else{
                string = context.getString(R.string.messages_menu);
            }
        }else if (key.equalsIgnoreCase("forum_menu")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.forum);
            }else{
                string = context.getString(R.string.forum);
            }
        }else if (key.equalsIgnoreCase("new_private_message")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.new_chat);
            }else{
                string = context.getString(R.string.new_private_message);
            }
        }else if (key.equalsIgnoreCase("rate_panels_sessions")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.rate_artists);
            }else{
                string = context.getString(R.string.rate_panels_sessions);
            }
        }else if (key.equalsIgnoreCase("chat_show")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.chat_show2);
            }else{
                string = context.getString(R.string.chat_show1);
            }
        }else if (key.equalsIgnoreCase("panelists")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.artists);
            }else{
                string = context.getString(R.string.panelists);
            }
        }else if (key.equalsIgnoreCase("panelists:")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.artists_);
            }else{
                string = context.getString(R.string.panelists_);
            }
        }else if (key.equalsIgnoreCase("thank_you_for_attending")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.thank_you_for_attending_2);
            }else{
                string = context.getString(R.string.thank_you_for_attending_1);
            }
        }else if (key.equalsIgnoreCase("rate_panels_sessions")){
            if (Customization.getEVENT_TYPE()==2){
                string = context.getString(R.string.rate_artists);
            }else{
                string = context.getString(R.string.rate_panels_sessions);
            }
            }else if (key.equalsIgnoreCase("speakers")){
                if (Customization.getEVENT_TYPE()==2){
                    string = context.getString(R.string.artists);
                }else{
                    string = context.getString(R.string.speakers);
                }
            }else if (key.equalsIgnoreCase("attendees")){
                if (Customization.getEVENT_TYPE()==2){
                    string = context.getString(R.string.people);
                }else{
                    string = context.getString(R.string.attendees);
                }
            }else if (key.equalsIgnoreCase("chat_disabled")){
                if (Customization.getEVENT_TYPE()==2){
                    string = context.getString(R.string.chat_disabled2);
                }else{
                    string = context.getString(R.string.chat_disabled1);
                }
            }else if (key.equalsIgnoreCase("no_speakers")){
                if (Customization.getEVENT_TYPE()==2){
                    string = context.getString(R.string.no_artists);
                }else{
                    string = context.getString(R.string.no_speakers);
                }
            }
        // The result is never null for a non-null key, because every matched branch assigns a
        // resource string and unmatched keys keep the empty default.
        return string;
    }
    
}
