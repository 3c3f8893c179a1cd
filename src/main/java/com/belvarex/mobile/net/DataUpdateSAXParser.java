/*
 * Streams an XML feed through SAX and turns each MealEntry, ActivityEntry, FoodItemEntry or
 * RecipeEntry element into a self-contained XML string. Each string goes to the model factory for
 * insertion, with the import type given at construction. startElement opens capture when a wanted
 * element appears, characters and nested tags append to the buffer while capturing, and endElement
 * closes capture at the matching end tag and dispatches on the element name. The buffer, the
 * parent name and the inItem flag are shared across these callbacks. getTotalCount reports how
 * many items were dispatched.
 */
package com.belvarex.mobile.net;

import android.content.Context;
import android.util.Log;

import com.dratanex.util.Base64;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.db.DatabaseHelper;
import com.belvarex.mobile.db.ModelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class DataUpdateSAXParser.
 */
public class DataUpdateSAXParser extends DefaultHandler {

    /**
     * The Constant TAG.
     */
    private static final String TAG = DataUpdateSAXParser.class.getSimpleName();

    /**
     * The saxParser for XML
     */
    private SAXParser saxParser;

    /**
     * The Application Context for the saxParser
     */
    private Context ctx;

    /**
     * The db context for db access
     */
    private DatabaseHelper db;


    /**
     * The StringBuffer representing the XML
     */
    private StringBuffer xml = new StringBuffer("");

    /**
     * WANT_ELEMENTS specifies which elements are captured
     */
    private static final List<String> WANT_ELEMENTS = Arrays.asList("MealEntry","ActivityEntry", "FoodItemEntry", "RecipeEntry");

    /**
     * Local name of the wanted element being captured; empty when not capturing.
     */
    private String parent = "";
    /**
     * Incremented before the insert call, so an item whose insert throws is still counted.
     */
    private int itemCount = 0;
    /**
     * True between a wanted element's start tag and its matching end tag.
     */
    private boolean inItem;
    private ModelFactory.Type importType;



    /**
     * Instantiates a new data update sax parser.
     *
     * @param ctx The ctx
     */
    public DataUpdateSAXParser(Context ctx, DatabaseHelper db, ModelFactory.Type importType) {
        this.ctx = ctx;
        this.db = db;
        this.importType = importType;
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser supply localName, which every callback here matches
        // on.
        saxFactory.setNamespaceAware(true);
        try {
            // If parser creation fails the error is only logged and saxParser stays null, so the
            // parse call in parseDocument throws and is caught there.
            saxParser = saxFactory.newSAXParser();
        } catch (Exception ex) {
            Log.e(TAG, "construction of FavoritesSAXParser", ex);
        }
    }

    /**
     * Parses the document.
     *
     * @param is The is
     * @return Returns true if successful
     */
    public boolean parseDocument(InputStream is) {
        boolean ret = false;
        try {
            saxParser.parse(is, this);
            ret = true;
            // The full-text indexer is started only after a parse completes without an exception.
            WWApplication.runFTSIndexer();
        } catch (Exception ex) {
            // An exception whose message contains "junk after document element" still counts as
            // success, but the indexer is not started on this path.
            if (ex.getMessage() != null && ex.getMessage().contains("junk after document element")) {
                ret = true;
            } else {
                ex.printStackTrace();
                Log.e(TAG, "parseDocument failed exception; ", ex);
            }
        }
        return ret;
    }

