/*
 * Builds a message screen from an XML string passed in the launching intent. The Utils XML helpers
 * pull out the title, subtitle, weight label, message parts, an image and the call-to-action
 * entries, and these fill the views. Call-to-action ids and a goal-reached flag from the intent
 * decide which buttons are added: new goal, maintain weight, or a single OK. The new-goal button
 * opens the goal weight entry screen for a result, and onActivityResult closes this screen when
 * that child returns.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

public class WWTargetedMessageInfo extends WWActivity {
    
    private double startWeight;
    /**
     * Read once per instance. In the UK branch the weight label is rebuilt only when this symbol
     * equals "lb", ignoring case and surrounding spaces.
     */
    private final String unitUsing = WWApplication.getMemberUser().getWeightUnit().getSymbol();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean buttonsadded = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.targetedmessage);
		
		Intent intent = getIntent();
		this.startWeight = intent.getDoubleExtra(getPackageName() + ".weight_start",0);
		String TargetedMessage = intent.getStringExtra(getPackageName() + ".targetedmessage");
		boolean triggergoalreached = intent.getBooleanExtra(getPackageName() + ".triggergoalreached",false);
		// Set by a call-to-action with Id 2. It rides on the new-goal button's tag and is passed
		// on as the ten-percent-goal extra.
		boolean settenpercentgoal = false;
		
		String title = Utils.getXMLElementValue(TargetedMessage,"Title");
		String subtitle = Utils.getXMLElementValue(TargetedMessage,"SubTitle");
		String weightlabel = Utils.getXMLElementValue(TargetedMessage,"WeightLabel");
		String mainmessage = Utils.getXMLElementValue(TargetedMessage,"MainMessage");
		String newgoalmessage = Utils.getXMLElementValue(TargetedMessage,"NewGoalMessage");
		String rapidlossmessage = Utils.getXMLElementValue(TargetedMessage,"RapidLossMessage");
		String calltoactionsmessage = Utils.getXMLElementValue(TargetedMessage,"CallToActions");
		String images = Utils.getXMLElementValue(TargetedMessage,"Images");
		String imageurl = "";
		TextView wrkText;
		String tmpstr;

		if (!images.equals(""))
		{
			String image = Utils.getXMLElement(images,"TargetedMessageImage");
			while (!image.equals(""))
			{
				images = Utils.cutXMLElement(images,"TargetedMessageImage");
				tmpstr = Utils.getXMLElementValue(image,"Src");
				String ext = tmpstr.substring(tmpstr.length() - 4);

				if (!ext.equals(".swf"))
				{
					imageurl = tmpstr;
					if (imageurl.toLowerCase().indexOf("http://") == -1)
					{
						imageurl = Host.WWW.getUrl(tmpstr);
					}
					
					break;
				}
				else
				{
					imageurl = milestoneTypeToPath(tmpstr);
				}

				image = Utils.getXMLElement(images,"TargetedMessageImage");
			}
		}

		// The image of the last address found is loaded off the main thread and shown when it
		// arrives; one that cannot be had leaves the view empty.
		if (!imageurl.equals(""))
		{
			ImageView wrkImg = (ImageView)findViewById(R.id.targetimage);
			WWApplication.getImageManager().displayImage(imageurl, wrkImg);
		}
		

		wrkText = (TextView)findViewById(R.id.titletext);
		wrkText.setText(title);
		wrkText = (TextView)findViewById(R.id.subtitle);
		wrkText.setText(subtitle.replace("livres", "lbs"));

		wrkText = (TextView)findViewById(R.id.mainmessage);
		// The extra messages are appended only when non-empty, each after a blank line. For
		// example "A", "" and "C" give "A\n\nC".
		tmpstr = mainmessage;
		if (!newgoalmessage.equals("")) tmpstr += "\n\n" + newgoalmessage;
		if (!rapidlossmessage.equals("")) tmpstr += "\n\n" + rapidlossmessage;
		wrkText.setText(tmpstr);

		wrkText = (TextView)findViewById(R.id.weightlabel);
		// For UK users on lb, the label is rebuilt from its text up to "st", then the number
		// between "st " and " lb" reparsed as a float, then " lb". For example "10 st 3 lb"
		// becomes "10 st 3.0 lb". Without " lb" the pound part is 0. Other units show the label
		// unchanged, and other locales only swap "livres" for "lbs".
		if (LocaleUtil.isUk(getApplicationContext())) {
		   if(this.unitUsing.trim().equalsIgnoreCase("lb")) {
			   int startVal = weightlabel.indexOf("st");
			   int endVal = weightlabel.indexOf(" lb");
			   
			   if(endVal > 0) {
			       float fVal = Float.parseFloat(weightlabel.substring(startVal + 3,endVal));
			   
			       tmpstr = weightlabel.substring(0, startVal+2) + " " + fVal + " lb";
			   }
			   else {
			       tmpstr = weightlabel.substring(0, startVal+2) + " 0 lb";
               }
			   wrkText.setText(tmpstr);
		   }
		   else {
		       wrkText.setText(weightlabel);
		   }
		} else {
		   wrkText.setText(weightlabel.replace("livres", "lbs"));
		}
		
		// Only whole-number values are compared. The new-goal button appears only when the goal is
		// above the healthy BMI range's top weight.
		int maxBMIWeight = WWApplication.getMemberUser().getHealthyBMIRange().getMaxWeight().getWholeValue();
		int goalWeight = WWApplication.getMemberUser().getGoalWeight().getWholeValue();

		LinearLayout calltoactionslayout = (LinearLayout)findViewById(R.id.calltoactionslayout);
		Button wrkButton;
		RelativeLayout calltoactionview;
		
		if (!calltoactionsmessage.equals(""))
		{
			String calltoaction = Utils.getXMLElement(calltoactionsmessage,"TMCallToAction");

			// Of the call-to-action ids, only 1 and 2 act. Id 1 turns on the goal-reached buttons
			// even if the intent flag was false.
			while (!calltoaction.equals(""))
			{
				calltoactionsmessage = Utils.cutXMLElement(calltoactionsmessage,"TMCallToAction");

				String idstr = Utils.getXMLElementValue(calltoaction,"Id");
				if (idstr.equals("1")) triggergoalreached = true;
				if (idstr.equals("2")) settenpercentgoal = true;

				calltoaction = Utils.getXMLElement(calltoactionsmessage,"TMCallToAction");
			}
		}

		// The maintain button is always added here. For example, a goal of 80 with a top of 75
		// gives both buttons, while a goal of 70 gives only maintain.
		if (triggergoalreached)
		{
			if (goalWeight > maxBMIWeight)
			{
				calltoactionview = new RelativeLayout(this);
				LayoutInflater.from(this).inflate(R.layout.buttonlayout, calltoactionview, true);

				wrkButton = (Button)calltoactionview.findViewById(R.id.defbutton);
				wrkButton.setTag(settenpercentgoal);
				wrkButton.setText(R.string.setNewGoalWeight);
				wrkButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(WWTargetedMessageInfo.this, WWGoalWeightEntry.class);
						intent.putExtra(getPackageName() + ".weight_start", WWTargetedMessageInfo.this.startWeight);
						boolean tag = (Boolean) v.getTag();
						intent.putExtra(getPackageName() + ".ten_percent_goal", tag);
						// Started for a result so that onActivityResult runs when the goal entry
						// screen returns.
						startActivityForResult(intent, 1003);
						//I am the parent and when my child finishes lets go ahead and finish myself.
						setResult(5555);
					}
				});

				calltoactionslayout.addView(calltoactionview);
			}

			calltoactionview = new RelativeLayout(this);
			LayoutInflater.from(this).inflate(R.layout.buttonlayout, calltoactionview, true);

			wrkButton = (Button)calltoactionview.findViewById(R.id.defbutton);
			wrkButton.setText(R.string.setMaintainWeight);
			wrkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			calltoactionslayout.addView(calltoactionview);
			buttonsadded = true;
		}
		
		// Without the goal-reached buttons, a single OK button that closes the screen is added.
		if (!buttonsadded)
		{
			calltoactionview = new RelativeLayout(this);
			LayoutInflater.from(this).inflate(R.layout.buttonlayout, calltoactionview, true);

			wrkButton = (Button)calltoactionview.findViewById(R.id.defbutton);
			wrkButton.setText(R.string.ok);
			wrkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					finish();
				}
			});
			
			calltoactionslayout.addView(calltoactionview);
		}
		WWApplication.getOmniture().trackWeightEvent();		
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		finish();
	}

	/**
	 * Maps a message path to a PNG on the host. For example, "/messages/x.swf" becomes
	 * "/GCMSImages/iPhone_x.png" before the full address is built.
	 */
	private String milestoneTypeToPath(String path) {
		String imagePath = path.replace("/messages/", "/GCMSImages/iPhone_");
		imagePath = imagePath.replace(".swf", ".png");
		return Host.WWW.getUrl(imagePath);
	}

}
