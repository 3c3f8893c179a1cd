/*
 * Shows the app help as a swipeable gallery. Each value of the apphelp integer array becomes one
 * page, built as a WWAndyAppHelpPanel fragment, and a circle indicator follows the current page.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.belvarex.mobile.fragment.WWAndyAppHelpPanel;
import com.belvarex.mobile.nlnl.R;

public class WWAndyAppHelp extends WWActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.mainhelp);
        
        final ViewPager gallery = (ViewPager) findViewById(R.id.galleryhelp);        
        gallery.setAdapter(new HelpGalleryAdapter(this));
        
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.gallery_indicator);
        indicator.setViewPager(gallery);
	}
	
    public class HelpGalleryAdapter extends FragmentPagerAdapter {

        /**
         * Being an inner class, the adapter reads this from the enclosing activity's resources
         * when it is built. The array length is the page count, so an empty array gives a gallery
         * with no pages.
         */
        private final int[] PANELS = getResources().getIntArray(R.array.apphelp);

        private final Context context;
    		
    	public HelpGalleryAdapter(FragmentActivity activity) {
    	    super(activity.getSupportFragmentManager());
    		context = activity;
    	}

	    @Override
	    public int getCount() {
	        return PANELS.length;
	    }

	    @Override
	    public Fragment getItem(int position) {
	        Bundle bundle = new Bundle();
	        // The panel fragment finds its layout value under this key. Position runs from 0 to
	        // PANELS.length-1, as bounded by getCount; for example, position 2 passes the third
	        // array value.
	        bundle.putInt("help_layout_key", PANELS[position]);
	        return Fragment.instantiate(context, WWAndyAppHelpPanel.class.getName(), bundle);
	    }
    }
}