    /**
     * External entities are never resolved.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        // Returning an empty source rather than null keeps the parser from opening the systemId
        // itself.
        return new InputSource(new StringReader(""));
    }

    /**
     * Start element.
     *
     * @param uri The uri
     * @param localName The local name
     * @param qName The q name
     * @param attributes The attributes
     * @throws org.xml.sax.SAXException the sAX exception
     */
    public void startElement(String uri, String localName, String
            qName, Attributes attributes) throws SAXException {
        // Inside a captured item each nested element is written again by its local name, so any
        // namespace prefix is dropped; attributes follow a space only when there are some.
        if (inItem) {
            xml.append("<" + localName+(attributes!=null&&attributes.getLength()>0?" "+addAttributes(attributes):"") + ">");
        }
        else if(WANT_ELEMENTS.contains(localName)) {
            // A wanted element starts a fresh buffer and discards leftovers; a wanted name met
            // while already capturing is handled as an ordinary nested element by the branch
            // above.
            xml = new StringBuffer("<" + localName+(attributes!=null&&attributes.getLength()>0?" "+addAttributes(attributes):"") + ">");
            parent = localName;
            inItem = true;
        }
    }

    /**
     * Serializes attributes as name="value" pairs joined by single spaces, escaping &, < and
     * double quotes in values; for a="x&y" and b="1" it yields a="x&amp;y" b="1".
     */
    private String addAttributes(Attributes atts) {
        String ret = "";
        int length = atts.getLength();
        // loop through all of the attributes
        for (int i=0; i<length; i++) {
            // get the attribute name
            String name = atts.getLocalName(i);
            String value= atts.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
            if (!ret.equals(""))
                ret = ret + " ";
            ret = ret + name+"=\""+value+"\"";

        }
        return ret;
    }

    public void characters (char ch[], int start, int length)
            throws SAXException {
        if (inItem) {
            // Runs of only whitespace are dropped; a run with any non-whitespace character is
            // appended whole inside CDATA, so markup characters need no escaping. SAX may split
            // one text node over several calls, and each call becomes its own CDATA block.
            for(int i=start;i<start+length;i++)
                if(!Character.isWhitespace(ch[i])) {
                    xml.append("<![CDATA["); // open the CDATA block
                    xml.append(ch, start, length);
                    xml.append("]]>"); // close the CDATA block
                    break;
                }
        }
    }

    /**
     * End element.
     *
     * @param uri The uri
     * @param localName The local name
     * @param qName The q name
     * @throws org.xml.sax.SAXException the sAX exception
     */
    public void endElement(String uri, String localName, String
            qName) throws SAXException {
        if (inItem) {
            if (parent.equals(localName)) {
                xml.append("</" + localName + ">");
                // Without a database or context the captured item is not inserted, but the buffer
                // is still reset below.
                if (db != null && ctx != null) {
                    try {
                        long began = System.currentTimeMillis();
                        // Dispatch checks substrings of the element name in this order; for the
                        // four wanted names exactly one branch matches.
                        if (parent.contains("Activity")) {
                            itemCount++;
                            WWApplication.getModelFactory().insertActivity(xml.toString(),importType);
                        }
                        else if (parent.contains("FoodItemEntry"))
                        {
                            itemCount++;

                            WWApplication.getModelFactory().insertFood(xml.toString(),importType);
                        }
                        else if(parent.contains("RecipeEntry"))
                        {
                            itemCount++;
                            WWApplication.getModelFactory().insertRecipe(xml.toString(),importType);
                        }
                        else if(parent.contains("MealEntry"))
                        {
                            itemCount++;
                            WWApplication.getModelFactory().insertMeal(xml.toString(),importType);
                        }
                        else
                            Log.d(TAG,"Could not parse item: "+xml);
                    } catch (Exception e) {
                        try {
                            // On insert failure the item's XML is logged Base64-encoded before the
                            // exception itself, and parsing goes on with the next item.
                            Log.d(TAG, "Failure to parse: " + Base64.encodeBytes(xml.toString().getBytes(), 2));
                        } catch (IOException f) {
                            Log.e(TAG, "", f);
                        }
                        Log.e(TAG,"Could not parse item",e);
                    }

                }
                // The reset runs at the end of every item, inserted or not, so no state carries
                // into the next item.
                xml.setLength(0);
                inItem = false;
                parent = "";
            }
            else {
                // Nested end tags are closed by local name, the same way startElement opens them.
                xml.append("</" + localName + ">");
            }
        }
    }

    public int getTotalCount() {
        return itemCount;
    }

}
