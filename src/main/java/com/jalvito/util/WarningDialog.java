/*
 * Shows a custom-themed dialog with a title, a message and up to three buttons: ok, cancel and
 * settings. The constructors only record texts and visibility flags. onCreate inflates the layout,
 * looks up the views, applies those flags and texts, and makes ok and cancel dismiss by default.
 * The setters write straight to the views, so they only work once onCreate has run, which is why
 * every caller here calls show() before configuring. The static helpers build a login prompt that
 * opens WelcomeActivity and finishes the calling activity, and a notice that only offers a dismiss
 * button.
 */
package com.jalvito.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.iotglobal.R;

public class WarningDialog extends Dialog{
    /**
     * Assigned by the first two constructors only; the three-flag settings constructor leaves it
     * null.
     */
    Context con;
    /**
     * Defaults only; every constructor overwrites all three flags before onCreate reads them.
     */
    boolean okButtonVisible = true;
    boolean cancelButtonVisible = true;
    boolean settingsButtonVisible = true;
    /**
     * Applied once in onCreate; changing these fields after show() has no effect, so later text
     * changes must go through the setters.
     */
    String infoText;
    String cancelButtonText;
    String okButtonText;
    /**
     * The view references stay null until onCreate runs, so any setter called before show() throws
     * NullPointerException.
     */
    TextView infoTextView;
    TextView titleTextView;
    Button okButton;
    Button cancelButton;
    Button settingsButton;
    
    /**
     * The settings button is hidden, and ok is labelled with the reload string and cancel with the
     * cancel string.
     */
    public WarningDialog(Context context,  String text,boolean okVisible, boolean cancelVisible) {
        super(context,R.style.CustomDialogTheme);
        con = context;
        okButtonVisible = okVisible;
        cancelButtonVisible = cancelVisible;
        settingsButtonVisible = false;
        infoText = text;
        cancelButtonText = context.getResources().getString(R.string.cancel);
        okButtonText = context.getResources().getString(R.string.reload);
    }
    
    public WarningDialog(Context context,  String text,boolean okVisible, boolean cancelVisible, String okButtonTextConf, String cancelButtonTextConf) {
        super(context,R.style.CustomDialogTheme);
        con = context;
        okButtonVisible = okVisible;
        cancelButtonVisible = cancelVisible;
        settingsButtonVisible = false;
        infoText = text;
        // A null label falls back to the same default as the four-argument constructor, so a
        // caller can override just one of the two labels.
        if (cancelButtonTextConf!=null){
            cancelButtonText = cancelButtonTextConf;
        }else{
            cancelButtonText = context.getResources().getString(R.string.cancel);
        }
        if (okButtonTextConf!=null){
            okButtonText = okButtonTextConf;
        }else{
            okButtonText = context.getResources().getString(R.string.reload);
        }
    }
    
    /**
     * Leaves okButtonText and cancelButtonText null, so both buttons start without text until
     * setOkButtonText and setCancelButtonText are called.
     */
    public WarningDialog(Context context,  String text,boolean okVisible, boolean cancelVisible, boolean settingsVisible) {
        super(context,R.style.CustomDialogTheme);
        okButtonVisible = okVisible;
        cancelButtonVisible = cancelVisible;
        settingsButtonVisible = settingsVisible;
        infoText = text;
    }
    
