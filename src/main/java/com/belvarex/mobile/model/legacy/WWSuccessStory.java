/*
 * Builds success-story objects from RSS-style XML, which is read from the local database copy
 * through WWWebServices. It keeps the last parsed list in a static SoftReference cache, so
 * repeated calls reuse it until the garbage collector clears it. getSuccessStories checks that
 * cache before reading and parsing. parseSuccessStories reads up to ten item elements and fills
 * each story's text fields and its image URLs.
 */
package com.belvarex.mobile.model.legacy;

import android.text.format.DateUtils;

import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.util.Utils;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WWSuccessStory {
    private String id;
    private String title;
    private String link;
    private String guid;
    private String description;
    private String pubdate;
    private WWImagesSuccess images;
    private String category;
    private String subcategory;
    private String membername;
    private String age;
    private String height;
    private String weightnow;
    private String weightbefore;
    private String weightlost;
    private String asofdate;
    private String weightlostcaption;
    /**
     * One lock object shared by every instance; it guards only the images field.
     */
    private final static Object mLock = new Object();
	private static SoftReference<List<WWSuccessStory>> successStoryCache; // resources allowing	
    

    public String getId() {
        return id;
    }
    
    public void setLink(String val) {
        link = val;
    }

    public void setGuid(String val) {
        guid = val;
    }

    public void setDescription(String val) {
        description = val;
    }
    
    public String getDescription() {
    	return description;
    }

    public void setPubdate(String _pubdate) {
        pubdate = _pubdate;
    }

    public void setSubcategory(String _subcategory) {
        subcategory = _subcategory;
    }

    public void setCategory(String _category) {
        category = _category;
    }
    
    public void setMembername (String _mname) {
    	membername = _mname;
    }
    public String getMembername () {
    	return membername;
    }
    
    public void setAge (String _age) {
    	age = _age;
    }
    public String  getAge () {
    	return age;
    }
    
    public void setWeightnow (String _weightnow) {
    	weightnow = _weightnow;
    }
    public String getWeightnow () {
    	return weightnow;
    }
    
    public void setWeightbefore (String _weightbefore) {
    	weightbefore = _weightbefore;
    }
    public String getWeightbefore () {
    	return weightbefore;
    }
    
    public void setWeightlost (String _weightlost) {
    	weightlost = _weightlost;
    }
    public String getWeightlost () {
    	return weightlost;
    }
    
    public void setAsofdate (String _asofdate) {
    	asofdate = _asofdate;
    }
    public String getAsofdate () {
    	return asofdate;
    }
    
    public void setWeightlostcaption (String _weightlostcaption) {
    	weightlostcaption = _weightlostcaption;
    }
    
    public String getTitle()
    {
    	return title;
    }
    
    public void setHeight(String fieldval) {
        height = fieldval;
    }

    public String getHeight() {
        return height;
    }

    public void setImages(WWImagesSuccess fieldval) {
        synchronized(mLock) {
            images = fieldval;
        }
    }

    public WWImagesSuccess getImages()
    {
        synchronized(mLock){
            return images;
        }
    }

    public WWSuccessStory(String _newid, String _newtitle) {
        // Starts each story with an empty image set, so getImages does not return null before
        // parsing fills it.
        setImages(new WWImagesSuccess());
        id = _newid;
        title = _newtitle;
    }
	
	/**
	 * Uses the cached list while the soft reference still holds it. On a miss, it reads the stored
	 * "SuccessStories" XML with a DAY_IN_MILLIS age argument and parses it, and parsing refreshes
	 * the cache. When no XML is available, it returns an empty LinkedList without caching it.
	 */
	public static List<WWSuccessStory> getSuccessStories(DatabaseHelper db) {
		if (WWSuccessStory.successStoryCache !=null) {
			List<WWSuccessStory> orl = WWSuccessStory.successStoryCache.get();
			if  (orl != null) {
				return orl;
			}
		}
		List<WWSuccessStory> oRetList = null;
		String ssXML = WWWebServices.getXMLFromDatabase("SuccessStories", DateUtils.DAY_IN_MILLIS);
		if (ssXML != null){
			oRetList = parseSuccessStories(ssXML);
		} else {
			oRetList = new LinkedList<WWSuccessStory>();
		}
		return oRetList;
    }

    public static List<WWSuccessStory> parseSuccessStories(String successStoryXML)
    {
    	List<WWSuccessStory> successStories = new ArrayList<WWSuccessStory>();
    	Document doc = null;
    	
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	try {
    		// Turns off external general and parameter entities, so the parser does not pull in
    		// outside content named in the XML. A parser that rejects these features is used as it
    		// is.
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	}
    	catch (ParserConfigurationException e) {
    		// parser does not support these features
    	}
    	DocumentBuilder db;
    	try {
    		db = dbf.newDocumentBuilder();
    		// The string is turned into UTF-8 bytes before parsing. Any parse failure leaves doc
    		// null and produces an empty list, which is still cached below.
    		doc = db.parse(new ByteArrayInputStream(successStoryXML.getBytes("utf-8")));
    		doc.getDocumentElement().normalize();
    	}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    	
    	WWSuccessStory wrkSS;
    	
    	if (doc != null )
    	{
    		NodeList items = doc.getElementsByTagName("item");
    		int lengthlimit = items.getLength();
    		// Only the first ten item elements are read; for 25 items, indexes 0 to 9 are used.
    		if (lengthlimit > 10){
    			lengthlimit = 10; 
    		}
    		for (int i = 0; i < lengthlimit; i++) {
    			Node itemNode = items.item(i);
    			
    			if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
    				Element itemElement = (Element)itemNode;
    				String oTitle = Utils.getElementString(itemElement, "title");
    				String oId = Utils.getElementString(itemElement, "ww:successStoryID");
    				wrkSS = new WWSuccessStory(oId, oTitle);
    				wrkSS.setLink(Utils.getElementString(itemElement, "link"));
    				wrkSS.setGuid(Utils.getElementString(itemElement, "guid"));
    				wrkSS.setDescription(Utils.getElementString(itemElement, "description"));
    				wrkSS.setPubdate(Utils.getElementString(itemElement, "pubDate"));
    				wrkSS.setImages(WWSuccessStory.getElementImagesSS(itemElement, "ww:images", "ww:image"));
    				wrkSS.setCategory(Utils.getElementString(itemElement, "ww:category"));
    				wrkSS.setSubcategory(Utils.getElementString(itemElement, "ww:subCategory"));
    				wrkSS.setMembername(Utils.getElementString(itemElement, "ww:memberName"));
    				wrkSS.setAge(Utils.getElementString(itemElement, "ww:age"));
    				wrkSS.setHeight(Utils.getElementString(itemElement, "ww:height"));
    				wrkSS.setWeightnow(Utils.getElementString(itemElement, "ww:weightNow"));
    				wrkSS.setWeightbefore(Utils.getElementString(itemElement, "ww:weightBefore"));
    				wrkSS.setWeightlost(Utils.getElementString(itemElement, "ww:weightLost"));
    				wrkSS.setAsofdate(Utils.getElementString(itemElement, "ww:asOfDate"));
    				wrkSS.setWeightlostcaption(Utils.getElementString(itemElement, "ww:weightLostCaption"));

    				successStories.add(wrkSS);
    			}
    		}
    		
    	}
    	// Every parse replaces the cache, including calls made directly rather than through
    	// getSuccessStories.
    	successStoryCache = new SoftReference<List<WWSuccessStory>>(successStories);
    	return successStories;
    }
    
	/**
	 * Reads the first nodestr element under the item and sorts its rowstr children by their
	 * caption attribute. Each recognized caption sets the matching URL. Any other caption,
	 * including a missing one (which reads as ""), sets the thumbnail, and the last such row wins.
	 */
	static private WWImagesSuccess getElementImagesSS(
			Element wrkElement, String nodestr, String rowstr)
	{
		WWImagesSuccess retImages = new WWImagesSuccess();
		String tmpstr;
		
		Element titleElement = (Element)wrkElement.getElementsByTagName(nodestr).item(0);
		NodeList rowsNodes = titleElement.getElementsByTagName(rowstr);

		Element tmpElement;		
		for (int i = 0; i < rowsNodes.getLength(); i++) {
			tmpElement = (Element)rowsNodes.item(i);
			
			tmpstr = tmpElement.getAttribute("caption");
    		if (tmpstr.equals("gatewayAfter")) {
    			retImages.setGatewayafterurl(tmpElement.getAttribute("url"));
    		}
    		else if (tmpstr.equals("before")) {
				retImages.setBeforeurl(tmpElement.getAttribute("url"));
    		}
    		else if (tmpstr.equals("after")) {
				retImages.setAfterurl(tmpElement.getAttribute("url"));    			
    		}
    		else if (tmpstr.equals("gatewayBefore")) {
    			retImages.setGatewaybeforeurl(tmpElement.getAttribute("url"));
    		}
    		else {
				retImages.setThumbnailurl(tmpElement.getAttribute("url"));
    		}
		}
		return retImages; 
	}

}
