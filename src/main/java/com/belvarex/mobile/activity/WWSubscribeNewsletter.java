/*
 * Runs a screen where the user types an email address and taps a button to subscribe to a
 * newsletter. A tap hides the keyboard and checks connectivity, then `subscribe` checks the
 * address against a regular expression and posts a web-service command. The id returned when the
 * command is posted is kept in `commandId`, and a progress dialog is shown in the meantime.
 * `TaskHandler` receives the reply, matches it against that id, closes the progress dialog and
 * shows a confirmation whose OK button finishes the activity. A focus listener clears the field's
 * starting text the first time it gains focus.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.model.WWTaskHandler;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WWSubscribeNewsletter extends WWActivity {

	private EditText emailAddress;
	private TextView invalidEmailText;
	
	/**
	 * Created by `subscribe` after posting and cancelled by `TaskHandler` when the matching reply
	 * arrives, so both sides share this field.
	 */
	private WWProgressDialog lastDialog;
	/**
	 * Id returned by `WWWebServices.postCommand`; the handler compares each incoming message's
	 * "command" value against it and skips the confirmation for any other id.
	 */
	private int commandId;
	private AlertDialog.Builder builder;
	AlertDialog.Builder dlg;
	
	/**
	 * Starts false and flips to true on first focus, so the field is cleared only once and text
	 * typed later is never wiped.
	 */
	private boolean emailTouched = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.subscribenewsletter);
        
        // Two builders are kept: `builder` for the no-internet alert and `dlg` for the
        // subscription confirmation shown from the handler.
        dlg = new AlertDialog.Builder(this);
        builder = new AlertDialog.Builder(this);
        
        ImageView btn = (ImageView) this.findViewById(R.id.btnSubscribe);
        if (null != btn) {
        	btn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			InputMethodManager imm = (InputMethodManager) getSystemService(
        			      INPUT_METHOD_SERVICE);
        			// Closes the soft keyboard before any dialog or progress indicator appears
        			// over the form.
        			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			if (!EnvUtil.hasConnectivity(WWSubscribeNewsletter.this)) {
        				builder.setMessage(getString(R.string.noInternet));
        				builder.setNegativeButton(getString(R.string.ok), null);
        				builder.show();	
        			} else {
        				subscribe(v.getContext());
        			}
        		}
        	});
        }
        
        if (invalidEmailText == null) {
    		invalidEmailText = (TextView) findViewById(R.id.invalidEmailText);
    	}
        if (emailAddress == null){
        	EditText wrkText = (EditText) findViewById(R.id.dummyedit);
        	// Focus is given to a separate edit view first, so the email field does not start
        	// focused and its starting text is not cleared until the user moves into it.
        	wrkText.requestFocus();
        	emailAddress = (EditText) findViewById(R.id.emailAddress);
        	// Stops the keyboard from opening its full-screen extract editor, for example in
        	// landscape, so the field stays visible while typing.
        	emailAddress.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        	emailAddress.addTextChangedListener(emptyfieldTextWatcher);
        	emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        		@Override
        		public void onFocusChange(View v, boolean hasFocus) {
        			if ((hasFocus) && (!emailTouched)) {
        				// clear the placeholder text the first time the field gets focus
        				emailTouched = true;
        				EditText wrkEdit = (EditText) v;
        				// Black text is set at the same moment the field is emptied, before the
        				// user's own input begins.
        				wrkEdit.setTextColor(Color.BLACK);
        				wrkEdit.setText("");
        			}
        		}
        	});
        }
    }
    
    /**
	 * call an anonymous member of TextWatcher and override the afterTextChanged
	 * method
	 */
	private final TextWatcher emptyfieldTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (!emailTouched){				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};
	
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
 
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
 
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    
    private void subscribe(Context ctx) {
    	try {
    		String email = emailAddress.getText().toString();
    		
	        
	        // A valid address hides the error text and sends the request. An invalid one only
	        // shows the error text, and nothing is posted.
	        if (isEmailValid(email)) {
	        	invalidEmailText.setVisibility(View.INVISIBLE);
	        	WWCommandResult commandResult = new WWCommandResult();
	        	commandResult.setDone(false);
	        	WWCommand command = new WWCommand(46, commandResult);
	        	WWWebServices.IdEntry params = WWApplication.getInstanceWS().new IdEntry();
	        	// The email address goes in the `username` slot of the request parameters, and the
	        	// referrer is this class's simple name.
	        	params.username = email;
	        	params.Referrer = this.getClass().getSimpleName();

					command.setParams(params);
					command.setHandler(new TaskHandler(ctx));
					this.commandId = WWWebServices.postCommand(command);

					// show dialog waiting for task handler
					lastDialog = new WWProgressDialog(this);
					lastDialog.show();
	        	
	        } else {
	        	invalidEmailText.setVisibility(View.VISIBLE);
	        }

		} catch (Exception ex) {
			// Any exception while building or posting the command is only logged; no dialog is
			// shown and the progress dialog may not have been created.
			LogIt.e(this, "subscribe", ex);
		}
    }
    
    private class TaskHandler extends WWTaskHandler {
    	
    	private final Context ctx;
    	
    	public TaskHandler(Context ctx) {
    		this.ctx = ctx;
    	}
    	
    	@Override
		public void handleMessage(Message msg) {
    		// Handles a message only while `isDismissed()` returns false; otherwise the message is
    		// dropped without calling the superclass.
    		if (!isDismissed()) {
	    		Bundle bundle = msg.getData();
	    		// The "command" entry holds the id of the command the reply belongs to.
	    		int tasknum = bundle.getInt("command");
	    		
	    		if (tasknum == commandId){
	    			
	    			lastDialog.cancel();
	    			dlg.setMessage(ctx.getString(R.string.youaresubscribed));
        			dlg.setNegativeButton(ctx.getString(R.string.ok),
        					new DialogInterface.OnClickListener() {
        						@Override
        						public void onClick(DialogInterface dialog, int which) {
        							// The activity closes only after the user acknowledges the
        							// confirmation.
        							finish();
        						}
        					});
        			dlg.show();
	    		}
	    		
 	        	// Every message, matching or not, is passed on to `WWTaskHandler` while the
 	        	// handler is not dismissed.
 	        	super.handleMessage(msg);
    		}
 	    }
    }

}
