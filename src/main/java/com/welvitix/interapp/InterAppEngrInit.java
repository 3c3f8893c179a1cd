/*
 * Lets engineering code change the organization or runtime environment in the shared override
 * configuration. The change happens only when the SHA-1 of the supplied code equals a fixed hex
 * digest, otherwise NotAuthorizedException is thrown and nothing is changed. isTestMode reports
 * true for every environment other than PROD.
 */
package com.welvitix.interapp;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Definition that engineering related code can use to properly set org name and/or environment.
 *(setCurrentOrganization or setCurrentEnvironment)
 *
 */
public final class InterAppEngrInit 
{
	public static final String setCurrentOrganization(String organization, String code) throws NotAuthorizedException, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		if(!InterAppCrypto.SHA1(code).equals("264bc0768362a68984faea923efaa21f67f4d10a"))
			throw new NotAuthorizedException("Not authorized to invoke this method.");
		return InterAppOverrideConfig.getInstance().SetOrganizationName(organization);
	}
	
	public static final ENVIRONMENT setCurrentEnvironment(ENVIRONMENT environment, String code) throws NoSuchAlgorithmException, UnsupportedEncodingException, NotAuthorizedException
	{
		if(!InterAppCrypto.SHA1(code).equals("264bc0768362a68984faea923efaa21f67f4d10a"))
			throw new NotAuthorizedException("Not authorized to invoke this method.");
		// Passes the enum's environment code, not the enum itself, and returns whatever the
		// configuration returns.
		return InterAppOverrideConfig.getInstance().SetRuntimeEnvironment(environment.getEnvironmentCode());
	}
	
	public static final boolean isTestMode()
	{
		return !(InterAppOverrideConfig.getInstance().GetRuntimeEnvironment().equals(ENVIRONMENT.PROD));
	}
}
