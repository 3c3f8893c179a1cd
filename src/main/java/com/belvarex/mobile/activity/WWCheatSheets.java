/*
 * Builds the cheat sheet list screen by parsing one raw XML resource per available cheat sheet and
 * showing one tappable row for each. On every resume, onResume clears the shared DataCheatSheets
 * store, calls LoadCheatSheets to refill it, then rebuilds the rows from that store by index. A
 * row's title, icon and target activity all come from the parsed sheet. A tap launches the
 * activity class named in the sheet's XML, passing the sheet's index as an extra. The user state
 * chosen in WWApplication decides which sheets are listed, the header text and the site id.
 */
package com.belvarex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.DataCheatSheets;
import com.belvarex.mobile.model.legacy.WWCheat;
import com.belvarex.mobile.model.legacy.WWCheatSheet;
import com.belvarex.mobile.model.legacy.WWCheatXYTheta;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WWCheatSheets extends WWAdMarvelActivity {

    /**
     * Row container; it is emptied and refilled on every resume.
     */
    private LinearLayout lstlayout;

    /**
     * Pairs each cheat sheet with a numeric code and with the name used for its raw XML resource.
     */
    public enum CheatSheet {
        PIZZA(0, "pizza"),
        COCKTAILS(1, "cocktails"),
        PASTA(2, "pasta"),
        SALAD(3, "salad"),
        PORTION_ESTIMATOR(4, "portions");

        private final int mask;
        private final String namedMask;

        /**
         * Filled once by the static block; codes and names are distinct per constant, so no entry
         * overwrites another.
         */
        private static final Map<Integer, CheatSheet> intToTypeMap = new HashMap<Integer, CheatSheet>();
        private static final Map<String, CheatSheet> stringToTypeMap = new HashMap<String, CheatSheet>();

        static {
            for (CheatSheet type : CheatSheet.values()) {
                intToTypeMap.put(type.mask, type);
            }

            for (CheatSheet type : CheatSheet.values()) {
                stringToTypeMap.put(type.namedMask, type);
            }
        }

        private CheatSheet(int mask, String namedMask) {
            this.mask = mask;
            this.namedMask = namedMask;
        }

        /**
         * Exact, case-sensitive lookup: "portions" gives PORTION_ESTIMATOR, and any name not
         * listed gives null.
         */
        public static CheatSheet getEnumByName(String namedMask) {
            return stringToTypeMap.get(namedMask);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cheatsheets);
    }

    @Override
    protected void onResume() {
        String serviceName = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) getSystemService(serviceName);

        int i;
        // Clearing first matters because LoadCheatSheets only appends, so each resume would
        // otherwise duplicate every sheet.
        DataCheatSheets.clear();
        LoadCheatSheets();
        lstlayout = (LinearLayout) findViewById(R.id.listlayout);
        // Removing old rows keeps the view count equal to the freshly loaded sheet count.
        lstlayout.removeAllViews();
        for (i = 0; i < DataCheatSheets.size(); i++) {
            RelativeLayout layoutview = new RelativeLayout(this);
            // Picks the row shape by position: with three sheets, index 0 gets toplist, 1 gets
            // midlist and 2 gets botlist. With a single sheet the first test wins, so only toplist
            // is used.
            if (i == 0) {
                inflater.inflate(R.layout.toplist, layoutview, true);
            } else if (i == (DataCheatSheets.size() - 1)) {
                inflater.inflate(R.layout.botlist, layoutview, true);
            } else {
                inflater.inflate(R.layout.midlist, layoutview, true);
            }
            TextView wrkText = (TextView) layoutview.findViewById(R.id.listtext);
            // In French and Belgian locales only the literal "Pasta" inside the XML title is
            // swapped for the localized string. In Spain only "Cocteles" is swapped.
            if (LocaleUtil.isFrance(this) || LocaleUtil.isFrenchCanada(this) || LocaleUtil.isFlemishBelgium(this) || LocaleUtil.isFrenchBelgium(this)) {
                wrkText.setText(DataCheatSheets.getTitle(i).replace("Pasta", getString(R.string.pasta)));
            } else if (LocaleUtil.isSpain(this)) {
                wrkText.setText(DataCheatSheets.getTitle(i).replace("Cocteles", getString(R.string.cocktails)));
            } else {
                wrkText.setText(DataCheatSheets.getTitle(i));
            }
            ImageView wrkImg = (ImageView) layoutview.findViewById(R.id.listicon);
            // Looks up the drawable by the icon name stored without its extension, so an XML icon
            // of "pizza.png" resolves to drawable/pizza.
            int resid = getResources().getIdentifier(getPackageName() + ":drawable/" + DataCheatSheets.getIcon(i), "", "");
            wrkImg.setImageResource(resid);
            ImageView wrkImg1 = (ImageView) layoutview.findViewById(R.id.listimg);
            // Tag format: "{<activity class name>}<cheat sheet index>"
            wrkImg1.setTag("{" + DataCheatSheets.getClassName(i) + "}" + i);
            wrkImg1.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tag "{com.example.Foo}2" splits at the first brace: characters 1 up
                        // to "}" give the class name, and the text after "}" gives "2".
                        String tmpstr = (String) v.getTag();
                        tmpstr = tmpstr.substring(1, tmpstr.indexOf("}"));
                        Intent intent = new Intent(WWCheatSheets.this, Class.forName(tmpstr));
                        tmpstr = (String) v.getTag();
                        tmpstr = tmpstr.substring(tmpstr.indexOf("}") + 1);
                        // The index is passed as a string extra whose key is the package name plus
                        // ".checksheet".
                        intent.putExtra(getPackageName() + ".checksheet", tmpstr);
                        startActivityForResult(intent, 5555);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            lstlayout.addView(layoutview);
        }
        // Visitors and registered users get the alternate header text; all other users instead get
        // an invisible bottom text.
        if ((WWApplication.getUserState().isVisitor()) || (WWApplication.getUserState().isRegistered())) {
            TextView toptext = (TextView) findViewById(R.id.toptext);
            toptext.setText(R.string.cheatsheettopvisitor);
        } else {
            TextView bottext = (TextView) findViewById(R.id.bottext);
            bottext.setVisibility(View.INVISIBLE);
        }
        // The superclass resume runs only after all rows have been built.
        super.onResume();
    }

    @Override
    protected String getSiteId() {
        // Uses the same visitor-or-registered test as onResume to pick between two site id
        // strings.
        return ((WWApplication.getUserState().isVisitor()) || (WWApplication.getUserState().isRegistered())) ? getString(R.string.CheatSheetsListVisitor) : getString(R.string.CheatSheetsListSubscriber);
    }

    void LoadCheatSheets() {
        DocumentBuilder db = null;
        Document doc = null;
        InputStream in = null;
        int i, j;
        int resid;

        // The list choice rests on isSubscriber, while the header and site id use the
        // visitor-or-registered test. Array order sets the order of the rows.
        String[] AvailableCheatSheets = getResources().getStringArray((WWApplication.getUserState().isSubscriber()) ? R.array.CheatSheets_subscriber : R.array.CheatSheets_visitor);

        for (String AvailableCheatSheet : AvailableCheatSheets) {

            boolean isVisible = true;

            // "portions" is always kept in Belgian locales. Elsewhere it is dropped only when the
            // user role is "etools".
            if (AvailableCheatSheet.equals("portions") && (!LocaleUtil.isFrenchBelgium(this) && !LocaleUtil.isFlemishBelgium(this))) {
                isVisible = !(WWApplication.getUserState().getUserRole().equals("etools"));
            }

            if (!isVisible) {
                continue;
            }

            WWCheatSheet cheatsheet = null;
            // Each array entry names a raw resource, so "pizza" opens raw/pizza.
            resid = getResources().getIdentifier(getPackageName() + ":raw/" + AvailableCheatSheet, "", "");
            in = getResources().openRawResource(resid);

            try {
                NodeList cheatsheetNodes;
                Node cheatsheetnode;
                Element cheatsheetElement;
                String clsName;
                doc = null;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    db = dbf.newDocumentBuilder();
                    // Parse and configuration errors are only printed, and doc then stays null.
                    doc = db.parse(in);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                doc.getDocumentElement().normalize();
                cheatsheetNodes = doc.getElementsByTagName("cheatsheet");
                // Only the first cheatsheet element supplies the sheet-level fields.
                cheatsheetnode = cheatsheetNodes.item(0);
                cheatsheetElement = (Element) cheatsheetnode;
                String title = Utils.getElementString((cheatsheetElement), "title").trim();
                String infotitle = Utils.getElementString((cheatsheetElement), "info-title").trim();
                String image = Utils.getElementString((cheatsheetElement), "image").trim();
                String points = Utils.getElementString((cheatsheetElement), "points").trim();
                // Optional fields start empty, and any RuntimeException from the lookup leaves
                // that default in place. title, info-title, image and points have no such guard.
                clsName = "";
                try {
                    clsName = Utils.getElementString((cheatsheetElement), "classname").trim();
                } catch (RuntimeException e) {
                }
                String icon = "";
                try {
                    icon = Utils.getElementString((cheatsheetElement), "icon").trim();
                    // Cuts at the first dot, so "icon.v2.png" becomes "icon".
                    if (icon.indexOf(".") != -1) {
                        icon = icon.substring(0, icon.indexOf("."));
                    }
                } catch (RuntimeException e) {
                }
                cheatsheet = new WWCheatSheet(AvailableCheatSheet, title, infotitle, image, points, clsName);
                cheatsheet.setIcon(icon);

                // Searches the whole document, so every ingredient element at any depth is read,
                // in document order.
                NodeList itemNodes = doc.getElementsByTagName("ingredient");
                for (i = 0; i < itemNodes.getLength(); i++) {
                    Node itemNode = itemNodes.item(i);
                    if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element itemElement = (Element) itemNode;
                        String name = Utils.getElementString((itemElement), "name").trim();
                        image = "";
                        try {
                            image = Utils.getElementString((itemElement), "image").trim();
                            if (image.indexOf(".") != -1) {
                                image = image.substring(0, image.indexOf("."));
                            }
                        } catch (RuntimeException e) {
                        }
                        String altimage = "";
                        try {
                            altimage = Utils.getElementString((itemElement), "alt-image").trim();
                            if (altimage.indexOf(".") != -1) {
                                altimage = altimage.substring(0, altimage.indexOf("."));
                            }
                        } catch (RuntimeException e) {
                        }
                        String type = "";
                        try {
                            type = Utils.getElementString((itemElement), "type").trim();
                        } catch (RuntimeException e) {
                        }
                        String typeimage = "";
                        try {
                            typeimage = Utils.getElementString((itemElement), "typeimage").trim();
                        } catch (RuntimeException e) {
                        }
                        String menuimage = "";
                        try {
                            menuimage = Utils.getElementString((itemElement), "menu-image").trim();
                            if (menuimage.indexOf(".") != -1) {
                                menuimage = menuimage.substring(0, menuimage.indexOf("."));
                            }
                        } catch (RuntimeException e) {
                        }
                        String measurement = "";
                        try {
                            // Unlike the other fields, measurement keeps its surrounding
                            // whitespace.
                            measurement = Utils.getElementString((itemElement), "measurement");
                        } catch (RuntimeException e) {
                        }
                        String endinfo = "";
                        try {
                            endinfo = Utils.getElementString((itemElement), "end-info").trim();

                            // French Canada keeps the full end-info text. Other locales cut it at
                            // the first dot, so "Serves 2. Enjoy" becomes "Serves 2".
                            if (!LocaleUtil.isFrenchCanada(this) && endinfo.indexOf(".") != -1) {
                                endinfo = endinfo.substring(0, endinfo.indexOf("."));
                            }
                        } catch (RuntimeException e) {
                        }
                        // Reuses the sheet-level points variable for the ingredient's points,
                        // which must be present.
                        points = Utils.getElementString((itemElement), "points").trim();
                        // Without an image element the lowercased name is used, so "Pepperoni"
                        // becomes "pepperoni".
                        if (image.equals("")) image = name.toLowerCase();
                        WWCheat wrkCheat = new WWCheat(name, image, altimage, menuimage, points, type, typeimage, measurement, endinfo);
                        // Each transform adds one x/y/theta triple as raw attribute strings. A
                        // missing attribute reads as an empty string under the DOM rules.
                        NodeList xformNodes = itemElement.getElementsByTagName("transform");
                        for (j = 0; j < xformNodes.getLength(); j++) {
                            Node xformNode = xformNodes.item(j);
                            if (xformNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element xformElement = (Element) xformNode;
                                WWCheatXYTheta wrkXYTheta = new WWCheatXYTheta();
                                wrkXYTheta.setX(xformElement.getAttribute("x"));
                                wrkXYTheta.setY(xformElement.getAttribute("y"));
                                wrkXYTheta.setTheta(xformElement.getAttribute("theta"));
                                wrkCheat.getXYThetas().add(wrkXYTheta);
                            }
                        }
                        // Sorting order: a "Background" type wins first. With neither type nor
                        // typeimage the cheat is plain. A non-empty type groups by type, even when
                        // typeimage is also set. Otherwise it groups by typeimage.
                        if (type.equals("Background")) {
                            cheatsheet.getBackgrounds().add(wrkCheat);
                        } else if (type.equals("") && typeimage.equals("")) {
                            cheatsheet.getCheats().add(wrkCheat);
                        } else if (!type.equals("")) {
                            cheatsheet.getTypedCheats().addCheat(type, wrkCheat);
                        } else if (!wrkCheat.getTypeimage().equals("")) {
                            cheatsheet.getImageTypedCheats().addCheat(typeimage, wrkCheat);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs after every parse attempt, so the raw stream is closed whether or not
                    // parsing failed.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Appending in loop order keeps store indexes aligned with the order of the resource
            // array.
            DataCheatSheets.add(cheatsheet);
        }
    }
}
