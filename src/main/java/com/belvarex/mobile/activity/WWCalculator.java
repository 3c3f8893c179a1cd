/*
 * Runs a food and activity calculator as pages of a ViewPager, whose fragments are built once in
 * onCreate and handed out by the pager adapter. The radio group and the pager stay in step:
 * clicking a radio button moves the pager, and swiping checks the matching button. The activity
 * page and the radio group exist only for a member user who is not a visitor and has manual
 * activity tracking enabled; otherwise the adapter reports a single page. A pending UPC held in
 * app state is consumed once and passed to the food page.
 */
package com.belvarex.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.fragment.CalculatorActivityFragment;
import com.belvarex.mobile.fragment.CalculatorCalcFragment;
import com.belvarex.mobile.fragment.CalculatorFragment;
import com.belvarex.mobile.nlnl.R;

public class WWCalculator extends WWActivity {
	public static enum CalculatorTab {
		FOOD(0), ACTIVITY(1);

		private final int position;

		CalculatorTab(int position) {
			this.position = position;
		}

		/**
		 * Maps a pager index back to a tab; any index other than 0 or 1 throws
		 * EnumConstantNotPresentException instead of returning null.
		 */
		public static CalculatorTab fromPosition(int i) {
			switch (i) {
			case 0:
				return FOOD;
			case 1:
				return ACTIVITY;
			default:
				throw new EnumConstantNotPresentException(CalculatorTab.class, String.valueOf(i));
			}
		}
	}

	protected CalculatorCalcFragment foodFragment;
	protected CalculatorActivityFragment activityFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator);
		String upc = WWApplication.getAppState().getUpc();
		// Clearing the UPC right after reading it keeps a later calculator start from reusing the
		// same code.
		WWApplication.getAppState().setUpc(null);
		String name = getIntent().getStringExtra("foodName");
		foodFragment = CalculatorCalcFragment.newInstance(name, upc);
		activityFragment = CalculatorActivityFragment.newInstance(name);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		CalculatorPagerAdapter pagerAdapter = new CalculatorPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangedListener());
		setClickListener(R.id.quickactivity, new SelectActivityAction());
		setClickListener(R.id.quickfood, new SelectFoodAction());
		// Enum constants deserialize to the same instance, so == works here. performClick runs
		// SelectActivityAction and moves the pager to page 1; for food, page 0 is already current,
		// so only the radio button is checked.
		if (getIntent().getSerializableExtra("tab") == CalculatorTab.ACTIVITY) {
			findViewById(R.id.quickactivity).performClick();
		} else {
			((RadioGroup) findViewById(R.id.typeRadio)).check(R.id.quickfood);
		}

		// Same condition as getCount, so the radio group is hidden exactly when the pager has one
		// page.
		if (WWApplication.getMemberUser() == null ||
						WWApplication.getUserState().isVisitor() ||
						WWApplication.getMemberUser().getIsManualActivityTrackingDisabled()) {
			setHidden(R.id.typeRadio, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menus) {
		getMenuInflater().inflate(R.menu.calculator, menus);
		return super.onCreateOptionsMenu(menus);
	}

	@Override
	protected boolean hasSearchDrawer() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clearAll) {
			foodFragment.clearAll();
			// The activity fragment is cleared only when its page exists, which the visible radio
			// group signals.
			if (findViewById(R.id.typeRadio).getVisibility() == View.VISIBLE) {
				activityFragment.clearAll();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PageChangedListener implements ViewPager.OnPageChangeListener {

		/**
		 * For example, swiping to position 1 checks quickactivity.
		 */
		public void onPageSelected(int position) {
			((RadioGroup) findViewById(R.id.typeRadio)).check(position == CalculatorTab.FOOD.position
					? R.id.quickfood
					: R.id.quickactivity);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	private class SelectFoodAction implements View.OnClickListener {

		public void onClick(View v) {
			((ViewPager) findViewById(R.id.viewpager))
				.setCurrentItem(CalculatorTab.FOOD.position);
		}
	}

	private class SelectActivityAction implements View.OnClickListener {

		public void onClick(View v) {
			((ViewPager) findViewById(R.id.viewpager))
				.setCurrentItem(CalculatorTab.ACTIVITY.position);
		}
	}

	private class CalculatorPagerAdapter extends FragmentPagerAdapter {

		public CalculatorPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if ((WWApplication.getMemberUser() == null) ||
							(WWApplication.getUserState().isVisitor()) ||
							(WWApplication.getMemberUser().getIsManualActivityTrackingDisabled())) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses a fragment the FragmentManager already holds instead of
			// calling getItem, so the fields are repointed at the instances really shown;
			// otherwise clearAll could act on fragments that are not displayed.
			Object item = super.instantiateItem(container, position);
			if (position == CalculatorTab.FOOD.position) {
				foodFragment = (CalculatorCalcFragment) item;
			} else if (position == CalculatorTab.ACTIVITY.position) {
				activityFragment = (CalculatorActivityFragment) item;
			}
			return item;
		}

		@Override
		public Fragment getItem(int position) {
			CalculatorFragment fragment;
			// fromPosition throws for unknown positions, so the default branch is never reached.
			switch (CalculatorTab.fromPosition(position)) {
			case FOOD:
				fragment = foodFragment;
				break;
			case ACTIVITY:
				fragment = activityFragment;
				break;
			default:
				fragment = null;
				break;
			}
			return fragment;
		}

	}
}
