/*
 * Shows a location's index and name above a list of the distinct, non-empty leader names of its
 * meetings, read from the serialized location in the launching intent.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.dratanex.util.StringUtil;
import com.belvarex.mobile.model.legacy.WWLocation;
import com.belvarex.mobile.model.legacy.WWMeeting;
import com.belvarex.mobile.nlnl.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class MFLeaders extends WWListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mfleaders);

		Intent intent = getIntent();
		String index = intent.getStringExtra("index");

		WWLocation location = (WWLocation) intent.getSerializableExtra("location");
		setViewText(R.id.indextext, index);
		setViewText(R.id.titletext, location.getName());

		// LinkedHashSet drops repeated names while keeping the order in which each name first
		// appears; meetings with an empty display leader name are skipped.
		Set<String> leaderNames = new LinkedHashSet<String>(location.getMmeetings().size());
		for (WWMeeting meeting : location.getMmeetings()) {
			if (!StringUtil.isEmpty(meeting.getDisplayLeaderName())) {
				leaderNames.add(meeting.getDisplayLeaderName());
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.mf_info_row, new ArrayList<String>(leaderNames));
		setListAdapter(adapter);
	}
}
