/*
 * Lets the user pick one of four preparation-time ranges as one step of a multi-step SQLTask flow
 * passed in the intent. Each row image carries a tag of the form {param}{label}; a tap parses it,
 * stores the param on the task under the current choice's param tag, and launches the activity
 * named by the task's next choice, or by its last act when there is no next one. Certain result
 * codes from that activity finish this one too, passing the same code back.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvarex.mobile.model.SQLTask;
import com.belvarex.mobile.model.SQLTaskChoice;
import com.belvarex.mobile.nlnl.R;

public class WWPrepTime extends WWActivity {
	SQLTask mSQLTask;
	SQLTaskChoice mSQLTaskChoice;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a SQLTask under sqltask; its current choice supplies the param tag
		// and the title key.
		mSQLTask = (SQLTask)getIntent().getSerializableExtra("sqltask");
        mSQLTaskChoice = mSQLTask.getCurrentChoice();

		setContentView(R.layout.preptime);
		
		//Init Title 
    	String titleStr = mSQLTaskChoice.getTitle();
    	// The choice title is used as a key into the task's values; when a value exists it
    	// replaces the raw title.
    	if (mSQLTask.getValue(titleStr)!=null) {
    		titleStr = mSQLTask.getValue(mSQLTaskChoice.getTitle());
    	}
        
		RelativeLayout wrkLayout = (RelativeLayout)findViewById(R.id.fifteenlayout);
		ImageView wrkImg = (ImageView)wrkLayout.findViewById(R.id.listimg);
		// Text in the first pair of braces becomes the stored param and the second becomes the
		// title passed on; the other three rows use the same form.
		wrkImg.setTag( "{"+ "<15" + "}{" + getString(R.string.preptime_15_or_less) + "}" );
		wrkImg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						forker( v );
					}
				});

		RelativeLayout wrkLayout1 = (RelativeLayout)findViewById(R.id.sixteenlayout);
		ImageView wrkImg1 = (ImageView)wrkLayout1.findViewById(R.id.listimg);
		wrkImg1.setTag("{" + "between 16 and 30" + "}{"  + getString(R.string.preptime_16_to_30) + "}");
		wrkImg1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						forker( v );
					}
				});

		RelativeLayout wrkLayout2 = (RelativeLayout)findViewById(R.id.threeonelayout);
		ImageView wrkImg2 = (ImageView)wrkLayout2.findViewById(R.id.listimg);
		wrkImg2.setTag( "{between 31 and 45}{" + getString(R.string.preptime_31_to_45) + "}" );
		wrkImg2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						forker( v );
					}
				});

		RelativeLayout wrkLayout3 = (RelativeLayout)findViewById(R.id.foursixpluslayout);
		ImageView wrkImg3 = (ImageView)wrkLayout3.findViewById(R.id.listimg);
		wrkImg3.setTag( "{>45}{" + getString(R.string.preptime_46_or_more) + "}" );
		wrkImg3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						forker( v );
					}
				});
		
		setTitle(titleStr);

	}
	public void forker(View v) {
		try {
			String tagger = (String)v.getTag();
			// Example: tag {>45}{X} has its first closing brace at index 4, so paramstr is >45;
			// the remainder {X} yields title X. A label containing a closing brace would be cut
			// short at it.
			String tmpstr = tagger.substring(1, tagger.indexOf("}"));
			String paramstr = tmpstr;
			tagger = tagger.substring(tagger.indexOf("}")+1);
			String titleStr = tagger.substring(1, tagger.indexOf("}"));
			mSQLTask.setParams(mSQLTaskChoice.getParamtag(), paramstr);
			SQLTaskChoice nextTaskChoice = mSQLTask.getNextChoice();
			if (nextTaskChoice!=null) {
				tmpstr = nextTaskChoice.getActivityname();					
				// The short name ChoicesList maps to the library browse class; any other name must
				// be a full class name for Class.forName.
				if (tmpstr.equals("ChoicesList")) tmpstr = "com.belvarex.library.SQLChoicesListBrowse";
				Intent intent = new Intent(v.getContext(), Class.forName(tmpstr));
				intent.putExtra("sqltask", mSQLTask);
				intent.putExtra(getPackageName() + ".sqltasktitle", titleStr);
				startActivityForResult(intent, 5003);			
			}
			else {
				// With no next choice the flow jumps to the task's last act, launched the same
				// way; if that is null too, the tap does nothing.
				nextTaskChoice = mSQLTask.getLastact();
				if (nextTaskChoice!=null) {
					tmpstr = nextTaskChoice.getActivityname();
					if (tmpstr.equals("ChoicesList")) tmpstr = "com.belvarex.library.SQLChoicesListBrowse";
					Intent intent = new Intent(v.getContext(), Class.forName(tmpstr));
					intent.putExtra("sqltask", mSQLTask);
					intent.putExtra(getPackageName() + ".sqltasktitle", titleStr);
					startActivityForResult(intent, 5003);			
				}
			}
		} catch (ClassNotFoundException e) {
			// An unknown class name is only logged, and no activity starts.
			e.printStackTrace();
		}
	}
	public void onActivityResult(int reqCode, int resCode, Intent data) {
    	super.onActivityResult(reqCode, resCode, data);
    	// Result codes 9999 and 6060 from the launched step are passed up and close this screen,
    	// so the chain unwinds; any other code leaves it open for another pick.
    	if (reqCode==5003 && (resCode==9999 || resCode==6060)) {
    		setResult(resCode);
			finish();
    	}
    }

}
