/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the food
 * backend. Food, meal, recipe and activity details, the member's own foods and meals (save, page
 * through, delete), recipe ratings, brand browsing and brand search, barcode lookup and the food
 * and activity search, answered from the food catalogue of catalog.txt and from what the member
 * saved.
 */
package replacementserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FoodHandler implements ReplacementServer.Group {

    private final State state;

    FoodHandler(State state) {
        this.state = state;
    }

    @Override
    public void handle(Req r) throws IOException {
        String p = r.path;
        String m = r.method();
        State.User u = state.user(r.user);
        if (p.endsWith("/foodservice.aspx")) {
            foodService(r, u, m);
        } else if (p.endsWith("/findexploreservice.aspx")) {
            if (m.equals("getfilters")) {
                r.xml(filters());
            } else {
                r.xml(brandsStartingWith(r));
            }
        } else if (p.startsWith("/httpservices/search/")) {
            r.xml(search(r));
        } else if (p.startsWith("/food/")) {
            String upc = p.contains("upc=") ? p.substring(p.indexOf("upc=") + 4) : "";
            StringBuilder sb = new StringBuilder("[");
            for (Data.Food f : state.data.foods.values()) {
                if (!upc.isEmpty() && upc.equals(f.upc)) {
                    sb.append("{\"Id\":").append(f.id).append(",\"ImageURL\":")
                            .append(Req.jsonString(r.base() + "/images/food-" + f.id + ".png"))
                            .append(",\"UPC\":").append(Req.jsonString(f.upc)).append('}');
                    break;
                }
            }
            r.json(sb.append(']').toString());
        } else if (p.startsWith("/api/v1/search/activitytypes")) {
            r.json(activitySearch(r));
        } else if (p.startsWith("/api/v1/search/foods")) {
            r.json(foodSearch(r, u));
        } else {
            r.send(404, "text/plain", "No such food service: " + p);
        }
    }

    // ---- FoodService.aspx

    private void foodService(Req r, State.User u, String m) throws IOException {
        String xml = r.field("xml");
        String all = r.allFields();
        if (m.equals("getfoods")) {
            int offset = Req.toInt(Req.val(xml, "ResultOffset"), 0);
            int max = Req.toInt(Req.val(xml, "MaxRecords"), 100);
            List<String> items = new ArrayList<String>(u.memberItems.values());
            StringBuilder sb = new StringBuilder("<MemberFoods>");
            for (int i = offset; i < items.size() && i < offset + max; i++) {
                sb.append(items.get(i));
            }
            r.xml(sb.append("</MemberFoods>").toString());
        } else if (m.equals("savememberfoods")) {
            String item = Req.element(xml, "FoodItem");
            long id = state.newId();
            item = item.replaceFirst("<Id>0</Id>", "<Id>" + id + "</Id>");
            // a nutrient the app leaves unset (the calculator has no energy field) is stored as 0
            item = item.replaceAll("<(\\w+)>null</\\1>", "<$1>0</$1>");
            int points = Req.toInt(Req.val(Req.element(item, "PointsValuePV2"), "Value"), 0);
            u.memberItems.put(id, "<FoodItemEntry type=\"FoodItemEntry\"><ServingCount>1</ServingCount>"
                    + "<ServingSize type=\"Portion\"><Id>1</Id></ServingSize>" + item + Req.points("PointsValue", points)
                    + "</FoodItemEntry>");
            r.xml("<Int64>" + id + "</Int64>");
        } else if (m.equals("makethisameal")) {
            String meal = Req.element(xml, "MealEntry");
            if (meal == null) {
                r.xml("<Error>No meal</Error>");
                return;
            }
            long id = state.newId();
            String item = Req.element(meal, "FoodItem");
            String newItem = item.replaceFirst("<Id>[^<]*</Id>", "<Id>" + id + "</Id>");
            u.memberItems.put(id, meal.replace(item, newItem));
            r.xml("<Int64>" + id + "</Int64>");
        } else if (m.contains("delete")) {
            long id = Req.toLong(Req.any(all, "Id", "FoodId", "MealId", "RecipeId", "ItemId"), 0);
            u.memberItems.remove(id);
            r.send(200, "text/xml; charset=utf-8", "<OK />");
        } else if (m.contains("rating")) {
            long id = Req.toLong(Req.any(all, "long", "RecipeId", "Id", "ContentId"), 0);
            int count = 0;
            double sum = 0;
            for (String[] review : state.reviews) {
                if (Req.toLong(review[0], -1) == id) {
                    count++;
                    sum += Req.toInt(review[4], 0);
                }
            }
            r.xml("<RecipeRating><Rating>" + Req.el("RatingAverage", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0)
                    + Req.el("RatingCount", count) + "</Rating></RecipeRating>");
        } else if (m.equals("getactivitydetails")) {
            r.xml(activityDetails(u, Req.toLong(Req.any(all, "Id"), 0)));
        } else {
            long id = Req.toLong(Req.any(all, "Id", "FoodId", "foodItemId"), 0);
            String type = all.contains("type=\"Meal\"") ? "MealEntry" : all.contains("type=\"Recipe\"") ? "RecipeEntry" : "FoodItemEntry";
            r.xml(details(u, type, id));
        }
    }

    private String details(State.User u, String kind, long id) {
        if (u.memberItems.containsKey(id)) {
            return u.memberItems.get(id);
        }
        Data.Food food = state.data.foods.get(id);
        if (kind.equals("FoodItemEntry") && food != null) {
            String[] def = food.defaultPortion();
            return "<FoodItemEntry type=\"FoodItemEntry\"><ServingCount>1</ServingCount><ServingSize type=\"Portion\">"
                    + Req.el("Id", def == null ? "0" : def[1]) + "</ServingSize>" + foodItem(food, true)
                    + Req.points("PointsValue", food.points()) + "</FoodItemEntry>";
        }
        State.Entry known = u.known.get(kind + ":" + id);
        if (known != null) {
            return known.xml;
        }
        if (kind.equals("RecipeEntry")) {
            String[] recipe = ContentHandler.featuredRecipe(state, id);
            if (recipe != null) {
                return "<RecipeEntry type=\"RecipeEntry\"><ServingCount>1</ServingCount><FoodItem type=\"Recipe\">"
                        + Req.el("Id", id) + Req.el("Name", recipe[0]) + Req.points("PointsValue", Req.toInt(recipe[1], 0))
                        + "<IsPV2Converted>true</IsPV2Converted></FoodItem>" + Req.points("PointsValue", Req.toInt(recipe[1], 0)) + "</RecipeEntry>";
            }
        }
        return "<Error>No item " + id + "</Error>";
    }

    private String activityDetails(State.User u, long id) {
        State.Entry known = u.known.get("ActivityEntry:" + id);
        if (known != null) {
            return known.xml;
        }
        for (String[] a : state.data.activities) {
            if (Req.toLong(a[0], 0) == id) {
                return "<ActivityEntry type=\"ActivityEntry\"><ActivityItem type=\"Activity\">" + Req.el("Id", a[0])
                        + Req.el("Name", a[1]) + Req.el("Intensity", intensity(a[2])) + "</ActivityItem>"
                        + Req.el("Duration", "00:30:00") + Req.points("PointsValue", 0) + "</ActivityEntry>";
            }
        }
        return "<Error>No activity " + id + "</Error>";
    }

    static int intensity(String name) {
        return "low".equals(name) ? 1 : "medium".equals(name) ? 2 : 3;
    }

    /** A catalogue food as the app's FoodItem element, with its portions when asked. */
    static String foodItem(Data.Food f, boolean withPortions) {
        int points = f.points();
        StringBuilder sb = new StringBuilder("<FoodItem type=\"Food\">");
        // the catalogue's brand goes as the manufacturer only: the app names a food by manufacturer, brand and name
        sb.append(Req.el("Id", f.id)).append(Req.el("Name", f.name)).append(Req.el("WWIFoodName", f.name))
                .append(Req.points("PointsValue", points))
                .append(Req.points("PointsValuePV2", points)).append(Req.el("IsCore", false)).append(Req.el("HasSetPoints", false))
                .append(Req.el("IsRestaurantFood", f.type.equals("restaurant"))).append(Req.el("IsObsolete", false))
                .append(Req.el("IsZeroPoint", points == 0)).append(Req.el("SatisfactionIndicator", f.satisfaction))
                .append(Req.el("FoodSource", 0)).append(Req.el("IsPV2Converted", true)).append(Req.el("IsExpress", false))
                .append(Req.el("ItemSeq", 0)).append(Req.el("HasImage", false)).append(Req.el("IsMemberFood", false));
        if (!f.brand.isEmpty()) {
            sb.append(Req.el("Manufacturer", f.brand));
        }
        if (withPortions && !f.portions.isEmpty()) {
            sb.append(portionXml("DefaultPortion", f.defaultPortion())).append("<Portions>");
            for (String[] p : f.portions) {
                sb.append(portionXml("Portion", p));
            }
            sb.append("</Portions>");
        }
        return sb.append("</FoodItem>").toString();
    }

    private static String portionXml(String name, String[] p) {
        return "<" + name + " type=\"Portion\">" + Req.el("Id", p[1]) + Req.el("Name", p[2]) + Req.el("DefaultQuantity", p[3])
                + Req.el("Weight", p[4]) + Req.el("WeightType", p[5]) + Req.el("Energy", p[6]) + Req.el("TotalLipid", p[7])
                + Req.el("Fiber", p[8]) + Req.el("Protein", p[9]) + Req.el("TotalCarb", p[10]) + Req.el("SugarAlcohol", 0)
                + Req.el("Alcohol", 0) + Req.el("Note", "") + Req.el("ShowPortionWeight", 0) + Req.el("SetPointsFlag", false)
                + "</" + name + ">";
    }

    static String[] portion(Data.Food f, long portionId) {
        for (String[] p : f.portions) {
            if (Req.toLong(p[1], -1) == portionId) {
                return p;
            }
        }
        return null;
    }

    // ---- brands

    private String filters() {
        Map<String, Integer> categories = new TreeMap<String, Integer>();
        int branded = 0;
        for (Data.Food f : state.data.foods.values()) {
            if (!f.brand.isEmpty()) {
                branded++;
                categories.put(f.category, categories.containsKey(f.category) ? categories.get(f.category) + 1 : 1);
            }
        }
        StringBuilder sb = new StringBuilder("<FilterCategoryCollection><FilterCategory>").append(Req.el("Id", 5))
                .append(Req.el("Name", "Brands")).append(Req.el("DisplayOrder", 1)).append(Req.el("DeepLinkName", "brands"))
                .append("<Navigators><SearchResultNavigator>").append(Req.el("Name", "foodnavbrand"))
                .append(Req.el("DisplayName", "Brand names")).append(Req.el("Hits", branded)).append("<Modifiers></Modifiers>")
                .append("</SearchResultNavigator><SearchResultNavigator>").append(Req.el("Name", "foodnavcategories"))
                .append(Req.el("DisplayName", "Type of food")).append(Req.el("Hits", branded)).append("<Modifiers>");
        for (Map.Entry<String, Integer> c : categories.entrySet()) {
            // as CDATA: the app's SAX handler trims each piece of text, and an entity such as &amp; splits a name in pieces
            sb.append("<SearchResultModifier>").append(Req.el("Hits", c.getValue()))
                    .append("<ModifierName><![CDATA[").append(c.getKey()).append("]]></ModifierName>")
                    .append("<ModifierValue><![CDATA[").append(c.getKey()).append("]]></ModifierValue></SearchResultModifier>");
        }
        return sb.append("</Modifiers></SearchResultNavigator></Navigators></FilterCategory></FilterCategoryCollection>").toString();
    }

    private static String modifier(String name, int hits) {
        return "<SearchResultModifier>" + Req.el("Hits", hits) + Req.el("ModifierName", name) + Req.el("ModifierValue", name)
                + "</SearchResultModifier>";
    }

    private String brandsStartingWith(Req r) {
        String all = r.allFields();
        String first = Req.unescape(Req.any(all, "Category", "SearchTerm", "Character", "InitialCharacter")).toLowerCase();
        int offset = Req.toInt(Req.any(all, "ResultOffset"), 0);
        int max = Req.toInt(Req.any(all, "MaxRecords"), 50);
        Map<String, Integer> brands = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (Data.Food f : state.data.foods.values()) {
            if (!f.brand.isEmpty() && (first.isEmpty() || f.brand.toLowerCase().startsWith(first.substring(0, 1)))) {
                brands.put(f.brand, brands.containsKey(f.brand) ? brands.get(f.brand) + 1 : 1);
            }
        }
        StringBuilder sb = new StringBuilder("<SearchResult><SearchResultNavigator>").append(Req.el("Name", "foodnavbrand")).append("<Modifiers>");
        int i = 0;
        for (Map.Entry<String, Integer> b : brands.entrySet()) {
            if (i >= offset && i < offset + max) {
                sb.append(modifier(b.getKey(), b.getValue()));
            }
            i++;
        }
        return sb.append("</Modifiers></SearchResultNavigator></SearchResult>").toString();
    }

    // ---- SearchService.aspx

    private String search(Req r) {
        String all = r.allFields();
        String brand = Req.unescape(Req.any(all, "BrandName", "Brand"));
        String category = brand.isEmpty() ? Req.unescape(Req.any(all, "Category", "CategoryName")) : "";
        String term = Req.unescape(Req.any(all, "SearchTerm", "Query", "Term")).toLowerCase();
        boolean fillingOnly = Req.any(all, "SatisfactionIndicator").equals("1000");
        int offset = Req.toInt(Req.any(all, "ResultOffset"), 0);
        int max = Req.toInt(Req.any(all, "MaxRecords"), 25);
        List<Data.Food> found = new ArrayList<Data.Food>();
        for (Data.Food f : state.data.foods.values()) {
            boolean ok = !brand.isEmpty() ? f.brand.equalsIgnoreCase(brand)
                    : !category.isEmpty() ? f.category.equalsIgnoreCase(category) && !f.brand.isEmpty()
                    : matches(f.name + " " + f.brand, term);
            if (ok && (!fillingOnly || f.satisfaction == 1000)) {
                found.add(f);
            }
        }
        StringBuilder sb = new StringBuilder("<SearchResult>").append(Req.el("DocumentCount", found.size())).append("<Documents>");
        for (int i = offset; i < found.size() && i < offset + max; i++) {
            Data.Food f = found.get(i);
            String[] p = f.defaultPortion();
            sb.append("<FoodSearchResultDocument>").append(Req.el("FoodId", f.id))
                    .append(Req.el("Title", f.brand.isEmpty() ? f.name : f.brand + " " + f.name)).append(Req.el("Points", f.points()))
                    .append(Req.el("FoodSource", 0)).append(Req.el("SatisfactionIndicator", f.satisfaction))
                    .append(Req.el("PortionSize", p == null ? "1" : p[3])).append(Req.el("PortionName", p == null ? "" : p[2]))
                    .append(Req.el("PortionWeight", p == null ? "0" : p[4])).append(Req.el("PortionWeightType", p == null ? "" : p[5]))
                    .append(Req.el("PortionDisplayFlag", 0)).append(Req.el("PreparationStyle", "")).append("</FoodSearchResultDocument>");
        }
        sb.append("</Documents>");
        if (found.isEmpty() && !term.isEmpty()) {
            sb.append("<Suggestions>");
            for (Data.Food f : state.data.foods.values()) {
                if (f.name.toLowerCase().charAt(0) == term.charAt(0)) {
                    sb.append("<SearchResultSuggestion>").append(Req.el("SuggestedTerm", f.name.split("[ ,]")[0].toLowerCase()))
                            .append("</SearchResultSuggestion>");
                }
            }
            sb.append("</Suggestions>");
        }
        return sb.append("</SearchResult>").toString();
    }

    private static boolean matches(String text, String query) {
        String t = text.toLowerCase();
        for (String word : query.toLowerCase().split("\\s+")) {
            if (!word.isEmpty() && !t.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String highlight(String name, String query) {
        String result = name;
        for (String word : query.split("\\s+")) {
            int at = word.isEmpty() ? -1 : result.toLowerCase().indexOf(word.toLowerCase());
            if (at >= 0 && !result.substring(0, at).endsWith("<em>")) {
                result = result.substring(0, at) + "<em>" + result.substring(at, at + word.length()) + "</em>"
                        + result.substring(at + word.length());
            }
        }
        return result;
    }

    // ---- search (JSON)

    private String foodSearch(Req r, State.User u) {
        String query = r.field("query");
        String facets = r.field("facetfilters").toLowerCase();
        int perPage = Math.max(Req.toInt(r.field("hitsperpage"), 20), 1);
        int page = Req.toInt(r.field("page"), 0);
        List<Data.Food> found = new ArrayList<Data.Food>();
        for (Data.Food f : state.data.foods.values()) {
            boolean typeOk = !facets.contains("foodtype:") || facets.contains("foodtype:" + f.type);
            boolean fillingOk = !facets.contains("ispowerfood:true") || f.satisfaction == 1000;
            if (typeOk && fillingOk && matches(f.name + " " + f.brand, query)) {
                found.add(f);
            }
        }
        List<String> rows = new ArrayList<String>();
        for (Data.Food f : found) {
            String[] p = f.defaultPortion();
            rows.add("{\"foodId\":" + f.id + ",\"foodName\":" + Req.jsonString(f.name)
                    + ",\"isPowerFood\":" + Req.jsonString(String.valueOf(f.satisfaction == 1000))
                    + ",\"servingDesc\":" + Req.jsonString(p == null ? "" : p[3] + " " + p[2])
                    + ",\"foodType\":" + Req.jsonString(f.type) + ",\"ppv\":" + f.points()
                    + ",\"_highlightResult\":{\"foodName\":{\"value\":" + Req.jsonString(highlight(f.name, query)) + "}}}");
        }
        // meals and recipes (the app's "Meal" and "Recipe" food types) are never filling foods; a meal has the points
        // that count for the member, in the simply filling system those of its foods that are not filling
        for (String[] m : state.data.mealsAndRecipes) {
            boolean typeOk = !facets.contains("foodtype:") || facets.contains("foodtype:" + m[2].toLowerCase());
            if (typeOk && !facets.contains("ispowerfood:true") && matches(m[1], query)) {
                rows.add("{\"foodId\":" + m[0] + ",\"foodName\":" + Req.jsonString(m[1]) + ",\"isPowerFood\":\"false\""
                        + ",\"servingDesc\":\"1 serving\",\"foodType\":" + Req.jsonString(m[2]) + ",\"ppv\":" + m[u.foodSystemOn(State.day(0)) == 16 ? 4 : 3]
                        + ",\"_highlightResult\":{\"foodName\":{\"value\":" + Req.jsonString(highlight(m[1], query)) + "}}}");
            }
        }
        StringBuilder hits = new StringBuilder();
        for (int i = page * perPage; i < rows.size() && i < (page + 1) * perPage; i++) {
            hits.append(hits.length() == 0 ? "" : ",").append(rows.get(i));
        }
        return "{\"nbHits\":" + rows.size() + ",\"nbPages\":" + ((rows.size() + perPage - 1) / perPage)
                + ",\"page\":" + page + ",\"hits\":[" + hits + "]}";
    }

    private String activitySearch(Req r) {
        String query = r.field("query");
        int perPage = Math.max(Req.toInt(r.field("hitsperpage"), 20), 1);
        int page = Req.toInt(r.field("page"), 0);
        List<String[]> found = new ArrayList<String[]>();
        for (String[] a : state.data.activities) {
            if (matches(a[1], query)) {
                found.add(a);
            }
        }
        StringBuilder hits = new StringBuilder();
        for (int i = page * perPage; i < found.size() && i < (page + 1) * perPage; i++) {
            String[] a = found.get(i);
            hits.append(hits.length() == 0 ? "" : ",").append("{\"activityId\":").append(a[0])
                    .append(",\"activityName\":").append(Req.jsonString(a[1])).append(",\"intensity\":").append(Req.jsonString(a[2]))
                    .append(",\"_highlightResult\":{\"activityName\":{\"value\":").append(Req.jsonString(highlight(a[1], query)))
                    .append("}}}");
        }
        return "{\"nbHits\":" + found.size() + ",\"nbPages\":" + ((found.size() + perPage - 1) / perPage)
                + ",\"page\":" + page + ",\"hits\":[" + hits + "]}";
    }
}
