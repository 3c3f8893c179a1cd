/*
 * Lists candidate locations in an untitled, cancelable dialog and hands the tapped one to a
 * Receiver as an Intent. The Dialog is built once, and each show call rebuilds its rows from the
 * given list. A tap packs the address, latitude and longitude into extras whose keys start with
 * the context's package name.
 */
package com.belvarex.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.model.LocationData;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Receiver;

import java.util.List;

public class GeoChoicesDialog {
    
    private final Context                   mContext;
    private final Receiver<Intent>          mOnLocationSelected;
    /**
     * Set only in initDialog, which runs once from the constructor.
     */
    private       Dialog                    mDialog;
    
    public GeoChoicesDialog(Context context, Receiver<Intent> onLocationSelected) {
        mContext = context;
        mOnLocationSelected = onLocationSelected;
        // The dialog is built once; every show call refills the same list.
        initDialog(context);
    }
    
    private void initDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.setCancelable(true);
        // requestWindowFeature has to come before setContentView, or Android throws
        // AndroidRuntimeException.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.geochoicesdialog);
    }

    public void show(List<LocationData> choices) {
        // An empty list shows nothing and leaves any earlier rows in place; a null list throws
        // NullPointerException.
        if(!choices.isEmpty()) {
            LinearLayout list = (LinearLayout) mDialog.findViewById(R.id.choiceslist);
            // Clears the rows from the previous show so they are not duplicated.
            list.removeAllViews();
            
            for(int i = 0; i < choices.size(); i++) {
                // Each row gets its own RelativeLayout parent; inflating with attachToRoot true
                // makes the cell its child, so the findViewById below searches only this row.
                RelativeLayout raw = new RelativeLayout(mContext);
                
                LayoutInflater.from(mContext)
                              .inflate(R.layout.geochoicesdialogcell, raw, true);
                
                TextView item = (TextView) raw.findViewById(R.id.choicestext);
                
                item.setTag(i);
                // The address is parsed as HTML, so tags in it are rendered rather than shown as
                // text.
                item.setText(Html.fromHtml(choices.get(i).getAddress()));
                item.setOnClickListener(itemClickListener(choices.get(i)));
                
                list.addView(raw);
            }
            mDialog.show();
        }
    }
    
    private OnClickListener itemClickListener(final LocationData locationData) {
        return new OnClickListener() {
            @Override public void onClick(View v) {              
                Intent data = new Intent();
                // The tag was set to the row position in show, so the extras are filled whenever
                // the row's own TextView is clicked.
                Integer position = (Integer) v.getTag();
                
                if(position != null) {
                    // Keys are built from the package name; for a package "a.b" they read
                    // "a.b.GeoChoicesLocation", "a.b.GeoChoicesLat" and "a.b.GeoChoicesLong".
                    data.putExtra(
                            mContext.getPackageName() + ".GeoChoicesLocation",
                            locationData.getAddress());
                    
                    data.putExtra(
                            mContext.getPackageName() + ".GeoChoicesLat",
                            locationData.getLatitude());
                    
                    data.putExtra(
                            mContext.getPackageName() + ".GeoChoicesLong",
                            locationData.getLongitude());
                
                    mOnLocationSelected.receive(data);
                }
            }
        };
    }
}
