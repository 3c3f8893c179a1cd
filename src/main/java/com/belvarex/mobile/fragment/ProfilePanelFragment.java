/*
 * Shows the signed-in user's profile photo and three daily check icons, refreshed on every resume.
 * onCreateView binds the photo and icon views once, and onResume then fetches the profile image
 * URL, today's tracker day and the stored checks, setting each icon to VISIBLE or INVISIBLE from
 * that data.
 */
package com.belvarex.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratanex.util.StringUtil;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWHealthyChecks;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.model.TrackerDay;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;

public class ProfilePanelFragment extends WWFragment {
	private ImageView userPhoto;
	private View foodIconCheck;
	private View activityIconCheck;
	private View waterIconCheck;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profilepanel, container, false);
		this.userPhoto = (ImageView) view.findViewById(R.id.user_photo);
		this.foodIconCheck = view.findViewById(R.id.food_icon_check);
		this.activityIconCheck = view.findViewById(R.id.activity_icon_check);
		this.waterIconCheck = view.findViewById(R.id.water_icon_check);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The profile is fetched for the current username and only its image element is read; an
		// empty URL leaves the photo as it was.
		String imageUrl = Utils.getXMLElementValue(WWWebServices.getUserProfile(WWApplication.getUserState().getUsername()), "image");
		if (!StringUtil.isEmpty(imageUrl)) {
			WWApplication.getImageManager().displayImage(imageUrl, this.userPhoto);
		}
		TrackerDay day = WWWebServices.getTodayTrackerDay();
		// With no tracker day for today, the food and activity icons keep whatever visibility they
		// had before.
		if (day != null) {
			if (day.FoodItems.FoodItemEntry != null && !day.FoodItems.FoodItemEntry.isEmpty()) {
				this.foodIconCheck.setVisibility(View.VISIBLE);
			} else {
				this.foodIconCheck.setVisibility(View.INVISIBLE);
			}

			if (day.ActivityItems.ActivityEntry != null && !day.ActivityItems.ActivityEntry.isEmpty()) {
				this.activityIconCheck.setVisibility(View.VISIBLE);
			} else {
				this.activityIconCheck.setVisibility(View.INVISIBLE);
			}
		}

		// loadChecks fills this array, and the water icon is shown when any entry is positive: for
		// example {0,0,0,0,-1,-1,0,0,2,0} shows it at the ninth entry, and the loop stops there.
		int[] chks = {0, 0, 0, 0, -1, -1, 0, 0, 0, 0};
		WWHealthyChecks.loadChecks(chks);
		this.waterIconCheck.setVisibility(View.INVISIBLE);
		for (int check : chks) {
			if (check > 0) {
				this.waterIconCheck.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
