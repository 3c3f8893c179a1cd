/*
 * Binds the login screen's views to the WWLogin fields by resource id, and makes both text fields
 * re-check the login button after every edit. inject looks up each view through the Finder, casts
 * it and stores it on the target. reset clears the same seven fields to null.
 */
package com.belvarex.mobile.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belvarex.mobile.nlnl.R;

/**
 * ButterKnife finds this class by name to serve WWLogin and its subclasses, so the field names
 * used here must stay in step with the fields on WWLogin.
 */
public class WWLogin$$ViewInjector<T extends WWLogin> implements ButterKnife.Injector<T> {
    /**
     * Each lookup goes through findRequiredView, so a layout missing any of these ids fails here
     * instead of leaving a field null. The string argument names the binding for the Finder's
     * error message.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.login_button, "field 'login'");
        target.login = (Button) finder.castView(view, R.id.login_button, "field 'login'");
        view = finder.findRequiredView(source, R.id.editusername, "field 'nameText' and method 'enableLoginButton'");
        target.nameText = (EditText) finder.castView(view, R.id.editusername, "field 'nameText'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
                target.enableLoginButton();
            }
        });
        view = finder.findRequiredView(source, R.id.editpassword, "field 'passText' and method 'enableLoginButton'");
        target.passText = (EditText) finder.castView(view, R.id.editpassword, "field 'passText'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
                target.enableLoginButton();
            }
        });
        view = finder.findRequiredView(source, R.id.login_layout, "field 'loginLayout'");
        target.loginLayout = (LinearLayout) finder.castView(view, R.id.login_layout, "field 'loginLayout'");
        view = finder.findRequiredView(source, R.id.progressLayout, "field 'progressLayout'");
        target.progressLayout = (FrameLayout) finder.castView(view, R.id.progressLayout, "field 'progressLayout'");
        view = finder.findRequiredView(source, R.id.login_register, "field 'registerLink'");
        target.registerLink = (TextView) finder.castView(view, R.id.login_register, "field 'registerLink'");
        view = finder.findRequiredView(source, R.id.login_forgot_password, "field 'forgotPasswordLink'");
        target.forgotPasswordLink = (TextView) finder.castView(view, R.id.login_forgot_password, "field 'forgotPasswordLink'");
    }

    /**
     * Nulls exactly the fields that inject set. The TextWatchers added in inject stay attached to
     * their views.
     */
    @Override public void reset(T target) {
        target.login = null;
        target.nameText = null;
        target.passText = null;
        target.loginLayout = null;
        target.progressLayout = null;
        target.registerLink = null;
        target.forgotPasswordLink = null;
    }
}
