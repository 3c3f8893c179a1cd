/*
 * Base fragment that records a crash-reporting breadcrumb for each lifecycle callback and reports
 * a page view to analytics on every resume. Every override calls super first, then leaves a
 * breadcrumb named after the concrete subclass, so logs show which screen passed through which
 * state. Breadcrumbs are left only when LocaleUtil.hasCrittercism allows it for the application.
 */
package com.belvarex.mobile.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.util.LocaleUtil;

public abstract class WWFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onCreate");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onViewCreated");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onActivityCreated");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onStart");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onResume");
		}
		// Page tracking runs on every resume regardless of the breadcrumb check, using
		// getOmnitureKey as the page name.
		WWApplication.getOmniture().trackPageName(getOmnitureKey());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onSaveInstanceState");
			// The bundle contents are logged too, but only when the bundle holds at least one
			// entry, so an empty save adds no extra breadcrumb.
			if (outState != null && !outState.isEmpty()) {
				Crittercism.leaveBreadcrumb(outState.toString());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			// The orientation is appended as its raw Configuration integer, for example
			// "ProfilePanelFragment.onConfigurationChanged (2)".
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onConfigurationChanged" + " (" + newConfig.orientation + ")");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onPause");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onStop");
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onLowMemory");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onDestroyView");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.leaveBreadcrumb(getClass().getSimpleName() + ".onDestroy");
		}
	}

	/**
	 * Page name used for analytics on resume; it defaults to the subclass's simple name, so a
	 * subclass overrides it only to report a different name.
	 */
	public String getOmnitureKey() {
		return getClass().getSimpleName();
	}

	/**
	 * Sets the text of the TextView with the given id under root; a null value shows as empty text.
	 */
	protected void setViewText(View root, int id, CharSequence value) {
		((TextView) root.findViewById(id)).setText(value == null ? "" : value);

	}
}
