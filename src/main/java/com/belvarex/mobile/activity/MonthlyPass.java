package com.belvarex.mobile.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.model.MonthlyPassResponse;
import com.belvarex.mobile.nlnl.R;

/**
 * The member's monthly pass card, as fetched at login and stored as the user object "monthlyPass".
 */
public class MonthlyPass extends WWActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.monthlypass);

        // -1: the stored pass is shown however old it is. Without one (the fetch failed) the card stays empty.
        MonthlyPassResponse pass = (MonthlyPassResponse) WWWebServices.getUserObjectFromDatabase("monthlyPass", -1);
        if (pass != null) {
            setViewText(R.id.membername, pass.getMemberName());
            setViewText(R.id.passid, pass.getPassId());
            setViewText(R.id.enddate, pass.getEndDate());
            WWApplication.getImageManager().displayImage(pass.getImageSrc(), (ImageView) findViewById(R.id.passimage));
        }
    }
}
