/*
 * Edits one push preference: an on/off switch and, when it has one, a time-of-day preference set
 * with an hour picker. Both preferences arrive as Intent extras. Toggling the switch saves the
 * preference in the background right away; when the preference is enabled, it also fetches all
 * preferences again to find the matching time preference. Leaving through back or the up button
 * saves both again through saveDialog. saveDialog shows a progress dialog that cannot be cancelled
 * and continues the navigation whether or not the save worked.
 */
package com.belvarex.mobile.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.dialog.HourPickerDialog;
import com.belvarex.mobile.net.call.PushServiceCall;
import com.belvarex.mobile.net.model.PushPreference;
import com.belvarex.mobile.net.model.PushTimePreference;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.widget.HourPicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PushSettingDetails extends WWActivity {

    /**
     * Null means there is no time setting; refreshTimeText then disables the time row, and
     * saveDialog leaves it out.
     */
    private PushTimePreference timePref;

    private PushPreference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pushsettingdetails);

        // The caller must supply this extra, because it is dereferenced right away; PushSettings
        // always passes it.
        pref = (PushPreference) getIntent().getSerializableExtra("extra_pref");

        setViewText(R.id.prefdescription, pref.getDescription());

        setChecked(R.id.enablecheck, pref.isEnabled());
        setClickListener(R.id.enablecheck, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is copied into pref before the background save, so the saved
                // object matches what the screen shows.
                pref.setEnabled(((CompoundButton) v).isChecked());

                new BackgroundTask() {
                    @Override
                    public void work() {
                        try {
                            new PushServiceCall(PushSettingDetails.this).savePreferences(new PushPreference[]{pref});
                            // After enabling, the preferences are fetched from the server again
                            // and the time preference is looked up in that fresh set. Disabling
                            // clears timePref, which greys out the time row and keeps it out of
                            // the exit save.
                            if (pref.isEnabled()) {
                                PushPreference[] prefs = new PushServiceCall(PushSettingDetails.this).getPreferences();
                                timePref = pref.getTimePref(prefs);
                            } else {
                                timePref = null;
                            }
                        } catch (IOException e) {
                            fail(e);
                        }
                    }

                    @Override
                    public void done() {
                        if (failed()) {
                            LogIt.e(PushSettingDetails.this, getException());

                            // After a failed save the alert closes the screen. finish() does not
                            // go through onBackPressed, so saveDialog does not run on this path.
                            alert(getString(R.string.push_save_dialog_failed), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        } else {
                            refreshTimeText();
                        }
                    }
                };
            }
        });

        // May be null when the preference has no time setting.
        timePref = (PushTimePreference) getIntent().getSerializableExtra("extra_pref_time");

        refreshTimeText();

        setClickListener(R.id.timelayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity's managed dialog with id 0, which onCreateDialog builds.
                showDialog(0);
            }
        });

        setTitle(getIntent().getStringExtra("extra_title"));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // The picker starts at the stored hour, or at 0 when there is none. The chosen
                // hour is written into timePref and shown at once, but it is only sent to the
                // server by the exit save.
                int curHour = 0;
                if (timePref != null) {
                    curHour = timePref.getHour();
                }

                return new HourPickerDialog(this, new HourPickerDialog.OnHourSetListener() {
                    @Override
                    public void onHourSet(HourPicker view, byte hourOfDay) {
                        timePref.setHour(hourOfDay);
                        setViewText(R.id.time, timePref.getDisplayTime());
                    }
                }, curHour, false);
        }

        return null;
    }

    /**
     * Both callers ignore the failed flag and go on navigating either way.
     */
    private interface SaveDoneListener {
        public void onSaveDone(boolean failed);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only after the save finishes, so the screen stays open
        // while the save is in progress.
        saveDialog(new SaveDoneListener() {
            @Override
            public void onSaveDone(boolean failed) {
                PushSettingDetails.super.onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true at once so the framework does nothing more yet; the parent's up
                // handling runs in the callback after the save.
                saveDialog(new SaveDoneListener() {
                    @Override
                    public void onSaveDone(boolean failed) {
                        PushSettingDetails.super.onOptionsItemSelected(item);
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void refreshTimeText() {
        setEnabled(R.id.timelayout, timePref != null);

        String disp = "";
        if (timePref != null) {
            disp = timePref.getDisplayTime();
        }
        setViewText(R.id.time, disp);
    }

    private void saveDialog(final SaveDoneListener listener) {
        // Indeterminate and not cancellable, so the user cannot leave while the save runs.
        final Dialog savedlg = ProgressDialog.show(this, "", getString(R.string.push_save_dialog_message), true, false);
        new BackgroundTask() {
            @Override
            public void work() {
                try {
                    // The array holds pref, followed by timePref when there is one: two elements
                    // with a time setting, one without.
                    List<PushPreference> prefs = new ArrayList();
                    prefs.add(pref);
                    if (timePref != null) {
                        prefs.add(timePref);
                    }

                    new PushServiceCall(PushSettingDetails.this).savePreferences(prefs.toArray(new PushPreference[prefs.size()]));
                } catch (IOException e) {
                    fail(e);
                }
            }

            @Override
            public void done() {
                savedlg.dismiss();

                if (failed()) {
                    LogIt.e(PushSettingDetails.this, getException());

                    // After a failure the user has to acknowledge the alert. The listener then
                    // runs with true, and navigation continues without the changes being saved.
                    alert(getString(R.string.push_save_dialog_failed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onSaveDone(true);
                        }
                    });
                } else {
                    listener.onSaveDone(false);
                }
            }
        };
    }
}
