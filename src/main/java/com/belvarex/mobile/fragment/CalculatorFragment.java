/*
 * Base for calculator fragments: it loads the two coin animations, holds the locale decimal
 * separator, and supplies lenient number parsing and a name filter. flipCoin plays the first
 * animation on the coin layout. When that animation ends, the subclass's setPoints runs and the
 * second animation plays, so the new points show between the two halves. Subclasses supply
 * updateUI and setPoints, which the name watcher and the animation listener call.
 */
package com.belvarex.mobile.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public abstract class CalculatorFragment extends WWFragment{

	protected Animation coinAnimationStart = AnimationUtils.loadAnimation(WWApplication.getInstance(), R.anim.cointhin);
	protected Animation coinAnimationEnd = AnimationUtils.loadAnimation(WWApplication.getInstance(), R.anim.coinfat);
    /**
     * Read once when the class loads and shared by every subclass.
     */
    protected static final char decimalSeparator = LocaleUtil.getDecimalSeparator(WWApplication.getInstance());
	protected abstract void updateUI();
	protected abstract void setPoints();
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		coinAnimationStart.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Needs the fragment's view to still exist, because the second animation is
				// started on its coin layout.
				setPoints();
				CalculatorFragment.this.getView().findViewById(R.id.coinlayout).startAnimation(coinAnimationEnd);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			
			@Override
			public void onAnimationStart(Animation arg0) {}
		
		});
	}
	
	/**
	 * Drops trailing non-digits, so "12." reads as 12. It returns 0 for null, empty or unparsable
	 * text instead of throwing.
	 */
	protected float parseFloat(String target){
		float tmp = 0;
		try{
			// drop trailing non-digit characters, e.g. a dangling decimal separator
			while (target.length() > 0 && !Character.isDigit(target.charAt(target.length()-1)))
				target = target.substring(0, target.length()-1);
			
			tmp = Float.parseFloat(target);
		}catch(Throwable e){
			
		}
		return tmp;
	}
	

	protected void flipCoin(){
		this.getView().findViewById(R.id.coinlayout).startAnimation(coinAnimationStart);
	}
	
	/**
	 * Make sure the name doesn't have certain characters in it that are likely sketchy
	 */
	protected final TextWatcher nameTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {

			// A single space typed into an empty name is removed.
			if(s.length() == 1 && s.charAt(0) == ' ')
				s.delete(0, 1);
			
			for(int i = 0; i < s.length(); i++){
				switch(s.charAt(i)){
				case '<':
				case '−':
				case '¶':
				case '√':
				case '¢':
				case '¥':
				case '￥':
					s.delete(i, i+1);
					break;
				}
			}
			
			updateUI();
		}
		
		
	};
}
