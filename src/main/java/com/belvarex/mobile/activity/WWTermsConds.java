/*
 * Sets up the terms screen's four buttons. One starts the in-app EULA screen; the other three give
 * the subscription agreement, website terms and privacy policy addresses from string resources to
 * OpenInBrowserListener.
 */
package com.belvarex.mobile.activity;

import android.os.Bundle;

import com.dratanex.ui.OpenInBrowserListener;
import com.dratanex.ui.StartActivityClickListener;
import com.belvarex.mobile.nlnl.R;

public class WWTermsConds extends WWActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termsconds);
        setClickListener(R.id.btnappagree, new StartActivityClickListener(this, WWViewEULA.class));
        setClickListener(R.id.btnsubagree, new OpenInBrowserListener(getString(R.string.WWSubscriptionAgreementURL)));
        setClickListener(R.id.btnwebterms, new OpenInBrowserListener(getString(R.string.WWWebsiteTermsAndConditonsURL)));
        setClickListener(R.id.btnprivacypol, new OpenInBrowserListener(getString(R.string.WWPrivacyPolicyURL)));
    }

}
