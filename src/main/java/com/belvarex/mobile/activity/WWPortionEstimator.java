/*
 * Shows six portion examples in a swipeable Gallery overlay and keeps a row of six indicator
 * images and a description text in step with the selected item. Tapping one of six portion rows,
 * or one of the indicators, makes the overlay visible and selects the matching gallery position;
 * the close image hides it again. The selection listener uses the gallery's tag as shared state
 * holding the previously selected position, so it can switch that indicator off before switching
 * the new one on. Touches reaching the activity itself go to a GalleryFlingListener bound to the
 * same gallery.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.listener.GalleryFlingListener;
import com.belvarex.mobile.nlnl.R;

public class WWPortionEstimator extends WWActivity {
	/**
	 * Root container the portionestimator layout is inflated into; the six portion rows are later
	 * looked up through it.
	 */
	RelativeLayout layoutview;
	/**
	 * Shared by the gallery's touch listener and onTouchEvent, so both touch paths feed the same
	 * detector.
	 */
	private GalleryFlingListener gestureListener;
	/**
	 * Overlay holding the gallery, indicators, description text and close image; its visibility
	 * shows or hides the whole estimator view.
	 */
	private View gallerylayout;
	private Gallery gallery;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //-- Main layout
        layoutview = new RelativeLayout(this);
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views are added under layoutview directly, so
        // setContentView on the next line shows them.
        vi.inflate(R.layout.portionestimator, layoutview, true);
        setContentView(layoutview);
        
        //-- Gallery
        gallerylayout = findViewById(R.id.gallerylayout);
		gallery = (Gallery) findViewById(R.id.portiongallery);
		// The adapter supplies exactly six cells, matching the six description, indicator and row
		// cases used below.
		gallery.setAdapter(new PortionAdp(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// The description view is looked up inside the overlay on each selection; a
				// position outside 0..5 leaves its text unchanged.
				TextView tmpText = (TextView)gallerylayout.findViewById(R.id.descrtext);
				switch (position) {
				case 0:
					tmpText.setText(getString(R.string.portion_estimator_gallery_description_0));
					break;
				case 1:
					tmpText.setText(getString(R.string.portion_estimator_gallery_description_1));
					break;
				case 2:
					tmpText.setText(getString(R.string.portion_estimator_gallery_description_2));
					break;
				case 3:
					tmpText.setText(getString(R.string.portion_estimator_gallery_description_3));
					break;
				case 4:
					tmpText.setText(getString(R.string.portion_estimator_gallery_description_4));
					break;
				case 5:
					tmpText.setText(getString(R.string.portion_estimator_gallery_description_5));
					break;
				}
				// The tag holds the position selected last time, and that indicator is switched
				// off first. Example: moving from 2 to 3 sets glrypostwo to galleryoff, then
				// glryposthree to galleryon.
				int posid = -1;
				switch ((Integer)gallery.getTag()) {
				case 0:
					posid = R.id.glryposzero;
					break;
				case 1:
					posid = R.id.glryposone;
					break;
				case 2:
					posid = R.id.glrypostwo;
					break;
				case 3:
					posid = R.id.glryposthree;
					break;
				case 4:
					posid = R.id.glryposfour;
					break;
				case 5:
					posid = R.id.glryposfive;
					break;
				}
				if (posid!=-1) {
					((ImageView)gallerylayout.findViewById(posid)).setImageResource(R.drawable.galleryoff);
				}
				posid = -1;
				switch (position) {
				case 0:
					posid = R.id.glryposzero;
					break;
				case 1:
					posid = R.id.glryposone;
					break;
				case 2:
					posid = R.id.glrypostwo;
					break;
				case 3:
					posid = R.id.glryposthree;
					break;
				case 4:
					posid = R.id.glryposfour;
					break;
				case 5:
					posid = R.id.glryposfive;
					break;
				}
				if (posid!=-1) {
					((ImageView)gallerylayout.findViewById(posid)).setImageResource(R.drawable.galleryon);
				}
				// Recording the position here is what lets the next selection find the indicator
				// to turn off.
				gallery.setTag(position);
			}

			// Turns off the indicator of the last selection and stores -1, which matches no case,
			// so the next selection skips the switch-off step.
			public void onNothingSelected(AdapterView<?> parent) {
				int posid = -1;
				switch ((Integer)gallery.getTag()) {
				case 0:
					posid = R.id.glryposzero;
					break;
				case 1:
					posid = R.id.glryposone;
					break;
				case 2:
					posid = R.id.glrypostwo;
					break;
				case 3:
					posid = R.id.glryposthree;
					break;
				case 4:
					posid = R.id.glryposfour;
					break;
				case 5:
					posid = R.id.glryposfive;
					break;
				}
				if (posid>=0) {
					((ImageView)gallerylayout.findViewById(posid)).setImageResource(R.drawable.galleryoff);
				}
				gallery.setTag(-1);
			}
			
		});
		setupGalleryIndicators();

		//-- Gesture detection
		gestureListener=new GalleryFlingListener(gallery);
		gallery.setOnTouchListener(gestureListener);
		
		//Close btn
		ImageView wrkImg = (ImageView)gallerylayout.findViewById(R.id.closeimg);
		wrkImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// INVISIBLE hides the overlay but keeps its space in the layout; the gallery keeps
				// its current selection for the next time it is shown.
				gallerylayout.setVisibility(View.INVISIBLE);
			}
		});
		
		// Each of the six portion rows opens the overlay at its own index, 0 through 5, in the
		// same pattern as this one.
		RelativeLayout wrkLay = (RelativeLayout)layoutview.findViewById(R.id.portionzerolayout);
		wrkLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gallerylayout.setVisibility(View.VISIBLE);
				gallery.setSelection(0);
			}
		});

		RelativeLayout wrkLay1 = (RelativeLayout)layoutview.findViewById(R.id.portiononelayout);
		wrkLay1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gallerylayout.setVisibility(View.VISIBLE);
				gallery.setSelection(1);
			}
		});

		RelativeLayout wrkLay2 = (RelativeLayout)layoutview.findViewById(R.id.portiontwolayout);
		wrkLay2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gallerylayout.setVisibility(View.VISIBLE);
				gallery.setSelection(2);
			}
		});

		RelativeLayout wrkLay3 = (RelativeLayout)layoutview.findViewById(R.id.portionthreelayout);
		wrkLay3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gallerylayout.setVisibility(View.VISIBLE);
				gallery.setSelection(3);
			}
		});

		RelativeLayout wrkLay4 = (RelativeLayout)layoutview.findViewById(R.id.portionfourlayout);
		wrkLay4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gallerylayout.setVisibility(View.VISIBLE);
				gallery.setSelection(4);
			}
		});

		RelativeLayout wrkLay5 = (RelativeLayout)layoutview.findViewById(R.id.portionfivelayout);
		wrkLay5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gallerylayout.setVisibility(View.VISIBLE);
				gallery.setSelection(5);
			}
		});


    }

	/**
	 * Setup Gallery position indication and on click listeners.
	 *
	 */
	private void setupGalleryIndicators() {
		// Each indicator doubles as a button: selecting its gallery position fires onItemSelected,
		// which moves the highlight and updates the description.
		findViewById(R.id.glryposzero).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gallery.setSelection(0);
			}
			
		});
		findViewById(R.id.glryposone).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gallery.setSelection(1);
			}
			
		});
		findViewById(R.id.glrypostwo).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gallery.setSelection(2);
			}
			
		});
		findViewById(R.id.glryposthree).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gallery.setSelection(3);
			}
			
		});
		findViewById(R.id.glryposfour).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gallery.setSelection(4);
			}
			
		});
		findViewById(R.id.glryposfive).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gallery.setSelection(5);
			}
			
		});
		
	}
	
	/**
	 * Touches the activity gets are passed to this gallery's fling listener. The
	 * event counts as handled only when its detector consumes it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		{
		if(gestureListener.onTouch(gallery, event))  
	        return true;      
	    else  
	        return false; 
		}
	}
	
	/**
	 * Adapter backing the gallery; item and item id are both the plain index 0..5.
	 */
	public class PortionAdp extends BaseAdapter {
		int GalItemBg;
		Context ctx;
		 
		public PortionAdp(Context c) {
		ctx = c;
		}
		 
		public int getCount() {
		return 6;
		}
		 
		public Object getItem(int position) {
		return position;
		}
		 
		public long getItemId(int position) {
		return position;
		}

		/**
		 * Every call inflates a new cell from portiongallerycell; getSystemService and getString
		 * here resolve to the enclosing activity.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout glayoutview = new RelativeLayout(ctx);
	        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        vi.inflate(R.layout.portiongallerycell, glayoutview, true);
			
			ImageView imgView = (ImageView)glayoutview.findViewById(R.id.portionimgview);
			TextView txtView = (TextView)glayoutview.findViewById(R.id.portiontext);
			TextView stxtView = (TextView)glayoutview.findViewById(R.id.portionsubtext);
			
			// rid stays 0 only for a position outside 0..5, which getCount rules out.
			int rid=0;
			switch (position) {
			case 0:
				rid=R.drawable.portion_lg_0;
				txtView.setText(getString(R.string.portion_estimator_gallery_text_0));
				stxtView.setText(getString(R.string.portion_estimator_gallery_subtext_0));
				break;
			case 1:
				rid=R.drawable.portion_lg_1;
				txtView.setText(getString(R.string.portion_estimator_gallery_text_1));
				stxtView.setText(getString(R.string.portion_estimator_gallery_subtext_1));
				break;
			case 2:
				rid=R.drawable.portion_lg_2;
				txtView.setText(getString(R.string.portion_estimator_gallery_text_2));
				stxtView.setText(getString(R.string.portion_estimator_gallery_subtext_2));
				break;
			case 3:
				rid=R.drawable.portion_lg_3;
				txtView.setText(getString(R.string.portion_estimator_gallery_text_3));
				stxtView.setText(getString(R.string.portion_estimator_gallery_subtext_3));
				break;
			case 4:
				rid=R.drawable.portion_lg_4;
				txtView.setText(getString(R.string.portion_estimator_gallery_text_4));
				stxtView.setText(getString(R.string.portion_estimator_gallery_subtext_4));
				break;
			case 5:
				rid=R.drawable.portion_lg_5;
				txtView.setText(getString(R.string.portion_estimator_gallery_text_5));
				stxtView.setText(getString(R.string.portion_estimator_gallery_subtext_5));
				break;
			}
			imgView.setImageResource(rid);
			
			imgView.setBackgroundResource(GalItemBg);
			
			return glayoutview;
		}
		
		}


}
