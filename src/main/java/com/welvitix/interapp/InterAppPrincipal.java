package com.welvitix.interapp;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Provides authenticated authorization/authentication context for session
 */
public class InterAppPrincipal {

	private String authToken = null;
	private boolean loggedIn = false;
	
	/**
	 * Receives login and logout requests; InterAppAuthenticatedListener receives the
	 * authentication result.
	 */
	public interface InterAppAuthenticateListener extends EventListener {
		//-- Handle login
		public void handleLogin(InterAppLoginEvent ev);
		
		
		//-- Handle logout
		public void handleLogout(InterAppLogoutEvent ev);
	}
	
	public interface InterAppAuthenticatedListener extends EventListener {
		//-- Handle authentication success
		public void handleAuthenticationSuccess(InterAppAuthSuccessEvent ev);
		
		
		//-- Handle authentication failure
		public void handleAutnenticationFail(InterAppAuthFailEvent ev);
	}
	
	/**
	 * Creates a InterAppPrincipal instance
	 */
	public InterAppPrincipal() {
		super();
	}
	
	/**
	 * Logs on user
	 * @param userName - The userName identifier
	 * @param password - The security credential
	 * @param organization - The organization
	 */
	public void Login(String userName, String password, String organization){

		// A call while logged in does nothing; otherwise it starts an InterAppNewLoginTask with
		// these credentials, and its token, once it comes, logs this principal in.
		if (loggedIn) {
			//-- no need for Login
		} else {
			//-- Perform login action
			(new InterAppNewLoginTask(userName, password, organization) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result != null) {
						authToken = result;
						loggedIn = true;
					}
				}
			}).execute(new Void[]{});
		}
	}
	
	/**
	 * Logs off current user
	 */
	public void LogOut() {
		// Resets both fields together; only a successful Login sets them.
		authToken = null;
		loggedIn = false;
	}
	
	
	/**
	 * Non-static inner class, so each event holds its enclosing InterAppPrincipal and must be
	 * created through one, e.g. principal.new InterAppLoginEvent(...).
	 */
	public class InterAppLoginEvent extends EventObject {

		private static final long serialVersionUID = 1L;

		String userName, password, organization;
		
		ENVIRONMENT environment;
		
		/**
		 * LoginEvent constructor
		 * @param source - The source
		 * @param userName - The userName
		 * @param password - The password
		 * @param organization - The organization
		 * @param environment - The environment
		 */
		public InterAppLoginEvent(Object source, String userName, String password, String organization, ENVIRONMENT environment){
			super(source);
			this.userName = userName;
			this.password = password;
			this.organization = organization;
			this.environment = environment;
		}
		
		/**
		 * Get the userName
		 * @return
		 */
		public String getUserName() {
			return userName;
		}
		
		/**
		 * Get the Organization
		 * @return
		 */
		public String getOrganization() {
			return organization;
		}
		
		
		/**
		 * Get the password
		 * @return
		 */
		public String getPassword() {
			return password;
		}

		/**
		 * Get the enviornment 
		 * @return ENVIRONMENT
		 */
		public ENVIRONMENT getEnviornment() {
			return environment;
			
		}
		
	}
		
	public class InterAppLogoutEvent extends EventObject {

		private static final long serialVersionUID = 1L;
		String authToken = null;
		/**
		 * Read from the shared override config when the event is constructed, so it reflects the
		 * runtime environment at logout time, not at login.
		 */
		ENVIRONMENT environment = InterAppOverrideConfig.getInstance().GetRuntimeEnvironment();
		
		/**
		 * LogoutEvent constructor
		 * @param source - The source
		 */
		public InterAppLogoutEvent(Object source){
			super(source);
		}

		public String getAuthToken() {
			return authToken;
		}
		
		/**
		 * Get the enviornment 
		 * @return ENVIRONMENT
		 */
		public ENVIRONMENT getEnviornment() {
			return environment;
			
		}
	
		
	}
	
	
	public class InterAppAuthFailEvent extends EventObject {

		private static final long serialVersionUID = 1L;
		String userName;
		String organization;
		String message;
		ENVIRONMENT environment;
		
		/**
		 * AuthFailEvent constructor
		 * @param source - The source
		 * @param userName - The userName
		 * @param organization - The organization
		 * @param environment - The environment
		 * @param message - The failure message
		 */
		public InterAppAuthFailEvent(Object source, String userName, String organization, ENVIRONMENT environment, String message){
			// userName and organization are both Strings, so swapping those arguments compiles and
			// goes unnoticed; keep the order userName, organization, environment, message.
			super(source);
			this.message = message;
			this.environment = environment;
			this.organization = organization;
			this.userName = userName;
		}
		
		/**
		 * Get the userName
		 * @return
		 */
		public String getUserName() {
			return userName;
		}

		/**
		 * Get the Organization
		 * @return
		 */
		public String getOrganization() {
			return organization;
		}

		/**
		 * Get the Message
		 * @return
		 */
		public String getMessage() {
			return message;
		}
		
		
		/**
		 * Get the enviornment 
		 * @return ENVIRONMENT
		 */
		public ENVIRONMENT getEnviornment() {
			return environment;
			
		}
		
	}
	
	public class InterAppAuthSuccessEvent extends EventObject {

		private static final long serialVersionUID = 1L;
		String userName;
		String organization;
		String authToken;
		ENVIRONMENT environment;
		
		/**
		 * AuthSuccessEvent constructor
		 * @param source - The source
		 * @param userName - The userName
		 * @param organization - The organization
		 * @param environment - The environment
		 * @param authToken - The auth token
		 */
		public InterAppAuthSuccessEvent(Object source, String userName, String organization, ENVIRONMENT environment, String authToken){
			// Argument order is userName, organization, environment, authToken; the three Strings
			// can be swapped without a compile error.
			super(source);
			this.authToken = authToken;
			this.environment = environment;
			this.organization = organization;
			this.userName = userName;
		}
		
		/**
		 * Get the userName
		 * @return
		 */
		public String getUserName() {
			return userName;
		}

		/**
		 * Get the Organization
		 * @return
		 */
		public String getOrganization() {
			return organization;
		}

		/**
		 * Get the authToken
		 * @return
		 */
		public String getAuthToken() {
			return authToken;
		}
		
		
		/**
		 * Get the enviornment 
		 * @return ENVIRONMENT
		 */
		public ENVIRONMENT getEnviornment() {
			return environment;
			
		}
		
	}

}
