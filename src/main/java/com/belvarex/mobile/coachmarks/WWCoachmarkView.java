/*
 * Builds a coachmark whose header comes from an inflated title layout, with a close button that
 * hides the coachmark and a title text that callers can change after construction.
 */
package com.belvarex.mobile.coachmarks;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belvarex.mobile.nlnl.R;

/**
 * A Coachmark that can be displayed as overlay above views on a screen.
 */
public class WWCoachmarkView extends CoachmarkView {

    /**
     * Looked up once in the constructor, so setTitle can change the text without searching the
     * layout again.
     */
    TextView titleText;

    public WWCoachmarkView(Context context) {
        super(context);

        final View titleView = View.inflate(context, R.layout.coachmark_title, null);
        final ImageButton close = ButterKnife.findById(titleView, R.id.coachmark_view_close);
        titleText = ButterKnife.findById(titleView, R.id.coachmark_view_title);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // Hands the parent the inflated header together with the id of its title text view.
        setTitleView(titleView, R.id.coachmark_view_title);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

}