    /**
     * con must be an Activity, because the ok listener casts it. The cast is only tried when ok is
     * tapped. Cancel keeps its default dismiss.
     */
    public static void initLoginDialog(final Context con){
        
        final  WarningDialog dialog;
        // the login button (ok) and cancel both show
        dialog = new WarningDialog(con, "LOGIN", true, true);
        // The "LOGIN" text given to the constructor is shown only until setInfoText below replaces
        // it.
        dialog.show();
        dialog.setTitle(con.getString(R.string.login_dialog_title));
        dialog.setInfoText(con.getString(R.string.login_dialog_body));
        // Replaces the reload label that the constructor set.
        dialog.setOkButtonText(con.getString(R.string.login_dialog));
        dialog.setCancelButtonText(con.getString(R.string.cancel));
        // This replaces the default ok listener from onCreate, since a View holds one click
        // listener. That is why the dialog must dismiss itself inside it.
        dialog.setOkButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
           Intent i = new Intent(con, WelcomeActivity.class);
           ((Activity)con).startActivity(i);
           ((Activity)con).finish();
           dialog.dismiss();
          }
          });
    }
    
    /**
     * Same prompt as above, except that WelcomeActivity also gets the extras "pos"
     * (menuPosToSelect) and "showBack" set to true.
     */
    public static void initLoginDialog(final Context con, final int menuPosToSelect){
        
        final  WarningDialog dialog;
        // the login button (ok) and cancel both show
        dialog = new WarningDialog(con, "LOGIN", true, true);
        dialog.show();
        dialog.setTitle(con.getString(R.string.login_dialog_title));
        dialog.setInfoText(con.getString(R.string.login_dialog_body));
        dialog.setOkButtonText(con.getString(R.string.login_dialog));
        dialog.setCancelButtonText(con.getString(R.string.cancel));
        dialog.setOkButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                      Intent i = new Intent(con, WelcomeActivity.class);
                      i.putExtra("pos",menuPosToSelect);
                      i.putExtra("showBack",true);
                      ((Activity)con).startActivity(i);
                      ((Activity)con).finish();
                      dialog.dismiss();
          }
          });
    }
    
    public static void accessDialog(final Context con, final int menuPosToSelect){
        
        final  WarningDialog dialog;
        // Only the cancel button is visible. It is relabelled "OK" below and keeps its default
        // listener, which just dismisses the dialog.
        dialog = new WarningDialog(con, "LOGIN", false, true);
        dialog.show();
        dialog.setTitle("");
        dialog.setInfoText("You don\ufffdt have access to networking features");
        dialog.setCancelButtonText("OK");
        dialog.setOkButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                      Intent i = new Intent(con, WelcomeActivity.class);
                      i.putExtra("pos",menuPosToSelect);
                      i.putExtra("showBack",true);
                      ((Activity)con).startActivity(i);
                      ((Activity)con).finish();
                      dialog.dismiss();
          }
          });
    }
    
    /**
     * Any exception from super.show() is swallowed, for example when the owning activity's window
     * is already gone. Dialog.show() runs onCreate before it adds the window, so the view fields
     * are set and the setters called afterwards still work.
     */
    @Override
    public void show(){
        try{
            super.show();
        }catch(Exception e){}
    }
    
    
    /**
     * Called once, during the first show(). The constructor flags decide each button's visibility
     * here, and the visibility setters can change it afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning_dialog_layout);
        titleTextView = (TextView)findViewById(R.id.warning_dialog_title);
        infoTextView = (TextView)findViewById(R.id.warning_dialog_text);
        okButton = (Button)findViewById(R.id.warning_dialog_ok_btn);
        cancelButton = (Button)findViewById(R.id.warning_dialog_cancel_btn);
        settingsButton = (Button)findViewById(R.id.warning_dialog_settings_btn);
    
        if (okButtonVisible){
            okButton.setVisibility(View.VISIBLE);
        }else{
            okButton.setVisibility(View.GONE);
        }
        if (cancelButtonVisible){
            cancelButton.setVisibility(View.VISIBLE);
        }else{
            cancelButton.setVisibility(View.GONE);
        }
        
        if (settingsButtonVisible){
            settingsButton.setVisibility(View.VISIBLE);
        }else{
            settingsButton.setVisibility(View.GONE);
        }
        
        infoTextView.setText(infoText);
        cancelButton.setText(cancelButtonText);
        okButton.setText(okButtonText);
        // Default handlers that only dismiss. The setOk/setCancel listener setters replace them.
        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dismiss();
            }
            
        });
        
        okButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dismiss();
            }
            
        });
        
    }
    
    public void setInfoText(String text){
        infoTextView.setText(text);
    }
    public void setTitle(String text){
        titleTextView.setText(text);
    }
    
    public void setOkButtonText(String text){
        okButton.setText(text);
    }
    
    public void setCancelButtonText(String text){
        cancelButton.setText(text);
    }
    
    public void setSettingsButtonText(String text){
        settingsButton.setText(text);
    }
    
    /**
     * false uses GONE rather than INVISIBLE, so the hidden button gives up its space in the layout
     * instead of leaving a gap.
     */
    public void setOkButtonVisibility(boolean vibility){
        if (!vibility){
            okButton.setVisibility(View.GONE);
        }else{
            okButton.setVisibility(View.VISIBLE);
        }
    }

    public void setCancelButtonVisibility(boolean vibility){
        if (!vibility){
            cancelButton.setVisibility(View.GONE);
        }else{
            cancelButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * onCreate gives the settings button no click listener, so it does nothing until
     * setSettingsButtonOnClickListener is called.
     */
    public void setSettingsButtonVisibility(boolean vibility){
        if (!vibility){
            settingsButton.setVisibility(View.GONE);
        }else{
            settingsButton.setVisibility(View.VISIBLE);
        }
    }
    
    public void setOkButtonOnClickListener(View.OnClickListener listener){
        okButton.setOnClickListener(listener);
    }
    
    public void setCancelButtonOnClickListener(View.OnClickListener listener){
        cancelButton.setOnClickListener(listener);
    }
    
    public void setSettingsButtonOnClickListener(View.OnClickListener listener){
        settingsButton.setOnClickListener(listener);
    }
   
}
