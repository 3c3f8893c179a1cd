/*
 * Runs the launch sequence. If the agreement hasn't been accepted it first shows it under request
 * 909 and stores the acceptance time, then prepares the database on a background task and opens
 * login under request 1003. When login returns result 42, 43 or 44, it sets up the member user,
 * optional inter-app profile data and a weight-tracker badge preference, then starts the landing
 * activity under the same request 1003, so that activity's result comes back here as well. Other
 * results, result 8888, a finishing app state or a user type of "Login" finish the splash, and the
 * locale is forced again after configuration changes, results and resumes.
 */
package com.belvarex.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.dratanex.core.CoreApplication;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.welvitix.interapp.IAPerson;
import com.welvitix.interapp.InterAppAuthenticationManager;
import com.welvitix.interapp.InterAppOverrideConfig;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseInstaller;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.Serializable;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class WWSplashScreen extends WWActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WWApplication.forceLocale();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The thread policy permits everything, so disk and network calls on the main thread
            // aren't flagged; any failure in setting it is ignored so that onCreate carries on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Throwable ignore) {

        }
        super.onCreate(savedInstanceState);
        Log.d("WWSplashScreen", "splash screen on create");

        int intentFlags = getIntent().getFlags();
        Log.d("WWSplashScreen", "splash screen intent " + intentFlags);
        if (savedInstanceState == null) {
            Log.d("WWSplashScreen", "splash screen saved instance is null");
        } else {
            Log.d("WWSplashScreen", "splash screen saved instance is NOT null");
        }


        setContentView(R.layout.splashscreen);


        WWApplication.getOmniture().loadOSDevice(
                "Android " + Build.VERSION.RELEASE,
                WWWebServices.getInternalMemory(),
                WWWebServices.getExternalMemory());

        // Clears the shared core state on each creation of the splash.
        CoreApplication.getState().clear();

        // A stored value of 0, or no value at all, means the agreement hasn't been accepted, and
        // readyDatabase then waits for the 909 result.
        final long agreementMs = WWApplication.getPreferencesManager().getLong("appAgreement", 0);
        if (agreementMs == 0) {
            startActivityForResult(new Intent(this,
                    WWAppAgreement.class), 909);
        } else {
            readyDatabase();
        }
    }

    private void readyDatabase() {
        // Computed on the calling thread before the task starts and captured as a final value for
        // work.
        final boolean isUpgrade = WWApplication.dbNeedsUpgrade(this);

        new BackgroundTask() {
            @Override
            public void work() throws Exception {
                try {
                    Log.d("####","database installer start");
                    // Any Throwable from the installer fails the task with the uninstallFirst
                    // message and skips the preference writes below; done then shows a dialog
                    // whose OK button finishes the splash.
                    new DatabaseInstaller(WWSplashScreen.this).prepareDataBase(isUpgrade);
                    Log.d("####","database installer end");
                } catch (Throwable ex) {
                    LogIt.e(this, ex);
                    fail(WWSplashScreen.this.getString(R.string.uninstallFirst));
                    return;
                }

                final SharedPreferences prefs = WWSplashScreen.this.getSharedPreferences(
                        WWSplashScreen.this.getPackageName() + ".preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor prefsed = prefs.edit();

                // untrackeditems is set only when the database is not being upgraded, while the
                // current version code is stored after every successful preparation.
                if (!isUpgrade) {
                    prefsed.putBoolean("untrackeditems", true);
                }

                prefsed.putInt("dbVersionCode", WWApplication.CURRENT_VERSION_CODE);
                prefsed.commit();
            }

            @Override
            public void done() {
                if (failed()) {
                    new AlertDialog.Builder(WWSplashScreen.this)
                            .setMessage(R.string.uninstallFirst)
                            .setNegativeButton(
                                    WWSplashScreen.this.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int option) {
                                            dialog.dismiss();
                                            WWSplashScreen.this.finish();
                                        }
                                    }).create().show();
                    return;
                }
                Intent intent = new Intent(WWSplashScreen.this, WWLogin.class);

                // splashed is always set; returningUser is added only when a username is already
                // stored.
                intent.putExtra(WWSplashScreen.this.getPackageName() + ".splashed", true);
                if (!StringUtil.isEmpty(WWApplication.getUserState().getUsername())) {
                    intent.putExtra(WWSplashScreen.this.getPackageName() + ".returningUser", true);
                }
                WWSplashScreen.this.startActivityForResult(intent, 1003);
            };
        };
    }

    @Override
    public void onActivityResult(int reqcode, int rescode, Intent data) {
        super.onActivityResult(reqcode, rescode, data);
        
       WWApplication.forceLocale();
        
        if (reqcode == 1003) {
            // These checks run before the result code is examined, so a result coming back from
            // the landing activity under 1003 can also end the splash here.
            if(rescode == 8888 || WWApplication.getAppState().isFinishing() || "Login".equals(WWApplication.getUserState().getUserType())) {
                finish();
                return;
            }

            switch (rescode) {
                case 42:
                case 43:
                case 44:
                    // Makes sure a member user exists before isWeightEntered is called below.
                    if(WWApplication.getMemberUser()==null) {
                        WWApplication.setMemberUser(new WWMemberUser());
                    }
                    if (LocaleUtil.hasCrittercism(WWSplashScreen.this)) {
                        WWApplication.updateCrittercismUserInfo();
                    }
                    if (LocaleUtil.useInterAppComponent(WWSplashScreen.this)) {
                        final InterAppOverrideConfig override = InterAppOverrideConfig.getInstance();
                        // A positive user id gets a profile holding the organization name and the
                        // id as a string; otherwise the profile is cleared and disabled. Login
                        // then receives true if the profile is enabled or has changed.
                        if (WWApplication.getUserState().getUserID() > 0) {
                            override.SetUserProfile(new IAPerson() {
                                {
                                    organization = override.GetOrganizationName();
                                    useridentifier = String.valueOf(WWApplication.getUserState().getUserID());
                                }
                            });
                            override.SetUserProfileEnabled(true);
                        } else {
                            override.SetUserProfile(null);
                            override.SetUserProfileEnabled(false);
                        }

                        new InterAppAuthenticationManager().Login(override.GetUserProfileEnabled() ||
                                override.GetUserProfileHasChanged());
                    }

                    SharedPreferences prefs = getSharedPreferences("WWWeightTracker",
                            MODE_PRIVATE);
                    SharedPreferences.Editor prefsed = prefs.edit();

                    // The badge preference becomes empty once a weight is entered and "red,!"
                    // while none is.
                    if (WWApplication.getMemberUser().isWeightEntered()) {
                        prefsed.putString("badge_preference", "");
                    } else {
                        prefsed.putString("badge_preference", "red,!");
                    }

                    prefsed.commit();

                    Intent intent = new Intent(this, WWApplication.getLandingActivity(this));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The forward extra is passed on only when the splash wasn't relaunched from
                    // the recent-tasks history, so a restored intent doesn't deliver it a second
                    // time.
                    if ((getIntent().getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0) {
                        Serializable forward = getIntent().getSerializableExtra("intent_forward");
                        if (forward!=null) {
                            intent.putExtra("intent_forward", forward);
                        }
                    }
                    startActivityForResult(intent,1003);
                    overridePendingTransition(R.anim.screenrightfadein, R.anim.screenrightfadeout );
                    break;
                default:
                    finish();
                    break;
            }
        } else if (reqcode == 909) {
            // Cancelling the agreement closes the app; any other result stores the current time
            // under appAgreement and goes on to prepare the database.
            if (rescode == RESULT_CANCELED) {
                finish();
            } else {
                final SharedPreferences prefs = getSharedPreferences(
                        getPackageName() + ".preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor prefsed = prefs.edit();
                prefsed.putLong("appAgreement", System.currentTimeMillis());
                prefsed.commit();

                readyDatabase();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WWApplication.forceLocale();
        Log.d("WWSplashScreen", "splash screen on resume");

        // Resuming also finishes the splash under the same finishing-state and user-type checks
        // that onActivityResult applies.
        if(WWApplication.getAppState().isFinishing() || "Login".equals(WWApplication.getUserState().getUserType())) {
            Log.i("WWSplashScreen", "onResume: usertype causes finish, UserType="+WWApplication.getUserState().getUserType());
            finish();
        }
    }
}
