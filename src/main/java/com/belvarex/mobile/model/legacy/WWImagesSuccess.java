/*
 * Stores the URLs of before, after, gateway and thumbnail images through setters. Each URL starts
 * as an empty string rather than null, and only the after URL can be read back.
 */
package com.belvarex.mobile.model.legacy;

import android.graphics.Bitmap;

public class WWImagesSuccess {

	private static final Object mLock = new Object();
	
	/**
	 * Each URL is paired with a Bitmap field that starts null.
	 */
	private String gatewayafterurl =""; private Bitmap gatewayafterbmp = null;
	private String afterurl = "";		private Bitmap afterbmp = null;
	private String gatewaybeforeurl ="";private Bitmap gatewaybeforebmp = null;
	private String beforeurl ="";		private Bitmap beforebmp = null;
	private String thumbnailurl ="";	private Bitmap thumbnailbmp = null;
	
	public void setGatewayafterurl(String gatewayUrl){ gatewayafterurl = gatewayUrl; }
	
	public void setAfterurl(String afterUrl){ afterurl = afterUrl; }
	
	public String getAfterurl(){ return afterurl; }
	
	public void setGatewaybeforeurl(String gatewayUrl){ gatewaybeforeurl = gatewayUrl; }
	
	public void setBeforeurl(String beforeUrl){ beforeurl = beforeUrl; }

	public void setThumbnailurl(String thumbnailUrl){ thumbnailurl = thumbnailUrl; }
	
}
