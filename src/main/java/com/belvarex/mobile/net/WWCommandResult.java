/*
 * Holds a command's outcome: result strings, an error code and a done flag, each accessed under
 * one private lock so that values written on one thread are seen by readers on another.
 */
package com.belvarex.mobile.net;

public class WWCommandResult {

	public void setResults(String[] results){ 
		synchronized (mLock) {
			this.results = results; 
		}
	}
	public String[] getResults(){ 
		synchronized (mLock) {
			return results; 
		}
	}
	public void setError(int error){ 
		synchronized (mLock) {
			this.error = error; 
		}
	}
	public int getError(){ 
		synchronized (mLock) {
			return error; 
		}
	}
	public void setDone(boolean done){ 
		synchronized (mLock) {
			this.done = done; 
		}
	}
	
	
	private final Object mLock = new Object();
	
	private String[] results;
	/**
	 * Error code; 0 until set.
	 */
	private int error;
	private boolean done;
	
	public WWCommandResult(){
	}
}
