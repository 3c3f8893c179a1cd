/*
 * Shows success stories as swipeable pages in a `ViewPager`, one fragment per story, all read from
 * the static `storyList` loaded from the local database. If the list is empty and the device is
 * online, `onCreate` posts a command whose `Handler` reloads the list from the database and builds
 * the pager; an error code or a still-empty list leads to a server error dialog. The read-more
 * button and each page's image open `WebBrowser` for the current story with request code 2001, and
 * `onActivityResult` moves the pager to the position the browser returns. The options menu emails
 * the current story as an HTML message built by `emailStoryStatic`. Fragments index straight into
 * the static list by their position argument, so the list must be filled before any page is
 * created.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.StringUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.legacy.WWSuccessStory;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.LocaleUtil;

import java.util.List;

public class WWSuccessStories extends WWAdMarvelActivity {

	// Successstory data display
	private static List<WWSuccessStory> storyList;

	// For holding the View Pager
	private ViewPager viewPager;

	/**
	 * Created only when the list starts empty and the device is online, which is why the handler
	 * checks it for null before dismissing.
	 */
	private ProgressDialog progressDialog;
	
	private WWCommand wrkCommand;
	
	private WWCommand storiesCommand;
	WWCommandResult storiesCommandResult;

	// Handler when processing is done
	private final Handler handler = new Handler() {

		// The progress dialog is dismissed first. A bundle whose "errorCode" is non-zero gives an
		// error dialog; a missing bundle or a zero code (`Bundle.getInt` returns 0 when the key is
		// absent) counts as success, so the list is read again from the database and the pager is
		// built only if it now holds stories.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Bundle bundle = msg.getData();
			if ((bundle != null) && (bundle.getInt("errorCode") != 0)) {
				ActivityUtil.serverErrorDialog(WWSuccessStories.this).show();
			}

			else {
				storyList = WWSuccessStory.getSuccessStories(WWApplication.getDatabase());
				if (storyList.size() > 0) {
						createPageAdapterAndIndicator();
				} else {
					// Skips the error dialog once the activity is closing.
					if (!isFinishing()) {
						ActivityUtil.serverErrorDialog(WWSuccessStories.this).show();
					}
				}
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.successstories_main);
    	
    	// Pager holding the success story pages
		viewPager = (ViewPager) findViewById(R.id.view_pager);
    	
		// Load the stories from the local database
		storyList = WWSuccessStory.getSuccessStories(WWApplication.getDatabase());
		
		// Get count of loaded data
		if (storyList.size() == 0) {
			// The stories are fetched only when the device is online; otherwise the no-internet
			// dialog is shown and the pager stays empty.
			if (EnvUtil.hasConnectivity(this)) {

				progressDialog = new WWProgressDialog(this);
				progressDialog.setMessage(getString(R.string.updatingdata));
				progressDialog.show();

				// Setup command
				storiesCommandResult = new WWCommandResult();
				storiesCommandResult.setDone(false);

				storiesCommand = new WWCommand(13,storiesCommandResult);

				storiesCommand.setHandler(handler);

				// do task, get results via handler when done
				WWWebServices.postCommand(storiesCommand);

			} else {
				AlertDialog dialog = Globals.internetUnavailableDialog(this);
				dialog.show();
			}
			
			// The page indicator shows no dots until the stories arrive and the handler builds the
			// pager.
			CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
			circlePageIndicator.setCount(0);
			
		} else {
			createPageAdapterAndIndicator();
		}
		
        // This second command is posted whenever the device is online, whether or not stories were
        // already in the database, and no handler is set on it here.
        if (EnvUtil.hasConnectivity(this)) {
	    	// Setup command
			WWCommandResult wrkCommandResult = new WWCommandResult();
			wrkCommandResult.setDone(false);
			wrkCommand = new WWCommand(12, wrkCommandResult);
			WWWebServices.postCommand(wrkCommand);
        }

        
        /**
         * Setup Readmore button
         */
        ImageView wrkImgBtn = (ImageView)findViewById(R.id.readmorebutton);
        wrkImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check internet connectivity
				if ( !EnvUtil.hasConnectivity(WWSuccessStories.this)) {
					// show alert
		        	AlertDialog.Builder builder = new AlertDialog.Builder(WWSuccessStories.this);
			        builder.setMessage(getString(R.string.noInternetContent))
			               .setPositiveButton(getString(R.string.ok), null);
			    	builder.show();						
				}
				else {
					// Guards the `storyList.get` calls below, which would throw on an empty list.
					if (storyList.size() != 0 ) {
						// Display the web page
						Intent intent = new Intent(WWSuccessStories.this, com.belvarex.mobile.activity.WebBrowser.class);
						String tmpstr = Host.WWW.getUrl("/util/art/mobile.aspx?ss_id="+storyList.get(viewPager.getCurrentItem()).getId()+"&printflag=yes");
						Log.d("WWSuccessStories","URL: "+tmpstr);
    		            intent.putExtra("url", tmpstr);
						intent.putExtra("menu", "successstories");
						intent.putExtra("position", viewPager.getCurrentItem());
						intent.putExtra("BrowserDestination", WebBrowser.BrowserDestination.SUCCESS_STORIES);

						intent.putExtra("content_title", storyList.get(viewPager.getCurrentItem()).getTitle());
																		
						// Request code 2001 is the one `onActivityResult` handles to jump back to
						// a returned position.
						startActivityForResult(intent, 2001);
					}
				}
			}
		});
    }
    
    /***
     * Create the adapter for the viewpager plus setup the pageindicator
     */
	public void createPageAdapterAndIndicator () {
    	// Creating The ViewPagerAdapter
		viewPager.setAdapter(new SuccessStoriesFragmentPager(getSupportFragmentManager()));
		
		// Set default page to the first page
		String tmpstr;
		// The start page comes from a string extra parsed with `Integer.parseInt`, so a
		// non-numeric value throws. It is used only when 0 <= index < page count: with 5 stories,
		// "3" opens page 3, while "7" or "-1" leave page 0.
		Intent intent = getIntent();
        tmpstr = intent.getStringExtra(this.getPackageName()+".galleryPosition");
        int page = 0;
        if (tmpstr != null) {
        	int index = Integer.parseInt(tmpstr);
        	if  (index < viewPager.getAdapter().getCount()) {
        		if( index >= 0) {
        			page = index;
        			viewPager.setCurrentItem(index, true);
        		}
            }
        }
                
        TextView readMoreTextView = (TextView) findViewById(R.id.readmoretext);
        // Both callers reach this point only with a non-empty list, so `storyList.get(page)` has
        // an entry; the label names the member of the start page.
        readMoreTextView.setText(String.format(getString(R.string.successstories_read_more_about),storyList.get(page).getMembername()));
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);
		circlePageIndicator.setViewPager((ViewPager) findViewById(R.id.view_pager));
		circlePageIndicator.setCount(-1);
		// Keeps the read-more label in step with the page the user swipes to, using the same
		// format as the start page.
		circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
                TextView readMoreTextView = (TextView) findViewById(R.id.readmoretext);
                readMoreTextView.setText(String.format(getString(R.string.successstories_read_more_about),storyList.get(position).getMembername()));
			}
			
			@Override
			public void onPageScrolled(int position, float possitionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/***
	 * Adapter for the Fragment handling the success stories
	 */
	private class SuccessStoriesFragmentPager extends FragmentStatePagerAdapter {
		/**
		 * Each `getItem` builds a new fragment that carries only its index; the count follows the
		 * current size of the static list.
		 */
		public SuccessStoriesFragmentPager(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int index) {
			Fragment fragment = new SuccessStoriesFragment();
			Bundle args = new Bundle();
			args.putInt("POSITION", index);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return storyList.size();
		}		
	}

	/***
	 * Fragment handling the success stories page
	 */
	public static class SuccessStoriesFragment extends Fragment {
		/**
		 * Index into the static `storyList`. It stays 0 when the fragment has no arguments, after
		 * the error is logged.
		 */
		private int mPosition;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {			
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			if (args != null) {
				mPosition = args.getInt("POSITION");
			} else {
				LogIt.e(this, "Missing Fragment Position");
			}
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.successstories_page, container, false);
			
			// Clear the picture until the story image is set
			ImageView imageView = (ImageView) rootView.findViewById(R.id.SuccessStoryImageView);
			// Clears any image left in the view before the story's own image is loaded in
			// `onActivityCreated`.
			imageView.setImageBitmap(null);
			
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			TextView txtView;
			
			// Setup the title
			txtView = (TextView) getView().findViewById(R.id.titletext);
	        // Title and member name are read from the shared static list, so a page can only be
	        // built after the list holds an entry at `mPosition`.
	        txtView.setText(storyList.get(mPosition).getTitle());
	        // Setup membername
	        txtView = (TextView) getView().findViewById(R.id.infotext);
	        txtView.setText(storyList.get(mPosition).getMembername());

			WWSuccessStory story = storyList.get(mPosition);

			ImageButton imageButton = (ImageButton) getView().findViewById(R.id.SuccessStoryImageView);

			// Look up the image URL
			String imageUrl = story.getImages().getAfterurl();
			// A non-empty "after" image URL is loaded into the button by the application's image
			// manager; an empty one leaves the button with no picture.
			if (!StringUtil.isEmpty(imageUrl)) {
				WWApplication.getImageManager().displayImage(imageUrl, imageButton);
			} else {
				imageButton.setImageBitmap(null);
			}	        
			
	        /**
	         * Setup Success story image button
	         */
	        imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// check internet connectivity
					if ( !EnvUtil.hasConnectivity(SuccessStoriesFragment.this.getActivity())) {
						// show alert
			        	AlertDialog.Builder builder = new AlertDialog.Builder(SuccessStoriesFragment.this.getActivity());
				        builder.setMessage(getString(R.string.noInternetContent))
				               .setPositiveButton(getString(R.string.ok), null);
				    	builder.show();						
					}
					else {
						if (storyList.size() != 0 ) {
							// Display the web page
	    					Intent intent = new Intent(v.getContext(), com.belvarex.mobile.activity.WebBrowser.class);
							String tmpstr = Host.WWW.getUrl("/util/art/mobile.aspx?ss_id="+storyList.get(mPosition).getId()+"&printflag=yes");
							Log.d("WWSuccessStories","URL: "+tmpstr);
    			            intent.putExtra("url", tmpstr);
							intent.putExtra("menu", "successstories");
							intent.putExtra("position", mPosition);
							intent.putExtra("BrowserDestination", WebBrowser.BrowserDestination.SUCCESS_STORIES);

							intent.putExtra("content_title", storyList.get(mPosition).getTitle());

							// insert site_id_key
							if ((!WWApplication.getUserState().isVisitor()) && (!WWApplication.getUserState().isRegistered())) {
								intent.putExtra("site_id_key",v.getContext().getString(R.string.SuccessStoriesDetailSubscriber));
							}
							else {
								intent.putExtra("site_id_key",v.getContext().getString(R.string.SuccessStoriesDetailVisitor));
							}
																			
							// Started through the activity, not the fragment, so the result comes
							// back to the activity's `onActivityResult` with code 2001.
							getActivity().startActivityForResult(intent, 2001);
						}
					}
				}
			});
		}
	}
	
    @Override
    protected String getSiteId() {
        // Visitors and registered users get the visitor site id; every other user gets the
        // subscriber one.
        if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
            return getString(R.string.SuccessStoriesListVisitor);
        }

        return getString(R.string.SuccessStoriesListSubscriber);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		String tmpstr;
        switch (reqCode) {
        case 2001:
        	// If returned intent is not null, browse to that page 
        	if (data != null) {
                // The browser returns the position as a string extra, which is parsed and shown in
                // the pager; nothing happens when no intent comes back.
                tmpstr = data.getStringExtra(this.getPackageName()+".galleryPosition");
        		viewPager.setCurrentItem(Integer.parseInt(tmpstr));
            }
			break;
		}
	}

	/**
	 * Create the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.successstories, menu);
		MenuItem emailStory = menu.findItem(R.id.emailStory);
		// Whether the email item is enabled depends on connectivity at the time the menu is
		// created.
		emailStory.setEnabled(EnvUtil.hasConnectivity(this));	
		return true;
	}

	/**
	 * Handle options menu clicks
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		// The story is taken from the current page before the item is checked, when any stories
		// are loaded.
		WWSuccessStory story = storyList.isEmpty() ? null : storyList.get(viewPager.getCurrentItem());

		if (item.getItemId() == R.id.emailStory) {
			if (story != null) {
				WWSuccessStories.emailStoryStatic(this, story);
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
    @Override
    public Intent getSupportParentActivityIntent() {
        // Users who are not subscribers get no parent intent, so up navigation has no parent
        // activity to go to.
        if (!WWApplication.getUserState().isSubscriber()) {
            return null;
        }
        
        return super.getSupportParentActivityIntent();
    }	
	
	public static void emailStoryStatic(Context ctx, WWSuccessStory story) {		
        try {
            // The HTML body opens with the current user's name, the "sent you" text and a top line
            // formatted with the story title.
            StringBuffer body = new StringBuffer ("<html><body>" + WWApplication.getUserState().getUsername()
            		+ ' ' + ctx.getString(R.string.emailSSSentYou) + ' ' +
            		ctx.getString(R.string.emailSStop, story.getTitle()));
            body.append("<p>");

            body.append(ctx.getString(R.string.emailSSMiddle) + ":<br/>");

            // Unlike the browser links, this link has no `printflag` parameter.
            String tmpstr = Host.WWW.getUrl("/util/art/mobile.aspx?ss_id="+story.getId());
            body.append("<a href=\"" + tmpstr + "\">" + tmpstr + "</a>");
            
            body.append("<br/><br/>" + story.getTitle());
            body.append("<br/>" + ctx.getString(R.string.emailSSSubTitle));
            body.append("<br/><br/>" + ctx.getString(R.string.name) + ": " +  story.getMembername());
            body.append("<br/>" + ctx.getString(R.string.age) + ": " +  story.getAge());

            // For these locales the unit markers in the stored text are rewritten: a height of
            // 5'6" becomes "5.6 m" and "180 lbs" becomes "180 kg"; other locales use the stored
            // values unchanged.
            if (LocaleUtil.isAustralia(ctx) || LocaleUtil.isFrance(ctx) || LocaleUtil.isNetherlands(ctx) ||  LocaleUtil.isFrenchBelgium(ctx) || LocaleUtil.isFlemishBelgium(ctx)) {
               
            		String height    = story.getHeight();
            		String wgtBefor  = story.getWeightbefore();
            		String wgtLost    = story.getWeightlost();
            		String wgtNow    = story.getWeightnow();
               
            		if (height.contains("'")) {
            			height =  height.replace("'", ".").replace("\"", " m");
            		}
               
            		if (wgtBefor.contains("lbs")) {
            			wgtBefor =  wgtBefor.replace("lbs", "kg");
            		}
               
            		if (wgtLost.contains("lbs")) {
            			wgtLost =  wgtLost.replace("lbs", "kg");
            		}
              
            		if (wgtNow.contains("lbs")) {
            			wgtNow =  wgtNow.replace("lbs", "kg");
            		}
                    
            		body.append("<br/>" + ctx.getString(R.string.height) + ": " + height);
            		body.append("<br/>" + ctx.getString(R.string.was) + ": " + wgtBefor);                
            		body.append("<br/>" + ctx.getString(R.string.lost) + ": " + wgtLost);
            		body.append("<br/>" + ctx.getString(R.string.weight) + ": " + wgtNow);
            } else {	            
	            body.append("<br/>" + ctx.getString(R.string.height) + ": " +  story.getHeight());
	            body.append("<br/>" + ctx.getString(R.string.was) + ": " + story.getWeightbefore());
	            body.append("<br/>" + ctx.getString(R.string.lost) + ": " + story.getWeightlost());
	            body.append("<br/>" + ctx.getString(R.string.weight) + ": " + story.getWeightnow());
            }
            // The "as of" line is added only when the story has a non-empty date.
            if (!StringUtil.isEmpty(story.getAsofdate())) {
            	body.append("<br/>" + ctx.getString(R.string.asof) + ": " + story.getAsofdate());
            }

            body.append("<br/><br/>* "+ctx.getString(R.string.resultsNotTypical) + "<br/>");
            body.append("<br/><br/>" + story.getDescription()+"<br/>");
            
            
            body.append("</p><br>"+ctx.getString(R.string.shoppingListEmailTail));
            body.append("</body></html>");
            // The subject is the story title followed by the `fromWW` string, and the body is sent
            // with the "text/html" type.
            sendEmailStatic(ctx,
                    "text/html",
                    story.getTitle() + ' ' + ctx.getString(R.string.fromWW),
                    body.toString(),
                    true);
        }
        catch (Exception ex) {
             // Any failure while building or sending the message is only logged, and no email is
             // sent.
             Log.e("WWSuccessStories", "emailStory", ex);
        }    
	}

}
