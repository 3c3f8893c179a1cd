/*
 * Starts a login and passes its outcome on to registered listeners. Login picks either a device
 * login task or a user-profile task, registers this manager as the task's listener, and starts it.
 * onLoginStart is fired before each task starts. This class implements both tasks'
 * SecurityListener callbacks and turns each success or failure into onLoginSuccess or
 * onLoginFailed for every registered ClientSecurityListener. Listeners live in a lazily created
 * Vector, and each notification iterates over a copy of it.
 */
package com.welvitix.interapp;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class InterAppAuthenticationManager implements InterAppLoginTask.SecurityListener, SendUserProfileTask.SecurityListener {

		/**
		 * Uses the user-profile task only when the flag is set and the override config returns a
		 * profile. In every other case, including a set flag with no profile, it falls back to
		 * device login. The cast needs GetUserProfile to return an IAPerson or null, or it throws
		 * ClassCastException.
		 */
		public void Login(boolean useCustomObjectExtension) {
			
			
			InterAppOverrideConfig appConfig = InterAppOverrideConfig.getInstance();
			InterAppAuthToken.getInstance();
			IAPerson identifiedperson = (IAPerson) appConfig.GetUserProfile(); 
		
			
			// Access the override configuration to query the desired override state. 
			if ((useCustomObjectExtension && (identifiedperson != null))) {

				// Get Application run time environment context
				ENVIRONMENT runtimeEnvironment = appConfig
						.GetRuntimeEnvironment();

				this.loginIdentifiedUser(identifiedperson, runtimeEnvironment);

			} else {
				
				this.loginWithDevice();
				
			}
			
		}
		
		/**
		 * Helper method to access endpoint services for authorizing an application
		 */
		private void loginWithDevice () {
			
			// Start is announced before the task is created, so listeners receive onLoginStart
			// with type "Device" even if creating or running the task throws.
			this.notifyLoginStart("Device");
			
			// Execute asynchronous unit to register this device for authenticated access to InterApp   
			InterAppLoginTask InterAppLoginTask = new InterAppLoginTask();
			// The listener is added before execute, so this manager is registered before the task
			// is started.
			InterAppLoginTask.addListener(this);
			InterAppLoginTask.execute();			
			
			
		}
		
		/**
		 * Helper method to access endpoint services for authorizing an identified application
		 */
		private void loginIdentifiedUser (IAPerson identifiedperson, ENVIRONMENT environment) {
			
			// The login type is "Identified " followed by the identifier; a null identifier gives
			// "Identified null".
			this.notifyLoginStart("Identified " + identifiedperson.useridentifier);
			
			SendUserProfileTask sendUPtask= new SendUserProfileTask(environment, identifiedperson);
			sendUPtask.addListener(this);
			sendUPtask.execute();
			
		}

		/* (non-Javadoc)
		 * @see com.welvitix.interapp.InterAppLoginTask.SecurityListener#LoginSuccess(com.welvitix.interapp.InterAppLoginTask.InterAppLoginSuccessEvent)
		 */
		@Override
		public void LoginSuccess(
				com.welvitix.interapp.InterAppLoginTask.InterAppLoginSuccessEvent event) {			
			
			// Both task kinds end up in the same notify methods, so a ClientSecurityListener
			// cannot tell which login path produced the token.
			this.notifyLoginSuccess(event.getAuthTokenValue());
			
		}

		/* (non-Javadoc)
		 * @see com.welvitix.interapp.InterAppLoginTask.SecurityListener#LoginFailed(com.welvitix.interapp.InterAppLoginTask.InterAppLoginFailedEvent)
		 */
		@Override
		public void LoginFailed(
				com.welvitix.interapp.InterAppLoginTask.InterAppLoginFailedEvent event) {			
			
			// The failure event carries no details from the task's event, only this manager as its
			// source.
			this.notifyLoginFailed();
			
		}

		/* (non-Javadoc)
		 * @see com.welvitix.interapp.SendUserProfileTask.SecurityListener#LoginSuccess(com.welvitix.interapp.SendUserProfileTask.UserProfileLoginSuccessEvent)
		 */
		@Override
		public void LoginSuccess(
				com.welvitix.interapp.SendUserProfileTask.UserProfileLoginSuccessEvent event) {			
			
			this.notifyLoginSuccess(event.getAuthTokenValue());
			
		}

		/* (non-Javadoc)
		 * @see com.welvitix.interapp.SendUserProfileTask.SecurityListener#LoginFailed(com.welvitix.interapp.SendUserProfileTask.UserProfileLoginFailedEvent)
		 */
		@Override
		public void LoginFailed(
				com.welvitix.interapp.SendUserProfileTask.UserProfileLoginFailedEvent event) {
			
			this.notifyLoginFailed();
			
		}

		/**
		 * Invoke Login Start events for listeners.
		 */
		private void notifyLoginStart(String LoginTypeValue) {
			
			
			// With no registered listeners, no event object is created and the method returns
			// without doing anything.
			if (listeners != null && !listeners.isEmpty()) {
				LoginStartEvent event = new LoginStartEvent(this, LoginTypeValue);
		        Vector target;
		        synchronized (this) {
		            // The list is copied under this manager's lock and dispatched outside it, so a
		            // listener that adds or removes listeners during its callback does not change
		            // the current loop.
		            target = (Vector)listeners.clone();
		        }
		        
		        Enumeration e = target.elements();
				while (e.hasMoreElements()) {
					// The raw Vector needs this cast; every element came through addListener, so
					// each one is a ClientSecurityListener.
					ClientSecurityListener listener = (ClientSecurityListener) e.nextElement();
					listener.onLoginStart(event);
				}			
			}
			
		}
		
		/**
		 * Invoke Login Success events for listeners.
		 */
		private void notifyLoginSuccess(String authTokenValue) {
			
			// Notify listener of completion. 
			if (listeners != null && !listeners.isEmpty()) {
				LoginSuccessEvent event = new LoginSuccessEvent(this, authTokenValue);
		        Vector target;
		        synchronized (this) {
		            target = (Vector)listeners.clone();
		        }
		        
		        Enumeration e = target.elements();
				while (e.hasMoreElements()) {
					ClientSecurityListener listener = (ClientSecurityListener) e.nextElement();
					// An exception thrown by one listener ends the loop, so the listeners after it
					// are not notified.
					listener.onLoginSuccess(event);
				}			
			}
		}
		
		/**
		 * Invoke Login Failed events for listeners.
		 */
		private void notifyLoginFailed() {
			
			// Notify listener of completion. 
			if (listeners != null && !listeners.isEmpty()) {
				LoginFailedEvent event = new LoginFailedEvent(this);
		        Vector target;
		        synchronized (this) {
		            target = (Vector)listeners.clone();
		        }
		        
		        Enumeration e = target.elements();
				while (e.hasMoreElements()) {
					ClientSecurityListener listener = (ClientSecurityListener) e.nextElement();
					listener.onLoginFailed(event);
				}			
			}
			
		}

		
		public void addListener(ClientSecurityListener listener) {
			
			// The Vector is created on the first registration; until then every notify method
			// returns early.
			if (listeners == null) {
				listeners = new Vector<ClientSecurityListener>();
			}
	        // Duplicates are not checked, so a listener added twice receives each event twice.
	        listeners.addElement(listener);
			
		}

		
		public void removeListener(ClientSecurityListener listener) {
			
			if (listeners != null) {
				// removeElement removes only the first matching entry; removing a listener that
				// was never added does nothing.
				listeners.removeElement(listener);
			}
			
		}

		private Vector<ClientSecurityListener> listeners;

		public interface ClientSecurityListener extends EventListener {
			
			public void onLoginStart(LoginStartEvent event);
			public void onLoginSuccess(LoginSuccessEvent event);
			public void onLoginFailed(LoginFailedEvent event);

		}
		
		/**
		 * This is a non-static inner class, so each event instance can only be created with an
		 * enclosing manager instance.
		 */
		public class LoginStartEvent extends EventObject {
			private static final long serialVersionUID = -242417663772516245L;
			
			private String loginType;
			
			public LoginStartEvent(Object source, String LoginTypeValue) {
				super(source);
				loginType = LoginTypeValue;
			}
			
			public String getLoginTypeValue() {
				return loginType;
			}
		}
	
		public class LoginSuccessEvent extends EventObject {
			private static final long serialVersionUID = 8865868281912842754L;
			
			private String authToken;
			
			/**
			 * Stores the token exactly as the task's success event supplied it.
			 */
			public LoginSuccessEvent(Object source, String authTokenValue) {
				super(source);
				authToken = authTokenValue;
			}
			
			public String getAuthTokenValue() {
				return authToken;
			}
		}

		public class LoginFailedEvent extends EventObject {
			private static final long serialVersionUID = -4708539736472930452L;
			
			public LoginFailedEvent(Object source) {
				super(source);
			}
		}

}
