/*
 * Lets a member enter fat, carbs, protein and fiber for a food, shows its points on an animated
 * coin while they type, and saves the entry as a member food. For some locales, a per-amount field
 * and a servings-amount field scale the nutrients by servings divided by per, both for the points
 * and for the saved values. Each numeric field has a ValueWatcher that trims the text, flips the
 * coin (the end of that animation calls setPoints) and calls updateUI, which enables or disables
 * the create button. The create button saves through the web service in a background task and
 * records a scanned UPC against the new food id. It then opens the tracking screen and finishes
 * the activity.
 */
package com.belvarex.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratanex.ui.HideKeyboardListener;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWAddTrackerFood;
import com.belvarex.mobile.activity.WWCalculator;
import com.belvarex.mobile.db.model.UPCDetails;
import com.belvarex.mobile.listener.LocaleDigitsKeyListener;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.net.entry.MemberFoodItemEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.widget.PointsCoin;

import java.sql.SQLException;
import java.util.ArrayList;

public class CalculatorCalcFragment extends CalculatorFragment {

	private TextView fatText;
	private TextView carbsText;
	private TextView proteinText;
	private TextView fiberText;
	private TextView nameText;
	private TextView perText;
	private TextView servingsText;
	private PointsCoin pointsCoin;
	private Button createFoodButton;
	/**
	 * Barcode passed to newInstance. When it is null, no UPC mapping is stored after a save.
	 */
	private String upc;
	private TextView perUnitText;
	private TextView servingsUnitText;
	
	/**
	 * Builds the fragment with the item name to prefill and the UPC. Either may be null, and a
	 * null name leaves the name field as the layout has it.
	 */
	public static CalculatorCalcFragment newInstance(String itemName, String upc){
		Bundle args = new Bundle();
		args.putString("upc", upc);
		args.putString("name", itemName);
		CalculatorCalcFragment fragment = new CalculatorCalcFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		upc = getArguments().getString("upc");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.calculator_calc, null, false);

		fatText = (TextView)v.findViewById(R.id.fattext);
		carbsText = (TextView)v.findViewById(R.id.carbstext);
		proteinText = (TextView)v.findViewById(R.id.proteintext);
		fiberText = (TextView)v.findViewById(R.id.fibertext);
		nameText = (TextView)v.findViewById(R.id.nametext);
		perText = (TextView)v.findViewById(R.id.pertext);
		perUnitText = (TextView) v.findViewById(R.id.perservunit);
		servingsText = (TextView)v.findViewById(R.id.servingstext);
		servingsUnitText = (TextView) v.findViewById(R.id.servingsservunit);
		createFoodButton = (Button)v.findViewById(R.id.createfoodbutton);
		
		String nameStr = getArguments().getString("name");
		if(nameStr != null){
			nameText.setText(nameStr);
		}
		
		pointsCoin = new PointsCoin((ViewGroup)v.findViewById(R.id.coinlayout));
		pointsCoin.update(0);
		
		// Visitors and sessions without a member user cannot create foods, so the name row and the
		// create button are hidden. updateUI still sets the enabled state of the hidden button.
		if (WWApplication.getMemberUser() == null || WWApplication.getUserState().isVisitor()) {
			v.findViewById(R.id.nameRow).setVisibility(View.GONE);
			createFoodButton.setVisibility(View.GONE);
		}
		
