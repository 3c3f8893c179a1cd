/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the
 * tracker backend. It keeps the entries the app tracks (foods, meals, recipes, activities) per
 * user and day, the healthy checks, the favorites, the food plan and the points adjustments, and
 * answers the tracker day, the light tracker week, recently added items and favorites from them.
 */
package replacementserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class TrackerHandler implements ReplacementServer.Group {

    static final List<String> KINDS = Arrays.asList("FoodItemEntry", "MealEntry", "RecipeEntry", "ActivityEntry");

    private final State state;

    TrackerHandler(State state) {
        this.state = state;
    }

    @Override
    public void handle(Req r) throws IOException {
        State.User u = state.user(r.user);
        String p = r.path;
        String m = r.method();
        if (p.endsWith("/trackerweekservice.aspx")) {
            if (m.equals("gettrackerday")) {
                r.xml(dayXml(u, date(r.field("xml"))));
            } else if (m.equals("savehealthychecks")) {
                saveChecks(u, r.field("xml"));
                r.xml("<Result>true</Result>");
            } else if (m.equals("settrackerentries")) {
                setEntries(r, u);
            } else {
                r.xml(setEntry(u, r.field("xml")));
            }
        } else if (p.endsWith("/lighttrackerweekservice.aspx")) {
            r.xml(weekXml(u, date(r.field("xml"))));
        } else if (p.endsWith("/healthcheckservice.aspx")) {
            StringBuilder sb = new StringBuilder("<HealthCheckCollection>");
            for (String[] c : state.data.healthChecks) {
                sb.append("<HealthCheck>").append(Req.el("Id", c[0])).append(Req.el("Name", c[1])).append("</HealthCheck>");
            }
            r.xml(sb.append("</HealthCheckCollection>").toString());
        } else if (p.endsWith("/recentlyaddeditemsservice.aspx")) {
            r.xml(recentXml(u));
        } else if (p.endsWith("/favouritesservice.aspx")) {
            if (m.startsWith("getallfavitems")) {
                r.xml(favoritesXml(u));
            } else if (m.equals("setfavourites") || m.equals("setfavouriteactivities")) {
                setFavorites(u, r.field("xml"));
                r.xml("<Result>true</Result>");
            } else {
                // the favorite portion size of a food
                String element = Req.element(r.field("xml"), "FoodItemEntry");
                State.Entry size = element == null ? null : entry("FoodItemEntry", element);
                for (State.Entry f : u.favorites) {
                    if (size != null && f.kind.equals("FoodItemEntry") && f.id == size.id) {
                        f.portion = size.portion;
                        f.servings = size.servings;
                    }
                }
                r.xml("<Result>true</Result>");
            }
        } else if (m.equals("updatecurrentplan")) {
            String from = Req.val(r.field("xml2"), "DateTime");
            u.foodSystems.put(from.length() >= 10 ? from.substring(0, 10) : State.day(0),
                    Req.toInt(Req.val(r.field("xml"), "FoodSystem"), 8));
            r.xml("<Result>true</Result>");
        } else if (m.equals("setpointsadjustment")) {
            u.dptAdjustment = Req.toInt(Req.val(r.field("xml"), "DPT_Adjustment"), 0);
            u.wpaAdjustment = Req.toInt(Req.val(r.field("xml"), "WPA_Adjustment"), 0);
            r.xml("<Result>true</Result>");
        } else {
            r.send(404, "text/plain", "No such tracker service: " + p);
        }
    }

    private static String date(String xml) {
        int a = xml.indexOf('>');
        String d = a < 0 ? "" : xml.substring(a + 1).trim();
        return d.length() >= 10 ? d.substring(0, 10) : State.day(0);
    }

    // ---- entries

    /** Adds (DirtyState 1), changes (2) or deletes (3) one tracker entry the app sends. */
    private String setEntry(State.User u, String xml) {
        String kind = kindOf(xml);
        if (kind == null) {
            return "<Error>Unknown tracker entry</Error>";
        }
        String element = Req.element(xml, kind);
        State.Entry e = entry(kind, element);
        countItems(e, Req.element(element, "MealEntryItems"));
        String dirty = Req.val(element, "DirtyState");
        List<State.Entry> day = u.day(e.date);
        if (dirty.equals("3") || dirty.equals("2")) {
            State.Entry old = match(day, e);
            if (old != null) {
                day.remove(old);
            }
        }
        if (!dirty.equals("3")) {
            e.seq = state.nextSeq++;
            e.xml = echo(element, e);
            day.add(e);
            u.known.put(e.kind + ":" + (e.id > 0 ? e.id : e.name), e);
        }
        return "<SetTrackerEntryResult>" + Req.el("Id", e.id > 0 ? e.id : e.seq) + Req.el("SequenceId", e.seq) + "</SetTrackerEntryResult>";
    }

    static String kindOf(String xml) {
        int best = -1;
        String kind = null;
        for (String k : KINDS) {
            int at = xml.indexOf("<" + k);
            if (at >= 0 && (best < 0 || at < best)) {
                best = at;
                kind = k;
            }
        }
        return kind;
    }

    static State.Entry entry(String kind, String element) {
        State.Entry e = new State.Entry();
        e.kind = kind;
        String item = Req.element(element, kind.equals("ActivityEntry") ? "ActivityItem" : "FoodItem");
        e.id = Req.toLong(Req.val(item, "Id"), 0);
        e.name = Req.val(item, "Name");
        String date = Req.val(element, "RecordDate");
        e.date = date.length() >= 10 ? date.substring(0, 10) : State.day(0);
        e.timeDay = Req.toInt(Req.val(element, "TimeDay"), 0);
        e.portion = Req.toLong(Req.val(Req.element(element, "ServingSize"), "Id"), 0);
        e.servings = (float) Req.toDouble(Req.val(element, "ServingCount"), 1);
        // the entry's own total: its item and a meal's or recipe's items carry their own points
        String own = Req.without(Req.without(element.replace(item == null ? "" : item, ""), "MealEntryItems"), "RecipeEntryItems");
        e.points = Req.toInt(Req.val(Req.element(own, "PointsValue"), "Value"), 0);
        return e;
    }

    /** The element as the server answers with it: without DirtyState, with a SequenceId and item points. */
    private static String echo(String element, State.Entry e) {
        String xml = Req.without(element, "DirtyState");
        if (e.kind.equals("ActivityEntry")) {
            // the member's weight goes with the request only
            xml = Req.without(xml, "Weight");
        }
        String ownSeq = Req.element(xml, "SequenceId");
        String item = e.kind.equals("ActivityEntry") ? "<ActivityItem" : "<FoodItem";
        // the entry's own SequenceId (one the app sends) stands before its item, after the entry's start tag
        if (ownSeq != null && xml.indexOf(ownSeq) < xml.indexOf(item, xml.indexOf('>'))) {
            xml = xml.replaceFirst(java.util.regex.Pattern.quote(ownSeq), "");
        }
        int gt = xml.indexOf('>');
        xml = xml.substring(0, gt + 1) + Req.el("SequenceId", e.seq) + xml.substring(gt + 1);
        if (!e.kind.equals("ActivityEntry")) {
            String foodItem = Req.element(xml, "FoodItem");
            if (foodItem != null && Req.tag(foodItem, "PointsValue") == null) {
                int each = e.servings > 0 ? Math.round(e.points / e.servings) : e.points;
                String withPoints = foodItem.substring(0, foodItem.lastIndexOf("</FoodItem>"))
                        + Req.points("PointsValue", each) + Req.points("PointsValuePV2", each) + "</FoodItem>";
                xml = xml.replace(foodItem, withPoints);
            }
        }
        if (e.kind.equals("MealEntry")) {
            // a meal answers with its points as the server counts them, after its own item and before its items
            String meal = Req.element(xml, "FoodItem"), items = Req.element(xml, "MealEntryItems");
            String own = Req.without(Req.without(Req.without(xml.replace(meal, ""), "MealEntryItems"), "PointsValue"), "NoCountPointsValue");
            xml = own.substring(0, own.lastIndexOf("</MealEntry>")) + meal + Req.points("PointsValue", e.points)
                    + Req.points("NoCountPointsValue", e.noCount) + (items == null ? "" : items) + "</MealEntry>";
        }
        return xml;
    }

    /**
     * A meal counts from the items that come with it, whichever system the app tracked it under: all their points,
     * and in noCount the points of those that are not filling foods. Any other entry (a photo meal without items too)
     * counts as sent.
     */
    private void countItems(State.Entry e, String items) {
        List<String> all = Req.all(items, "FoodItemEntry");
        all.addAll(Req.all(items, "RecipeEntry"));
        e.noCount = e.points;
        if (!all.isEmpty()) {
            e.points = e.noCount = 0;
        }
        for (String element : all) {
            State.Entry item = entry(kindOf(element), element);
            item.xml = element;
            e.points += item.points;
            e.noCount += filling(item) ? 0 : item.points;
        }
    }

    /** The stored entry a change or delete means: same item (or same name for items without id). */
    private static State.Entry match(List<State.Entry> day, State.Entry e) {
        State.Entry loose = null;
        for (State.Entry old : day) {
            if (!old.kind.equals(e.kind)) {
                continue;
            }
            boolean same = e.id > 0 ? old.id == e.id : old.id <= 0 && old.name.equalsIgnoreCase(e.name);
            if (same && (old.timeDay == e.timeDay || e.timeDay == 0)) {
                return old;
            }
            if (same && loose == null) {
                loose = old;
            }
            if (loose == null && e.id <= 0 && old.id <= 0 && old.timeDay == e.timeDay && old.points == e.points) {
                loose = old;
            }
        }
        return loose;
    }

    /** The JSON form of SetTrackerEntries: every entry found in it is set, and the week is answered in JSON. */
    private void setEntries(Req r, State.User u) throws IOException {
        List<String> elements = new ArrayList<String>();
        collect(Json.parse(r.field("xml")), elements);
        for (String element : elements) {
            if (Req.tag(element, "DirtyState") == null) {
                int gt = element.indexOf('>');
                element = element.substring(0, gt + 1) + "<DirtyState>1</DirtyState>" + element.substring(gt + 1);
            }
            setEntry(u, element);
        }
        String date = r.field("requestdate").isEmpty() ? State.day(0) : r.field("requestdate").substring(0, 10);
        String week = weekXml(u, date);
        StringBuilder days = new StringBuilder("<Days>");
        String start = weekStart(u, date);
        for (int i = 0; i < 7; i++) {
            days.append(dayXml(u, State.plusDays(start, i)));
        }
        days.append("</Days>");
        String trackerWeek = "<TrackerWeek>" + Req.element(week, "WeekHeader") + days + "</TrackerWeek>";
        r.json("{\"TrackerWeek\":" + Json.fromXml(trackerWeek) + "}");
    }

    private static void collect(Object node, List<String> out) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (KINDS.contains(key) && e.getValue() instanceof List) {
                    // each kind is an array of entries: one element each
                    for (Object entry : (List<?>) e.getValue()) {
                        out.add(Json.toXml(key, entry));
                    }
                } else if (KINDS.contains(key)) {
                    out.add(Json.toXml(key, e.getValue()));
                } else {
                    collect(e.getValue(), out);
                }
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) {
                collect(o, out);
            }
        }
    }

    // ---- day and week

    String dayXml(State.User u, String date) {
        List<State.Entry> day = u.days.containsKey(date) ? u.days.get(date) : new ArrayList<State.Entry>();
        StringBuilder foods = new StringBuilder();
        StringBuilder activities = new StringBuilder();
        for (String kind : KINDS) {
            for (State.Entry e : day) {
                if (e.kind.equals(kind)) {
                    (kind.equals("ActivityEntry") ? activities : foods).append(e.xml);
                }
            }
        }
        StringBuilder checks = new StringBuilder();
        Map<Integer, Integer> c = u.checks.get(date);
        if (c != null) {
            for (Map.Entry<Integer, Integer> check : c.entrySet()) {
                checks.append("<HealthCheckEntry>").append(Req.el("Id", check.getKey()))
                        .append(Req.el("Value", check.getValue())).append("</HealthCheckEntry>");
            }
        }
        String start = weekStart(u, date);
        int[][] week = week(u, start);
        int[] d = week[0];
        for (int i = 0; i < 7; i++) {
            d = State.plusDays(start, i).equals(date) ? week[i] : d;
        }
        return "<TrackerDay>" + Req.el("ApplicableDate", date) + Req.el("FoodSystem", u.foodSystemOn(date))
                + Req.points("PointsUsed", d[0]) + Req.points("PointsRemaining", Math.max(u.pointsTarget() - d[0], 0))
                + Req.points("ActivityPointsEarned", d[1]) + Req.points("AppliedActivityPoints", d[2])
                + "<FoodItems>" + foods + "</FoodItems><ActivityItems>" + activities + "</ActivityItems>"
                + "<HealthyItems>" + checks + "</HealthyItems></TrackerDay>";
    }

    String weekXml(State.User u, String date) {
        String start = weekStart(u, date);
        int target = u.pointsTarget();
        int[][] week = week(u, start);
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            int[] d = week[i];
            days.append("<LightTrackerDay>").append(Req.el("ApplicableDate", State.plusDays(start, i))).append(Req.points("PointsUsed", d[0]))
                    .append(Req.points("PointsRemaining", Math.max(target - d[0], 0))).append(Req.points("ActivityPointsEarned", d[1]))
                    .append(Req.points("AppliedActivityPoints", d[2])).append("</LightTrackerDay>");
        }
        int allowance = u.weeklyAllowance(), allowanceUsed = week[7][0], swapped = week[7][1], activity = week[7][2];
        return "<LightTrackerWeek><WeekHeader>" + Req.el("StartDate", start)
                + Req.points("PointsTarget", target) + Req.points("ProgramPointsAllowance", allowance)
                + Req.points("PointsAllowanceUsed", allowanceUsed) + Req.points("ActivityPointsSwapped", swapped)
                + Req.points("ActivityPointsEarned", activity) + Req.points("ActivityPointsBalance", activity - swapped)
                + Req.points("PointsBalance", allowance - allowanceUsed) + Req.el("PointsSwapping", u.pointsSwapping())
                + Req.el("IS_DPT_Adjusted", u.dptAdjustment != 0) + Req.el("IS_WPA_Adjusted", u.wpaAdjustment != 0)
                + Req.points("DPT_Adjustment", u.dptAdjustment) + Req.points("WPA_Adjustment", u.wpaAdjustment)
                + "</WeekHeader><LightDays>" + days + "</LightDays></LightTrackerWeek>";
    }

    /**
     * The points of the week from start, as the tracker's footer reads them: for each day {points used, activity
     * points earned, activity points applied to it}, then {weekly allowance used, activity points swapped, earned}.
     * The points over the daily target (in the simply filling system every point counted) are covered in the
     * member's PointsSwapping order: 1 the weekly allowance, then the week's activity; 2 the week's activity, then
     * the allowance; 3 the day's own activity, then the allowance; 4 the allowance alone.
     */
    private int[][] week(State.User u, String start) {
        int[][] week = new int[8][];
        int swapping = u.pointsSwapping(), allowanceUsed = 0, swapped = 0, activity = 0;
        for (int i = 0; i < 7; i++) {
            String date = State.plusDays(start, i);
            List<State.Entry> day = u.days.containsKey(date) ? u.days.get(date) : new ArrayList<State.Entry>();
            int used = used(day, u.foodSystemOn(date) == 16), earned = earned(day);
            int over = Math.max(used - (u.foodSystemOn(date) == 16 ? 0 : u.pointsTarget()), 0);
            activity += earned;
            int applied = swapping == 3 ? Math.min(over, earned) : swapping == 2 ? Math.min(over, activity - swapped)
                    : swapping == 1 ? Math.min(Math.max(over - Math.max(u.weeklyAllowance() - allowanceUsed, 0), 0), activity - swapped) : 0;
            swapped += applied;
            allowanceUsed += over - applied;
            week[i] = new int[] {used, earned, applied};
        }
        week[7] = new int[] {allowanceUsed, swapped, activity};
        return week;
    }

    private static String weekStart(State.User u, String date) {
        return State.weekStart(date, u.account == null ? Calendar.MONDAY : u.account.weighInDay);
    }

    /** The points of the day's foods, meals and recipes; in the simply filling system, as the app counts them, filling foods count none, nor a meal's. */
    private int used(List<State.Entry> day, boolean simplyFilling) {
        int sum = 0;
        for (State.Entry e : day) {
            sum += e.kind.equals("ActivityEntry") || simplyFilling && filling(e) ? 0 : simplyFilling ? e.noCount : e.points;
        }
        return sum;
    }

    /** A filling food: as the app sent it (FoodItem's SatisfactionIndicator 1000), else as the catalogue has it. */
    private boolean filling(State.Entry e) {
        String sent = Req.val(Req.element(e.xml, "FoodItem"), "SatisfactionIndicator");
        Data.Food food = state.data.foods.get(e.id);
        return e.kind.equals("FoodItemEntry") && (sent.isEmpty() ? food != null && food.satisfaction == 1000 : sent.equals("1000"));
    }

    private static int earned(List<State.Entry> day) {
        int sum = 0;
        for (State.Entry e : day) {
            sum += e.kind.equals("ActivityEntry") ? e.points : 0;
        }
        return sum;
    }

    private static void saveChecks(State.User u, String xml) {
        String date = Req.val(xml, "ApplicableDate");
        date = date.length() >= 10 ? date.substring(0, 10) : State.day(0);
        Map<Integer, Integer> checks = new TreeMap<Integer, Integer>();
        for (String c : Req.all(xml, "HealthCheckEntry")) {
            checks.put(Req.toInt(Req.val(c, "Id"), 0), Req.toInt(Req.val(c, "Value"), 0));
        }
        u.checks.put(date, checks);
    }

    // ---- recently added and favorites

    private String recentXml(State.User u) {
        StringBuilder sb = new StringBuilder("<RecentlyAddedItems>");
        Set<String> seen = new HashSet<String>();
        List<String> dates = new ArrayList<String>(u.days.keySet());
        int count = 0;
        for (int i = dates.size() - 1; i >= 0 && count < 50; i--) {
            List<State.Entry> day = u.days.get(dates.get(i));
            for (int j = day.size() - 1; j >= 0 && count < 50; j--) {
                State.Entry e = day.get(j);
                if (seen.add(e.kind + ":" + (e.id > 0 ? e.id : e.name))) {
                    sb.append(e.xml);
                    count++;
                }
            }
        }
        return sb.append("</RecentlyAddedItems>").toString();
    }

    private void setFavorites(State.User u, String xml) {
        for (String kind : KINDS) {
            for (String element : Req.all(xml, kind)) {
                State.Entry f = entry(kind, element);
                // a favorite keeps its activity duration in xml
                f.xml = Req.val(element, "Duration");
                u.favorites.removeIf(old -> old.kind.equals(f.kind) && old.id == f.id);
                if (!Req.val(element, "DirtyState").equals("3")) {
                    u.favorites.add(f);
                }
            }
        }
    }

    private String favoritesXml(State.User u) {
        StringBuilder sb = new StringBuilder("<FavoriteItems>");
        String today = State.day(0) + "T00:00:00";
        for (State.Entry f : u.favorites) {
            State.Entry known = u.known.get(f.kind + ":" + f.id);
            String item = known == null ? null : Req.element(known.xml, f.kind.equals("ActivityEntry") ? "ActivityItem" : "FoodItem");
            int points = known == null ? 0 : known.servings > 0 ? Math.round(known.points * f.servings / known.servings) : known.points;
            Data.Food food = state.data.foods.get(f.id);
            if (item == null && f.kind.equals("FoodItemEntry") && food != null) {
                item = FoodHandler.foodItem(food, false);
                String[] portion = FoodHandler.portion(food, f.portion);
                points = portion == null ? food.points() : Math.round(Req.toInt(portion[11], 0) * f.servings);
            }
            String duration = f.xml.isEmpty() ? "00:30:00" : f.xml;
            if (item == null && f.kind.equals("ActivityEntry")) {
                for (String[] a : state.data.activities) {
                    if (Req.toLong(a[0], 0) == f.id) {
                        item = "<ActivityItem type=\"Activity\">" + Req.el("Id", a[0]) + Req.el("Name", a[1])
                                + Req.el("Intensity", FoodHandler.intensity(a[2])) + "</ActivityItem>";
                        String[] hms = duration.split(":");
                        double minutes = Req.toInt(hms[0], 0) * 60 + (hms.length > 1 ? Req.toInt(hms[1], 0) : 0);
                        // the member's weight in kilos, as the app has it from the user info
                        points = (int) Data.activityPoints(u.currentWeight() * WeightHandler.kilosPerUnit(u.account),
                                minutes, FoodHandler.intensity(a[2]));
                    }
                }
            }
            String type = f.kind.equals("MealEntry") ? "Meal" : f.kind.equals("RecipeEntry") ? "Recipe" : "Food";
            int noCount = points;
            for (String[] m : state.data.mealsAndRecipes) {
                if (m[2].equals(type) && Req.toLong(m[0], 0) == f.id) {
                    item = "<FoodItem type=\"" + type + "\">" + Req.el("Id", f.id) + Req.el("Name", m[1]) + "</FoodItem>";
                    points = Math.round(Req.toInt(m[3], 0) * f.servings);
                    noCount = Math.round(Req.toInt(m[4], 0) * f.servings);
                }
            }
            if (item == null && f.kind.equals("RecipeEntry")) {
                String[] recipe = ContentHandler.featuredRecipe(state, f.id);
                if (recipe != null) {
                    item = "<FoodItem type=\"Recipe\">" + Req.el("Id", f.id) + Req.el("Name", recipe[0]) + "</FoodItem>";
                    points = Req.toInt(recipe[1], 0);
                }
            }
            if (item == null) {
                item = f.kind.equals("ActivityEntry")
                        ? "<ActivityItem type=\"Activity\">" + Req.el("Id", f.id) + "</ActivityItem>"
                        : "<FoodItem type=\"" + type + "\">" + Req.el("Id", f.id) + "</FoodItem>";
            }
            sb.append('<').append(f.kind).append(" type=\"").append(f.kind).append("\">").append(Req.el("RecordDate", today));
            if (f.kind.equals("ActivityEntry")) {
                sb.append(item).append(Req.el("Duration", duration));
            } else {
                sb.append(Req.el("ServingCount", f.servings));
                if (f.kind.equals("FoodItemEntry")) {
                    sb.append("<ServingSize type=\"Portion\">").append(Req.el("Id", f.portion)).append("</ServingSize>");
                }
                sb.append(item);
            }
            sb.append(Req.points("PointsValue", points)).append(f.kind.equals("MealEntry") ? Req.points("NoCountPointsValue", noCount) : "")
                    .append("</").append(f.kind).append('>');
        }
        return sb.append("</FavoriteItems>").toString();
    }
}
