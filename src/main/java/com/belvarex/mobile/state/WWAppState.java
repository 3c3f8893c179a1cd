/*
 * Application UI state: the active calculator type, a navigation class name, an optional special
 * message article, a finishing flag and a UPC. The setters for the navigation class, special
 * message and finishing flag call dirty() before assigning, while setCalculatorType and setUpc
 * assign without it, so changing only those two leaves the object unmarked.
 */
package com.belvarex.mobile.state;

import com.dratanex.core.DirtyableCoreObject;
import com.belvarex.mobile.model.legacy.WWArticle;

public class WWAppState extends DirtyableCoreObject {

    private CalculatorType calculatorType;

    /**
     * Selects between the food and activity calculators.
     */
    public enum CalculatorType {
        FOOD,
        ACTIVITY
    }

    private String navClass;
    private WWArticle specialMessage;
    private boolean isFinishing;
    private String upc;


    public CalculatorType getCalculatorType() {
        return calculatorType;
    }

    public void setCalculatorType(final CalculatorType calculatorType) {
        this.calculatorType = calculatorType;
    }


    public String getNavClass() {
        return navClass;
    }

    public void setNavClass(final String navClass) {
        dirty();
        this.navClass = navClass;
    }


    public boolean hasSpecialMessages() {
        // True whenever an article is set; its contents are not examined.
        return specialMessage != null;
    }

    public WWArticle getSpecialMessage() {
        return specialMessage;
    }

    public void setSpecialMessage(final WWArticle specialMessage) {
        dirty();
        this.specialMessage = specialMessage;
    }


    public boolean isFinishing() {
        return isFinishing;
    }

    public void setFinishing(final boolean isFinishing) {
        dirty();
        this.isFinishing = isFinishing;
    }


    public String getUpc() {
        return upc;
    }

    public void setUpc(final String upc) {
        this.upc = upc;
    }
}
