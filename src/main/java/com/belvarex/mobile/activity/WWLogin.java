/*
 * Drives the login screen: it either restores a returning user or collects a username and
 * password, then runs a chain of web-service commands and turns the outcome into an activity
 * result code. attemptLogin builds a list of RefreshEntry commands, doTasks queues the first on a
 * thread pool, and TaskHandler receives each reply, matches it against currentTaskId, acts on that
 * command's result and queues the entry at the next index. When the last entry succeeds, or a
 * fatal error, a back press or lost network stops the chain, sequenceDone chooses the dialog and
 * the finishing code. The attempts counter, the visitor and userHitBack flags and the shared
 * dialog builders carry state between these steps.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnTextChanged;

import com.dratanex.ui.OpenInBrowserListener;
import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.urbanairship.push.PushManager;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.manager.PreferencesManager;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWThreadPoolExecutor;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.WebServiceRequest;
import com.belvarex.mobile.net.call.PushServiceCall;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.net.entry.ItemEntry;
import com.belvarex.mobile.net.entry.LoginEntry;
import com.belvarex.mobile.net.entry.RefreshEntry;
import com.belvarex.mobile.net.model.PushPreference;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.service.DataUpdateService;
import com.belvarex.mobile.service.ReminderService;
import com.belvarex.mobile.service.command.UploadDeviceInfoCommand;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.StringUtil;
import com.belvarex.mobile.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Login screen. Runs the sequence of web service calls that log the user in
 * and retrieve the initial data.
 */
public class WWLogin extends WWAdMarvelActivity {
    /**
     * attempts counts failures reported with dialogs; offline and exception paths force it to 3 or
     * 10 to pick the message and the OK behaviour. currentTaskId is the id returned by the thread
     * pool for the request in flight, and current is the index of its RefreshEntry in the
     * handler's list.
     */
    private int attempts = 0, currentTaskId, current;
    /**
     * Set up in onCreate as the disabled-version dialog, whose OK sets exitAppNow. TaskHandler
     * retitles it for the upgrade case.
     */
    private AlertDialog.Builder builderVersion;
    /**
     * Shared by the failure and lock dialogs. Each use overwrites message, title and one button,
     * so a button set by an earlier use stays unless it is replaced.
     */
    private AlertDialog.Builder builder;
    private AlertDialog.Builder alertbox;
    /**
     * Progress dialog for the command chain. Its message follows each entry's dialogMessage.
     */
    private WWProgressDialog lastDialog;
    /**
     * Both flags come from intent extras in onCreate and default to false.
     */
    private boolean returningUser;
    private boolean splashed;
    private DialogInterface.OnClickListener dlgClickListener;
    /**
     * Replaced on each doTasks call; every command of one chain posts to this same instance.
     */
    private TaskHandler handler;
    /**
     * Seeded from the user state when the activity is built. A login button press clears it and a
     * returning visitor sets it. It selects the command list and the result code.
     */
    boolean visitor = WWApplication.getUserState().isVisitor();
    private AlertDialog regUserDialog;
    private boolean exitAppNow = false;
    /**
     * Set by a back press or by cancelling the progress dialog, and cleared at the start of each
     * attempt. It is acted on when the next command reply arrives or when sequenceDone runs, not
     * by cancelling the request in flight.
     */
    private volatile boolean userHitBack = false;
    /**
     * Set when a returning user's chain starts while gss_completed is false. The command 8 success
     * branch then finishes with 42.
     */
    private boolean mIsWaitingForUserProfile = false;

    /**
     * Filled by the generated injector in onCreate and set to null again by its reset.
     */
    @InjectView(R.id.login_button) Button login;
    @InjectView(R.id.editusername) EditText nameText;
    @InjectView(R.id.editpassword) EditText passText;
    @InjectView(R.id.login_layout) LinearLayout loginLayout;
    @InjectView(R.id.progressLayout) FrameLayout progressLayout;

    @InjectView(R.id.login_register) TextView registerLink;
    @InjectView(R.id.login_forgot_password) TextView forgotPasswordLink;

