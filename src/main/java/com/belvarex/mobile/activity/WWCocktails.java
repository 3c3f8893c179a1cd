/*
 * Shows one cocktail cheat sheet as two scrolling galleries so the user can compare two drinks by
 * their points. Both galleries use an adapter that repeats the sheet's first cheat list over 1000
 * positions, and raw positions go through repos before they index that list. The two selection
 * listeners and four arrow handlers share lasttopgallerypos and lastbottomgallerypos to keep the
 * galleries off the same drink, and share the two point values that decide which green check
 * shows. Tapping a drink opens the info drawer through openDrawer, and the options menu passes the
 * lower point value to a quick-add screen.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.DataCheatSheets;
import com.belvarex.mobile.model.legacy.WWCheatSheet;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public class WWCocktails extends WWActivity  {
    /**
     * Picked from DataCheatSheets by the index passed in the starting intent; only its first
     * image-typed cheat list is read anywhere here.
     */
    private WWCheatSheet mCheatSheet;
    private int selectedcheatsheet=-1;

    private RelativeLayout drinkinfoLayout;
    private TextView drinkinfoText;
    private Gallery topgallery,bottomgallery;
    private TextView txttopPoints,txtbottomPoints;
    private ImageView topcheck,bottomcheck;
    /**
     * Parsed point values of the drinks each gallery shows; they decide which check mark is
     * visible and which points the quick add receives.
     */
    private int inttopPoints,intbottomPoints;
    /**
     * Height of the neon strip image, -1 until openDrawer first reads it from whichever strip has
     * a nonzero layout height; kept so a strip set to 0 can be restored later.
     */
    private int neonheight=-1;
    /**
     * Last settled position of each gallery: a raw adapter position after a selection or tap, a
     * wrapped list index after an arrow click, and -1 when the gallery reports nothing selected.
     */
    private int lasttopgallerypos,lastbottomgallerypos;
    
    /**
     * Docks the info drawer to the parent's top when IsTop is true, else to its bottom, gives the
     * neon strip on the docked edge the saved height and the other strip 0, and shows the close
     * icon on the free edge.
     */
    private void openDrawer(boolean IsTop) {
        RelativeLayout.LayoutParams wrkparms=(RelativeLayout.LayoutParams) drinkinfoLayout.getLayoutParams();
        ImageView wrkimgtop=(ImageView) drinkinfoLayout.findViewById(R.id.neonimgtop);
        ImageView wrkimgbot=(ImageView) drinkinfoLayout.findViewById(R.id.neonimgbot);
        ImageView wrkclosetop=(ImageView) drinkinfoLayout.findViewById(R.id.drawerclosetop);
        ImageView wrkclosebot=(ImageView) drinkinfoLayout.findViewById(R.id.drawerclosebot);
        // Captured on the first call only, before either strip has been resized by this method.
        if (neonheight==-1) {
        	if (wrkimgtop.getLayoutParams().height!=0) neonheight=wrkimgtop.getLayoutParams().height;
        	else if (wrkimgbot.getLayoutParams().height!=0) neonheight=wrkimgbot.getLayoutParams().height;
        }
        if (IsTop) {
        	wrkparms.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        	// Passing 0 clears the opposite alignment rule left by an earlier call; with both
        	// rules set the drawer would span from top to bottom.
        	wrkparms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        	wrkimgtop.getLayoutParams().height=neonheight;
        	wrkimgbot.getLayoutParams().height=0;
        	wrkclosebot.setVisibility(View.VISIBLE);
        	wrkclosetop.setVisibility(View.INVISIBLE);
        }else {
        	wrkparms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        	wrkparms.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        	wrkimgtop.getLayoutParams().height=0;
        	wrkimgbot.getLayoutParams().height=neonheight;
        	wrkclosebot.setVisibility(View.INVISIBLE);
        	wrkclosetop.setVisibility(View.VISIBLE);
        }
        drinkinfoLayout.setVisibility(View.VISIBLE);        
    }
    

    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cocktailsview);

        
        RelativeLayout topgallerylayout=(RelativeLayout) findViewById(R.id.topgallerylayout);
        txttopPoints=(TextView) topgallerylayout.findViewById(R.id.pointsText);
        topcheck=(ImageView) topgallerylayout.findViewById(R.id.greencheck);
        RelativeLayout bottomgallerylayout=(RelativeLayout) findViewById(R.id.bottomgallerylayout);
        txtbottomPoints=(TextView) bottomgallerylayout.findViewById(R.id.pointsText);
        bottomcheck=(ImageView) bottomgallerylayout.findViewById(R.id.greencheck);
        
        drinkinfoLayout = (RelativeLayout) findViewById(R.id.drinkinfodrwr);
        drinkinfoText=(TextView) findViewById(R.id.drinkinfotxt);
        // Tapping anywhere on the open drawer hides it again; INVISIBLE keeps its space in the
        // layout.
        drinkinfoLayout.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
        	 drinkinfoLayout.setVisibility(View.INVISIBLE);
         }
        });
        
        Intent wrkint=getIntent();
        // The sheet index arrives as a string extra; a missing or non-numeric value makes parseInt
        // throw NumberFormatException and onCreate fails.
        selectedcheatsheet=Integer.parseInt(wrkint.getStringExtra(this.getPackageName()+".checksheet"));
        mCheatSheet = DataCheatSheets.get(selectedcheatsheet);       
        topgallery = (Gallery) findViewById(R.id.topgallery);
        topgallery.setAdapter(new CocktailsAdp(this));
        // Starts the top gallery on cheat 1 and the bottom one on cheat 2 so they open on
        // different drinks; these raw positions index the list directly, so it needs at least
        // three cheats.
        topgallery.setSelection(1);
        lasttopgallerypos=1;
        String tmpstr=this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(lasttopgallerypos).getPoints();
        txttopPoints.setText(tmpstr);
        // Points must be numeric text, as parseInt is applied to them here and in both selection
        // listeners.
        inttopPoints=Integer.parseInt(tmpstr);
        
        ImageView xyz=(ImageView) topgallerylayout.findViewById(R.id.orangearrowleft);
        // Steps one drink left from the stored position, wrapping through repos (with 5 cheats, 0
        // becomes -1 and then 4); if that equals the bottom gallery's stored position it steps
        // once more. The stored position becomes the wrapped index, and setSelection then fires
        // the selection listener.
        xyz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	lasttopgallerypos--;
            	int xyz=repos(lasttopgallerypos);
            	if (xyz == lastbottomgallerypos) {
            		xyz--;
            		xyz=repos(xyz);
            	}
            	topgallery.setSelection(xyz);
            	lasttopgallerypos=xyz;
            }
        });
        xyz=(ImageView) topgallerylayout.findViewById(R.id.orangearrowright);
        // Same as the left arrow but one step right; with 5 cheats, 4 becomes 5 and wraps to 0.
        xyz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	lasttopgallerypos++;
            	int xyz=repos(lasttopgallerypos);
            	if (xyz == lastbottomgallerypos) {
            		xyz++;
            		xyz=repos(xyz);
            	}
            	topgallery.setSelection(xyz);
            	lasttopgallerypos=xyz;
            }
        });
        // A tap stores the raw position, shows that drink's end info and docks the drawer to the
        // bottom edge, away from the top gallery.
        topgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            	lasttopgallerypos=position;
            	position=repos(position);
            	drinkinfoText.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getEndinfo());
            	openDrawer(false);
            }
        });
        topgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            	int position=repos(pos);
            	// dir is +1 when moving to a higher raw position than last time and -1 otherwise,
            	// including an equal position.
            	int dir=-1;
                if (pos>lasttopgallerypos) dir=1;
            	// Positions are compared wrapped. If this step would land on the drink
            	// the bottom gallery shows, it jumps one further in the scroll direction. That
            	// setSelection call fires this listener again, and lasttopgallerypos still holds
            	// the earlier position, so dir stays the same on the second pass.
            	if (lastbottomgallerypos != -1 && position == repos(lastbottomgallerypos)) {
            		topgallery.setSelection(pos+dir);
            	}else {
            		drinkinfoText.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getEndinfo());
            		txttopPoints.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getPoints());
            		inttopPoints=Integer.parseInt(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getPoints());
                    // Both checks are hidden and then at most one is shown: the gallery with fewer
                    // points gets it, so equal points show neither. With top 3 and bottom 5, only
                    // topcheck appears.
                    topcheck.setVisibility(View.INVISIBLE);
                    bottomcheck.setVisibility(View.INVISIBLE);
                    if (inttopPoints < intbottomPoints) topcheck.setVisibility(View.VISIBLE);
                    if (intbottomPoints < inttopPoints) bottomcheck.setVisibility(View.VISIBLE); 
                    lasttopgallerypos=pos; 
            	}
            }
            // Setting -1 turns off the collision test in the bottom gallery's selection listener
            // until this gallery selects again.
            public void onNothingSelected(AdapterView<?> parent) {
            	lasttopgallerypos=-1;
            }
        });

       
        bottomgallery = (Gallery) findViewById(R.id.bottomgallery);
        bottomgallery.setAdapter(new CocktailsAdp(this));
        // Starts on cheat 2, one past the top gallery, and reads its points directly without
        // repos.
        bottomgallery.setSelection(2);
        lastbottomgallerypos=2;
        tmpstr=this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(lastbottomgallerypos).getPoints();
        txtbottomPoints.setText(tmpstr);
        intbottomPoints=Integer.parseInt(tmpstr);
        
        xyz=(ImageView) bottomgallerylayout.findViewById(R.id.orangearrowleft);
        // Bottom arrows mirror the top ones, stepping over the top gallery's stored position.
        xyz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	lastbottomgallerypos--;
            	int xyz=repos(lastbottomgallerypos);
            	if (xyz == lasttopgallerypos) {
            		xyz--;
            		xyz=repos(xyz);
            	}
            	bottomgallery.setSelection(xyz);
            	lastbottomgallerypos=xyz;
            }
        });
        xyz=(ImageView) bottomgallerylayout.findViewById(R.id.orangearrowright);
        xyz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	lastbottomgallerypos++;
            	int xyz=repos(lastbottomgallerypos);
            	if (xyz == lasttopgallerypos) {
            		xyz++;
            		xyz=repos(xyz);
            	}
            	bottomgallery.setSelection(xyz);
            	lastbottomgallerypos=xyz;
            }
        });
        // Docks the drawer to the top edge, opposite the bottom gallery.
        bottomgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            	lastbottomgallerypos=position;
            	position=repos(position);
            	drinkinfoText.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getEndinfo());
            	openDrawer(true);
            }
        });
        bottomgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            	int position=repos(pos);
            	int dir=-1;
                // Mirror of the top listener: a step onto the top gallery's drink, compared after
                // wrapping, reselects one further in the scroll direction, and
                // lastbottomgallerypos stays unchanged until a selection is accepted.
                if (pos>lastbottomgallerypos) dir=1;
            	if (lasttopgallerypos != -1 && position == repos(lasttopgallerypos)) {
            		bottomgallery.setSelection(pos+dir);
            	}else {
            		drinkinfoText.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getEndinfo());
            		txtbottomPoints.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getPoints());
            		intbottomPoints=Integer.parseInt(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getPoints());
                    topcheck.setVisibility(View.INVISIBLE);
                    bottomcheck.setVisibility(View.INVISIBLE);
                    if (inttopPoints < intbottomPoints) topcheck.setVisibility(View.VISIBLE);
                    if (intbottomPoints < inttopPoints) bottomcheck.setVisibility(View.VISIBLE);     
                    lastbottomgallerypos=pos; 
            	}
            }
            // Turns off the collision test in the top gallery's listener.
            public void onNothingSelected(AdapterView<?> parent) {
            	lastbottomgallerypos=-1;
            }
        });

        
        
        // Sets the initial checks from the two starting point values, using the same rule as the
        // selection listeners.
        topcheck.setVisibility(View.INVISIBLE);
        bottomcheck.setVisibility(View.INVISIBLE);
        if (inttopPoints < intbottomPoints) topcheck.setVisibility(View.VISIBLE);
        if (intbottomPoints < inttopPoints) bottomcheck.setVisibility(View.VISIBLE);
    }
    
    // Wraps a gallery position into the range of the cheat list.
    public int repos(int x) {
        // With 5 cheats, x = 7 gives 2, and x = -1 gives -1 % 5 = -1 and then 4; Java's remainder
        // keeps the sign of x, hence the second step. An empty list makes the remainder throw
        // ArithmeticException.
        x = x % this.mCheatSheet.getImageTypedCheats().get(0).getCheats().size();
        if (x < 0) x = x + this.mCheatSheet.getImageTypedCheats().get(0).getCheats().size();
        return x;    	
    }

    
    /**
     * Serves one cell per raw position and maps it into the cheat list with repos, so the strip
     * repeats the drinks.
     */
    public class CocktailsAdp extends BaseAdapter {
        Context ctx;
        public CocktailsAdp(Context c) { ctx = c; }

        public int getCount() {
            // A fixed 1000 positions, independent of the list size, lets the drinks repeat along
            // the strip; with 5 cheats, positions 2, 7 and 12 all show cheat 2.
            return 1000;
        }
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
        	RelativeLayout layoutview=new RelativeLayout(ctx);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mInflater.inflate(R.layout.cocktailsgallerycell, layoutview, true);
            position=repos(position);            
            

            ImageView imgView=(ImageView) layoutview.findViewById(R.id.cocktailsimage);
            String filename=WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getImage();
            // A non-empty menuimage takes precedence over image.
            if (!WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getMenuimage().equals("")) {
                filename=WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getMenuimage();
            }

            // The resource name is the lowercased sheet title followed by the file name, looked up
            // among this package's drawables; getIdentifier returns 0 when no such drawable
            // exists, and the cell then keeps the image from its layout.
            int resid=getResources().getIdentifier(WWCocktails.this.getPackageName()+":drawable/"+WWCocktails.this.mCheatSheet.getTitle().toLowerCase()+filename, "", "");
            if (resid!=0) {
            		imgView.setImageResource(resid);
            }
            
            TextView txtView=(TextView) layoutview.findViewById(R.id.cocktailstitle);
            String tmpstr=WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getMeasurement();
            // The label reads as name, a spaced dash, then measurement.
            txtView.setText(WWCocktails.this.mCheatSheet.getImageTypedCheats().get(0).getCheats().get(position).getName() + " - " + tmpstr);
            
            
            return layoutview;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menuchtsht, menu);
    	
        // Hides the add-to-tracker group for visitors and registered users; every other user state
        // shows it.
        if(WWApplication.getUserState().isVisitor() || WWApplication.getUserState().isRegistered()) {
            menu.setGroupVisible(R.id.addTrackerGroup, false);
        } else{
            menu.setGroupVisible(R.id.addTrackerGroup, true);
        }
        
        // Index 1 is the second item in the inflated menu resource's order; its title fills the
        // cocktails name into the about-sheet format string.
        menu.getItem(1).setTitle(String.format(getString(R.string.menu_cheatsheet_about), getString(R.string.cocktails)));

    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
            
        // Quick add gets a locale-specific entry name, the smaller of the two shown point values
        // and the type food; request code 111 is what onActivityResult checks.
        if (item.getItemId() == R.id.menu_addtotracker)
		{
            Intent intent = new Intent(this, WWAddTrackerQuickAdd.class);
            intent.putExtra("PathTakenToTrack", Omniture.PathTakenToTrack.CHEATSHEETS);
            if (LocaleUtil.isNetherlands(this)) {
            	intent.putExtra(this.getPackageName()+".quickaddname","Cocktails Mix en Match");
            } else if (LocaleUtil.isSweden(this)) {
            	intent.putExtra(this.getPackageName() + ".quickaddname", "Drinkar Mixa & matcha");
            } else if (LocaleUtil.isSpain(this)) {           
            	intent.putExtra(this.getPackageName() + ".quickaddname", getString(R.string.cocktails) + " Simuladores interactivos");
            } else if(LocaleUtil.isFrenchCanada(this)){
                intent.putExtra(getApplicationContext().getPackageName()+".quickaddname", mCheatSheet.getTitle() + " Aide-m\u00e9moires");
            } else {
            	intent.putExtra(this.getPackageName()+".quickaddname","Cocktails Cheat Sheet");
            }
            // With top 4 and bottom 6, 4 is kept; with top 7 and bottom 3, 3 replaces it.
            int tmpint=inttopPoints;
            if (tmpint > intbottomPoints) tmpint=intbottomPoints;
            intent.putExtra(this.getPackageName()+".quickaddpoints",tmpint);
            intent.putExtra(this.getPackageName()+".quickaddtype","food");
            this.startActivityForResult(intent, 111); 
        } 
        // Netherlands, Spain and Sweden load an info document named after the sheet title; other
        // locales use the fixed cocktails one.
        if (item.getItemId() == R.id.menu_infochtsht) {
            Intent intent = new Intent(getApplicationContext(), WWViewRawXML.class);
            if (LocaleUtil.isNetherlands(getApplicationContext()) || LocaleUtil.isSpain(this) || LocaleUtil.isSweden(this)) {
                intent.putExtra(this.getPackageName()+".viewrawxml",mCheatSheet.getTitle()+"_info");
                intent.putExtra(this.getPackageName()+".viewrawxmltitle",mCheatSheet.getTitle());
            } else {
            	intent.putExtra(this.getPackageName()+".viewrawxml","cocktails_info");
                intent.putExtra(this.getPackageName()+".viewrawxmltitle","Cocktails");
            }    
            // The result for request 222 is not acted on in onActivityResult.
            this.startActivityForResult(intent, 222); 
        }
        // The two item tests are independent, and both paths fall through to the superclass.
        return super.onOptionsItemSelected(item);
	}   
    

    @Override 
    public void onActivityResult(int reqCode, int resCode, Intent data)
    { 
       super.onActivityResult(reqCode,resCode,data);        
       // Result code 9999 from the quick-add screen sends the user to the daily tracker;
       // REORDER_TO_FRONT brings an existing tracker instance in the task forward instead of
       // starting a new one, and this screen then finishes.
       if ((reqCode==111) && (resCode==9999)) {
    	   Intent j = new Intent(this, WWDailyTracker.class);
        j.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(j);
        finish();
       }
       		
    } 

}
