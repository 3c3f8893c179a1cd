/*
 * Five runtime environments, each paired with a code string; the PROD and SQA codes are the same
 * strings CLIENTENV uses.
 */
package com.welvitix.interapp;

public enum ENVIRONMENT {

	DEV("Dev"), 
	PROD("Prod"), 
	SQA("SQA"),
	TEST("Test"),
	LOCAL("Local");
	
	private String environmentCode;
	
	private ENVIRONMENT(String environmentCode) {
		
		this.environmentCode = environmentCode;
	}
	
	public String getEnvironmentCode() {
		
		return environmentCode;
	}
}
