/*
 * Part of the replacement server (stubs/server), a stand-in for the app's web services: the
 * content backend. The recipe, article and success-story feeds, CMS, help and article pages,
 * recipe reviews and ratings (sent through the app's proxy service), photo upload addresses, the
 * uploaded photos and their image records, and plain placeholder images for every other picture.
 */
package replacementserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class ContentHandler implements ReplacementServer.Group {

    private final State state;

    ContentHandler(State state) {
        this.state = state;
    }

    @Override
    public void handle(Req r) throws IOException {
        String p = r.path;
        boolean post = "POST".equals(r.exchange.getRequestMethod());
        if (p.startsWith("/webservices/rssservice.asmx/")) {
            String feed = p.substring(p.lastIndexOf('/') + 1);
            if (feed.equals("recipes") || feed.equals("articles") || feed.equals("successstories")) {
                r.xml(state.data.feed(feed + ".rss", r.base()));
            } else {
                r.send(404, "text/plain", "No such feed: " + feed);
            }
        } else if (p.startsWith("/images/upload/") && post) {
            state.images.put("/images/" + p.substring("/images/upload/".length()), filePart(r));
            r.send(200, "text/plain", "OK");
        } else if (p.startsWith("/images/")) {
            byte[] image = state.images.get(p);
            if (image != null) {
                r.send(200, p.endsWith(".png") ? "image/png" : "image/jpeg", image);
            } else {
                r.send(200, "image/png", placeholder(p));
            }
        } else if (p.startsWith("/image/12/6/json/images")) {
            imageRecords(r, p, post);
        } else if (p.equals("/httpservices/proxyservice.aspx")) {
            community(r);
        } else if (p.startsWith("/services/contentservicepage.aspx")) {
            String m = r.method();
            String all = r.allFields();
            if (m.equals("getimageuploadurls") || m.equals("getimageurls") || all.contains("VisualTracking") || all.contains("PhotoAlbums") || !r.field("section").isEmpty()) {
                r.xml(uploadUrls(r));
            } else if (m.equals("removephoto")) {
                r.xml("<Result>true</Result>");
            } else if (m.equals("getphotogallery")) {
                r.xml("<PhotoGallery><Photos></Photos></PhotoGallery>");
            } else {
                community(r);
            }
        } else if (p.equals("/templates/print.aspx") || p.equals("/util/art/index_art.aspx")) {
            String id = r.field("pageid").isEmpty() ? r.field("art_id") : r.field("pageid");
            String[] page = page(id);
            if (p.equals("/templates/print.aspx")) {
                r.html("<html><head><title>" + Req.esc(page[1]) + "</title></head><body>"
                        + "<table class=\"logo\"><tr><td>Logo</td></tr></table>"
                        + "<h1>" + Req.esc(page[1]) + "</h1>" + page[2] + "</body></html>");
            } else {
                r.html("<html><head><title>" + Req.esc(page[1]) + "</title></head><body><div id=\"article_centercolcontent\">"
                        + "<h1>" + Req.esc(page[1]) + "</h1>" + page[2] + "</div></body></html>");
            }
        } else if (p.equals("/util/art/mobile.aspx")) {
            String id = r.field("art_id") + r.field("ss_id") + r.field("recipe_id");
            String[] item = feedItem(r, id);
            r.html("<html><head><title>" + Req.esc(item[0]) + "</title></head><body><h1>" + Req.esc(item[0]) + "</h1><p>"
                    + Req.esc(item[1]) + "</p></body></html>");
        } else if (p.startsWith("/util/mtf/")) {
            r.html("<html><head><title>Pricing</title></head><body><h1>Meeting pricing</h1>"
                    + "<p>Meetings at location " + Req.esc(r.field("locationid")) + " are paid weekly or with a monthly pass.</p></body></html>");
        } else if (p.equals("/gettingstarted")) {
            r.html("<html><head><title>Getting started</title></head><body><h1>Getting started</h1>"
                    + "<p>Your daily target and weekly allowance are ready.</p>"
                    + "<p><a href=\"wwmobile://starttracking\">Start tracking</a></p></body></html>");
        } else if (!post) {
            r.html("<html><head><title>" + Req.esc(p) + "</title></head><body><h1>Page</h1><p>" + Req.esc(p) + "</p></body></html>");
        } else {
            r.send(404, "text/plain", "No such service: " + p);
        }
    }

    // ---- pages and feeds

    private String[] page(String id) {
        for (String[] page : state.data.pages) {
            if (page[0].equals(id)) {
                return page;
            }
        }
        return new String[] {id, "Help page " + id, "<p>This help page has no text yet.</p>"};
    }

    /** Title and description of a feed item with that id. */
    private String[] feedItem(Req r, String id) throws IOException {
        for (String feed : new String[] {"articles.rss", "successstories.rss", "recipes.rss"}) {
            for (String item : Req.all(state.data.feed(feed, r.base()), "item")) {
                if (!id.isEmpty() && item.contains(">" + id + "</ww:")) {
                    return new String[] {Req.unescape(Req.val(item, "title")), Req.unescape(Req.val(item, "description"))};
                }
            }
        }
        return new String[] {"Article " + id, ""};
    }

    /** Name and points of a featured recipe of the recipes feed, or null. */
    static String[] featuredRecipe(State state, long id) {
        try {
            for (String item : Req.all(state.data.feed("recipes.rss", ""), "item")) {
                if (Req.val(item, "ww:recipeID").equals(String.valueOf(id))) {
                    return new String[] {Req.unescape(Req.val(item, "title")), Req.val(item, "ww:points")};
                }
            }
        } catch (IOException e) {
            // no feed, no recipe
        }
        return null;
    }

    // ---- reviews and ratings

    private void community(Req r) throws IOException {
        String all = r.allFields();
        String m = r.method();
        String rating = pick(r, "rating", "Rating");
        if (!rating.isEmpty() && !m.contains("get")) {
            Data.Account a = state.user(r.user).account;
            String recipe = pick(r, "ContentId", "recipeId", "RecipeId", "id", "Id");
            String review = pick(r, "ReviewText", "review");
            if (review.contains("%") || review.contains("+")) {
                review = Req.decode(review);
            }
            String author = a == null ? "Visitor" : a.firstName;
            String authorId = a == null ? "0" : a.memberNumber;
            state.reviews.removeIf(old -> old[0].equals(recipe) && old[3].equals(authorId) && !authorId.equals("0"));
            state.reviews.add(new String[] {recipe, String.valueOf(state.newId()), author, authorId, rating, State.day(0), "0",
                    Req.unescape(review)});
            r.xml("<Result>true</Result>");
        } else if (m.contains("helpful") || m.contains("vote") || all.toLowerCase().contains("helpful")) {
            String id = pick(r, "ThreadId", "id", "Id", "ContentId");
            for (String[] review : state.reviews) {
                if (review[1].equals(id) && state.votes.add(id + ":" + r.user)) {
                    review[6] = String.valueOf(Req.toInt(review[6], 0) + 1);
                }
            }
            r.xml("<Result>true</Result>");
        } else {
            String recipe = pick(r, "ContentId", "id", "Id", "recipeId", "RecipeId");
            int offset = Math.max(Req.toInt(pick(r, "offset", "Offset", "StartIndex"), 1), 1);
            int count = Req.toInt(pick(r, "count", "Count", "PageSize"), 5);
            List<String[]> list = new ArrayList<String[]>();
            for (String[] review : state.reviews) {
                if (review[0].equals(recipe)) {
                    list.add(review);
                }
            }
            list.sort(Comparator.comparing((String[] x) -> x[5]).reversed());
            StringBuilder sb = new StringBuilder("<CommunityThreads>").append(Req.el("TotalCount", list.size())).append("<Threads>");
            for (int i = offset - 1; i < list.size() && i < offset - 1 + count; i++) {
                String[] x = list.get(i);
                sb.append("<CommunityThread>").append(Req.el("Id", x[1])).append(Req.el("AuthorId", x[3]))
                        .append(Req.el("AuthorName", x[2])).append(Req.el("CreationDate", x[5] + "T12:00:00"))
                        .append(Req.el("Rating", x[4])).append(Req.el("Review", x[7])).append(Req.el("HelpfulVotes", x[6]))
                        .append(Req.el("Voted", state.votes.contains(x[1] + ":" + r.user))).append("</CommunityThread>");
            }
            r.xml(sb.append("</Threads></CommunityThreads>").toString());
        }
    }

    /** A value the app's templates may send as a form field or as an element. */
    private static String pick(Req r, String... names) {
        for (String n : names) {
            if (!r.field(n).isEmpty() && !r.field(n).trim().startsWith("<")) {
                return r.field(n).trim();
            }
        }
        return Req.any(r.allFields(), names);
    }

    // ---- photos

    private String uploadUrls(Req r) {
        long id = state.newId();
        StringBuilder sb = new StringBuilder("<Response><ThumbnailCollection>");
        for (int size : new int[] {216, 800}) {
            String name = "photo-" + id + "-" + size + ".jpg";
            sb.append("<Thumbnail>").append(Req.el("Height", size)).append(Req.el("Width", size))
                    .append(Req.el("DownloadUrl", r.base() + "/images/" + name))
                    .append(Req.el("UploadUrl", r.base() + "/images/upload/" + name)).append("</Thumbnail>");
        }
        return sb.append("</ThumbnailCollection></Response>").toString();
    }

    /** The first file of a multipart body. */
    private static byte[] filePart(Req r) {
        byte[] b = r.body;
        int start = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) {
            return b;
        }
        start += 4;
        int end = indexOf(b, "\r\n--".getBytes(StandardCharsets.ISO_8859_1), start);
        byte[] file = new byte[(end < 0 ? b.length : end) - start];
        System.arraycopy(b, start, file, 0, file.length);
        return file;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void imageRecords(Req r, String p, boolean post) throws IOException {
        if (post) {
            for (String record : Json.objects(r.text)) {
                Map<?, ?> o = (Map<?, ?>) Json.parse(record);
                String key = o.get("ContentTypeId") + "/" + o.get("ContentId");
                if (!state.imageRecords.containsKey(key)) {
                    state.imageRecords.put(key, new ArrayList<String>());
                }
                state.imageRecords.get(key).add(record);
                // the member's meal now has a photo, as its details say
                long id = Req.toLong(String.valueOf(o.get("ContentId")), 0);
                String meal = key.startsWith("19/") ? state.user(r.user).memberItems.get(id) : null;
                if (meal != null && !meal.contains("<HasImage>")) {
                    state.user(r.user).memberItems.put(id, meal.replaceFirst("</FoodItem>", "<HasImage>true</HasImage></FoodItem>"));
                }
            }
            r.json("{\"SaveImagesResult\":true}");
        } else {
            String key = p.substring("/image/12/6/json/images/".length());
            List<String> records = state.imageRecords.get(key);
            r.json("{\"GetImagesResult\":[" + (records == null ? "" : String.join(",", records)) + "]}");
        }
    }

    /** A small solid-colour PNG; the colour follows the name, so different pictures look different. */
    static byte[] placeholder(String name) throws IOException {
        int[][] colours = {{0x2e, 0x7d, 0x32}, {0x15, 0x65, 0xc0}, {0xef, 0x6c, 0x00}, {0x6a, 0x1b, 0x9a}, {0x00, 0x83, 0x8f}};
        int[] c = colours[Math.abs(name.hashCode() % colours.length)];
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(c[0]);
                raw.write(c[1]);
                raw.write(c[2]);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(packed);
        deflate.write(raw.toByteArray());
        deflate.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
}
