package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.dratanex.util.StringUtil;
import com.belvarex.mobile.model.legacy.WWLocation;
import com.belvarex.mobile.nlnl.R;

public class MFAnnouncements extends WWActivity {

	/**
	 * Decodes twice. The first pass turns escaped entities such as "&lt;b&gt;" into the literal
	 * "<b>". The second pass then parses that as markup.
	 */
	public CharSequence replaceEscape(String inStr) {
		return Html.fromHtml(Html.fromHtml(inStr).toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mfannouncements);

		Intent intent = getIntent();
		String index = intent.getStringExtra("index");

		// The "location" extra must be present, since its fields are read without a null check.
		WWLocation location = (WWLocation) intent.getSerializableExtra("location");
		setViewText(R.id.indextext, index);
		setViewText(R.id.titletext, location.getName());
		setViewText(R.id.drivingtext, replaceEscape(location.getDrivingDirection()));
		setViewText(R.id.franchisetext, replaceEscape(location.getFranchiseAnnouncement()));
		setViewText(R.id.locationtext, replaceEscape(location.getLocationAnnouncement()));
		setViewText(R.id.gcmstext, replaceEscape(location.getGcmsAnnouncement()));
	}

	/**
	 * Overrides setViewText to hide TextViews when there is no text to display.
	 */
	@Override
	public void setViewText(int id, CharSequence text) {
		// Visibility is updated before the text on every call, based on whether the text is empty.
		setHidden(id, StringUtil.isEmpty(text.toString()));
		super.setViewText(id, text);
	}
}
