/*
 * Shows the master push switch and the list of individual push preferences fetched from the
 * server. onResume runs again each time the screen returns, for example after PushSettingDetails
 * closes. Each time it sets the checkbox from PushManager, wires its listener, switches between
 * the list and the disabled text, and starts a fetch. A successful fetch rebuilds the list in
 * updatePrefsLayout. Each visible row opens PushSettingDetails with its title, the preference and
 * the matching time preference.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratanex.ui.CloseActivityClickListener;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.urbanairship.push.PushManager;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.PushOptInTask;
import com.belvarex.mobile.net.call.PushServiceCall;
import com.belvarex.mobile.net.model.PushPreference;
import com.belvarex.mobile.nlnl.R;

public class PushSettings extends WWActivity {

    /**
     * Container whose rows are removed and rebuilt after each successful fetch.
     */
    private ViewGroup prefsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pushsettings);

        prefsLayout = (ViewGroup) findViewById(R.id.prefslayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so the checkbox follows the current push state rather than the
        // last click.
        final boolean pushEnabled = PushManager.shared().getPreferences().isPushEnabled();
        setChecked(R.id.enablecheck, pushEnabled);
        setClickListener(R.id.enablecheck, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so this is the new state.
                boolean enabled = isChecked(R.id.enablecheck);

                if (enabled) {
                    new BackgroundTask() {
                        @Override
                        public void work() throws Exception {
                            // enablePush runs in the background. If it fails, the serverIssue
                            // alert's button closes this activity.
                            WWApplication.enablePush(PushSettings.this);
                        }

                        @Override
                        public void done() {
                            if (failed()) {
                                LogIt.e(PushSettings.this, getException());
                                PushSettings.this.alert(getString(R.string.serverIssue), new CloseActivityClickListener(PushSettings.this));
                                return;
                            }
                            // if user checked yes for push notifications and was not push opted-in previously
                            if (!WWApplication.getMemberUser().isPushOptedIn()) {
                                // then do a push-optin
                                new PushOptInTask(PushSettings.this) {
                                    @Override
                                    public void onFailed(Throwable ex) {
                                        PushSettings.this.alert(getString(R.string.serverIssue), new CloseActivityClickListener(PushSettings.this));
                                    }
                                };
                            }
                        }
                    };
                } else {
                    // Disabling runs directly on the UI thread and has no error path here.
                    WWApplication.disablePush();
                }

                // Visibility changes right away on click, before the enable task finishes, so the
                // list shows even if enabling later fails.
                setHidden(R.id.prefslayout, !enabled);
                setHidden(R.id.disabledtext, enabled);
            }
        });

        setHidden(R.id.prefslayout, !pushEnabled);
        setHidden(R.id.disabledtext, pushEnabled);

        // Preferences are fetched again on every resume. A failure is only logged, and the rows
        // from an earlier fetch stay.
        new BackgroundTask() {
            private PushPreference[] prefs;

            @Override
            public void work() throws Exception {
                prefs = new PushServiceCall(PushSettings.this).getPreferences();
            }

            @Override
            public void done() {
                if (failed()) {
                    LogIt.e(PushSettings.this, getException());
                } else {
                    updatePrefsLayout(prefs);
                }
            }
        };

    }

    protected void updatePrefsLayout(final PushPreference[] prefs) {
        // A null array leaves the current rows untouched.
        if (prefs != null) {
            prefsLayout.removeAllViews();

            LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (final PushPreference pref : prefs) {
                // Preferences for which shouldShow() is false get no row, so the background logic
                // below only counts visible rows.
                if (pref.shouldShow()) {
                    View v = inf.inflate(R.layout.pushpreference, null);
                    setViewText(v, R.id.preftext, pref.getTitle());
                    setViewText(v, R.id.prefenabled, pref.isEnabled() ? getString(R.string.enabled) : getString(R.string.disabled));

                    // The row carries its preference as a tag, and the click handler reads it back
                    // from the view. The time preference is looked up at click time in the array
                    // this list was built from.
                    v.setTag(pref);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PushPreference p = (PushPreference) v.getTag();
                            Intent intent = new Intent(PushSettings.this, PushSettingDetails.class);
                            intent.putExtra("extra_title", p.getTitle());
                            intent.putExtra("extra_pref", p);
                            intent.putExtra("extra_pref_time", p.getTimePref(prefs));
                            startActivity(intent);
                        }
                    });

                    prefsLayout.addView(v);
                }
            }

            // Row backgrounds by count: a single row gets listselector. With two or more, the
            // first gets the top style and the last the bottom style. For 3 rows, rows 0 and 2
            // change and row 1 keeps its inflated background; with 0 rows nothing changes.
            int itemCount = prefsLayout.getChildCount();
            if (itemCount == 1) {
                prefsLayout.getChildAt(0).setBackgroundResource(R.drawable.listselector);
            } else if (itemCount > 1) {
                prefsLayout.getChildAt(0).setBackgroundResource(R.drawable.toplistselector);
                prefsLayout.getChildAt(itemCount - 1).setBackgroundResource(R.drawable.botlistselector);
            }
        }
    }
}
