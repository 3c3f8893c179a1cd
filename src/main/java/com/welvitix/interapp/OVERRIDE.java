/*
 * Each constant carries a short key code, set once in its constructor and read through getKeyCode.
 * Callers can use the code as a compact key instead of the constant name. For example,
 * IA_USER_PROFILE_HAS_CHANGED maps to PCHG.
 */
package com.welvitix.interapp;

/**
 * Override options accepted by the InterApp SDK, each with the short key code it is stored under.
 */
public enum OVERRIDE
{
	IA_PROGRESS_DIALOG("PDL"),
	IA_ORGANIZATION_NAME("ORG"),
	IA_USERNAME("USER"),
	IA_PASSWORD("PASS"),
	IA_AUTH_USERTYPE("AUTH"),
	IA_HOST_APPNAME("HOST"),
	IA_HOST_APPVERSION("HVER"),
	IA_HOST_APP_DESCR("HDSC"),
	IA_NAVIGATOR_NAME("NAV"),
	IA_RUNTIME_ENVIRONMENT("IENV"),
	IA_FORCE_ERROR("FERR"),
	IA_NETWORK_ERROR_MESSAGE("NEM"),
	IA_SERVICE_ERROR_MESSAGE("SEM"),
	IA_COMPONENT_APP_NAME("CAN"),
	IA_LOCALE("LOC"),
	IA_AUTH_TOKEN("TOK"),
	IA_USER_IDENTIFIER("UID"),
	IA_USER_SERVICE_LEVEL("SLVL"),
	IA_USER_PROFILE("UPFL"),
	IA_USER_PROFILE_ENABLED("PENAB"),
	IA_USER_PROFILE_HAS_CHANGED("PCHG"),
	IA_DEBUG_BACKGROUND_PROCESS("DBP"),
	IA_UUID("UUID");


	/**
	 * Assigned only in the constructor; no setter exists.
	 */
	private String keyCode;

	private OVERRIDE(String keyc)
	{
		this.keyCode = keyc;
	}

	public String getKeyCode()
	{
		return keyCode;
	}

}
