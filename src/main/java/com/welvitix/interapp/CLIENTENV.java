/*
 * Two client environments, each carrying a code string that InterAppClientInit compares with the
 * runtime environment's code.
 */
package com.welvitix.interapp;

public enum CLIENTENV {

	PROD("Prod"), 
	SQA("SQA");
	
	private String environmentCode;
	
	private CLIENTENV(String environmentCode) {
		
		this.environmentCode = environmentCode;
	}
	
	public String getEnvironmentCode() {
		
		return environmentCode;
	}
}