		// The per and servings rows appear only for the locales in showPercentAndServings. Their
		// hint of 100 matches the value used when a field is left empty, so an empty pair gives a
		// multiplier of 100/100 = 1.
		if (showPercentAndServings()) {
			perText.setHint(String.valueOf(100));
			servingsText.setHint(String.valueOf(100));
			
			v.findViewById(R.id.perservunit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUnitSelectDialog();
				}
			});

			v.findViewById(R.id.servingsservunit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUnitSelectDialog();
				}
			});
		} else {
			v.findViewById(R.id.servingsRow).setVisibility(View.GONE);
			v.findViewById(R.id.perRow).setVisibility(View.GONE);
		}
        // The same LocaleDigitsKeyListener goes on every numeric field, so all of them accept the
        // same characters.
        KeyListener keys = LocaleDigitsKeyListener.getInstance(false, true);

        proteinText.setKeyListener(keys);
        carbsText.setKeyListener(keys);
        fatText.setKeyListener(keys);
        fiberText.setKeyListener(keys);

        perText = (TextView)v.findViewById(R.id.pertext);
        servingsText = (TextView)v.findViewById(R.id.servingstext);
        if(perText != null){
            perText.setKeyListener(keys);
            servingsText.setKeyListener(keys);
        }
		
		v.findViewById(R.id.createfoodbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without connectivity the save is not attempted, and the activity shows the
				// no-internet alert instead.
				if(EnvUtil.hasConnectivity(getActivity())){
					String name = nameText.getText().toString().trim();
					// cleanInput turns the locale decimal separator into '.', so with ',' as the
					// separator "12,5" becomes "12.5" before any parsing.
					String carbs = cleanInput(carbsText.getText().toString());
					String fat = cleanInput(fatText.getText().toString());
					String fiber = cleanInput(fiberText.getText().toString());
					String protein = cleanInput(proteinText.getText().toString());
					
					// Scales each nutrient to the servings amount before saving. With per 150 and
					// servings 300 the multiplier is 2, so 10 carbs is saved as "20.0". An empty
					// field counts as 100, and a per of 1 or less keeps the multiplier at 1.
					if (showPercentAndServings()) {
						String per = null;
						String servings = null;
						if (perText != null) {
							per = cleanInput(perText.getText().toString());
							if ("".equals(per))
								per = String.valueOf(100);
						}
						if (servingsText != null) {
							servings = cleanInput(servingsText.getText().toString());
							if ("".equals(servings))
								servings = String.valueOf(100);
						}
						
						float perFloat = 100.0f;
						try { perFloat = parseFloat(per); } catch(Exception e) {}
						float servingsFloat = 100.0f;
						try { servingsFloat = parseFloat(servings); } catch(Exception e) {}
						
						// A per of 0 skips scaling, so the cleaned strings are saved as typed.
						if (perFloat != 0) {
							float multiplier = 1;
							if (perFloat > 1.0f)
								multiplier = servingsFloat/perFloat;
							carbs = String.valueOf(parseFloat(carbs) * multiplier);
							fat = String.valueOf(parseFloat(fat) * multiplier);
							fiber = String.valueOf(parseFloat(fiber) * multiplier);
							protein = String.valueOf(parseFloat(protein) * multiplier);
						}
					}
					
					new ArrayList<MemberFoodItemEntry>();
					final MemberFoodItemEntry foodParams = new MemberFoodItemEntry();
					
					foodParams.Name = name;
					foodParams.Fiber = fiber;
					foodParams.Fat = fat;
					foodParams.Carbs = carbs;
					foodParams.Protein = protein;
					
					// The saved points come from the coin's displayed text, which setPoints
					// refreshes here so it matches the current values.
					setPoints();
					TextView pointstext = (TextView)CalculatorCalcFragment.this.getView().findViewById(R.id.pointsText);
					foodParams.Points = pointstext.getText().toString();
					
					// Nothing is saved when the coin shows no points or the name is empty.
					if(foodParams.Points.equals("") || foodParams.Name.equals(""))
						return;
					
					new ProgressBackgroundTask(getActivity()){
						
						@Override
						public void work() throws Exception {
							
							foodParams.Referrer = "PMTrackerFoodDetailsController";
							WWApplication.getInstanceWS().SaveMemberFood(foodParams);
							
							// The new id is read back from WWWebServices after the save. When it
							// is 0, both the details fetch and the UPC mapping are skipped.
							if(WWWebServices.getSaveMemberFoodId() != 0) {
								// get the food item so we have details to track!
								new FoodServiceCall(CalculatorCalcFragment.this.getActivity()).getFoodDetails(WWWebServices.getSaveMemberFoodId(), 1);
								
								// if it's a upc, then save it to ensure it's detected properly in the future
								if(upc != null){
									UPCDetails upcdetails = new UPCDetails();
									upcdetails.setId(WWWebServices.getSaveMemberFoodId());
									upcdetails.setUpc(upc);
									upcdetails.setMemberFood(true);
									upcdetails.setUsername(WWApplication.getUserState().getUsername());
									// A failed database write is only logged. The task then still
									// ends without failure and the tracking screen still opens.
									try {
										WWApplication.getDatabase().getUPCDetailsDao().createOrUpdate(upcdetails);
									} catch (SQLException e) { LogIt.e(this, "Could not save custom scanned item", e); }
								}
							}
							// runFTSIndexer runs even when no id came back from the save.
							WWApplication.runFTSIndexer();
							
						}
						
						@Override
						public void done() {
							// Only on success does it open the add-tracker screen for the saved
							// food id, with request code 3003, and then finish the hosting
							// activity.
							if(!failed()){
								WWAddTrackerFood.startForResult(CalculatorCalcFragment.this.getActivity(), WWWebServices.getSaveMemberFoodId(), 0L, false, 3003, Omniture.PathTakenToTrack.CALCULATOR, Omniture.TabSelectionType.NA);
								CalculatorCalcFragment.this.getActivity().finish();
								
							}
							
						}
						
						
					};
				}
				else
					((WWCalculator)getActivity()).alert(R.string.noInternet);
			}
		});
		
		// Each field gets its own ValueWatcher because a watcher keeps that field's last parsable
		// text and its own re-entry flag.
		carbsText.addTextChangedListener(new ValueWatcher());	
		fatText.addTextChangedListener(new ValueWatcher());
		proteinText.addTextChangedListener(new ValueWatcher());
		fiberText.addTextChangedListener(new ValueWatcher());
		
		if (perText != null) {
			perText.addTextChangedListener(new ValueWatcher());
			servingsText.addTextChangedListener(new ValueWatcher());
		}

		// The shared name watcher strips certain characters and re-runs updateUI, so the button
		// follows the name length.
		nameText.addTextChangedListener(nameTextWatcher);
		nameText.setOnKeyListener(new HideKeyboardListener());
		
		// Sets the button's starting enabled state from the prefilled name and the current
		// nutrient fields.
		updateUI();
		
		return v;
	}
	
	/**
	 * Shows a two-item unit picker. Item 0 puts the grams abbreviation on both unit labels and any
	 * other item puts milliliters. The choice only changes the labels and re-runs updateUI.
	 */
	private void showUnitSelectDialog() {
		UIUtil.hideKeyboard(getView());
		// Then, instantiate our new dialog and show it
		DialogFragment newFragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.selectactivityintensity))
						.setItems(new String[] { getString(R.string.gramsAbbr),
								getString(R.string.millilitersAbbr) },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										int stringId = (whichButton == 0) ? R.string.gramsAbbr : R.string.millilitersAbbr;
										String value = getString(stringId);
										perUnitText.setText(value);
										servingsUnitText.setText(value);
										updateUI();

									}
								}).create();
			}
		};
		newFragment.show(getFragmentManager(), "unitSelection");
	}
	

	/**
	 * Trims numeric input. Without a separator it keeps at most three characters. With a separator
	 * it keeps at most one digit after it. It then restores the last parsable text if parsing
	 * throws, flips the coin and refreshes the button.
	 */
	private class ValueWatcher implements TextWatcher {

		/**
		 * Set while this watcher edits the text, because each edit to s fires afterTextChanged
		 * again. The nested call then does nothing.
		 */
		private boolean isUpdating;
		/**
		 * Last text that parsed. It replaces the field's content when parsing throws.
		 */
		private String lastValue = "";

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 * also, set the last value of the given text box
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (!isUpdating) {
				isUpdating = true;

				String str = s.toString();
				int len = str.length();
				int sepPos = str.indexOf(CalculatorFragment.decimalSeparator);
				if (sepPos != -1) {
					// With '.' as the separator, "1.25" (length 4) is cut to "1.2", and a lone "."
					// becomes "0.".
					if (len < 5) {
						if (len > sepPos + 2) { // allow 1 digit after the separator
							s.delete(sepPos+2, len);
						} else if (len == 1) {
							s.insert(0, "0");
						}
					} else if (len >= 5) {
						// Cuts to 5 characters and one digit after the separator, e.g. "123,45" becomes "123,4".
						s.delete(Math.min(5, sepPos + 2), len);				    		
					}
					try {
						//check for invalid number format
						float tmpFalt = parseFloat(s.toString());
						lastValue = str;
						//check for the max range 999
						// if the given number is bigger drop the decimal part
						if(tmpFalt> 999)s.delete(sepPos, len);
					} catch (Throwable e) {
						s.replace(0, s.length(), lastValue);
					}
				} else {
					// Without a separator only the first three characters stay, so "1234" becomes
					// "123".
					if (len >= 3) {
						s.delete(3, len);				    		
					}
					try {
						//check for invalid number format
						parseFloat(s.toString());
						lastValue = str;
					} catch (Throwable e) {
						s.replace(0, s.length(), lastValue);
					}
				}
				// flipCoin starts the animation whose end calls setPoints, so the coin catches up
				// with the trimmed values after the first half of the flip.
				flipCoin();
				updateUI();
				isUpdating = false; 
			}
		}
		
		/* (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		/* (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	/**
	 * Recomputes the coin from the current fields. Empty nutrients count as 0 and an empty per or
	 * servings counts as 100. When per is above 1, the same servings-over-per multiplier as in the
	 * save applies: per 50 and servings 25 give 0.5.
	 */
	@Override
	protected void setPoints() {
		
        String protein = cleanInput(proteinText.getText().toString());
        String carbs = cleanInput(carbsText.getText().toString());
        String fat = cleanInput(fatText.getText().toString());
        String fiber = cleanInput(fiberText.getText().toString());

        if (carbs.equals(""))
            carbs = "0";
        if (fiber.equals(""))
            fiber = "0";
        if (fat.equals(""))
            fat = "0";
        if (protein.equals(""))
            protein = "0";
        
        Float multiplier = 1.0f;
        
		if (showPercentAndServings()) {
            // These use replace directly instead of cleanInput. A lone separator becomes ".",
            // which parseFloat reads as 0, and that keeps the multiplier at 1.
            String per = perText.getText().toString().replace(decimalSeparator, '.');
            String servings = servingsText.getText().toString().replace(decimalSeparator, '.');
            if (per.equals(""))
                per = String.valueOf(100);
            if (servings.equals(""))
                servings = String.valueOf(100);

            Float perFloat = parseFloat(per);
            if (perFloat > 1.0f)
                multiplier = parseFloat(servings) / perFloat;
		}

        pointsCoin.update(calculateFoodPoints(multiplier.floatValue(), parseFloat(protein),
                parseFloat(carbs), parseFloat(fiber), parseFloat(fat)));
    }
	

    /**
     *  Calculates the food points of the given nutrients, each scaled by the multiplier.
     */
    public String calculateFoodPoints(float multiplier, float protein, float carbs, float fiber, float fat) {
        // Passes the four scaled nutrients to Utils.FoodPointsV2, with its last two arguments
        // fixed at 0.
        return Utils.FoodPointsV2((multiplier * protein
                ), (multiplier * carbs), (multiplier * fiber),
                (multiplier * fat), 0, 0);
    }
	
    /**
     * Clears the input fields, resets per/servings to 100 and resets the points coin
     */
    public void clearAll() {
        if(fatText != null)
            fatText.setText("");
        if(carbsText != null)
            carbsText.setText("");
        if(proteinText != null)
            proteinText.setText("");
        if(fiberText != null)
            fiberText.setText("");
        if(nameText != null)
            nameText.setText("");
        if(perText != null)
            perText.setText("100");
        if(servingsText != null)
        	servingsText.setText("100");

        if (pointsCoin != null)
            pointsCoin.update(0);

        // updateUI then disables the create button, because the nutrient fields are now empty.
        updateUI();
    }

	@Override
	protected void updateUI() {
		// Enabled only when the trimmed name has at least three characters and all four nutrient
		// fields are non-empty. For example, "Pie" with every field filled enables it, but "Pi"
		// does not.
		if(createFoodButton != null) {
			boolean isEnabled = nameText != null && nameText.getText().toString().trim().length() >= 3
					&& areFieldsCompleted();
			createFoodButton.setEnabled(isEnabled);
		}
	}
	
	public boolean areFieldsCompleted() {
		return !(StringUtil.isEmpty(fatText.getText().toString())
				|| StringUtil.isEmpty(carbsText.getText().toString())
				|| StringUtil.isEmpty(fiberText.getText().toString())
				|| StringUtil.isEmpty(proteinText.getText().toString()));
	}

	private String cleanInput(String input) {
		// When the separator is not '.', a field holding only the separator becomes "0". Otherwise
		// every separator becomes '.', so "3,5" turns into "3.5" for ','.
		if (decimalSeparator != '.' && input.length() == 1 && input.charAt(0) == decimalSeparator)
			return "0";
		return input.replace(decimalSeparator, '.');
	}

	private boolean showPercentAndServings() {
	    // Locales for which the per and servings rows are shown and used for scaling. For all
	    // other locales both rows are hidden and the multiplier stays 1.
	    return LocaleUtil.isGermany(getActivity()) || LocaleUtil.isFrance(getActivity()) || LocaleUtil.isAustralia(getActivity()) || LocaleUtil.isUk(getActivity()) || LocaleUtil.isNetherlands(getActivity()) || LocaleUtil.isSpain(getActivity()) || LocaleUtil.isSweden(getActivity()) || LocaleUtil.isFrenchBelgium(getActivity()) || LocaleUtil.isFlemishBelgium(getActivity());
    }
}
