/*
 * Shows one cheat sheet picked by an index passed in the launching intent and keeps a running
 * points total in pointsvalue. onCreate draws the sheet's background art, builds a row of slots
 * that each hold one current choice, and fills a gallery of optional items that can be toggled
 * onto the plate. Click listeners store positions in string view tags of the form "{a}{b}c" and
 * parse them back later. The parallel lists TypedImages, TypedTexts, TypedButtons and TypedPoints
 * are indexed by slot, with typed cheats first and image-typed cheats after them. Every points
 * change plays a two-part coin animation that writes the new total between its halves.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.DataCheatSheets;
import com.belvarex.mobile.model.legacy.WWCheat;
import com.belvarex.mobile.model.legacy.WWCheatSheet;
import com.belvarex.mobile.model.legacy.WWCheatType;
import com.belvarex.mobile.model.legacy.WWCheatXYTheta;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WWCheatSheetView extends WWActivity {

	/**
	 * Index into DataCheatSheets parsed from the intent in onCreate; stays -1 until then, and
	 * getOmnitureKey reads it as well.
	 */
	private int selectedcheatsheet = -1;
	private WWCheatSheet mCheatSheet;
	/**
	 * Running total: starts at the sheet's own points, then adds each slot's current choice and
	 * each selected gallery item.
	 */
	private int pointsvalue = 0;
	/**
	 * One entry per slot: the ImageView drawn on the table for a typed cheat, or null for an
	 * image-typed cheat, so its index always lines up with TypedTexts, TypedButtons and
	 * TypedPoints.
	 */
	private List<ImageView> TypedImages = null; 
	private List<TextView> TypedTexts = null; 
	private List<ImageView> TypedButtons = null; 
	/**
	 * Points each slot currently adds, kept so a new choice can first take away the old slot value
	 * from pointsvalue.
	 */
	private List<Integer> TypedPoints = null;
	private Gallery gallery;
	private RelativeLayout viewlayout;
	private SlidingDrawer typedselectDrawer;
	private TextView txtPoints;
	/**
	 * Screen-class flags set once in onCreate from pixel sizes. More than one can be true; each
	 * method tests them in its own fixed order, and the first match wins.
	 */
	boolean HVGA = false;
	boolean TABLET = false;
	boolean XXHDPI = false;
	boolean XHDPI = false;
	/**
	 * One cell per entry of mCheatSheet.getCheats(), indexed by gallery position, holding that
	 * item's selected flag and the images it put on the plate.
	 */
	private List<GalleryCell> gallerycells = null;

	/**
	 * Loads a drawable given by a full "package:drawable/name" identifier into inView, scaled to
	 * suit the screen class. If the lookup returns 0 the view is left as it was. Every branch
	 * except HVGA decodes the full bitmap and makes a filtered copy at 1.2 times its size, so a
	 * 100x80 image becomes 120x96.
	 */
	private void setTypedImage(ImageView inView, String resourceIdent){
		// The type and package arguments can be empty because resourceIdent already carries both
		// in its qualified name.
		int rid = getResources().getIdentifier(resourceIdent, "", "");
		if (rid != 0){
			BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
	        // With inJustDecodeBounds the decode only fills outWidth and outHeight and allocates
	        // no pixels; of all the branches, only HVGA reads these sizes.
	        bmpOpt.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource( getResources(), rid, bmpOpt);
			if (XXHDPI){
		        Bitmap sampleImg = BitmapFactory.decodeResource(getResources(), rid);
		        Matrix matrix = new Matrix();
		        matrix.postScale(1.2f,1.2f);
		        Bitmap resizedBitmap = Bitmap.createBitmap(
		                    sampleImg, 0, 0, sampleImg.getWidth(), sampleImg.getHeight(), matrix, true);
		        inView.setImageBitmap(resizedBitmap);
			} else {
				if (XHDPI){
			        Bitmap sampleImg = BitmapFactory.decodeResource(getResources(), rid);
			        Matrix matrix = new Matrix();
			        matrix.postScale(1.2f,1.2f);
			        Bitmap resizedBitmap = Bitmap.createBitmap(
			                    sampleImg, 0, 0, sampleImg.getWidth(), sampleImg.getHeight(), matrix, true);
			        inView.setImageBitmap(resizedBitmap);
				} else {
					// On HVGA the image is not scaled. Scale 1, a shift of minus half the size and
					// then a shift back combine to the identity, and ScaleType MATRIX draws the
					// drawable at its own size rather than fitting it to the view.
					if (HVGA){
						Matrix matrix = new Matrix();  
					    matrix.setScale(1,1);  
					    matrix.preTranslate(-bmpOpt.outWidth /2f, -bmpOpt.outHeight /2f);  
					    matrix.postTranslate(bmpOpt.outWidth /2f, bmpOpt.outHeight /2f);  
					    inView.setImageMatrix(matrix);  
					    inView.setImageResource(rid);      
					    inView.setScaleType(ImageView.ScaleType.MATRIX);   
					} else 
						if (TABLET){
					        Bitmap sampleImg = BitmapFactory.decodeResource(getResources(), rid);
					        Matrix matrix = new Matrix();
					        matrix.postScale(1.2f,1.2f);
					        Bitmap resizedBitmap = Bitmap.createBitmap(
					                    sampleImg, 0, 0, sampleImg.getWidth(), sampleImg.getHeight(), matrix, true);
					        inView.setImageBitmap(resizedBitmap);
						} else {
					        Bitmap sampleImg = BitmapFactory.decodeResource(getResources(), rid);
					        Matrix matrix = new Matrix();
					        matrix.postScale(1.2f,1.2f);
					        Bitmap resizedBitmap = Bitmap.createBitmap(
					                    sampleImg, 0, 0, sampleImg.getWidth(), sampleImg.getHeight(), matrix, true);
					        inView.setImageBitmap(resizedBitmap);
						}
				}
			}
		}
	}
	
	/**
	 * Turns a stored X/Y position into pixel margins. Each string is cut at its first "." rather
	 * than rounded, so "12.9" gives 12, and a string that starts with "." leaves "" for parseInt,
	 * which throws. On the default branch, x=100 and y=50 become leftMargin 100*1.5+10=160 and
	 * topMargin 50*2.2+30=140; intValue truncates toward zero.
	 */
	private void setTypedImagePosition(RelativeLayout.LayoutParams inLay, WWCheatXYTheta  XYTheta, boolean adjust){
		String left = XYTheta.getX();
		if (left.indexOf(".") != -1)
			left = left.substring(0, left.indexOf("."));
		String top = XYTheta.getY();
		if (top.indexOf(".") != -1)
			top = top.substring(0, top.indexOf("."));
		inLay.leftMargin = Integer.parseInt(left);
		inLay.topMargin =  Integer.parseInt(top);
		
		// HVGA only stretches the vertical position by 1.1; the horizontal margin stays as stored.
		if (HVGA){
			Double tmpDbl = inLay.topMargin * 1.1;
			inLay.topMargin =
				tmpDbl.intValue();
		}else{
			// XXHDPI gets the largest factors and offsets, for example x=100 and y=50 give 390 and
			// 430.
			if (XXHDPI){
				Double tmpDbl = inLay.leftMargin * 2.2;
				inLay.leftMargin =
					tmpDbl.intValue() + 170;
				tmpDbl = inLay.topMargin * 4.6;
				inLay.topMargin =
					tmpDbl.intValue() + 200;
			} else {
				if (XHDPI){
					Double tmpDbl = inLay.leftMargin * 1.8;
					inLay.leftMargin =
						tmpDbl.intValue() + 70;
					tmpDbl = inLay.topMargin * 2.5;
					inLay.topMargin =
						tmpDbl.intValue() + 160;
				} else {
					if (TABLET){
						Double tmpDbl = inLay.leftMargin * 1.5;
						inLay.leftMargin =
							tmpDbl.intValue() + 40;
						tmpDbl = inLay.topMargin * 2.2;
						inLay.topMargin =
							tmpDbl.intValue() + 120;
					} else {
						Double tmpDbl = inLay.leftMargin * 1.5;
						inLay.leftMargin =
							tmpDbl.intValue() + 10;
						tmpDbl = inLay.topMargin * 2.2;
						inLay.topMargin =
							tmpDbl.intValue() + 30;
					}
				}
			}
		}
		// When adjust is false, the view is pinned to the parent's top-left so the margins count
		// from there. Callers that pass true give fresh WRAP_CONTENT params to a RelativeLayout,
		// which places a child with no rules at its top-left as well.
		if (!adjust){
			inLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			inLay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cheatsheetview);

        // Sorts the screen into classes by raw pixels. These checks do not use density.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
         
         //check for HVGA
         if (metrics.heightPixels==480)
             if (metrics.widthPixels==320)
            	 HVGA=true;
         if (metrics.heightPixels==320)
             if (metrics.widthPixels==480)
            	 HVGA=true;
         // Check for the tablet
         
         if (metrics.heightPixels >= metrics.widthPixels)
             if (metrics.widthPixels >= 600)
            	 TABLET=true;
         if (metrics.widthPixels >= metrics.heightPixels)
             if (metrics.heightPixels >= 600)
            	 TABLET=true;

         //check for xxhdpi
         if (metrics.heightPixels >= 1700)
             if (metrics.widthPixels >= 1080)
            	 XXHDPI = true;
         //check for xhdpi
         if (metrics.heightPixels >= 1180)
        	 if (metrics.heightPixels < 1720)  
	             if (metrics.widthPixels >= 720)
	            	 XHDPI = true;
        
        Intent intent = getIntent();
        // The extra is keyed by package name plus ".checksheet" and holds a string. If it is
        // missing, parseInt(null) throws NumberFormatException.
        selectedcheatsheet = Integer.parseInt(intent.getStringExtra(getPackageName() + ".checksheet"));

        mCheatSheet = DataCheatSheets.get(selectedcheatsheet);
        TypedImages = new ArrayList<ImageView>();
        TypedButtons = new ArrayList<ImageView>();
        TypedTexts = new ArrayList<TextView>();
        TypedPoints = new ArrayList<Integer>();
        // Cells are created before the adapter is set, because getView and the click handler index
        // into gallerycells.
        gallerycells = new ArrayList<GalleryCell>();
        for (int i = 0; i < mCheatSheet.getCheats().size(); i++){
        	gallerycells.add(new GalleryCell());
        }

        typedselectDrawer = (SlidingDrawer)findViewById(R.id.typedselectdrawer);
        ImageView imgButton = (ImageView)findViewById(R.id.cancelimg);
        // The cancel image only closes the drawer; selections and points stay the same.
        imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				typedselectDrawer.close();
			}
		});

        viewlayout = (RelativeLayout)findViewById(R.id.cheatslayout);

        //set background of sheet
        ImageView wrkImg = (ImageView) findViewById(R.id.chtshtimgback);
        // The background drawable name is the sheet type joined with its image name, in the same
        // package-qualified form that setTypedImage uses.
        int resid = getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/" + mCheatSheet.getType() +  mCheatSheet.getImage(), "", "");

    	
         DisplayMetrics dm = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         int width = dm.widthPixels;           

         // The background spans the full screen width between the gallery and the bottom of the
         // parent, and FIT_XY stretches the image to fill that box.
         RelativeLayout.LayoutParams layout_description = 
         new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
         layout_description.setMargins(0, 20, 0, 0);
         layout_description.addRule(RelativeLayout.BELOW, R.id.chtshtgallery);                                   
         layout_description.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

         wrkImg.setLayoutParams(layout_description);
     	 wrkImg.setScaleType(ImageView.ScaleType.FIT_XY);

		// XHDPI swaps in the same params with a 40 px top gap instead of 20 px.
		if (XHDPI){
	         RelativeLayout.LayoutParams layout_description1 = 
	         new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
	         layout_description1.setMargins(0, 40, 0, 0);
	         layout_description1.addRule(RelativeLayout.BELOW, R.id.chtshtgallery);                                   
	         layout_description1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	         wrkImg.setLayoutParams(layout_description1);
	     	 wrkImg.setScaleType(ImageView.ScaleType.FIT_XY);
		}
         
    	
         wrkImg.setImageResource(resid);

        //set total points
        txtPoints = (TextView)findViewById(R.id.pointsText);
        // The sheet's points are cut at the decimal point, so "12.5" gives 12. The result is both
        // shown and used as the starting value of pointsvalue.
        String tmpstr = mCheatSheet.getPoints();
        if (tmpstr.indexOf(".") != -1)
        	tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));        
        txtPoints.setText(String.valueOf(Integer.parseInt(tmpstr)));
        pointsvalue = Integer.parseInt(tmpstr);

        //display background prechoice cheats
        for (int j = 0; j < mCheatSheet.getBackgrounds().size(); j++){
            final ImageView tmpImg = new ImageView(this);
            int rid = getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/" + mCheatSheet.getType() +  mCheatSheet.getBackgrounds().get(j).getImage(), "", "");
            // If the drawable is not found, the ImageView is still added but shows nothing.
            if (rid != 0){
            	tmpImg.setScaleType(ImageView.ScaleType.FIT_END);
            	tmpImg.setImageResource(rid);
            }
            for (int i = 0; i < mCheatSheet.getBackgrounds().get(j).getXYThetas().size(); i++){
             	String left = mCheatSheet.getBackgrounds().get(j).getXYThetas().get(i).getX();
                if (left.indexOf(".") != -1)
                	left = left.substring(0, left.indexOf("."));
                String top = mCheatSheet.getBackgrounds().get(j).getXYThetas().get(i).getY();
                if (top.indexOf(".") != -1)
                	top = top.substring(0, top.indexOf("."));
                RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                param1.leftMargin = Integer.parseInt(left);
                param1.topMargin = Integer.parseInt(top);
        		if (!HVGA)
        			if (TABLET){
        				param1.leftMargin += 10;
        				param1.topMargin += 160;
        			} else {
    	                param1.leftMargin += 10;
    	                param1.topMargin += 110;
        			}
                param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                viewlayout.addView(tmpImg, param1);
             }
        }
        // In Spanish, Swedish and Dutch locales the last typed cheat gets no slot when there are
        // more than two, so 3 becomes 2 while 2 stays 2.
        int size = mCheatSheet.getTypedCheats().size();

			if (LocaleUtil.isSpain(this) ||
					LocaleUtil.isSweden(this)||
					LocaleUtil.isNetherlands(this)) {
        	if ( size > 2)
        		size -= 1;
        	else 
        		size = mCheatSheet.getTypedCheats().size();
        }

        //set typed cheats
        for (int j = 0; j < size; j++){
        	LinearLayout lnrlayoutview = (LinearLayout)findViewById(R.id.chtshttypedlayout);

        	RelativeLayout layoutview = new RelativeLayout(this);          
    	    getLayoutInflater().inflate(R.layout.typedcheat, layoutview, true);                      
    	    TextView txtButton = (TextView)layoutview.findViewById(R.id.typedcheattxt);
    	    txtButton.setText(mCheatSheet.getTypedCheats().get(j).getCheats().get(0).getName());
    	    TypedTexts.add(txtButton);
    	    ImageView imgButton1 = (ImageView)layoutview.findViewById(R.id.typedcheatbtn);
    	    TypedButtons.add(imgButton1);
	    	// The tag reads "{slot}{list index}choice". TypedImages grows by one each pass, so
	    	// here the list index equals j and slot 1 gets "{1}{1}0". The last part is the choice
	    	// shown now.
	    	imgButton1.setTag("{" + j + "}{" + TypedImages.size() + "}" + 0);
    	    imgButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds the drawer's choice list from scratch for the tapped slot, then
					// opens the drawer.
					LinearLayout choicesview = (LinearLayout)findViewById(R.id.choices);
					choicesview.removeAllViews();
					String tagger = (String)v.getTag();
					// Parses the tag: "{1}{1}0" gives typedcheatpos 1 and typedcheatimage "1".
					String tmpstr = tagger.substring(1, tagger.indexOf("}"));
					final int typedcheatpos = Integer.parseInt(tmpstr);
					tagger = tagger.substring(tagger.indexOf("}")+1);
					tmpstr = tagger.substring(1, tagger.indexOf("}"));
					final String typedcheatimage = tmpstr;
					tagger = tagger.substring(tagger.indexOf("}")+1);
					TextView txtTitle = (TextView)findViewById(R.id.titletxt);
					WWCheatType TypedCheat = mCheatSheet.getTypedCheats().get(typedcheatpos);

					// setType changes the type stored on the object held by mCheatSheet. Later
					// clicks therefore see the renamed value, and these equality tests stop
					// matching.
					if (LocaleUtil.isGermany(WWCheatSheetView.this)) {
						if (TypedCheat.getType().equals("Pasta"))
							TypedCheat.setType(getString(R.string.nudeln));
					}
					if (LocaleUtil.isFrenchBelgium(WWCheatSheetView.this)) {
						if (TypedCheat.getType().equals("Salad"))
							TypedCheat.setType(getString(R.string.ingredients));
					}
					if (LocaleUtil.isFrenchBelgium(WWCheatSheetView.this)) {
						if (TypedCheat.getType().equals("Pasta"))
							TypedCheat.setType(getString(R.string.pastacheatsheet));
					}
					txtTitle.setText(String.format(getString(R.string.cheatsheetview_choose), TypedCheat.getType()));
					// For these two locales the title variant depends on whether the first tag
					// part, such as "{0" or "{10", contains the character '0'.
					if (LocaleUtil.isFlemishBelgium(WWCheatSheetView.this)) {
						if (((String) v.getTag()).split("\\}")[0].contains("0"))
							txtTitle.setText(String.format(getString(R.string.cheatsheetview_choose).replace("een", ""), TypedCheat.getType()));
						else
							txtTitle.setText(String.format(getString(R.string.cheatsheetview_choose), TypedCheat.getType().toLowerCase()));
					}
					if (LocaleUtil.isFrenchBelgium(WWCheatSheetView.this)) {
						if (((String) v.getTag()).split("\\}")[0].contains("0"))
							txtTitle.setText(String.format(getString(R.string.cheatsheetview_choose).replace("une", "les"), TypedCheat.getType()));
						else
							txtTitle.setText(String.format(getString(R.string.cheatsheetview_choose), TypedCheat.getType()));
					}

					List<WWCheat> wrkList = TypedCheat.getCheats();
			        // One row per available choice. Its tag keeps the slot and list index of the
			        // tapped button and adds this choice's index i.
			        for (int i = 0; i < wrkList.size(); i++){
			        	RelativeLayout layoutview = new RelativeLayout(WWCheatSheetView.this);          
		    	        String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    	        LayoutInflater vi = (LayoutInflater)getSystemService( inflater );
		    	        vi.inflate(R.layout.typedcheatselect, layoutview, true);                      
		    	        TextView txtButton = (TextView)layoutview.findViewById(R.id.typedcheattxt);
		    	        txtButton.setText(mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(i).getName());
		    	        ImageView imgButton = (ImageView)layoutview.findViewById(R.id.typedcheatbtn);
		    	        imgButton.setTag("{" + typedcheatpos + "}{" + typedcheatimage + "}" + i);
		    	        imgButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
						        // Applies a choice. On pasta sheets it first clears every gallery
						        // selection, then swaps the slot's old points for the new ones. A
						        // slot worth 3 that moves to a 5-point choice raises pointsvalue
						        // by 2.
						        typedselectDrawer.close();

								String tagger = (String)v.getTag();
								String tmpstr = tagger.substring(1, tagger.indexOf("}"));
								final int typedcheatpos = Integer.parseInt(tmpstr);
								tagger = tagger.substring(tagger.indexOf("}")+1);
								tmpstr = tagger.substring(1, tagger.indexOf("}"));
								final String typedcheatimage = tmpstr;
								tagger = tagger.substring(tagger.indexOf("}")+1);
								final int typedcheatselected = Integer.parseInt(tagger);
								if (mCheatSheet.getType().equalsIgnoreCase("pasta"))
									cleanAllSelections();
								pointsvalue = pointsvalue - TypedPoints.get(typedcheatpos);

						    	// The slot button's tag now ends with the chosen index, so the
						    	// next opening of the drawer carries it.
						    	TypedButtons.get(typedcheatpos).setTag("{" + typedcheatpos + "}{" + typedcheatimage + "}" + typedcheatselected);
						        TypedTexts.get(typedcheatpos).setText(mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getName());

								// Certain long choice names get a smaller label size so they fit
								// the slot button.
								if (LocaleUtil.isNetherlands(getApplicationContext()) || LocaleUtil.isSweden(getApplicationContext())) {
									if (mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getName().equalsIgnoreCase("Wholemeal Pasta"))
										TypedTexts.get(typedcheatpos).setTextSize(17.0f);
									else if (mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getName().equalsIgnoreCase("Normales ou compl\u00E8tes"))
										TypedTexts.get(typedcheatpos).setTextSize(12.0f);
								} else if (mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getName().equalsIgnoreCase("Normales ou compl\u00E8tes")) {
									TypedTexts.get(typedcheatpos).setTextSize(12.0f);
								}

								tmpstr = mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getPoints();
								if (tmpstr.indexOf(".") != -1)
									tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));
								TypedPoints.set(typedcheatpos,(Integer.parseInt(tmpstr)));
								pointsvalue += TypedPoints.get(typedcheatpos);

								//set new point total
								final RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
								Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.squaretoline);
								coinflip.setAnimationListener(new Animation.AnimationListener(){
									@Override
									public void onAnimationEnd(Animation _animation) {
										RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
										txtPoints.setText(pointsvalue + "");
								        Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.linetosquare);
										pointcoinlayout.startAnimation(coinflip);
									}
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									@Override
									public void onAnimationStart(Animation animation) {
									}
								});
								pointcoinlayout.startAnimation(coinflip);

				        	    final RelativeLayout cheatslayout = (RelativeLayout) findViewById(R.id.cheatslayout);
				        	    // The plate-off listener reads the slot and choice from this tag
				        	    // when it ends, not from captured values. A later choice made
				        	    // before then overwrites the tag, and the listener uses whatever
				        	    // it holds at that point.
				        	    cheatslayout.setTag("{" + typedcheatpos + "}{" + typedcheatselected + "}");
				        	    
				        	    Animation plateoff = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoff);
				        	    plateoff.setAnimationListener(new Animation.AnimationListener(){

									@Override
									public void onAnimationEnd(
											Animation _animation) {
				        	    final RelativeLayout cheatslayout = (RelativeLayout) findViewById(R.id.cheatslayout);
								String tagger = (String)cheatslayout.getTag();
								String tmpstr = tagger.substring(1, tagger.indexOf("}"));
								int typedcheatpos = Integer.parseInt(tmpstr);
								tagger = tagger.substring(tagger.indexOf("}")+1);
								int typedcheatselected = Integer.parseInt(tagger.substring(1, tagger.indexOf("}")));
								// Swaps the slot's table image for the chosen cheat's drawable,
								// with the sheet type lowercased in the name.
								setTypedImage(TypedImages.get(typedcheatpos), getPackageName() + ":drawable/" + mCheatSheet.getType().toLowerCase() + mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getImage());										                
        	                    RelativeLayout.LayoutParams paramrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								// Moves the image to the chosen cheat's first stored position.
								// With adjust true no align rules are added, and the image keeps
								// its parent, typedbackgrounds.
								setTypedImagePosition(paramrl, mCheatSheet.getTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getXYThetas().get(0), true);
								TypedImages.get(typedcheatpos).setLayoutParams(paramrl);
								TypedImages.get(typedcheatpos).invalidate();

			        	        Animation plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateon);
			     			   	cheatslayout.startAnimation(plateon);

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {											
									}

									@Override
									public void onAnimationStart(Animation animation) {
									}
				        	    });
				        	    cheatslayout.startAnimation(plateoff);
							}
		    	        });
		    	        // Choice rows stack with a 30 px gap below each one.
		    	        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
		    	                LinearLayout.LayoutParams.WRAP_CONTENT,
		    	                LinearLayout.LayoutParams.WRAP_CONTENT);
		    	        param1.setMargins(0, 0, 0, 30);		    	        
		    	        choicesview.addView(layoutview, param1);	
		    	        choicesview.setVisibility(View.VISIBLE);
			        }
			        typedselectDrawer.open();
				}
   	    	
    	    });
    	        // Slot buttons sit 10 px apart in the horizontal typed layout.
    	        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
    	                LinearLayout.LayoutParams.WRAP_CONTENT,
    	                LinearLayout.LayoutParams.WRAP_CONTENT);
    	        param1.setMargins(10, 0, 0, 0);
	    	    lnrlayoutview.addView(layoutview, param1);	
	    	    lnrlayoutview.setVisibility(View.VISIBLE);
    	    
    	    //create image to display on table
	        final List<WWCheatXYTheta> XYThetas = mCheatSheet.getTypedCheats().get(j).getCheats().get(0).getXYThetas();
	        final ImageView tmpImg = new ImageView(this);
	        setTypedImage(tmpImg, getPackageName() + ":drawable/" + mCheatSheet.getType() + mCheatSheet.getTypedCheats().get(j).getCheats().get(0).getImage());
	         	String left = XYThetas.get(0).getX();
	            if (left.indexOf(".") != -1)
	            	left = left.substring(0, left.indexOf("."));
	            String top = XYThetas.get(0).getY();
	            if (top.indexOf(".") != -1)
	            	top = top.substring(0, top.indexOf("."));


				RelativeLayout typedlayout = (RelativeLayout) findViewById(R.id.typedbackgrounds);
                RelativeLayout.LayoutParams paramrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                setTypedImagePosition(paramrl, XYThetas.get(0), false);
				tmpImg.setLayoutParams(paramrl);

	            typedlayout.addView(tmpImg);
	        	TypedImages.add(tmpImg);

		        //set total points
		        txtPoints = (TextView)findViewById(R.id.pointsText);
		        tmpstr = mCheatSheet.getTypedCheats().get(j).getCheats().get(0).getPoints();
		        if (tmpstr.indexOf(".") != -1)
		        	tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));		        	
		        // TypedPoints gets an entry at the same index as the slot. The total label is set
		        // directly here, with no coin animation.
		        TypedPoints.add(Integer.parseInt(tmpstr));
		        pointsvalue += Integer.parseInt(tmpstr);
		        txtPoints.setText(pointsvalue + "");

		        // Keeps the typed table images drawn above the background cheats added earlier.
		        typedlayout.bringToFront();
        }

        //set typedimage cheats

        for (int j = 0; j < mCheatSheet.getImageTypedCheats().size(); j++){
        	LinearLayout lnrlayoutview = (LinearLayout)findViewById(R.id.chtshttypedlayout);

        	RelativeLayout layoutview = new RelativeLayout(this);          
    	    getLayoutInflater().inflate(R.layout.typedimageselect, layoutview, true);                      
    	    TextView txtButton = (TextView)layoutview.findViewById(R.id.typedcheattxt);
    	    txtButton.setText(mCheatSheet.getImageTypedCheats().get(j).getCheats().get(0).getName());
    	    TypedTexts.add(txtButton);
    	    ImageView imgButton1 = (ImageView)layoutview.findViewById(R.id.typedcheatbtn);
    	    TypedButtons.add(imgButton1);
	    	imgButton1.setTag("{" + j + "}{" + TypedImages.size() + "}" + 0);
    	    imgButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout choicesview = (LinearLayout)findViewById(R.id.choices);
					choicesview.removeAllViews();
					String tagger = (String)v.getTag();
					String tmpstr = tagger.substring(1, tagger.indexOf("}"));
					final int typedcheatpos = Integer.parseInt(tmpstr);
					tagger = tagger.substring(tagger.indexOf("}")+1);
					tmpstr = tagger.substring(1, tagger.indexOf("}"));
					final String typedcheatimage = tmpstr;
					tagger = tagger.substring(tagger.indexOf("}")+1);
					TextView txtTitle = (TextView)findViewById(R.id.titletxt);
					// The title here always uses the lowercased type, with no locale variants.
					WWCheatType TypedCheat = mCheatSheet.getImageTypedCheats().get(typedcheatpos);
					txtTitle.setText(String.format(getString(R.string.cheatsheetview_choose), TypedCheat.getType().toLowerCase()));
					List<WWCheat> wrkList = TypedCheat.getCheats();
			        for (int i = 0; i < wrkList.size(); i++){
			        	RelativeLayout layoutview = new RelativeLayout(WWCheatSheetView.this);          
		    	        String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    	        LayoutInflater vi = (LayoutInflater)getSystemService( inflater );
		    	        vi.inflate(R.layout.typedcheatselect, layoutview, true);                      
		    	        TextView txtButton = (TextView)layoutview.findViewById(R.id.typedcheattxt);
		    	        txtButton.setText(mCheatSheet.getImageTypedCheats().get(typedcheatpos).getCheats().get(i).getName());
		    	        ImageView imgButton = (ImageView)layoutview.findViewById(R.id.typedcheatbtn);
		    	        imgButton.setTag("{" + typedcheatpos + "}{" + typedcheatimage + "}" + i);
		    	        imgButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String tagger = (String)v.getTag();
								String tmpstr = tagger.substring(1, tagger.indexOf("}"));
								final int typedcheatpos = Integer.parseInt(tmpstr);
								tagger = tagger.substring(tagger.indexOf("}")+1);
								tmpstr = tagger.substring(1, tagger.indexOf("}"));
								final String typedcheatimage = tmpstr;
								tagger = tagger.substring(tagger.indexOf("}")+1);
								final int typedcheatselected = Integer.parseInt(tagger);
								// typedlistpos picks the entry in the parallel lists, while
								// typedcheatpos picks the cheat group in getImageTypedCheats; the
								// two usually differ.
								final int typedlistpos = Integer.parseInt(typedcheatimage);
								pointsvalue = pointsvalue - TypedPoints.get(typedlistpos);
								TypedButtons.get(typedlistpos).setTag("{" + typedcheatpos + "}{" + typedcheatimage + "}" + typedcheatselected);
						        TypedTexts.get(typedlistpos).setText(mCheatSheet.getImageTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getName());
								
						        tmpstr = mCheatSheet.getImageTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getPoints();
					        	if (tmpstr.indexOf(".") != -1)
					        		tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));
								TypedPoints.set(typedlistpos,(Integer.parseInt(tmpstr)));
								pointsvalue += TypedPoints.get(typedlistpos);
								
								//set new point total
								final RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
								Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.squaretoline);
								coinflip.setAnimationListener(new Animation.AnimationListener(){
									@Override
									public void onAnimationEnd(Animation _animation) {
										RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
										txtPoints.setText(pointsvalue + "");
								        Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.linetosquare);
										pointcoinlayout.startAnimation(coinflip);
									}
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									@Override
									public void onAnimationStart(Animation animation) {
									}
								});
								pointcoinlayout.startAnimation(coinflip);
								// These slots hold null in TypedImages, so the chosen drawable
								// goes onto the slot button itself. The else branch covers an
								// entry that holds a table image.
								if (TypedImages.get(typedlistpos) == null){
									int rid = getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/" + mCheatSheet.getType().toLowerCase() + mCheatSheet.getImageTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getImage(), "", "");
							        if (rid != 0) 
							        	TypedButtons.get(typedlistpos).setImageResource( rid );
								} else {
									int rid = getApplicationContext().getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/" + mCheatSheet.getType().toLowerCase() + mCheatSheet.getImageTypedCheats().get(typedcheatpos).getCheats().get(typedcheatselected).getImage(), "", "");
							        if (rid != 0) 
							        	TypedImages.get(typedlistpos).setImageResource(rid);
								}

								typedselectDrawer.close();
							}
		    	        });
		    	        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
		    	                LinearLayout.LayoutParams.WRAP_CONTENT,
		    	                LinearLayout.LayoutParams.WRAP_CONTENT);
		    	        param1.setMargins(0, 0, 0, 30);		    	        
		    	        choicesview.addView(layoutview, param1);	
		    	        choicesview.setVisibility(View.VISIBLE);
			        }
			        typedselectDrawer.open();
				}
   	    	
    	    });
    	        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
    	                LinearLayout.LayoutParams.WRAP_CONTENT,
    	                LinearLayout.LayoutParams.WRAP_CONTENT);
	    	    lnrlayoutview.addView(layoutview, param1);	
	    	    lnrlayoutview.setVisibility(View.VISIBLE);
    	    
    	    //image typed cheats have no image on the table
	        TypedImages.add(null);

		        //set total points
		        txtPoints = (TextView)findViewById(R.id.pointsText);
		        tmpstr = mCheatSheet.getImageTypedCheats().get(j).getCheats().get(0).getPoints();
		        if (tmpstr.indexOf(".") != -1)
		        	tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));
		        TypedPoints.add(Integer.parseInt(tmpstr));
		        pointsvalue += Integer.parseInt(tmpstr);
		        // One coin flip starts for each image-typed slot during creation. Its end handler
		        // writes whatever pointsvalue holds by then.
		        final RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
				Animation coinflip = AnimationUtils.loadAnimation(this, R.anim.squaretoline);
				coinflip.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation _animation) {
						RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
						txtPoints.setText(pointsvalue + "");
				        Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.linetosquare);
						pointcoinlayout.startAnimation(coinflip);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				pointcoinlayout.startAnimation(coinflip);
					      
        }
        
    
        // Raises the coin and the total above the layers added in the loops.
        ImageView imgCoin = (ImageView)findViewById(R.id.pointsCoin);        
        imgCoin.bringToFront();
        txtPoints.bringToFront();


        gallery = (Gallery)findViewById(R.id.chtshtgallery);         
        // Starts with the gallery on its second item.
        gallery.setAdapter(new CheatsAdp(this));
        gallery.setSelection(1);   	

        // Toggles a gallery item. If it is selected, it is cleared through cleanSelection. If not,
        // it is marked, its points are added, and one image is placed on the plate for each stored
        // position.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            	ImageView imgView = (ImageView)v.findViewById(R.id.cheatimg);
            	if (gallerycells.get(position).isSelected()){
            		imgView.setBackgroundResource(R.drawable.gallerycellbox);
            		cleanSelection(position);
            	}
            	else
            	{
            		imgView.setBackgroundResource(R.drawable.gallerycellboxon);

            		gallerycells.get(position).setSelected(true);
            		
            		//set new point total
                    String tmpstr = mCheatSheet.getCheats().get(position).getPoints();           
                    if (tmpstr.indexOf(".") != -1)
                        	tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));
                    pointsvalue += Integer.parseInt(tmpstr);
        	        final RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
                	Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.squaretoline);
                	coinflip.setAnimationListener(new Animation.AnimationListener(){
            			@Override
            			public void onAnimationEnd(Animation _animation) {
                            RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
                            txtPoints.setText(pointsvalue + "");
                            Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.linetosquare);
                            pointcoinlayout.startAnimation(coinflip);
            			}
            			@Override
            			public void onAnimationRepeat(Animation animation) {
            			}
            			@Override
            			public void onAnimationStart(Animation animation) {
            			}
                	});
                	pointcoinlayout.startAnimation(coinflip);

            		
                    //put the cheat's images on the plate
    		        String filename = "";
    		        if (!mCheatSheet.getCheats().get(position).getMenuimage().equals(""))
    		        	filename = mCheatSheet.getCheats().get(position).getMenuimage();
    		        if (!mCheatSheet.getCheats().get(position).getImage().equals(""))
    		        	filename = mCheatSheet.getCheats().get(position).getImage();
                    List<WWCheatXYTheta> XYThetas = null;
                    XYThetas = mCheatSheet.getCheats().get(position).getXYThetas();
                    for (int k = 0; k < XYThetas.size(); k++){
                    	ImageView wrkImg = new ImageView(WWCheatSheetView.this);                    
                    	setTypedImage(wrkImg, getApplicationContext().getPackageName() + ":drawable/" + mCheatSheet.getType().toLowerCase() + filename);                                               
                        // The cell keeps each placed image so cleanSelection can animate it off
                        // and remove it later.
                        gallerycells.get(position).getImages().add(wrkImg);
                        final RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);                     
                        setTypedImagePosition(param1, XYThetas.get(k), true);
	                    // nextDouble is in [0,1). Times 7 it is clamped to [1,6] and truncated, so
	                    // 0.5 gives 3.5 and then 3, which picks plateoncheatthree. Variant 1
	                    // covers [0,2/7), twice the share of the others, and 6 covers [6/7,1).
	                    Random rand = new Random();
	                    Double bump = rand.nextDouble();
	                    bump = bump * 7;
	                    if (bump > 6)
	                    	bump = 6.0;
	                    if (bump < 1)
	                    	bump = 1.0;
	                    Animation plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoncheatone);
	                    switch (bump.intValue()) {
	                	case 2:
		        	        plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoncheattwo);
		        	        break;
	                	case 3:
		        	        plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoncheatthree);
		        	        break;
	                	case 4:
		        	        plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoncheatfour);
		        	        break;
	                	case 5:
		        	        plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoncheatfive);
		        	        break;
	                	case 6:
		        	        plateon = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.plateoncheatsix);
		        	        break;
	                	}
	        	        wrkImg.startAnimation(plateon);
	        	        viewlayout.addView(wrkImg, param1);
                    }
            		// Brings the drawer in front of the images just added to viewlayout, so they
            		// do not cover it.
            		typedselectDrawer.bringToFront();            	   	
            	}
            }    			
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position,
                long id) {
            	// The left arrow shows from position 2 on. The right arrow shows while at least
            	// two items follow: with 6 items, up to position 3.
            	setVisible(R.id.leftarrow, (position >= 2));
            	setVisible(R.id.rightarrow, (position <= mCheatSheet.getCheats().size() - 3));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // French locales show a fixed pasta string for pasta sheets, and every other case uses the
        // sheet's own title.
        if ((LocaleUtil.isFrance(getApplicationContext()) || LocaleUtil.isFrenchBelgium(getApplicationContext()) || LocaleUtil.isFrenchCanada(getApplicationContext())) && mCheatSheet.getType().equalsIgnoreCase("pasta")) {
			setTitle(R.string.pasta);
		} else {
			setTitle(mCheatSheet.getTitle());
		}
	}

    
	/**
	 * Unselects one gallery item and takes its points back off the total. Its plate images leave
	 * one after another, each delayed 200 ms times its index, so the third starts at 400 ms. The
	 * box background is not reset here; the click handler resets it, and cleanAllSelections
	 * rebuilds the adapter instead.
	 */
	private void cleanSelection(int position){
		gallerycells.get(position).setSelected(false);

		for (int i = 0; i < gallerycells.get(position).getImages().size(); i++){
					final ImageView wrkImg = gallerycells.get(position).getImages().get(i);
					Animation tossoff = AnimationUtils.loadAnimation(this, R.anim.plateoffcheat);
					tossoff.setStartOffset(i*200);
					tossoff.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is hidden first. Its removal is queued rather than done
							// inside the animation callback, which runs during the parent's
							// drawing pass.
							wrkImg.setVisibility(View.INVISIBLE);
							gallery.post(new Runnable() {
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											viewlayout.removeView(wrkImg);
										}
									});
								}
							});
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					wrkImg.startAnimation(tossoff);
				}
				// The list is cleared at once; each pending listener keeps its own reference to
				// its image.
				gallerycells.get(position).getImages().clear();
                String tmpstr = mCheatSheet.getCheats().get(position).getPoints();           
                if (tmpstr.indexOf(".") != -1)
                    	tmpstr = tmpstr.substring(0, tmpstr.indexOf("."));
                // The cut at the decimal point matches the addition in the click handler, so
                // selecting and then clearing an item restores the earlier total.
                pointsvalue -= Integer.parseInt(tmpstr);
    	        final RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
            	Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.squaretoline);
            	coinflip.setAnimationListener(new Animation.AnimationListener(){
        			@Override
        			public void onAnimationEnd(Animation _animation) {
                        RelativeLayout pointcoinlayout = (RelativeLayout)findViewById(R.id.pointcoinlayout);
                        txtPoints.setText(pointsvalue + "");
                        Animation coinflip = AnimationUtils.loadAnimation(WWCheatSheetView.this, R.anim.linetosquare);
                        pointcoinlayout.startAnimation(coinflip);
        			}
        			@Override
        			public void onAnimationRepeat(Animation animation) {
        			}
        			@Override
        			public void onAnimationStart(Animation animation) {
        			}
            	});
            	pointcoinlayout.startAnimation(coinflip);
            	
	}
	
	
    @Override
    public void onResume() {
        super.onResume();
        
		// An intent extra "finish" set to true makes this screen close as soon as it resumes,
		// returning result code 9999 to its caller.
		if (getIntent().getBooleanExtra("finish", false))
		{
			setResult(9999);
			finish();			
		}        
    }

    /**
     * Item 0 is hidden for visitor and registered users, and item 1's title is filled in with the
     * sheet title. Both rely on the item order in menuchtsht.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuchtsht, menu);

        if (WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
            menu.getItem(0).setVisible(false);
        }

        String title = mCheatSheet.getTitle();
        if (LocaleUtil.isFrenchCanada(this) && mCheatSheet.getType().equalsIgnoreCase("pasta")) {
            title = getString(R.string.pasta);
        }

        menu.getItem(1).setTitle(String.format(getString(R.string.menu_cheatsheet_about), title));
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The add-to-tracker item opens a quick-add screen with a name built per locale, the current
     * pointsvalue and type "food". Only the first matching locale branch runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

    	if (item.getItemId() == R.id.menu_addtotracker){
    		Intent intent = new Intent(getApplicationContext(), WWAddTrackerQuickAdd.class);
    		intent.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.CHEATSHEETS);
			if (LocaleUtil.isNetherlands(this)) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", mCheatSheet.getTitle() + " Mix en Match");
			} else if (LocaleUtil.isFlemishBelgium(this)) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", "Mix & Match " + mCheatSheet.getTitle());
			} else if (LocaleUtil.isSweden(this)) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", mCheatSheet.getTitle() + " Mixa & matcha");
			} else if (LocaleUtil.isSpain(this)) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", mCheatSheet.getTitle() + " Simuladores interactivos");
			} else
			if ((LocaleUtil.isFrance(getApplicationContext()) && mCheatSheet.getType().equalsIgnoreCase("pasta")) ||
					(LocaleUtil.isFrenchBelgium(getApplicationContext()) &&
							mCheatSheet.getTitle().equalsIgnoreCase("pasta"))) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", getString(R.string.pasta) + "Cheat Sheet");
			} else if (LocaleUtil.isFrenchBelgium(getApplicationContext()) &&
					mCheatSheet.getTitle().equalsIgnoreCase("pizza")) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", getString(R.string.pizza) + "pizza");
			} else if (LocaleUtil.isFrenchBelgium(getApplicationContext()) &&
					mCheatSheet.getTitle().equalsIgnoreCase("pasta")) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", getString(R.string.pizza) + "les pasta");
			} else if (LocaleUtil.isFrenchBelgium(getApplicationContext()) &&
					mCheatSheet.getTitle().equalsIgnoreCase("salad")) {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", getString(R.string.pizza) + "salade");
			} else if (LocaleUtil.isFrenchCanada(this)) {
				if (mCheatSheet.getTitle().equalsIgnoreCase("pasta")) {
					intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", getString(R.string.pasta) + " Aide-mémoires");
				} else {
					intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", mCheatSheet.getTitle() + " Aide-mémoires");
				}
			} else {
				intent.putExtra(getApplicationContext().getPackageName() + ".quickaddname", mCheatSheet.getTitle() + " Cheat Sheet");
			}
    		// Sends the total as an int taken from pointsvalue as it is now, including the slot
    		// choices and gallery selections.
    		intent.putExtra(getApplicationContext().getPackageName() + ".quickaddpoints", pointsvalue);
    		intent.putExtra(getApplicationContext().getPackageName() + ".quickaddtype", "food");
    		startActivityForResult(intent, 111);
    	}

    	// The info item opens a raw-XML viewer for the resource named after the sheet title plus
    	// "_info".
    	if (item.getItemId() == R.id.menu_infochtsht){
             Intent intent = new Intent(getApplicationContext(), WWViewRawXML.class);
             intent.putExtra(getApplicationContext().getPackageName() + ".viewrawxml",mCheatSheet.getTitle() + "_info");
             intent.putExtra(getApplicationContext().getPackageName() + ".viewrawxmltitle",mCheatSheet.getTitle());
             startActivityForResult(intent, 222);    	
    	}
    	
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		
		// If the quick-add screen returns 9999, the daily tracker is brought to the front and this
		// screen closes.
		if (reqCode == 111 && resCode == 9999) {
				Intent intent = new Intent(this, WWDailyTracker.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
		}
	}

	/**
	 * Maps the sheet's type to a string resource for pizza, pasta or salad, and returns "" for any
	 * other type.
	 */
	@Override
	public String getOmnitureKey() {

        String key = "";

        WWCheatSheets.CheatSheet cheetSheet = WWCheatSheets.CheatSheet.getEnumByName(DataCheatSheets.getType(selectedcheatsheet));

        if(cheetSheet == WWCheatSheets.CheatSheet.PIZZA){
            key = getResources().getString(R.string.omniture_key_CheatSheet_Pizza);
        }
        else if(cheetSheet == WWCheatSheets.CheatSheet.PASTA){
            key = getResources().getString(R.string.omniture_key_CheatSheet_Pasta);
        }
        else if(cheetSheet == WWCheatSheets.CheatSheet.SALAD){
            key = getResources().getString(R.string.omniture_key_CheatSheet_Salad);
        }

        return key;
	}
	
	/**
	 * Clears every selected gallery item through cleanSelection. The adapter count equals the
	 * cheats list size, so it matches gallerycells. A fresh adapter then redraws every cell with
	 * the unselected box and returns to position 1.
	 */
	private void cleanAllSelections(){
        for(int i = 0; i < gallery.getCount(); i++){
        	if (gallerycells.get(i).isSelected()){
        		cleanSelection(i);
        	}
        }
        gallery.setAdapter(new CheatsAdp(this));
        gallery.setSelection(1);   	
	
	}
	
    /**
     * Per-item gallery state: whether the item is selected, and the ImageViews it placed on the
     * plate.
     */
    private class GalleryCell{
        
        private List<ImageView> images = null;
        private boolean selected = false;
        
        public GalleryCell(){
        	setImages(new ArrayList<ImageView>());
        }
        public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public boolean isSelected() {
			return selected;
		}
		public void setImages(List<ImageView> images) {
			this.images = images;
		}
		public List<ImageView> getImages() {
			return images;
		}
    }

    
    /**
     * Builds one gallery cell per cheat. The cell's box background shows the item's state in
     * gallerycells, and its label and image come from the cheat.
     */
    public class CheatsAdp extends BaseAdapter {
    	Context ctx;
    	
    	public CheatsAdp(Context c){
    		ctx = c;
    	}

        public int getCount() {
			return mCheatSheet.getCheats().size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new cell is inflated on every call and convertView is not reused, so each redraw reads
         * the current selection flag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layoutview;
			layoutview = new RelativeLayout(ctx);          
	        String inflater = Context.LAYOUT_INFLATER_SERVICE;
	        LayoutInflater vi = (LayoutInflater)getSystemService( inflater );
	        vi.inflate(R.layout.cheatsheetgallerycell, layoutview, true);
	        ImageView imgView = (ImageView)layoutview.findViewById(R.id.cheatimg);
	        if (gallerycells.get(position).isSelected())
		    	imgView.setBackgroundResource(R.drawable.gallerycellboxon);
	        else
	    		imgView.setBackgroundResource(R.drawable.gallerycellbox);	        			
	        TextView txtView = (TextView)layoutview.findViewById(R.id.cheattxt);
	        txtView.setText(mCheatSheet.getCheats().get(position).getName());
	        // Label size depends on name length: 12 to 14 characters get 12, more than 15 get 10,
	        // and exactly 15 keeps the layout's size.
	        if (mCheatSheet.getCheats().get(position).getName().length() > 11){
	        	if (mCheatSheet.getCheats().get(position).getName().length() < 15){
	        		txtView.setTextSize(12);
	        	} else {
		        	if (mCheatSheet.getCheats().get(position).getName().length() > 15){
		        		txtView.setTextSize(10);
		        	}
	        	}
	        }
	        // The menu image is preferred here whenever it is set. If the resource is not found,
	        // the cell shows no image.
	        String filename = mCheatSheet.getCheats().get(position).getImage();
	        if (!mCheatSheet.getCheats().get(position).getMenuimage().equals(""))
	        	filename = mCheatSheet.getCheats().get(position).getMenuimage();	        
	        int resid = getResources().getIdentifier(getPackageName()+ ":drawable/" + mCheatSheet.getType() + filename, "", "");
	        if (resid != 0){
	        	imgView.setImageResource(resid);
	        }
			return layoutview;
        }

    }
}