    /**
     * Enabled only when both fields hold at least one character; for example, a name with an empty
     * password leaves it disabled. Spaces count as text, because TextUtils.isEmpty checks only for
     * null or zero length.
     */
    @OnTextChanged(value={R.id.editusername, R.id.editpassword}, callback= OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void enableLoginButton() {
        login.setEnabled((!TextUtils.isEmpty(nameText.getText()) && !TextUtils.isEmpty(passText.getText())));
    }

    /**
     * Wraps UIUtil.addTextLink with the login link colour as the only extra style.
     */
    private SpannableString addLoginTextLink(SpannableString spanText, String textToLink, ClickableSpan listener){
        return UIUtil.addTextLink(spanText, textToLink, listener, new CharacterStyle[]{new ForegroundColorSpan(getResources().getColor(R.color.login_link_text))});
    }

    /**
     * Branches on the returningUser extra. A returning user either goes straight into the command
     * chain or finishes at once; anyone else gets the form with the button disabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Must follow setContentView so the views exist to be bound.
        ButterKnife.inject(this);

        //Local Variables
        String signUpText = getString(R.string.login_signup);
        String continueText = getString(R.string.login_continue);
        // login_links is a format string that receives the sign-up and continue labels. The same
        // label strings are then passed below as the text to link.
        final SpannableString loginLinksText = new SpannableString(this.getString(R.string.login_links, signUpText, continueText));

        SpannableString mSpannableText = addLoginTextLink(loginLinksText, signUpText, new OpenInBrowserListener(getString(R.string.WWSignupURL), false));
        // The continue link opens the landing activity with CLEAR_TOP and records a visitor for
        // analytics without logging anyone in.
        mSpannableText = addLoginTextLink(mSpannableText, continueText, new ClickableSpan() {
            @Override public void onClick(View widget) {
                //Hide the keyboard
                UIUtil.hideKeyboard(widget);

                Intent intent = new Intent(WWLogin.this, WWApplication.getLandingActivity(WWLogin.this));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                WWApplication.getOmniture().loadVisitor();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour but drops the default underline.
                ds.setUnderlineText(false);
            }
        });

        //Set the links for the login text view
        registerLink.setText(mSpannableText);
        registerLink.setMovementMethod(LinkMovementMethod.getInstance());

        //Set the links for the Forgot Password Text View
        final String forgotPasswordText = forgotPasswordLink.getText().toString();
        final SpannableString mSpannedForgotText = new SpannableString(forgotPasswordText);
        forgotPasswordLink.setText(addLoginTextLink(mSpannedForgotText, forgotPasswordText, new OpenInBrowserListener(getString(R.string.WWForgotPassword, Host.WWW.getDomain()), false)));
        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());

        lastDialog = new WWProgressDialog(this);
        lastDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
        builder = new AlertDialog.Builder(this);
        builderVersion = new AlertDialog.Builder(this);
        builderVersion.setTitle(getString(R.string.login_wwmobile_has_been_disabled));
        builderVersion.setMessage(getString(R.string.login_please_check_for_a_new_version));
        builderVersion.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                exitAppNow = true; //a flag we can check to see if we should exit the app as a whole.
                // showDialog is false, but exitAppNow is checked first in sequenceDone, so this
                // finishes with 8888.
                sequenceDone(false, false);
            }
        });
        Intent caller = this.getIntent();
        if (caller != null){
            // Extra keys are prefixed with the package name; a missing extra reads as false.
            returningUser = caller.getBooleanExtra(this.getPackageName() + ".returningUser", false);
            splashed = caller.getBooleanExtra(this.getPackageName() + ".splashed", false);
        }
        // For a fresh login, prefill the username saved by the last successful non-visitor login;
        // an empty default means none was stored.
        if (!returningUser){
            SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
            String name = prefs.getString("rememberusername_name", "");
            if (!name.equals("")){
                nameText.setText(name);
            }
            WWApplication.getPreferencesManager().setSavePhotoMealImage(true);
        }
        // Only the positive button acts. It does so only after at least three failures while the
        // locking status is not 2, clearing stored login data and leaving with 43. Otherwise the
        // dialog closes and the form stays visible.
        dlgClickListener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        if (attempts >= 3 && WWWebServices.mLoginStatus.LockingStatus != 2){
                            WWApplication.clearLoginInfo(WWLogin.this);
                            endLogin(43);
                        }
                    break;
                }
            }
        };
        // Stays disabled until enableLoginButton sees text in both fields. The tag holds the
        // activity for the no-network branch below.
        login.setEnabled(false);
        login.setTag(this);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide the Keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // With connectivity, read both fields and start a member login, forcing visitor to
                // false. Offline, show the network dialog; its OK reports a silent failure that
                // just restores the form.
                if (EnvUtil.hasConnectivity(WWLogin.this)) {
                    EditText txt = (EditText)findViewById(R.id.editusername);
                    String usrstr = txt.getText().toString();
                    txt = (EditText)findViewById(R.id.editpassword);
                    String pstr = txt.getText().toString();
                    visitor = false;

                    loginLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    attemptLogin(usrstr, pstr);
                }else{
                    WWLogin activity = (WWLogin) v.getTag();
                    AlertDialog.Builder b = noNetworkDialog(activity, true);
                    b.show();
                }
            }
        });
        if (returningUser){
            loginLayout.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            if (WWApplication.getUserState().isVisitor()){
                visitor = true;
            }
            SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
            // Setup completion is stored per user under loginCompleted followed by the username.
            boolean setupcompleted = prefs.getBoolean("loginCompleted" + WWApplication.getUserState().getUsername(), false);
            // A member with completed setup skips the web calls when the login is still fresh, or
            // when it is stale but the device is offline. For example, stale, offline and set up
            // finishes with 42 at once.
            if ((visitor == false && (isLoginStale() == false || EnvUtil.hasConnectivity(this) == false)) && setupcompleted){
                finish(42);
            }else{
                lastDialog.show();
                // True means only that the sequence was queued. It is false for the offline stale
                // case and when queuing the sequence threw.
                boolean loginSuccessful = attemptLogin(WWApplication.getUserState().getUsername(), WWApplication.getUserState().getPassword());

                final PreferencesManager preferencesManager = new PreferencesManager(this);
                // Defaults to true when nothing is stored, so the wait dialog is skipped in that
                // case.
                final boolean isGssCompleted = preferencesManager.getBoolean("gss_completed", true);
                // The wait dialog stays until the command 8 success finishes the activity with 42.
                if (loginSuccessful && isGssCompleted == false) {
                    UIUtil.showProgressDialog(this, getString(R.string.login_waiting_for_gss_data));
                    UIUtil.hideKeyboard(nameText);
                    mIsWaitingForUserProfile = true;
                }
            }
        }else{
            // Fresh form: this text labels the queued entries, and any stored login data is
            // cleared before the user types.
            loadingText = WWLogin.this.getString(R.string.loggingIn);
            progressLayout.setVisibility(View.INVISIBLE);
            UIUtil.showKeyboard(progressLayout);
            WWApplication.clearLoginInfo(this);
        }
    }

    /**
     * Progress text attached to most queued entries; attemptLogin replaces it for visitors.
     */
    protected String loadingText;

    /**
     * Shows failure dialogs. Pass showDialog as false for a silent failure that only restores the
     * form.
     */
    public void sequenceDone(boolean success){
        sequenceDone(success, true);
    }

    /**
     * Handle the end of the sequence of commands to login
     */
    public void sequenceDone(final boolean success, final boolean showDialog){
        // Checks run in order: exit request, then back press (clears login data, finishes with
        // 45), then the outcome. Nothing happens once the activity is finishing.
        if (!isFinishing()){
            if (exitAppNow){
                finish(8888);
            }else if (userHitBack){
                WWApplication.clearLoginInfo(this);
                finish(45);
            }else if (success){
                lastDialog.dismiss();
                // 42 by default, 44 for a registered user, 43 for a visitor; registered wins when
                // both hold.
                int rc = 42;
                if (WWApplication.getUserState().isRegistered()){
                    rc = 44;
                }else if (visitor){
                    rc = 43;
                }
                // The name remembered for the next fresh login comes from the user state, which
                // command 8 updated.
                if (!visitor){
                    final SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", MODE_PRIVATE);
                    SharedPreferences.Editor prefsed = prefs.edit();
                    prefsed.putString("rememberusername_name", WWApplication.getUserState().getUsername());
                    prefsed.commit();
                }

                final WWWebServices.LoginStatus loginStatus = WWWebServices.mLoginStatus;
                // A server message comes first when RBStatus is 0 with LoginStatus 1 and a
                // non-empty message, or when LockingStatus is 3; its OK ends with the chosen code.
                // Because this check precedes the registered branch, a registered user with such a
                // status ends with 44 and gets no prompt.
                if ((loginStatus != null && (loginStatus.RBStatus == 0 && loginStatus.LoginStatus == 1) && !TextUtils.isEmpty(loginStatus.Message))
                        || (loginStatus != null && loginStatus.LockingStatus == 3)) {
                    final int resultCode = rc;
                    UIUtil.alert(WWLogin.this, StringUtil.replaceNewLinesWithSpaces(WWWebServices.mLoginStatus.Message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            endLogin(resultCode);
                        }
                    });
                } else if (WWApplication.getUserState().isRegistered()) {
                    // Drop any earlier prompt so only one is on screen.
                    if (regUserDialog != null){
                        regUserDialog.dismiss();
                        regUserDialog = null;
                    }
                    alertbox = new AlertDialog.Builder(WWLogin.this);
                    WWApplication.getOmniture().loadRegistered();
                    promptRegisteredUser();
                } else {
                    // Subscribers get the fast-app-switching step before leaving with rc.
                    if (WWApplication.getUserState().isSubscriber()) {
                        WWAndyApp.fastAppSwitching(WWLogin.this, WWLogin.class.getSimpleName());
                    }
                    endLogin(rc);
                }
            }else{
                // Failure: bring the form back and hide the progress view.
                if (loginLayout != null){
                    loginLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.INVISIBLE);
                }
                // Silent failures neither count an attempt nor show a dialog.
                if (showDialog && !isFinishing()){
                    attempts++;
                    if (lastDialog.isShowing()){
                        lastDialog.dismiss();
                    }
                    // The first match wins: member number with an activation code, then repeated
                    // failures under locking status 1, then locking 2, then locking 3, else a
                    // generic failure. All of them use dlgClickListener, so OK after three
                    // failures clears login data unless the status is 2.
                    if (EnvUtil.hasConnectivity(WWLogin.this) && WWWebServices.mLoginStatus != null){
                        // a member number entered together with an activation code
                        if (nameText != null && passText != null
                            && nameText.getText().toString().matches("^[mM]\\d{7,12}$")
                            && passText.getText().toString().matches("^\\d{8,9}$")) {

                            // Reached, for example, for name M1234567 (m or M then 7 to 12 digits)
                            // with password 12345678 (8 or 9 digits). The message view is looked
                            // up after show, when the dialog's views exist, and then linkified.
                            Dialog dialog = this.builder.setMessage(Html.fromHtml(getString(R.string.activation_dialog_message, Host.WWW.getUrl()))).setPositiveButton(R.string.ok, dlgClickListener).create();
                            dialog.show();
                            TextView message = (TextView) dialog.findViewById(android.R.id.message);

                            Linkify.addLinks(message, Linkify.WEB_URLS);
                            message.setMovementMethod(LinkMovementMethod.getInstance());

                        } else if (attempts >= 3 && WWWebServices.mLoginStatus.LockingStatus == 1){
                            // For example, attempts reaching 10 or more through an offline or
                            // exception path shows the network message; 3 to 9 show the
                            // last-attempt warning.
                            if (attempts >= 10){
                                this.builder.setMessage(getString(R.string.networkErrorMessage)).setPositiveButton(getString(R.string.ok), dlgClickListener).setTitle(getString(R.string.networkError));
                                this.builder.show();
                            }else{
                                this.builder.setMessage(getString(R.string.loginFailedLast)).setPositiveButton(getString(R.string.ok), dlgClickListener).setTitle(getString(R.string.loginFailedLastTitle));
                                this.builder.show();
                            }
                        }else if(WWWebServices.mLoginStatus.LockingStatus == 2){
                            this.builder.setMessage(getString(R.string.AccountLockoutWarningStatus)).setPositiveButton(getString(R.string.ok), dlgClickListener ).setTitle(getString(R.string.AccountLockoutWarningTitle));
                            this.builder.show();
                        }else if(WWWebServices.mLoginStatus.LockingStatus == 3){
                            this.builder.setMessage(getString(R.string.AccountLockoutStatus)).setPositiveButton(getString(R.string.ok), dlgClickListener).setTitle(getString(R.string.AccountLockoutTitle));
                            this.builder.show();
                        }else{
                            this.builder.setMessage(getString(R.string.loginFailed)).setPositiveButton(getString(R.string.ok), dlgClickListener).setTitle(getString(R.string.loginFailedTitle));
                            this.builder.show();
                        }
                    }else{
                        // Offline or with no login status: attempts is forced to 3, and this OK
                        // clears login data and leaves with 43.
                        attempts = 3;
                        AlertDialog.Builder b = noNetworkDialog(this, false);
                        b.setNegativeButton(this.getString(R.string.ok), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                WWApplication.clearLoginInfo(WWLogin.this);
                                endLogin(43);
                            }
                        });
                        b.show();
                    }
                }
            }
        }
    }
    /**
     * Go to the landing page unless started from the splash screen, then finish with the given result.
     */
    public void endLogin(int rc){
        // A login opened from the splash screen does not start the landing activity; it only sets
        // rc for its caller.
        if (!splashed){
            Intent intent = new Intent(this, WWApplication.getLandingActivity(this));
            startActivity(intent);
            overridePendingTransition(R.anim.screenrightfadein, R.anim.screenrightfadeout);
        }
        finish(rc);
    }

    /**
     * Sets the activity result before finishing. Plain finish() calls elsewhere leave the result
     * as it was last set.
     */
    public void finish(int rc){
        setResult(rc);
        super.finish();
    }
    /**
     * Stale when no stale date is stored or when more than LOGIN_COOKIE_MILLIS have passed since
     * it. If that limit were 1000 ms, a date 1001 ms ago would be stale and one exactly 1000 ms
     * ago would not.
     */
    public static boolean isLoginStale(){

        long tmpTime = 0;
        if (WWApplication.getUserState().getLoginStaleDate() != null){
            tmpTime = System.currentTimeMillis() - WWApplication.getUserState().getLoginStaleDate().longValue();
        }
        return (WWApplication.getUserState().getLoginStaleDate() == null || tmpTime > WWWebServices.LOGIN_COOKIE_MILLIS);

    }
    /**
     * Error when connection is not possible.
     */
    public AlertDialog.Builder noNetworkDialog(Context context, boolean offlineButton){
        // Dismiss the progress dialog so the error is not shown beneath it.
        if (lastDialog != null && lastDialog.isShowing()){
            lastDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(WWLogin.this);
        builder.setTitle(context.getString(R.string.networkError));
        builder.setMessage(context.getString(R.string.networkErrorMessage));
        // Only with offlineButton is an OK button added here; callers passing false add their own.
        if (offlineButton){
            builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {sequenceDone(false, false);}
            });
        }
        return builder;
    }

    /**
     * Queues the web service calls that log the user in and load the initial data.
     */
    public boolean attemptLogin(String user, String pass){
        // Swap the form for the progress view when the views are bound.
        if (loginLayout != null){
            UIUtil.hideKeyboard(loginLayout);
            loginLayout.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        }
        boolean result = false;
        // A new attempt clears any earlier back press, so only a press during this chain stops it.
        userHitBack = false;
        try{
            List<RefreshEntry> todos = new ArrayList<RefreshEntry>();
            if (visitor){
                loadingText = getString(R.string.visitorLoggingInDialog);
            }
            // Command 7 heads every list and is fatal on error; TaskHandler treats its error codes
            // 1 and 2 as the upgrade and disabled-version cases.
            todos.add(new RefreshEntry(7, null, loadingText, true));
            if (!visitor){
                // The login command is skipped for the same user within the fresh window. Command
                // 8 then runs with no new credentials, and le stays null, so the stored username
                // and password are kept.
                if (user.equals(WWApplication.getUserState().getUsername()) && isLoginStale() == false){
                    Log.d("LOGIN","login is NOT stale");
                }else{
                    Log.d("LOGIN","login is stale");
                    // Stale and offline: nothing is queued, and false is returned before result is
                    // set.
                    if (!EnvUtil.hasConnectivity(this)){
                        attempts = 10;

                        AlertDialog.Builder b = noNetworkDialog(this, false);
                        b.setNegativeButton(this.getString(R.string.ok), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {sequenceDone(false, false);}
                        });
                        b.show();
                        return false;
                    }
                    LoginEntry params = new LoginEntry();
                    params.Username = user;
                    params.Password = pass;
                    todos.add(new RefreshEntry(1, params, loadingText, true));
                }
            }else{
                WWApplication.getUserState().setUserType("Visitor");
            }
            // result becomes true once the list is built, before doTasks runs, and is reset to
            // false if doTasks throws.
            result = true;
            // For members the chain after 7 (and 1 when queued) is 8, 59, 61, 37, 60, 14, 15, 16.
            // A visitor's list holds only 7, so that single reply ends the chain.
            if (!visitor){
                todos.add(new RefreshEntry(8, null, loadingText, true));
                todos.add(new RefreshEntry(59, null, "..."));
                todos.add(new RefreshEntry(61, null, "..."));
                // IdEntry is an inner class, so it is built from the web-service instance; the
                // same object serves commands 37 and 60.
                WWWebServices.IdEntry uparams = WWApplication.getInstanceWS().new IdEntry();
                uparams.username = user;
                todos.add(new RefreshEntry(37, uparams, loadingText, false));

                todos.add(new RefreshEntry(60, uparams, loadingText, false));

                // Today's date in the device's default time zone, shared by commands 14 and 15.
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                String displayDateText = "" + df1.format(new Date());
                DateEntry paramsd = new DateEntry();
                paramsd.Date = displayDateText;
                paramsd.Referrer = "PMTrackerFoodDetailsController";
                todos.add(new RefreshEntry(14, paramsd, getString(R.string.updatingPointsPlus)));
                todos.add(new RefreshEntry(15, paramsd, getString(R.string.updatingPointsPlus)));
                todos.add(new RefreshEntry(16, null, ""));
            }

            if (!visitor && isLoginStale()) {
                // submit DeviceInfo when this isn't a visitor and the login is stale
                DataUpdateService.submit(new UploadDeviceInfoCommand());
            }
            // Only the first entry is started here; TaskHandler chains the rest.
            doTasks(todos);
        } catch(Exception ex){
            // Any exception while building or starting the chain returns false and reports a
            // counted failure. attempts set to 10 here becomes 11 after sequenceDone increments
            // it.
            Log.e("WWLogin", "attemptLogin", ex);
            result = false;
            attempts = 10;
            sequenceDone(false);
        }
        return result;
    }

    /**
     * Starts cmds[0] on the application thread pool with a new TaskHandler bound to this list, and
     * resets current to 0. The list is never empty because attemptLogin always adds command 7
     * first. Offline, nothing is queued and a counted failure follows.
     */
    private void doTasks(List<RefreshEntry> cmds){
        if (!EnvUtil.hasConnectivity(WWLogin.this)){
            attempts = 10;
            sequenceDone(false);
        }else{
            RefreshEntry first = cmds.get(0);
            WWCommandResult wrkCommandResult = new WWCommandResult();
            wrkCommandResult.setDone(false);
            WWCommand wrkCommand = new WWCommand(first.id, wrkCommandResult);
            handler = new TaskHandler(this, cmds);
            wrkCommand.setHandler(handler);
            wrkCommand.setParams(first.entry);
            currentTaskId = WWApplication.getThreadPool().execute(new WebServiceRequest(null, wrkCommand));
            current = 0;
            // The dialog is shown only while the activity is active; onPause dismisses it.
            if (isActive()){
                lastDialog.setMessage(first.dialogMessage);
                lastDialog.show();
            }
        }
    }

    /**
     * Dismisses the progress dialog but does not stop the chain; TaskHandler keeps setting its
     * message.
     */
    @Override
    public void onPause(){
        super.onPause();
        UIUtil.hideKeyboard(login);
        if (lastDialog != null && lastDialog.isShowing()){
            lastDialog.dismiss();
        }
    }
    /**
     * Does not call super, so nothing finishes here; the flag takes effect at the next command
     * reply or in sequenceDone.
     */
    @Override
    public void onBackPressed(){
        userHitBack = true;
    }

    /**
     * Cancelling the progress dialog counts as a back press.
     */
    @Override
    public void progressDialogCancelled() {
        userHitBack = true;
    }

    /**
     * Handles events as each webservice is called in sequence takes the entry data from one call and
     * submits it to the next call in the sequence of calls to make in order to log the user in
     */
    protected class TaskHandler extends Handler{
        /**
         * The list built by attemptLogin, read at index current, which the activity also resets.
         */
        private final List<RefreshEntry> cmds;
        private final Context ctx;
        /**
         * Set from command 1's parameters on success and read by command 8; it stays null when
         * login was skipped.
         */
        private LoginEntry le;
        /**
         * Starts true; command 8 clears it for visitors and registered users, which makes the
         * advance loop step over entries with id 18 or 53.
         */
        boolean subscriberOrETools = true;

        public TaskHandler(Context ctx, List<RefreshEntry> cmds){
            super();
            this.cmds = cmds;
            this.ctx = ctx;
        }
        @Override
        public void handleMessage(Message msg) {
            int tasknum = msg.getData().getInt("command");
            // Replies from any request other than the one last queued are ignored.
            if (tasknum == currentTaskId){
                RefreshEntry entry = cmds.get(current);
                // A back press stops the chain before the reply is examined.
                if (userHitBack){
                    lastDialog.cancel();
                    sequenceDone(false);
                    return;
                }
                // Errors on non-fatal entries fall through to the success path, and the chain
                // continues.
                if (msg.getData().getInt("errorCode") != 0 && entry.fatal){
                    Log.d("LOGIN", "error on ws call id="+ entry.id +", error: " + msg.getData().getString("errorMsg"));
                    switch (entry.id){
                        case 1:
                            // A login error while offline shows the network dialog with a
                            // silent-failure OK; online, it becomes a counted failure with the
                            // usual dialogs.
                            if (!EnvUtil.hasConnectivity(ctx)){
                                attempts = 10;
                                builder.setTitle(ctx.getString(R.string.networkError));
                                builder.setMessage(ctx.getString(R.string.networkErrorMessage));
                                builder.setNegativeButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        sequenceDone(false, false);
                                    }
                                });
                                if (!isFinishing()){
                                    builder.show();
                                }
                            }else{
                                sequenceDone(false);
                            }
                            break;
                        case 7:
                            // Error code 2 shows the disabled dialog set up in onCreate. Code 1
                            // retitles the same builder for an upgrade, using the server text or a
                            // default when that text is empty.
                            if (msg.getData().getInt("errorCode") == 2){
                                lastDialog.dismiss();
                                builderVersion.show();
                            }else if (msg.getData().getInt("errorCode") == 1){
                                lastDialog.dismiss();
                                String wsMessage = msg.getData().getString("errorMsg");
                                if (wsMessage.length() == 0){
                                    wsMessage = ctx.getString(R.string.upgradeDialogText);
                                }
                                builderVersion.setTitle("WW Mobile Upgrade");
                                builderVersion.setMessage(wsMessage);
                                if (!isFinishing()){
                                    builderVersion.show();
                                }
                            }else{
                                sequenceDone(false);
                            }
                            break;
                        case 8:
                            // When the server sent user info text, its OK sets userHitBack, so
                            // sequenceDone clears login data and finishes with 45.
                            if (WWWebServices.userInfoMessage != null && WWWebServices.userInfoMessage.length() > 0){
                                builder.setMessage(WWWebServices.userInfoMessage);
                                builder.setNegativeButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {userHitBack = true; sequenceDone(false, false);}
                                });
                                if (!isFinishing()){
                                    builder.show();
                                }
                            }else{
                                sequenceDone(false);
                            }
                            break;
                        // Any other fatal error becomes a counted failure.
                        default:
                            sequenceDone(false);
                            break;
                    }
                }else{
                    // Any exception below also ends the chain as a counted failure with attempts
                    // set to 10.
                    try{
                        switch (entry.id){
                            case 1:
                                Log.d("LOGIN","TaskHandler login success");
                                // entry.entry is the LoginEntry built in attemptLogin, so le holds
                                // the credentials that were typed.
                                le = (LoginEntry)entry.entry;
                                break;
                            case 8:
                                Log.d("LOGIN","TaskHandler UserInfoService success");
                                if (le != null){
                                    // Credentials reach the user state only after both login and
                                    // user info have succeeded.
                                    WWApplication.getUserState().setUsername(le.Username);
                                    WWApplication.getUserState().setPassword(le.Password);
                                }
                                // identify etools or non-subscriber as we defer some calls on load if this is set to false;
                                if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()){subscriberOrETools = false;}

                                // For a known member, push alias, push opt-in, reminders and the
                                // gss_completed flag are set up here.
                                final WWMemberUser user = WWApplication.getMemberUser();
                                if (user != null) {
                                    final String alias = user.getAlias();
                                    PushManager.shared().getPreferences().setAlias(alias);

                                    if (user.isPushEligible()) {
                                        // work fetches the app version and push preferences and
                                        // enables push only for a user who is both opted in and
                                        // push-enabled; done logs any failure.
                                        new BackgroundTask() {
                                            @Override
                                            public void work() throws Exception {
                                                WWWebServices.getAppVersion();

                                                PushPreference optPref = PushPreference.find(new PushServiceCall(WWLogin.this).getPreferences(), "alert_optedin");
                                                if (optPref != null) {
                                                    user.setPushOptedIn(optPref.isEnabled());

                                                    // Call #enablePush() when push is enabled.
                                                    // #disablePush() is not called even when push is disabled.
                                                    if (user.isPushOptedIn() && user.isPushEnabled()) {
                                                        PushManager.enablePush();
                                                        new PushServiceCall(WWLogin.this).enablePush();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void done() {
                                                if (this.failed()) {
                                                    LogIt.e(this, this.getException());
                                                }
                                            }
                                        };
                                    }

                                    // Set a schedule of a reminder
                                    ReminderService.start(WWLogin.this);

                                    // Identify a member user whether upgrading or not
                                    final PreferencesManager preferences = new PreferencesManager(WWLogin.this);
                                    // gss_completed is false only when the orientation status
                                    // equals new_2013; a null status counts as completed.
                                    preferences.putBoolean("gss_completed", !"new_2013".equals(user.getOrientationStatus()));
                                }

                                // A returning user waiting for the profile finishes with 42 here,
                                // before the remaining entries complete.
                                if (mIsWaitingForUserProfile){
                                    finish(42);
                                }
                                break;
                            case 37:
                                // Calls getUserProfile directly in the handler and takes the sid
                                // element as the user id, but only when no id is set yet (0). A
                                // parse failure is logged and the chain goes on.
                                String userinfo = WWWebServices.getUserProfile(WWApplication.getUserState().getUsername());
                                if (userinfo != null && WWApplication.getUserState().getUserID() == 0){
                                    try{
                                        long uid = Utils.getXMLElementLongValue(userinfo, "sid");
                                        // The cast keeps the low 32 bits, so an sid above
                                        // Integer.MAX_VALUE would wrap.
                                        WWApplication.getUserState().setUserID((int)uid);
                                    }catch(Exception ex){
                                        LogIt.e(this, "parsing userid", ex);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Reaching the last index ends with success; for example, a visitor's
                        // one-entry list ends right after command 7.
                        if (current == cmds.size()-1){
                            sequenceDone(true);
                        } else if (WWApplication.getInstanceWS() == null || !EnvUtil.hasConnectivity(WWLogin.this)){
                            attempts = 10;
                            sequenceDone(false);
                        }else{
                            // Advances at least one entry. When subscriberOrETools is false, ids
                            // 18 and 53 are stepped over, but never past the last index, so the
                            // last entry is queued whatever its id.
                            do{
                                current++;
                                entry = cmds.get(current);
                            }while(!subscriberOrETools && (entry.id == 18 || entry.id == 53) && current < cmds.size()-1);
                            WWCommandResult wrkCommandResult = new WWCommandResult();
                            wrkCommandResult.setDone(false);
                            WWCommand command = new WWCommand(entry.id, wrkCommandResult);
                            command.setParams(entry.entry);
                            // Non-null parameters get this class's simple name as Referrer before
                            // the command is sent.
                            final ItemEntry item = (ItemEntry)command.getParams();
                            if (item != null){item.Referrer = WWLogin.class.getSimpleName();}

                            command.setHandler(handler);
                            Log.d("LOGIN","Making WS request id=" + WWWebServices.WebServiceRequests.getNameFromValue(entry.id));
                            // Later commands go through WWThreadPoolExecutor.getInstance() and
                            // carry their id as a name; the returned id replaces currentTaskId, so
                            // only this reply will match.
                            currentTaskId = WWThreadPoolExecutor.getInstance().execute(new WebServiceRequest(String.valueOf(entry.id), command));

                            lastDialog.setMessage(entry.dialogMessage);
                        }
                    }catch(Exception ex){
                        LogIt.e(this, "loginHandler", ex);
                        attempts = 10;
                        sequenceDone(false);
                    }
                }
            }
            // The base handler sees every message, whether or not it matched.
            super.handleMessage(msg);
        }
    }

    /**
     * A stored registeredHome skips the prompt and opens featured recipes at gallery position 0.
     * Otherwise a prompt offers recipes or learn more, and both buttons store registeredHome so
     * later logins skip the prompt.
     */
    private void promptRegisteredUser(){
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + ".preferences", MODE_PRIVATE);
        String landing = prefs.getString("registeredHome", "");
        if (landing.length() != 0){
            Intent intent = new Intent(this, WWFeaturedRecipes.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(this.getPackageName() + ".galleryPosition", "0");
            startActivity(intent);
        }else{
            // A back key press marks the app as finishing and consumes the key. Any other key
            // event, including the back key's release, also finishes but is not consumed.
            alertbox.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result = false;

                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                        dialog.dismiss();

                        // Set application into finishing mode
                        WWApplication.getAppState().setFinishing(true);
                        finish();

                        result = true;
                    } else {
                        // Any other key event finishes the activity
                        finish();
                    }

                    return result;
                }
            });
            alertbox.setMessage(getString(R.string.registeredUserLoginText));
            // Stores the home choice, opens featured recipes and finishes without setting a new
            // result.
            alertbox.setPositiveButton(getString(R.string.seeRecipes), new DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface arg0, int arg1) {
                    SharedPreferences.Editor prefsed2 = prefs.edit();
                    prefsed2.putString("registeredHome", "WWFeaturedRecipes");
                    prefsed2.commit();
                    Intent intent = new Intent(WWLogin.this, WWFeaturedRecipes.class);
                    intent.putExtra(WWLogin.this.getPackageName() + ".galleryPosition", "0");
                    startActivity(intent);
                    finish();
                }
            });
            // endLogin(44) runs first and sets the result. Then US locales open AboutWWURL through
            // the base listener, and other locales open WWAboutWW.
            alertbox.setNegativeButton(getString(R.string.learnMore), new OpenInBrowserListener(getString(R.string.AboutWWURL)) {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    final SharedPreferences.Editor prefsed2 = prefs.edit();
                    prefsed2.putString("registeredHome", "WWFeaturedRecipes");
                    prefsed2.commit();

                    endLogin(44);
                    if (LocaleUtil.isUS(WWLogin.this)) {
                        super.onClick(dialog, which);
                    } else {
                        startActivity(new Intent(WWLogin.this, WWAboutWW.class));
                    }
                }
            });
            regUserDialog = alertbox.create();
            regUserDialog.show();
        }
    }

    /**
     * Catches the back key press before other handling: unless it was cancelled, sets 8888, brings
     * featured recipes to the front and finishes. The key is consumed either way, and other keys
     * pass through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    if (!event.isCanceled()){
                        setResult(8888);
                        Intent intent = new Intent(this,WWFeaturedRecipes.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Passes an exit along: a child returning 8888, or the app-wide finishing flag, makes this
     * activity finish with 8888 too.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
       super.onActivityResult(reqCode, resCode, data);
       if (resCode == 8888 || WWApplication.getAppState().isFinishing()){
            setResult(8888);
            finish();
        }
    }
    // skip search
    @Override
    public boolean onSearchRequested(){
        return false;
    }

    /**
     * Ad site id for this screen, read from resources.
     */
    @Override
    protected String getSiteId() {
        return getString(R.string.LoginAdmarvel);
    }

}
