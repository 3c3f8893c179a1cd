/*
 * Passes page-load outcomes to registered listeners. Callers register InterAppWebViewClientListner
 * objects, then call raiseOnHttpLoadFailedEvent or raiseOnHttpLoadSuccessEvent, which wrap the
 * arguments in an event object and call onHttpError or onHttpSuccess on each listener. The
 * listener Vector is created on first registration, so raising an event before any registration
 * does nothing. Each raise loops over a copy of the list taken while holding this object's
 * monitor, so adding or removing a listener during a callback does not change the loop in
 * progress.
 */
package com.welvitix.interapp;

import android.webkit.WebView;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class InterAppWebViewClientEvents
{

	
	/**
	 * Stays null until the first addListener call; both raise methods check for null before using
	 * it.
	 */
	private Vector<InterAppWebViewClientListner> listeners;

	public void addListener(InterAppWebViewClientListner listner) {
		if (listeners == null) {
			listeners = new Vector<InterAppWebViewClientListner>();
		}
		// The duplicate check stops the same listener from being called twice for one event.
		if (!listeners.contains(listner)) {
			listeners.addElement(listner);
		}
	}

	public void removeListener(InterAppAuthenticationManager.ClientSecurityListener listener) {
		if (listeners != null) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * Notifies every registered listener that a page failed to load.
	 * @param errorCode
	 * @param description
	 * @param failedUrl
	 */
	public void raiseOnHttpLoadFailedEvent(int errorCode, String description, String failedUrl)
	{
		// The event object is only built when at least one listener is registered.
		if (listeners != null && !listeners.isEmpty()) {
			InterAppWebViewClientHttpErrorEvent evt = new InterAppWebViewClientHttpErrorEvent(this, errorCode, description, failedUrl);
			Vector<InterAppWebViewClientListner> currentListeners;
			synchronized (this) {
				// Iterating over a clone means a listener that adds or removes registrations
				// during its callback does not disturb this loop.
				currentListeners = (Vector<InterAppWebViewClientListner>) this.listeners.clone();
			}
			for (InterAppWebViewClientListner listener : currentListeners) {
				listener.onHttpError(evt);
			}
		}
	}

	/**
	 * Notifies every registered listener that a page fully loaded.
	 * @param url
	 */
	public void raiseOnHttpLoadSuccessEvent(String url)
	{
		if (listeners != null && !listeners.isEmpty()) {
			InterAppWebViewClientHttpSuccessEvent evt = new InterAppWebViewClientHttpSuccessEvent(this, url);
			Vector<InterAppWebViewClientListner> currentListeners;
			synchronized (this) {
				currentListeners = (Vector<InterAppWebViewClientListner>) this.listeners.clone();
			}
			for (InterAppWebViewClientListner listener : currentListeners) {
				listener.onHttpSuccess(evt);
			}
		}
	}

	public class InterAppWebViewClientHttpErrorEvent extends EventObject
	{
		private static final long serialVersionUID = -8586095639009102613L;
		/**
		 * Keeps the raw source object so getSource can narrow it to a WebView.
		 */
		Object webView;
		int errorCode;
		String description;
		String failedUrl;

		public InterAppWebViewClientHttpErrorEvent(Object source, int errorCode, String description, String failingUrl)
		{
			super(source);
			this.webView = source;
			this.errorCode = errorCode;
			this.description = description;
			this.failedUrl = failingUrl;
		}

		@Override
		public WebView getSource()
		{
			// Returns null when the source is not a WebView, rather than throwing a
			// ClassCastException.
			return this.webView instanceof WebView ? (WebView) this.webView : null;
		}


		public int getErrorCode()
		{
			return errorCode;
		}

		public String getDescription()
		{
			return description;
		}

		public String getFailedUrl()
		{
			return failedUrl;
		}


		@Override
		public String toString()
		{
			// For example, errorCode -2, description "timeout" and URL "a.html" give "Http Error:
			// -2, timeout, a.html".
			return "Http Error: " + errorCode + ", " + description + ", " + failedUrl;
		}
	}

	public class InterAppWebViewClientHttpSuccessEvent extends EventObject
	{
		private static final long serialVersionUID = 2164044370742721984L;
		private String url;

		public InterAppWebViewClientHttpSuccessEvent(Object source, String url) {	super(source);	this.url = url;	}

		public String getUrl() { return url; }

		@Override
		public String toString()
		{
			return "Success URL: " + url;
		}
	}


	public interface InterAppWebViewClientListner extends EventListener
	{
		public void onHttpError(InterAppWebViewClientHttpErrorEvent contextReadyEvent);
		public void onHttpSuccess(InterAppWebViewClientHttpSuccessEvent contextReadyEvent);
	}

}
