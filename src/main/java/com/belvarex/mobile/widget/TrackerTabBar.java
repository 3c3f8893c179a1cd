/*
 * Builds a bar of image tabs in its constructor. Each tab comes from addTab and gets a click
 * handler that opens a screen or launches a chat. The tracker, scanner and calculator tabs are
 * always added. The chat tab is added only when a locale check passes, and the coaching tab only
 * when a locale check and the user's state both allow it. Tabs become children in the order of the
 * addTab calls.
 */
package com.belvarex.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dratanex.ui.StartActivityClickListener;
import com.welvitix.interapp.InterAppView;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.CoachingActivity;
import com.belvarex.mobile.activity.ScannerActivity;
import com.belvarex.mobile.activity.WWAddTrackerItem;
import com.belvarex.mobile.activity.WWCalculator;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public class TrackerTabBar extends SplitActionBar {
    public TrackerTabBar( Context context, AttributeSet attrs ) {
        super( context, attrs );

        addTab( context, R.id.trackerbutton, R.drawable.track_btn ).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {

                Intent intent = new Intent( v.getContext(), WWAddTrackerItem.class );
                // The cast requires the view's context to be an Activity, because
                // startActivityForResult is defined on Activity. The result is delivered to that
                // activity with request code 1003.
                Activity mContext = (Activity) v.getContext();
                mContext.startActivityForResult( intent, 1003 );
            }
        } );

        addTab( context, R.id.scannerbutton, R.drawable.scan_btn ).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( v.getContext(), ScannerActivity.class );
                // Enums are Serializable, so Mode.FULL travels under the "mode" key for
                // ScannerActivity to read.
                intent.putExtra( "mode", ScannerActivity.Mode.FULL );
                v.getContext().startActivity( intent );
            }
        } );

        addTab( context, R.id.calculatorbutton, R.drawable.calculator_btn ).setOnClickListener( new StartActivityClickListener( context, WWCalculator.class ) );

        if ( LocaleUtil.useInterApp24_7Chat( context ) ) {
            addTab( context, R.id.interapp_24_7_chat_button, R.drawable.interapp_chat_white ).setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    InterAppView.launch24_7Chat( v.getContext() );
                }
            } );
        }

        // The && short-circuits, so getUserState is consulted only when the locale allows
        // coaching.
        if ( LocaleUtil.useCoaching( context ) && WWApplication.getUserState().hasCoaching() ) {
            addTab( context, R.id.coaching_button, R.drawable.coaching_white ).setOnClickListener( new StartActivityClickListener( context, CoachingActivity.class ) );
        }
    }

    /**
     * Creates an ImageView with the given id and image and appends it as the last child. It
     * returns the view so the caller can attach a click listener. CENTER_INSIDE only scales an
     * image down to fit and keeps its aspect ratio.
     */
    private ImageView addTab( Context context, int id, int drawable ) {
        ImageView tab = new ImageView( context );
        tab.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
        tab.setId( id );
        tab.setImageResource( drawable );
        addView( tab );

        return tab;
    }
}
