/*
 * Switches the shared override config to the SQA environment code. It treats any runtime
 * environment whose code differs from PROD's as test mode, so DEV, TEST and LOCAL count as test
 * mode too.
 */
package com.welvitix.interapp;

public final class InterAppClientInit {

	public static final void setClientTestMode(){
	
		InterAppOverrideConfig.getInstance().SetRuntimeEnvironment(CLIENTENV.SQA.getEnvironmentCode());
	
	}
	
	public static final boolean isClientTestMode() {
		
		return !(InterAppOverrideConfig.getInstance().GetRuntimeEnvironment().getEnvironmentCode().equals(CLIENTENV.PROD.getEnvironmentCode()));		
		
	}
}
