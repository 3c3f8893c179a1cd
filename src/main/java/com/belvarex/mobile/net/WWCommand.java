/*
 * Carries one web-service request: a numeric command id, a result object, optional params and the
 * Handler that receives completion. Command, result and params are read and written under a
 * private lock, while the handler and the execution id are plain fields.
 */
package com.belvarex.mobile.net;

import android.os.Handler;

public class WWCommand {
	
	public WWCommand(int _command, WWCommandResult _commandresult) {
		
		setCommand(_command);
		setResult(_commandresult);
	}

    @Override
    public String toString() {
        // Used for logging; params prints as "<null>" when unset.
        return "id="+command+";executionId="+executionid+";params="+(params!=null?params.toString():"<null>");
    }

    /**
     * Guards command, result and params so that values written on one thread are seen by readers
     * on another.
     */
    private final Object mLock = new Object();
	
	private int command;	   // Command to perform
	private WWCommandResult result;	   // Result object
	
	private Object params = null;

	public void setCommand(int command){ 
		synchronized (mLock) {
			this.command = command; 
		}
	}
	public int getCommand(){ 
		synchronized (mLock) {
			return command; 
		}
	}
	
	public void setResult(WWCommandResult result){ 
		synchronized (mLock) {
			this.result = result; 
		}
	}
	public WWCommandResult getResult(){ 
		synchronized (mLock) {
			return result; 
		}
	}
	
	public void setParams(Object params){ 
		synchronized (mLock) {
			this.params = params; 
		}
	}
	public Object getParams(){ 
		synchronized (mLock) {
			return params; 
		}
	}
	
	/**
	 * Handler for completion messages; unlike the fields above it is not guarded by mLock.
	 */
	private Handler handler = null;
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	public Handler getHandler(){
		return handler;
	}

    //execution info variables
    private int executionid;
}
