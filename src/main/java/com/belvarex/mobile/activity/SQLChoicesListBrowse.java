package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dratanex.ui.HideKeyboardListener;
import com.dratanex.util.LogIt;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SQLChoicesListBrowse extends WWListActivity{
	boolean mShowJumpList = false;
	boolean mShowBlueList = false;
	
	private String mTitle;
	private ImageButton mSearchCancelButton;

	SQLTask mSQLTask;
	SQLTaskChoice mSQLTaskChoice;
	
	private boolean addIngredient;
	
	/************************************* Alphabetical Jump List *******************************************/
	private final List<Cursor> cursors = new ArrayList<Cursor>();
	private final AlphabetOnTouchListener mAlphabetOnTouchListener = new AlphabetOnTouchListener();

	//This is our adapter class for the "Alphabetized" Choices
	private AlphabetizedChoicesCursorAdapter mAlphabetizedChoicesCA = null;
	
	//This is our adapter class for the "Search" Choices
	private SearchChoicesCursorAdapter mSearchChoicesCA = null;

	
	//This is our handler for the 'empty' adapter (pronounced "no matching") 
	private final FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider()
	{	
		@Override
		public Cursor runQuery(CharSequence s)
		{
			Cursor curs=null;
			
			// sqlEscapeString quotes the pattern and doubles any single quotes. A search for ab
			// becomes '%ab%'.
			String SQL = "%" + (String)s + "%";
			SQL = DatabaseUtils.sqlEscapeString(SQL);
			
			String originalQuery = mSQLTaskChoice.getSqltouse();
			
			// The filter is spliced in just before the last "order by" (lower case only). The
			// original query must already have a WHERE clause, since the filter is joined with
			// AND. "... where X=1 order by Title" becomes "... where X=1 AND Title Like '%ab%'
			// order by Title".
			int index = originalQuery.lastIndexOf("order by");
			if (index != -1)
			{
				//Insert our limiter into the query.  Offset space does NOT include the whitespace
				SQL = 	originalQuery.substring(0, index-1) //remove white space before order by
						+ " AND Title Like " + SQL + " " + originalQuery.substring(index);
				curs = WWApplication.getDatabase().cursorRawQuery(SQL);
				// Filter cursors are kept so onDestroy can close them.
				cursors.add(curs);
			}
			else
			{
				LogIt.e(this, "Missing order by in sql string. Return original string");
				// With no "order by", the search adapter's current cursor is returned unfiltered.
				curs = mSearchChoicesCA.getCursor();
			}
			
			if (curs.getCount() == 0)
			{
				// runQuery runs on the filter's worker thread, so view changes are posted to the
				// UI thread.
				handler.post(new Runnable() 
				{
				    public void run() 
				    {
						findViewById(R.id.nomatching).setVisibility(View.VISIBLE);
						findViewById(R.id.layoutList).setVisibility(View.INVISIBLE);
				    }
				});//Gets us around thread errors
			}
			else
			{
				handler.post(new Runnable() 
				{
				    public void run() 
				    {
						findViewById(R.id.nomatching).setVisibility(View.INVISIBLE);
						findViewById(R.id.layoutList).setVisibility(View.VISIBLE);
				    }
				});//Gets us around thread errors

			}
					
			return curs;
		}
	};//END: runQuery 
	
	
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		savedInstanceState.putBoolean("SHOW_JUMP_LIST", mShowJumpList);
		super.onSaveInstanceState(savedInstanceState);
	}//END: onSaveInstanceState

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		addIngredient = getIntent().getBooleanExtra("ingredient", false);			

		//Has the jump list been selected from the previous screen?
		mShowJumpList = getIntent().getBooleanExtra(getPackageName() + ".SHOW_JUMP_LIST", false);			

		//The blue list is never shown
		mShowBlueList = false;

		mSQLTask = (SQLTask)getIntent().getSerializableExtra("sqltask");
		mSQLTaskChoice = mSQLTask.getCurrentChoice();
		setContentView(R.layout.choiceslist_new);
	    
	    setVisible(R.id.searchbox_layout, true);
		
	    mTitle = mSQLTaskChoice.getTitle();
	    // If the task holds a value keyed by the choice title, that value is shown as the title
	    // instead.
	    if (mSQLTask.getValue(mTitle) != null)
	    {
	    	mTitle = mSQLTask.getValue(mSQLTaskChoice.getTitle());
	    }
	    setTitle(mTitle);

		if (mShowBlueList)
		{
			//change layout to use a blue background for the list
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setBackgroundResource(R.drawable.bg_new);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listView.getLayoutParams();
			params.setMargins(10, 10, 10, 10);
			listView.setLayoutParams(params);
		}

		if (mShowJumpList)
		{
			LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
			UIUtil.inflateAlphabeticalJumpList(alphabetLinearLayout, mAlphabetOnTouchListener, this);
		    
	    	//This is a listener that can detect when the keyboard is up
	    	getContentPanel().getViewTreeObserver().addOnGlobalLayoutListener(
	    		new ViewTreeObserver.OnGlobalLayoutListener() 
	    		{
	        		private boolean mKeyboardShown = false;
	        		private int mOriginalHeight = 0;
					
					@Override
					public void onGlobalLayout() 
					{
						//This is the content panel that we will check each response to the GlobalLayout 
						//so we don't just get dazed and confused over an open keyboard when the search editText doesn't have focus.
						View contentView = getContentPanel(); 
						
						//Reference to the alphabet linear layout
						LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
						
						// The first layout pass records the full height, and later passes compare
						// against it.
						if(mOriginalHeight == 0)
						{
					    	//The first time here, we should store the result of the "original" height
					    	mOriginalHeight = contentView.getHeight();
						}
						else 
						{
				    		int panelHeight = 0;
							if(contentView == null)
							{
								panelHeight = getContentPanel().getHeight();
							}
							else
							{
								panelHeight = contentView.getHeight();
							}
				            int diff = mOriginalHeight - panelHeight;
				            // The panel is treated as covered by the keyboard when it is more than
				            // 100 pixels shorter than the recorded height. The alphabet is resized
				            // only when this state flips.
				            if (diff > 100) 
				            {
				                // Only if we're not currently setup to handle a resize
				                if (!mKeyboardShown) 
				                {
				                	//Set handleresize to true
				                	mKeyboardShown = true;
				                	UIUtil.resizeAlphabet(mKeyboardShown, alphabetLinearLayout);
				                }
				            } 
				            else if (mKeyboardShown)
				            {
		                		//Set handleresize to false
				            	mKeyboardShown = false;
				            	UIUtil.resizeAlphabet(mKeyboardShown, alphabetLinearLayout);
				            }				    	
						}
					}//END: onGlobalLayout
            });//END: anonymous class from OnGlobalLayoutListener
		}//END: if show jump list
	    
	    
	    EditText edittext = (EditText) findViewById(R.id.searchbox);
	    edittext.setOnKeyListener(new HideKeyboardListener());
	    // Filtering runs on every text change, so the action button needs no handler.
	    edittext.setOnEditorActionListener(null);//Have a blind eye on the action/done button since we filter automatically
	    edittext.addTextChangedListener(new TextWatcher() 
	    {
			// Tracks which adapter is set, so adapters are swapped only when the text goes from
			// empty to non-empty or back, not on every keystroke.
			private boolean jumpListShowing = true;

			@Override
	        public void onTextChanged(CharSequence cs, int start, int before, int count) 
	        {
	        	// Null before the first onResume has built the adapters.
	        	if (mSearchChoicesCA != null) {
	        		mSearchChoicesCA.getFilter().filter(cs);
	        	
		        	if(mShowJumpList)
		        	{
			        	if(cs.length() > 0 && jumpListShowing == true)
			        	{
			        		jumpListShowing = false;
			        		setListAdapter(mSearchChoicesCA);
			        		findViewById(R.id.AlphabetLinearLayout).setVisibility(View.GONE);
			        	}
			        	else if(cs.length() <= 0 && jumpListShowing == false)
			        	{
			        		jumpListShowing = true;
			        	    setListAdapter(mAlphabetizedChoicesCA);
			        	    findViewById(R.id.AlphabetLinearLayout).setVisibility(View.VISIBLE);
			        	}
		        	}
	        	}
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override
	        public void afterTextChanged(Editable s) 
	        {
				if (s.length() > 0)
				{
					// The button is assigned later in onCreate, and text changes happen only after
					// that.
					mSearchCancelButton.setVisibility(View.VISIBLE);
				}
	            else
	            {
	            	mSearchCancelButton.setVisibility(View.GONE);
	            }
	        }
	    });//END: addTextChangedListener

	    mSearchCancelButton = (ImageButton) findViewById(R.id.imageButtonCancel);
	    mSearchCancelButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				EditText edittext = (EditText) findViewById(R.id.searchbox);
				if (edittext.length() > 0)
				{
					edittext.setText("");
					mSearchChoicesCA.getFilter().filter("");					
				}
			}
		});//END: setOnClickListener

	}//END: onCreate

	
	/**
	 * @see com.belvarex.mobile.activity.WWListActivity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();

		// Each adapter gets its own cursor. Filtering swaps the search adapter's cursor through
		// changeCursor, which closes the old one, and a shared cursor would leave the alphabetized
		// adapter bound to a closed cursor.
		Cursor curs = WWApplication.getDatabase().cursorRawQuery(mSQLTaskChoice.getSqltouse());
		// Every resume opens two more cursors, and all of them stay in the list until onDestroy.
		cursors.add(curs);

		String[] columns = new String[] {"Title"};
		int[] to = new int[] {R.id.listtext};

        mAlphabetizedChoicesCA = new AlphabetizedChoicesCursorAdapter(this, R.layout.browse_list, curs, columns, to);

		curs = WWApplication.getDatabase().cursorRawQuery(mSQLTaskChoice.getSqltouse());
		cursors.add(curs);

		mSearchChoicesCA = new SearchChoicesCursorAdapter(this, R.layout.browse_list, curs, columns, to);
		mSearchChoicesCA.setFilterQueryProvider(mFilterQueryProvider);

		//Use the alphabetical list when the jump list is shown, otherwise the search list
		if(mShowJumpList)
		{
			setListAdapter(mAlphabetizedChoicesCA);
		}
		else
		{
			setListAdapter(mSearchChoicesCA);
		}

		EditText edittext = (EditText) findViewById(R.id.searchbox);
		// Clears leftover search text so the adapter just set matches an empty search box.
		if (edittext.getText().length() > 0)
		{
			edittext.setText("");					
		}

	}//END: onResume
	
	   @Override
		public void onActivityResult(int reqCode, int resCode, Intent data) 
	    {            
	        super.onActivityResult(reqCode, resCode, data); 
	        if (reqCode == 5003)
	        {
	        	// Only request 5003 with result 9999 or 6060 is passed up, and this screen then
	        	// finishes, so the whole chain of choice screens unwinds.
	        	if (resCode == 9999 || resCode == 6060)
	        	{
	        		setResult(resCode);
	        		finish();
	        	}            	
	        }
	    }

	/**
	 * @see com.belvarex.mobile.activity.WWListActivity#getOmnitureKey()
	 */
	@Override
	public String getOmnitureKey()
	{
		if(mTitle.equalsIgnoreCase(getString(R.string.addtrackeritem_restaurants)))
		{
			return getString(R.string.omniture_key_Restaurants);
		}
		else if(mTitle.equalsIgnoreCase(getString(R.string.activities)))
		{
			return getString(R.string.omniture_key_Activities);
		}
		else
		{
			// Titles other than restaurants and activities have no key.
			return "";
		}
	}//END: getOmnitureKey
	
	/**
	 * Close our cursors
	 */
	@Override
	protected void onDestroy() 
	{	
		// Closes every cursor opened in onResume and runQuery, whether or not an adapter still
		// uses it.
		for ( Cursor cursor : cursors )

		    if ( cursor != null && !cursor.isClosed() )

		        cursor.close();
		
		super.onDestroy();
	}//END: onDestroy


	/************************************* Alphabetical Jump List Functions *******************************************/
	private class AlphabetOnTouchListener implements View.OnTouchListener {
		View selectedView = null;
		public boolean onTouch(View v, MotionEvent e) 
		{
			boolean newLetter = false;

			// Raw screen coordinates are matched against global visible rectangles, so a finger
			// dragged along the strip selects whichever letter it is over.
			View currentView = findViewAtPosition((View) v.getParent(), (int)e.getRawX(), (int)e.getRawY());

			//If something changes while I'm in this motion event
			if(selectedView != currentView && currentView != null)
			{
				//Something there actually changed.  
				//Determine if the currently selected Item is a letter or not.  If not, revise...
				newLetter = true;
				
				LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
				// Each letter's tag is both its child index in the alphabet layout and its section
				// in mAlphabet, so the strip must list letters in the same order as mAlphabet.
				currentView = alphabetLinearLayout.getChildAt((Integer)currentView.getTag());
			}
			
			if(newLetter)
			{	
				//Remove the selected style from the previous letter
				if(selectedView != null)
				{
					deselectLetter((TextView) selectedView);
				}

				//Add selected style to the new letter
				if(currentView != null)
				{
					selectLetter((TextView) currentView);
				}
				
				//Our new view is now what we have selected
				selectedView = currentView;

				//Scroll to this position
				int currentPosition = 0;
				Integer sectionPosition = (Integer) currentView.getTag();
				
				currentPosition = mAlphabetizedChoicesCA.getPositionForSection(sectionPosition);
				
				getListView().setSelection(currentPosition);
				
				//Show the fast scroller
				findViewById(R.id.FastScrollRelativeLayout).setVisibility(View.VISIBLE);
				
				TextView fastScrollLetter = (TextView) findViewById(R.id.FastScrollTextView);
				String letter = ((TextView)selectedView).getText().toString();
				
				//Show the selected letter in the fast scroller
				fastScrollLetter.setText(letter);
			}

			//Do we need to deselect anything?
	        if(e.getAction() == MotionEvent.ACTION_UP && selectedView != null)
			{
				//Remove the selected style from the previous letter
				deselectLetter((TextView) selectedView);
				selectedView = null;
				
				//Hide the fast scroller
				findViewById(R.id.FastScrollRelativeLayout).setVisibility(View.GONE);
			}
			
			// The event is not consumed, so the view's own touch handling still runs.
			return false;
		}//END: onTouch
		
		/**
		 * Put the letter back into a deselected style
		 * 
		 * @param letterTextView - The view to deselect
		 */
		private void deselectLetter(TextView letterTextView)
		{
			// A transparent text color is left as it is, so hidden letters stay hidden.
			if(letterTextView.getCurrentTextColor() != Color.TRANSPARENT)
			{
				letterTextView.setTextColor(getResources().getColor(R.color.letter_default));
			}
			letterTextView.setBackgroundColor(getResources().getColor(R.color.letter_background_default));
		    LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
			Integer alphabetNumber = (Integer)letterTextView.getTag();
		    // The bounds checks keep neighbour lookups inside the strip at the first and last
		    // letters.
		    if(alphabetNumber > 0)
			{
				View aboveView = alphabetLinearLayout.getChildAt(alphabetNumber - 1);
				
				aboveView.setBackgroundColor(getResources().getColor(R.color.letter_background_default));
			}
			if(alphabetNumber < alphabetLinearLayout.getChildCount() - 1)
			{
				View belowView = alphabetLinearLayout.getChildAt(alphabetNumber + 1);
				
				belowView.setBackgroundColor(getResources().getColor(R.color.letter_background_default));
			}
		}
		
		/**
		 * Put the letter into a selected style
		 * 
		 * @param letterTextView - The view to select
		 */
		private void selectLetter(TextView letterTextView)
		{
			//Do we need to change the text color?
			if(letterTextView.getCurrentTextColor() != Color.TRANSPARENT)	
			{
				letterTextView.setTextColor(getResources().getColor(R.color.letter_pressed));
			}
			letterTextView.setBackgroundColor(Color.TRANSPARENT);
		    LinearLayout alphabetLinearLayout = (LinearLayout) findViewById(R.id.AlphabetLinearLayout);
			Integer alphabetNumber = (Integer)letterTextView.getTag();
			// The letters directly above and below get special backgrounds so they frame the
			// selected letter.
			if(alphabetNumber > 0)
			{
				View aboveView = alphabetLinearLayout.getChildAt(alphabetNumber - 1);
				
				UIUtil.setBackgroundResourceRetainPadding(aboveView, R.drawable.letter_background_above_selected);
			}
			if(alphabetNumber < alphabetLinearLayout.getChildCount() - 1)//0 based array, subtract one
			{
				View belowView = alphabetLinearLayout.getChildAt(alphabetNumber + 1);
				
				UIUtil.setBackgroundResourceRetainPadding(belowView, R.drawable.letter_background_below_selected);
			}
			
		}
		
		/**
		 * Find the touched view
		 */
		private View findViewAtPosition(View parent, int x, int y) 
		{
			View result = null;
			
		    // Searches depth first and returns the first leaf view containing the point. A
		    // ViewGroup itself is never returned.
		    if (parent instanceof ViewGroup) 
		    {
		        ViewGroup vg = (ViewGroup) parent;
		        for (int i = 0; i < vg.getChildCount(); i++)
		        {
		            View child = vg.getChildAt(i);
		            result = findViewAtPosition(child, x, y);
		            if (result != null)
		            {
		            	break;
		            }
		        }
		        return result;
		    }

		    Rect frame = new Rect();
		    parent.getGlobalVisibleRect(frame);
		    if (frame.contains(x, y)) 
		    {
		        return parent;
		    }
		    return null;
		}//END: findViewAtPosition
	}//END: class AlphabetOnTouchListener





	/**
	 * Class that will represent the alphabetized list cursor adapter
	 */
	public class AlphabetizedChoicesCursorAdapter extends SimpleCursorAdapter implements SectionIndexer
	{
		/**
		 * The leading space makes section 0 collect titles that sort before "A"; its header is
		 * drawn as "#" in getView.
		 */
		private final String mAlphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private final Context mContext;
		private final Map<Integer, Integer> mSectionToPosition = new TreeMap<Integer, Integer>();
		private final Map<Integer, Integer> mSectionToOffset = new HashMap<Integer, Integer>();
		private final AlphabetIndexer mIndexer;
		private final int[] mSectionIndices;

		public AlphabetizedChoicesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
		{
			super(context, layout, c, from, to);
			mContext = context;
			// Indexes column 1, the same title column bindView shows. AlphabetIndexer assumes rows
			// sorted by that column, so its binary search relies on the "order by" in the query.
			mIndexer = new AlphabetIndexer(c, 1, mAlphabet);

			// Walking from the last row to the first leaves each section mapped to its first row.
			// For titles Apple, Avocado, Banana, Cherry this gives A->0, B->2, C->3 (A is section
			// 1, since the space is section 0).
			for(int i = super.getCount() - 1; i >= 0; i--)
			{
				//number of offsets will be equal to the number of sections
				mSectionToPosition.put(mIndexer.getSectionForPosition(i), i);
			}

			int sectionNum = 0;
			mSectionIndices = new int[mSectionToPosition.keySet().size()];

			// TreeMap keys come out in ascending section order. Each section's offset is the
			// number of headers before it, and its position is shifted by that count. In the
			// example, offsets are A->0, B->1, C->2 and header positions become A->0, B->3, C->5.
			// The list reads: header A, Apple, Avocado, header B, Banana, header C, Cherry.
			for(Integer section : mSectionToPosition.keySet())
			{
				mSectionToOffset.put(section, sectionNum);
				mSectionIndices[sectionNum] = section;

				//shift section to position by the headers before it
				int n = mSectionToPosition.get(section);
				mSectionToPosition.put(section, n+mSectionToOffset.get(section));

				sectionNum++;
			}//END: for each section

		}//END: Constructor

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = null;
			int type = this.getItemViewType(position);
			if (convertView == null) 
			{
				// if it's the first time, inflate a layout
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Type 1 is a section header, as decided by getItemViewType.
				if (type == 1) 
				{//header view
					view = vi.inflate(R.layout.alphabetical_header, parent, false);
				}
				else if(mShowBlueList)
				{
					view = vi.inflate(R.layout.browse_list_color, parent, false);
				}
				else 
				{
					view = vi.inflate(R.layout.browse_list_simple, parent, false);
				}
				
			}
			else
			{
				view = convertView;
			}

			if (type == 1) 
			{//header view
				TextView headerText = (TextView)view.findViewById(R.id.listtext);

				// The header text comes from the indexer's section label for this position.
				String header = (String)getSections()[getSectionForPosition(position)];
				if(header.equalsIgnoreCase(" "))
				{
					headerText.setText("#");
				}
				else
				{
					headerText.setText(header);
				}					
			}
			else 
			{//regular view
				Cursor cursor = getCursor();

				//need to subtract the count of headers AND whether this is the first item in the list (0 indexed so 0 is first)
				cursor.moveToPosition(position - mSectionToOffset.get(getSectionForPosition(position)) - 1);
				bindView(view, mContext, cursor);
			}

			return view;
		}//END: getView


		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			ImageView img = null;
			
			img = (ImageView)view.findViewById(R.id.listimg);
			if (img != null)
			{
				// The first and last rows get their own selector images, and every other row gets
				// the middle one.
				if(cursor.isFirst())
				{
					img.setImageResource(R.drawable.top_list_selector);
				}
				else if(cursor.isLast())
				{
					img.setImageResource(R.drawable.bottom_list_selector);
				}
				else
				{
					img.setImageResource(R.drawable.middle_list_selector);
				}
			}//END: if
			
			TextView wrkText = (TextView)view.findViewById(R.id.listtext);

			String tmpstr = cursor.getString(1);
			wrkText.setText(tmpstr);

			View favicon = view.findViewById(R.id.favoritesimg);
			if (favicon != null)
			{
				int idx = cursor.getColumnIndex("favorite");
				// The favorite icon shows only when the query returns a "favorite" column with a
				// value above zero.
				favicon.setVisibility((idx >= 0 && cursor.getInt(idx) > 0 ? View.VISIBLE : View.GONE));
			}

			// The tag holds "{column 0}{title}". The click handler below parses it back out.
			view.setTag("{"+cursor.getString(0)+"}{"+tmpstr+"}");

			view.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					String tagger = (String)v.getTag();
					String tmpstr;

					//Get the value
					tmpstr = tagger.substring(1, tagger.indexOf("}"));
					String paramstr = tmpstr;

					tagger = tagger.substring(tagger.indexOf("}")+1);
					String titlestr = tagger.substring(1, tagger.indexOf("}"));

					// The parameter is set on mSQLTask before the next choice is read, and before
					// the id parse below can return.
					mSQLTask.setParams(mSQLTaskChoice.getParamtag(), paramstr);

					SQLTaskChoice actChoice = mSQLTask.getNextChoice();				
					if (actChoice == null)
					{
						actChoice = mSQLTask.getLastact();
						if (actChoice == null)
							return;
					}
					tmpstr = actChoice.getActivityname();
					// Any activity name containing "ChoicesList" is served by this screen again,
					// so nested choice steps stack copies of this activity.
					if (tmpstr.contains("ChoicesList"))
						tmpstr = SQLChoicesListBrowse.class.getName();

					try
					{
						Intent intent = new Intent(SQLChoicesListBrowse.this, Class.forName(tmpstr));
						intent.putExtra("ingredient", getIntent().getBooleanExtra("ingredient", false));
						intent.putExtra("sqltask",mSQLTask);
						intent.putExtra(getPackageName()+".sqltasktitle", titlestr);
						Omniture.PathTakenToTrack originPath = Omniture.PathTakenToTrack.OTHER;
						if(mTitle.equalsIgnoreCase(getResources().getString(R.string.addtrackeritem_restaurants)))
						{
							originPath = Omniture.PathTakenToTrack.RESTAURANTS;
						}
						else if(mTitle.equalsIgnoreCase(getResources().getString(R.string.activities)))
						{
							originPath = Omniture.PathTakenToTrack.ACTIVITIES;
						}
						intent.putExtra("PathTakenToTrack", originPath);
						try
						{
							// If column 0 is not numeric, nothing is started, though mSQLTask
							// already carries the new parameter.
							intent.putExtra("id", Long.parseLong(paramstr));
							intent.putExtra("ingredient", getIntent().getBooleanExtra("ingredient", false));
						}
						catch(Exception e)
						{						
							LogIt.d(this, "Could not parse id: " + paramstr);
							return;
						}
						// Request code 5003 is matched in onActivityResult.
						startActivityForResult(intent, 5003);
					}
					catch (ClassNotFoundException e) 
					{
						e.printStackTrace();
					}

				}//END: onClick
			});//END: anonymous OnClickListener

		}//END: bindView


		@Override
		//Return a dynamic value based on if we are in the first position (section) or not
		public int getItemViewType(int position)
		{
			// A position is a header (type 1) exactly when it is the shifted start position of its
			// own section.
			return (position == getPositionForSection(getSectionForPosition(position))) ? 1 : 0;
		}//END: getItemViewType


		@Override
		public int getViewTypeCount() 
		{
			// Must stay 2, so the recycler only hands getView a convertView of the same type:
			// header or row.
			return 2;//Only returning two possible view types, the header and the item view
		}//END: getViewTypeCount    

		@Override
		public int getPositionForSection(int section) 
		{
			int positionToReturn;            
			// A section with no rows maps to the header of the next present section. Past the last
			// one it maps to getCount(), so a jump list letter with no titles still scrolls
			// somewhere sensible.
			if(!mSectionToOffset.containsKey(section))
			{
				// Find the closest section for which we have an alphabet position
				int i = 0;
				int maxLength = mSectionIndices.length;
				for (;
						i < maxLength && section > mSectionIndices[i];
						i++);
				
				if(i == maxLength) // Passed the end
					positionToReturn = getCount();
				else
					// and all sections from before it.
					positionToReturn = mIndexer.getPositionForSection(mSectionIndices[i])+mSectionToOffset.get(mSectionIndices[i]);
			}
			else
			{
				// Indexer row position plus the headers before it. For B: 2 + 1 = 3.
				positionToReturn = mIndexer.getPositionForSection(section)+mSectionToOffset.get(section);
			}
			return positionToReturn;
		}//END: getPositionForSection

		@Override
		public int getSectionForPosition(int position) 
		{
			// Finds the last section whose header position is at or before the given position.
			// Position 4 (Banana) stops at C (5) and returns B. Callers pass only positions below
			// getCount(), which is zero when there are no sections.
			int i = 0;
			for (int maxLength = mSectionIndices.length; 
					i < maxLength && position >= mSectionToPosition.get(mSectionIndices[i]); 
					i++);
			return mSectionIndices[i-1];
		}//END: getSectionForPosition

		@Override
		public Object[] getSections() 
		{
			return mIndexer.getSections();
		}//END: getSections

		@Override
		public int getCount() 
		{
			// One extra header row for each section present in the list
			return (super.getCount() != 0) ? super.getCount() + mSectionIndices.length : 0;
		}//END: getCount
		
		@Override
		public Object getItem(int position)
		{
			Object item = null;
			if(getItemViewType(position) == 0)
			{
				// Header rows have no cursor item and return null. A row maps back to its cursor
				// row by subtracting the headers before it and its own section header.
				item = super.getItem(position - mSectionToOffset.get(getSectionForPosition(position)) - 1);
			}
			
			return item;
		}//END: getItem

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}//END: areAllItemsEnabled

		@Override
		public boolean isEnabled(int position)
		{
			// Headers cannot be selected or clicked.
			return getItemViewType(position) != 1;
		}//END: isEnabled

	}//END: class AlphabetizedChoicesCursorAdapter

	/**
	 * Class that will represent the search list cursor adapter
	 */
	public class SearchChoicesCursorAdapter extends SimpleCursorAdapter
	{
		private final Context context;

		public SearchChoicesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.context = context;
		}//END: Constructor

		//1.) return the correct view.  This means reuse
		//2.) bindView with the updated changes to the gui components.
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			if (convertView == null) 
			{
				if(mShowBlueList)
				{
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_list_color, parent, false);
				}
				else
				{
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_list_simple, parent, false);
				}
			}
			else
			{
				view = convertView;
			}

			Cursor cursor = getCursor();
			// The cursor is moved explicitly because getView here bypasses the adapter's own
			// positioning.
			cursor.moveToPosition(position);

			bindView(view, context, cursor);

			return view;
		}//END: getView

		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			ImageView img = null;

			img = (ImageView)view.findViewById(R.id.listimg);
			if (img != null)
			{
				if(cursor.isFirst())
				{
					img.setImageResource(R.drawable.top_list_selector);
				}
				else if(cursor.isLast())
				{
					img.setImageResource(R.drawable.bottom_list_selector);
				}
				else
				{
					img.setImageResource(R.drawable.middle_list_selector);
				}
			}//END: if
			
			TextView wrkText = (TextView)view.findViewById(R.id.listtext);

			String tmpstr = cursor.getString(1);
			wrkText.setText(tmpstr);

			view.setTag("{"+cursor.getString(0)+"}{"+tmpstr+"}");

			view.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					String tagger = (String)v.getTag();
					String tmpstr;

					//Get the value
					tmpstr = tagger.substring(1, tagger.indexOf("}"));
					String paramstr = tmpstr;

					tagger = tagger.substring(tagger.indexOf("}")+1);
					String titlestr = tagger.substring(1, tagger.indexOf("}"));

					mSQLTask.setParams(mSQLTaskChoice.getParamtag(), paramstr);

					SQLTaskChoice actChoice = mSQLTask.getNextChoice();				
					if (actChoice == null)
					{
						actChoice = mSQLTask.getLastact();
						if (actChoice == null)
							return;
					}
					tmpstr = actChoice.getActivityname();
					if (tmpstr.contains("ChoicesList"))
						tmpstr = SQLChoicesListBrowse.class.getName();

					try
					{
						Intent intent = new Intent(SQLChoicesListBrowse.this, Class.forName(tmpstr));
						// Unlike the alphabetized adapter, this one passes the flag read once in
						// onCreate.
						intent.putExtra("ingredient", addIngredient);
						intent.putExtra("sqltask",mSQLTask);
						intent.putExtra(getPackageName()+".sqltasktitle", titlestr);
						Omniture.PathTakenToTrack originPath = Omniture.PathTakenToTrack.OTHER;
						if(mTitle.equalsIgnoreCase(getResources().getString(R.string.addtrackeritem_restaurants)))
						{
							originPath = Omniture.PathTakenToTrack.RESTAURANTS;
						}
						else if(mTitle.equalsIgnoreCase(getResources().getString(R.string.activities)))
						{
							originPath = Omniture.PathTakenToTrack.ACTIVITIES;
						}
						intent.putExtra("PathTakenToTrack", originPath);
						try
						{
							intent.putExtra("id", Long.parseLong(paramstr));
							intent.putExtra("ingredient", addIngredient);
						}
						catch(Exception e)
						{						
							LogIt.d(this, "Could not parse id: " + paramstr);
							return;
						}
						startActivityForResult(intent, 5003);
					}
					catch (ClassNotFoundException e) 
					{
						e.printStackTrace();
					}

				}//END: onClick
			});//END: submenu OnClickListener
		}//END: bindView
	}//END: class SearchChoicesCursorAdapter


}//END:  class SQLChoicesListBrowse
