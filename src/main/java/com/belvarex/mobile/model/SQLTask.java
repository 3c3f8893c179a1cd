/*
 * Collects the pieces of one SQL query as ordered name/value lists (select columns, from tables,
 * where clauses, order-by terms and placeholders), plus an ordered list of choices with a cursor.
 * getMainQuery glues those lists into a query string. Every list goes through the shared
 * addList/setList/deleteList/getList helpers, which find entries by exact name, so a name added
 * through them appears at most once per list. Callers fill the lists with the set methods and then
 * call getMainQuery. Choices are walked with getCurrentChoice and getNextChoice, and lastact holds
 * whichever choice the caller records.
 */
package com.belvarex.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parts of a SQL query and the choices that go with it.
 */

public class SQLTask implements Serializable {

    /**
     * Status codes returned by the list and choice methods: zero means success and each failure is
     * a distinct negative value.
     */
    public final int Error_None = 0;
    public final int Error_General = -1;
    public final int Error_NameNotUnique = -2;
    public final int Error_NameNotFound = -3;

    /**
     * Each list keeps insertion order, and getMainQuery relies on that order to emit the values of
     * each clause in the order they were first set.
     */
    private List<NVPair> selects = new ArrayList<SQLTask.NVPair>();
    private List<NVPair> froms = new ArrayList<SQLTask.NVPair>();
    private List<NVPair> wheres = new ArrayList<SQLTask.NVPair>();
    private List<NVPair> groups = new ArrayList<SQLTask.NVPair>();
    private List<NVPair> orders = new ArrayList<SQLTask.NVPair>();
    private List<NVPair> params = new ArrayList<SQLTask.NVPair>();
    private List<SQLTaskChoice> choices = new ArrayList<SQLTaskChoice>();
    /**
     * Index into choices of the choice last handed out; it starts at the first entry and only
     * moves forward, in getNextChoice.
     */
    private int currentChoice = 0;
    /**
     * Set and read only through setLastact and getLastact; no other method in this class reads it.
     */
    private SQLTaskChoice lastact;

    /**
     * A name/value pair.
     */

    private static class NVPair implements Serializable {
        /**
         * The name is the lookup key, and for params it is also the text replaced in the query;
         * the value is the text that is emitted.
         */
        String name;
        String value;

        private NVPair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    // -----------------------------------------------------------------------
    // Method: addList
    // -----------------------------------------------------------------------

