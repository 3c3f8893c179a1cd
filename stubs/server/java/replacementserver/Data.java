/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the seed
 * data it answers from, read once from the class-path files under replacementserver/ (accounts,
 * versions, features, food catalogue, activities, pages, reviews, milestones, meetings, feeds).
 */
package replacementserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {

    static final class Account {
        String username, password, memberNumber, firstName, orientation, birthDate, unit, enrolled;
        List<String[]> roles = new ArrayList<String[]>();
        boolean gettingStartedCompleted, pushEligible, privacyPolicyAccepted;
        int gender, pointsTarget, weeklyAllowance, foodSystem, weighInDay, pointsSwapping;
        double height, startWeight, goalWeight;

        boolean hasRole(String normalized) {
            for (String[] r : roles) {
                if (r[2].equals(normalized)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Food {
        long id;
        String type, name, brand, category, upc;
        int satisfaction;
        List<String[]> portions = new ArrayList<String[]>();

        String[] defaultPortion() {
            for (String[] p : portions) {
                if ("Y".equals(p[12])) {
                    return p;
                }
            }
            return portions.isEmpty() ? null : portions.get(0);
        }

        int points() {
            String[] p = defaultPortion();
            return p == null ? 0 : Req.toInt(p[11], 0);
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<String[]> versions;
    final List<String[]> features;
    /** The push preferences each user starts with: name, title (may be empty), value. */
    final List<String[]> pushAlerts;
    final Map<Long, Food> foods = new LinkedHashMap<Long, Food>();
    /**
     * The meals and recipes of the app's database, as the search finds them: id, name, "Meal" or "Recipe", points,
     * and the points that count in the simply filling system.
     */
    final List<String[]> mealsAndRecipes = new ArrayList<String[]>();
    final List<String[]> activities;
    final List<String[]> pages;
    final List<String[]> reviews;
    final List<String[]> milestones;
    final List<String[]> healthChecks;
    final List<String[]> locations;
    final List<String[]> meetings;

    Data() throws IOException {
        Map<String, List<String[]>> a = read("accounts.txt");
        for (String[] f : a.get("accounts")) {
            Account acc = new Account();
            acc.username = f[0];
            acc.password = f[1];
            for (String role : f[2].split(",")) {
                if (!role.isEmpty()) {
                    acc.roles.add(role.split(":"));
                }
            }
            acc.memberNumber = f[3];
            acc.firstName = f[4];
            acc.gettingStartedCompleted = Boolean.parseBoolean(f[5]);
            acc.orientation = f[6];
            acc.gender = Req.toInt(f[7], 2);
            acc.birthDate = f[8];
            acc.height = Req.toDouble(f[9], 0);
            acc.unit = f[10];
            acc.startWeight = Req.toDouble(f[11], 0);
            acc.goalWeight = Req.toDouble(f[12], 0);
            acc.pointsTarget = Req.toInt(f[13], 0);
            acc.weeklyAllowance = Req.toInt(f[14], 0);
            acc.foodSystem = Req.toInt(f[15], 8);
            acc.enrolled = f[16].startsWith("-") ? State.day(-Req.toInt(f[16].substring(1), 0)) : f[16];
            acc.weighInDay = Req.toInt(f[17], 2);
            acc.pushEligible = Boolean.parseBoolean(f[18]);
            acc.privacyPolicyAccepted = f.length < 20 || Boolean.parseBoolean(f[19]);
            acc.pointsSwapping = f.length < 21 ? 4 : Req.toInt(f[20], 4);
            accounts.put(acc.username.toLowerCase(), acc);
        }
        versions = a.get("versions");
        features = a.get("features");
        pushAlerts = a.get("push");

        Map<String, List<String[]>> c = read("catalog.txt");
        for (String[] f : c.get("foods")) {
            Food food = new Food();
            food.id = Long.parseLong(f[0]);
            food.type = f[1];
            food.name = f[2];
            food.brand = f[3];
            food.category = f[4];
            food.satisfaction = Req.toInt(f[5], 1010);
            food.upc = f[6];
            foods.put(food.id, food);
        }
        for (String[] p : c.get("portions")) {
            foods.get(Long.parseLong(p[0])).portions.add(p);
        }
        activities = c.get("activities");
        readAppCatalogue();

        Map<String, List<String[]>> t = read("content.txt");
        pages = t.get("pages");
        reviews = t.get("reviews");
        milestones = t.get("milestones");
        healthChecks = t.get("healthchecks");

        Map<String, List<String[]>> m = read("meetings.txt");
        locations = m.get("locations");
        meetings = m.get("meetings");
    }

    /**
     * The readable seed of the app's own food database (seed.json, when it is on the class path):
     * its foods and activities join the catalogue, so details, brands, search, barcodes and
     * favorites name them and give their points the way the app's database does.
     */
    private void readAppCatalogue() throws IOException {
        InputStream in = Data.class.getResourceAsStream("/seed.json");
        if (in == null) {
            return;
        }
        Map<?, ?> seed = (Map<?, ?>) Json.parse(new String(Req.readAll(in), StandardCharsets.UTF_8));
        in.close();
        Map<?, ?> portionNames = (Map<?, ?>) seed.get("portion_defs");
        Map<String, String> categories = new LinkedHashMap<String, String>();
        for (Object c : (List<?>) seed.get("categories")) {
            categories.put(String.valueOf(((List<?>) c).get(0)), String.valueOf(((List<?>) c).get(1)));
        }
        Map<String, List<?>> makers = new LinkedHashMap<String, List<?>>();
        for (Object m : (List<?>) seed.get("manufacturers")) {
            makers.put(String.valueOf(((List<?>) m).get(0)), (List<?>) m);
        }
        for (Object o : (List<?>) seed.get("foods")) {
            Map<?, ?> f = (Map<?, ?>) o;
            Food food = new Food();
            food.id = Long.parseLong(String.valueOf(f.get("id")));
            food.name = String.valueOf(f.get("name"));
            List<?> maker = makers.get(String.valueOf(f.get("manufacturer")));
            food.brand = maker == null ? "" : String.valueOf(maker.get(1));
            food.type = maker == null ? "generic" : "1".equals(String.valueOf(f.get("restaurant"))) || "Y".equals(maker.get(2)) ? "restaurant" : "branded";
            food.category = categories.get(String.valueOf(f.get("category")));
            food.satisfaction = f.get("satisfaction") == null ? 0 : Req.toInt(String.valueOf(f.get("satisfaction")), 0);
            food.upc = f.get("upc") == null ? "" : String.valueOf(f.get("upc"));
            boolean zero = "1".equals(String.valueOf(f.get("zero_point")));
            for (Object po : (List<?>) f.get("portions")) {
                List<?> p = (List<?>) po;
                List<?> n = (List<?>) p.get(5);
                double fibre = Req.toDouble(String.valueOf(n.get(1)), 0), fat = Req.toDouble(String.valueOf(n.get(2)), 0);
                double protein = Req.toDouble(String.valueOf(n.get(3)), 0), carbs = Req.toDouble(String.valueOf(n.get(4)), 0);
                long points = zero ? 0 : points(protein, carbs, fat, fibre);
                food.portions.add(new String[] {String.valueOf(food.id), String.valueOf(p.get(0)),
                        String.valueOf(portionNames.get(String.valueOf(p.get(1)))), String.valueOf(p.get(2)), String.valueOf(p.get(3)),
                        String.valueOf(p.get(4)), String.valueOf(n.get(0)), String.valueOf(n.get(2)), String.valueOf(n.get(1)),
                        String.valueOf(n.get(3)), String.valueOf(n.get(4)), String.valueOf(points), String.valueOf(p.get(6))});
            }
            foods.put(food.id, food);
        }
        // recipes first, as meals may hold them: points per serving, unrounded
        Map<String, Double> perServing = new LinkedHashMap<String, Double>();
        List<String[]> recipes = new ArrayList<String[]>();
        for (Object o : (List<?>) seed.get("recipes")) {
            Map<?, ?> recipe = (Map<?, ?>) o;
            double total = 0;
            for (Object i : (List<?>) recipe.get("ingredients")) {
                total += itemPoints((List<?>) i);
            }
            double points = total / Math.max(Req.toInt(String.valueOf(recipe.get("servings")), 1), 1);
            perServing.put(String.valueOf(recipe.get("id")), points);
            recipes.add(new String[] {String.valueOf(recipe.get("id")), String.valueOf(recipe.get("name")), "Recipe",
                    String.valueOf(round(points)), String.valueOf(round(points))});
        }
        for (Object o : (List<?>) seed.get("meals")) {
            Map<?, ?> meal = (Map<?, ?>) o;
            long total = 0, noCount = 0;
            for (Object i : (List<?>) meal.get("items")) {
                List<?> item = (List<?>) i;
                boolean recipe = "recipe".equals(String.valueOf(item.get(0)));
                Food food = recipe ? null : foods.get(Req.toLong(String.valueOf(item.get(0)), 0));
                long value = round(recipe ? perServing.get(String.valueOf(item.get(1))) * Req.toDouble(String.valueOf(item.get(2)), 1)
                        : itemPoints(item));
                total += value;
                // the points that count in the simply filling system: all but the filling foods'
                noCount += food != null && food.satisfaction == 1000 ? 0 : value;
            }
            mealsAndRecipes.add(new String[] {String.valueOf(meal.get("id")), String.valueOf(meal.get("name")), "Meal",
                    String.valueOf(total), String.valueOf(noCount)});
        }
        mealsAndRecipes.addAll(recipes);
        String[] intensities = {"", "low", "medium", "high"};
        for (Object a : (List<?>) seed.get("activities")) {
            List<?> act = (List<?>) a;
            activities.add(new String[] {String.valueOf(act.get(0)), String.valueOf(act.get(1)),
                    intensities[Math.min(Math.max(Req.toInt(String.valueOf(act.get(2)), 2), 1), 3)]});
        }
    }

    /**
     * The unrounded points of a [food id, portion id, quantity, …] item of a meal or recipe (of the foods read so
     * far): its portion's nutrients are for the portion's own quantity, as Recipe.getPointsPerServing and the seed
     * script scale them.
     */
    private double itemPoints(List<?> item) {
        Food food = foods.get(Req.toLong(String.valueOf(item.get(0)), 0));
        String[] p = food == null ? null : FoodHandler.portion(food, Req.toLong(String.valueOf(item.get(1)), 0));
        return p == null ? 0 : rawPoints(Req.toDouble(p[9], 0), Req.toDouble(p[10], 0), Req.toDouble(p[7], 0), Req.toDouble(p[8], 0))
                * Req.toDouble(String.valueOf(item.get(2)), 1) / Req.toDouble(p[3], 1);
    }

    /**
     * The points of a portion's nutrients the way the app computes them (Utils.FoodPointsV2Float, no
     * alcohol or sugar alcohol, rounded half up as Utils.WWMathRound) and the seed script stores them.
     */
    static long points(double protein, double carbs, double fat, double fibre) {
        return round(rawPoints(protein, carbs, fat, fibre));
    }

    private static double rawPoints(double protein, double carbs, double fat, double fibre) {
        return Math.max(0, (protein * 16 + carbs * 19 + fat * 45 - fibre * 14) / 175.0);
    }

    /** Utils.WWMathRound: half up. */
    static long round(double points) {
        return (long) Math.floor(points + 0.5);
    }

    /**
     * The points of an activity the way the app computes them (Utils.ActivityPointsV2): a member of that weight in
     * kilos, those minutes at intensity 1 (MET 3), 2 (MET 5) or 3 (MET 8), one point per 70 kcal.
     */
    static long activityPoints(double kilos, double minutes, int intensity) {
        double met = intensity == 1 ? 3 : intensity == 3 ? 8 : 5;
        return round(met * 3.5 * kilos / 200.0 * minutes / 70.0);
    }

    /** A feed file with {base} replaced and every line ended with CRLF. */
    String feed(String name, String base) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = open(name);
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line.replace("{base}", base)).append("\r\n");
        }
        in.close();
        return sb.toString();
    }

    private static Map<String, List<String[]>> read(String name) throws IOException {
        Map<String, List<String[]>> sections = new LinkedHashMap<String, List<String[]>>();
        List<String[]> current = null;
        BufferedReader in = open(name);
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new ArrayList<String[]>();
                sections.put(line.substring(1, line.length() - 1), current);
            } else if (current != null) {
                current.add(line.split("\\|", -1));
            }
        }
        in.close();
        return sections;
    }

    private static BufferedReader open(String name) throws IOException {
        InputStream in = Data.class.getResourceAsStream("/replacementserver/" + name);
        if (in == null) {
            throw new IOException("missing server data file replacementserver/" + name);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
