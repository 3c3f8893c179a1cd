/*
 * Restores a saved Facebook access token and expiry from this activity's private preferences, asks
 * the SDK to extend the token, and runs authorization only when the session is still invalid. A
 * successful login writes the new token and expiry back, so later launches can go straight to the
 * feed dialog, whose fields come from the launching intent's extras. Every outcome of the feed
 * dialog finishes the activity, and onActivityResult must forward results to the SDK for a login
 * to complete.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dratanex.util.LogIt;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FbShareActivity extends Activity {

    private SharedPreferences prefs;

    /**
     * One SDK instance holds the session for both authorize and dialog, so the token restored in
     * onCreate is the one the feed dialog uses.
     */
    private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        prefs = getPreferences(MODE_PRIVATE);
        String access_token = prefs.getString("access_token", null);
        // An expiry of 0 means none was stored; only positive values are applied below.
        long access_expires = prefs.getLong("access_expires", 0);

        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }

        if (access_expires > 0) {
            facebook.setAccessExpires(access_expires);
        }

        facebook.extendAccessTokenIfNeeded(this, null);

        if (!facebook.isSessionValid()) {

            // Only onComplete is overridden, so a login error or cancel still finishes the
            // activity through the inherited handlers.
            facebook.authorize(this, new ShareDialogListener() {

                @Override
                public void onComplete(Bundle values) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("access_token",
                            facebook.getAccessToken());
                    editor.putLong("access_expires",
                            facebook.getAccessExpires());
                    editor.commit();

                    showShareDialog();
                }

            });
        } else {
            showShareDialog();
        }   
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    public void showShareDialog() {

        Intent intent = getIntent();

        Bundle params = new Bundle();

        params.putString("picture",
                intent.getStringExtra("extra_url"));
        params.putString("name",
                intent.getStringExtra(Intent.EXTRA_SUBJECT));
        params.putString("caption",
                intent.getStringExtra(Intent.EXTRA_TEXT));

        facebook.dialog(this, "feed", params,
                new ShareDialogListener());

    }

    private class ShareDialogListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            finish();
        }

        public void onFacebookError(FacebookError e) {
            LogIt.e(this, e);
            finish();
        }

        public void onError(DialogError e) {
            LogIt.e(this, e);
            finish();
        }

        public void onCancel() {
            finish();
        }

    }
}