    public int addList(String name, String value, List<NVPair> inList) {
        // Success is assumed until a pair with the same name turns up; names compare with equals,
        // so "ID" and "id" are separate entries.
        int vResult = Error_None;
        int vMax = inList.size();

        for (int vI = 0; vI < vMax; vI++) {
            if (inList.get(vI).name.equals(name)) {
                vResult = Error_NameNotUnique;
                break;
            }
        }

        if (vResult == Error_None) {
            // New pairs go to the end, so an added name sits behind all earlier ones.
            inList.add(new NVPair(name, value));
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: setList
    // -----------------------------------------------------------------------

    public int setList(String name, String value, List<NVPair> inList) {
        // Replaces the first pair with this name in place, keeping its position. When no pair
        // matches it appends through addList, which then finds no clash and returns Error_None.
        // For example, setting "a" in [a,b] gives [a',b], while setting "c" gives [a,b,c].
        int vResult = Error_NameNotFound;
        int vMax = inList.size();

        for (int vI = 0; vI < vMax; vI++) {
            if (inList.get(vI).name.equals(name)) {
                // A new pair is stored instead of changing the old one, so a pair returned earlier
                // by getList keeps its old value.
                inList.set(vI, new NVPair(name, value));
                vResult = Error_None;
                break;
            }
        }

        if (vResult == Error_NameNotFound) {
            vResult = addList(name, value, inList);
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: deleteList
    // -----------------------------------------------------------------------

    public int deleteList(String name, List<NVPair> inList) {
        // Removes only the first pair with the name; when none matches it returns
        // Error_NameNotFound and leaves the list unchanged.
        int vResult = Error_NameNotFound;
        int vMax = inList.size();

        for (int vI = 0; vI < vMax; vI++) {
            if (inList.get(vI).name.equals(name)) {
                inList.remove(vI);
                vResult = Error_None;
                // Stopping right after the removal matters, because vMax still holds the old size
                // and further indexing could run past the shortened list.
                break;
            }
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: getList
    // -----------------------------------------------------------------------

    public NVPair getList(String name, List<NVPair> inList) {
        // Returns the stored pair object itself, or null when no pair has the name.
        NVPair vResult = null;
        int vMax = inList.size();

        for (int vI = 0; vI < vMax; vI++) {
            if (inList.get(vI).name.equals(name)) {
                vResult = inList.get(vI);
                break;
            }
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: getChoicesArray
    // -----------------------------------------------------------------------

    public List<SQLTaskChoice> getChoicesArray() {
        // Hands out the live list, so changes made by the caller act on this task directly.
        return choices;
    }

    // -----------------------------------------------------------------------
    // Method: addChoice
    // -----------------------------------------------------------------------

    public int addChoice(SQLTaskChoice inChoice) {
        // Same uniqueness rule as addList, keyed on the choice's getName; a duplicate name leaves
        // the list untouched and yields Error_NameNotUnique.
        int vResult = Error_None;
        int vMax = choices.size();

        for (int vI = 0; vI < vMax; vI++) {
            if (choices.get(vI).getName().equals(inChoice.getName())) {
                vResult = Error_NameNotUnique;
                break;
            }
        }

        if (vResult == Error_None) {
            choices.add(inChoice);
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: setChoice
    // -----------------------------------------------------------------------

    public int setChoice(SQLTaskChoice inChoice) {
        // Replaces the choice with a matching name in place, so currentChoice still points at the
        // same position. When the name is new, the choice is appended instead.
        int vResult = Error_NameNotFound;

        for (int vI = 0; vI < choices.size(); vI++) {
            if (choices.get(vI).getName().equals(inChoice.getName())) {
                choices.set(vI, inChoice);
                vResult = Error_None;
                break;
            }
        }

        if (vResult == Error_NameNotFound) {
            vResult = addChoice(inChoice);
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: getCurrentChoice
    // -----------------------------------------------------------------------

    public SQLTaskChoice getCurrentChoice() {
        SQLTaskChoice vResult = null;
        // Returns the choice at the cursor without moving it; choices.get throws
        // IndexOutOfBoundsException if no choice has been added.
        vResult = choices.get(currentChoice);
        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: getNextChoice
    // -----------------------------------------------------------------------

    public SQLTaskChoice getNextChoice() {
        SQLTaskChoice vResult = null;

        // At the last choice the cursor stays put and null signals the end; otherwise the cursor
        // advances first and the new choice is returned. With three choices and the cursor at 0,
        // two calls return the second and third choices, and a third call returns null.
        if (currentChoice + 1 == choices.size()) {
            vResult = null;
        } else {
            currentChoice++;
            vResult = choices.get(currentChoice);
        }

        return vResult;
    }

    // -----------------------------------------------------------------------
    // Method: getSelectsArray
    // -----------------------------------------------------------------------

    public List<NVPair> getSelectsArray() {
        return selects;
    }

    // -----------------------------------------------------------------------
    // Method: setSelects
    // -----------------------------------------------------------------------

    public int setSelects(String name, String value) {
        // Each set method below is an upsert on its own list through setList and returns that
        // method's status code.
        return setList(name, value, selects);
    }

    // -----------------------------------------------------------------------
    // Method: getFromsArray
    // -----------------------------------------------------------------------

    public List<NVPair> getFromsArray() {
        return froms;
    }

    // -----------------------------------------------------------------------
    // Method: setFroms
    // -----------------------------------------------------------------------

    public int setFroms(String name, String value) {
        return setList(name, value, froms);
    }

    // -----------------------------------------------------------------------
    // Method: getWheresArray
    // -----------------------------------------------------------------------

    public List<NVPair> getWheresArray() {
        return wheres;
    }

    // -----------------------------------------------------------------------
    // Method: setWheres
    // -----------------------------------------------------------------------

    public int setWheres(String name, String value) {
        return setList(name, value, wheres);
    }

    // -----------------------------------------------------------------------
    // Method: deleteWheres
    // -----------------------------------------------------------------------

    public int deleteWheres(String name) {
        // deleteWheres is the only removal wrapper; other lists can be changed through the live
        // lists their getters return.
        return deleteList(name, wheres);
    }


    // -----------------------------------------------------------------------
    // Method: getOrdersArray
    // -----------------------------------------------------------------------

    public List<NVPair> getOrdersArray() {
        return orders;
    }

    // -----------------------------------------------------------------------
    // Method: setOrders
    // -----------------------------------------------------------------------

    public int setOrders(String name, String value) {
        return setList(name, value, orders);
    }

    // -----------------------------------------------------------------------
    // Method: getParamsArray
    // -----------------------------------------------------------------------

    public List<NVPair> getParamsArray() {
        return params;
    }

    // -----------------------------------------------------------------------
    // Method: getValue
    // -----------------------------------------------------------------------

    public String getValue(String name) {
        // Looks up a placeholder by name in params and returns its replacement text, or null when
        // it is not set.
        NVPair vResult = getList(name, params);

        return (vResult != null) ? vResult.value : null;
    }

    // -----------------------------------------------------------------------
    // Method: setParams
    // -----------------------------------------------------------------------

    public int setParams(String name, String value) {
        return setList(name, value, params);
    }

    // -----------------------------------------------------------------------
    // Method: setLastact
    // -----------------------------------------------------------------------

    public void setLastact(SQLTaskChoice select) {
        lastact = select;
    }

    // -----------------------------------------------------------------------
    // Method: getLastact
    // -----------------------------------------------------------------------

    public SQLTaskChoice getLastact() {
        return lastact;
    }

    // -----------------------------------------------------------------------
    // Method: getMainQuery
    // -----------------------------------------------------------------------

    public String getMainQuery() {
        // Builds "select <selects> from <froms>" with comma-separated values, then appends the
        // where and order-by parts only when those lists are non-empty. Pair names play no part
        // here except for params.
        String QueryString = "select ";
        List<NVPair> wrkArray;

        int vI;

        wrkArray = getSelectsArray();
        for (vI = 0; vI < wrkArray.size(); vI++) {
            if (vI > 0) {
                QueryString += ",";
            }
            QueryString += wrkArray.get(vI).value;
        }
        QueryString += " from ";

        // Build the from portion of the query
        wrkArray = getFromsArray();
        for (vI = 0; vI < wrkArray.size(); vI++) {
            if (vI > 0) {
                QueryString += ",";
            }
            QueryString += wrkArray.get(vI).value;
        }

        // Build the where portion of the query
        wrkArray = getWheresArray();
        if (wrkArray.size() > 0) {
            // Where values are joined with single spaces and no connective, so each value after
            // the first must carry its own "and" or "or".
            QueryString += " where";
        }
        for (vI = 0; vI < wrkArray.size(); vI++) {
            QueryString += " ";
            QueryString += wrkArray.get(vI).value;
        }

        // Build the order by portion of the query
        wrkArray = getOrdersArray();
        if (wrkArray.size() > 0) {
            // Order-by terms are comma-joined, the same way as selects.
            QueryString += " order by ";
        }
        for (vI = 0; vI < wrkArray.size(); vI++) {
            if (vI > 0) {
                QueryString += ",";
            }
            QueryString += wrkArray.get(vI).value;
        }

        // Drops a connective left at the head of the first where clause. With wheres "and a=1" and
        // "and b=2", the text " where and a=1 and b=2" becomes " where a=1 and b=2".
        QueryString = QueryString.replace("where and", "where").replace("where or", "where");

        // Now replace the parameters
        wrkArray = getParamsArray();
        // Placeholders are substituted last, across the whole query, by plain text replacement of
        // every occurrence of each name, in the order the params were added. For example, param
        // ":id" = "42" turns "where id=:id" into "where id=42".
        for (vI = 0; vI < wrkArray.size(); vI++) {
            QueryString = QueryString.replace(wrkArray.get(vI).name, wrkArray.get(vI).value);
        }
        return QueryString;
    }
}
