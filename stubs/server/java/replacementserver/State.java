/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: what the
 * server keeps in memory while it runs, per user (tracker entries by day, healthy checks,
 * favorites, member foods, weights, goal, plan and points adjustments, push preferences) and for
 * everybody (sign-in sessions, recipe reviews, uploaded images, newsletter addresses). A new
 * server instance starts from the seed data again.
 */
package replacementserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class State {

    /** One item as the app tracked, favored or saved it; xml is the element the app sent; noCount, the points that count in the simply filling system. */
    static final class Entry {
        String kind, name, date, xml;
        long id, portion, seq;
        int timeDay, points, noCount;
        float servings;
    }

    static final class Weight {
        double value;
        String date, location, note;
    }

    static final class User {
        final Data.Account account;
        final Map<String, List<Entry>> days = new TreeMap<String, List<Entry>>();
        final Map<String, Map<Integer, Integer>> checks = new HashMap<String, Map<Integer, Integer>>();
        final List<Entry> favorites = new ArrayList<Entry>();
        /** The last entry seen for each item ("kind:id"), so favorites and recents can name it. */
        final Map<String, Entry> known = new HashMap<String, Entry>();
        /** Member foods and meals by id: the FoodItemEntry or MealEntry element the server answers with. */
        final Map<Long, String> memberItems = new LinkedHashMap<Long, String>();
        final TreeMap<String, Weight> weights = new TreeMap<String, Weight>();
        /** Food system (8 or 16) by the date it starts on. */
        final TreeMap<String, Integer> foodSystems = new TreeMap<String, Integer>();
        final List<String> pushPreferences = new ArrayList<String>();
        /** Set once the app has enabled push notifications for the user. */
        boolean pushActive;
        /** Whether the user has accepted the privacy policy (the app's privacy-policy dialog records it). */
        boolean privacyPolicyAccepted;
        double goal;
        int dptAdjustment, wpaAdjustment;
        boolean goalMessageShown;

        User(Data.Account account) {
            this.account = account;
            privacyPolicyAccepted = account == null || account.privacyPolicyAccepted;
            if (account != null) {
                goal = account.goalWeight;
                foodSystems.put("0000-00-00", account.foodSystem);
            } else {
                foodSystems.put("0000-00-00", 8);
            }
        }

        int foodSystemOn(String date) {
            return foodSystems.floorEntry(date).getValue();
        }

        int pointsTarget() {
            return (account == null ? 0 : account.pointsTarget) + dptAdjustment;
        }

        int weeklyAllowance() {
            return (account == null ? 0 : account.weeklyAllowance) + wpaAdjustment;
        }

        /** The member's PointsSwapping setting (TrackerWeekHeader): 1 to 3 swap activity points, 4 none. */
        int pointsSwapping() {
            return account == null ? 4 : account.pointsSwapping;
        }

        double startWeight() {
            return account == null ? 0 : account.startWeight;
        }

        double currentWeight() {
            return weights.isEmpty() ? startWeight() : weights.lastEntry().getValue().value;
        }

        List<Entry> day(String date) {
            List<Entry> list = days.get(date);
            if (list == null) {
                list = new ArrayList<Entry>();
                days.put(date, list);
            }
            return list;
        }
    }

    final Data data;
    final int port;
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** Failed logins in a row, by account. */
    final Map<String, Integer> failedLogins = new HashMap<String, Integer>();
    private final Map<String, User> users = new HashMap<String, User>();
    /** Recipe reviews: recipe id, review id, author, author id, rating, date, helpful votes, text. */
    final List<String[]> reviews = new ArrayList<String[]>();
    /** Who voted a review helpful: "reviewId:user". */
    final Set<String> votes = new LinkedHashSet<String>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** Image records the app saved, by "contentTypeId/contentId": JSON objects as the app sent them. */
    final Map<String, List<String>> imageRecords = new HashMap<String, List<String>>();
    final Set<String> newsletter = new LinkedHashSet<String>();
    private long nextId = 950001;
    long nextSeq = 1;

    State(Data data, int port) {
        this.data = data;
        this.port = port;
        for (String[] r : data.reviews) {
            reviews.add(r.clone());
        }
    }

    long newId() {
        return nextId++;
    }

    User user(String name) {
        User u = users.get(name);
        if (u == null) {
            u = new User(data.accounts.get(name));
            for (String[] p : data.pushAlerts) {
                u.pushPreferences.add("{\"Name\":\"" + p[0] + "\"" + (p[1].isEmpty() ? "" : ",\"Title\":\"" + p[1] + "\"")
                        + ",\"Value\":\"" + p[2] + "\"}");
            }
            users.put(name, u);
        }
        return u;
    }

    synchronized String signIn(String username) {
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(token, username);
        return token;
    }

    /** The user a request belongs to: from its auth cookie or its "FormAuth" header; "" for a visitor. */
    synchronized String userOf(String cookie, String authorization) {
        if (authorization != null && authorization.startsWith("FormAuth ")) {
            String u = sessions.get(authorization.substring(9).trim());
            if (u != null) {
                return u;
            }
        }
        if (cookie != null) {
            for (String part : cookie.split("[;\\s]+")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.startsWith(".ASPXAUTH")) {
                    String u = sessions.get(part.substring(eq + 1));
                    if (u != null) {
                        return u;
                    }
                }
            }
        }
        return "";
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return format(c.getTime());
    }

    static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date.length() > 10 ? date.substring(0, 10) : date);
        } catch (Exception e) {
            return new Date();
        }
    }

    static String plusDays(String date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(parse(date));
        c.add(Calendar.DAY_OF_MONTH, days);
        return format(c.getTime());
    }

    /** The first day of the week (starting on the given Calendar weekday) that holds date. */
    static String weekStart(String date, int firstDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(parse(date));
        while (c.get(Calendar.DAY_OF_WEEK) != firstDay) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return format(c.getTime());
    }
}
