// Stands in for the outside HTTP services the app calls (Google Places and static maps, Wikipedia, Google custom
// image search, Giphy, Amazon, Yelp, imgflip, their image hosts), for the forms pages, and for the bots' web
// channel pages; answers are computed from the small data set below.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.jetty.server.Request;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import static standin.Backend.o;

/**
 * Answers HTTP requests meant for outside hosts from the fixed pipe-separated tables. It switches
 * on the host name, reads the first value of each query parameter, filters and sorts the matching
 * rows, and writes JSON, HTML or a drawn PNG, JPEG or GIF through Backend. It returns false for
 * any host or path it does not serve, so the caller can answer those some other way. Only the Yelp
 * branch checks the request's OAuth signature. The forms and web channel pages read form-response
 * and bot state from the shared Backend, and it locks on Backend when it copies a form response.
 */
final class OutsideApis {

    /** name|address|city|lat|lng|type|rating|phone */
    private static final String[] PLACES = {
            "Shoreline Park|3070 N Shoreline Blvd|Mountain View|37.4320|-122.0840|park|4.6|+1 650-903-6392",
            "Computer History Museum|1401 N Shoreline Blvd|Mountain View|37.4143|-122.0775|museum|4.7|+1 650-810-1010",
            "Red Rock Coffee|201 Castro St|Mountain View|37.3934|-122.0790|cafe|4.3|+1 650-967-4473",
            "Steins Beer Garden|895 Villa St|Mountain View|37.3947|-122.0800|restaurant|4.2|+1 650-963-9568",
            "Googleplex Visitor Center|2000 N Shoreline Blvd|Mountain View|37.4220|-122.0841|point_of_interest|4.5|+1 650-253-0000",
            "Blue Bottle Coffee|66 Mint St|San Francisco|37.7823|-122.4070|cafe|4.4|+1 510-653-3394",
            "Tartine Bakery|600 Guerrero St|San Francisco|37.7614|-122.4241|bakery|4.5|+1 415-487-2600",
            "Ferry Building Marketplace|1 Ferry Building|San Francisco|37.7955|-122.3937|market|4.7|+1 415-983-8030",
            "Zuni Cafe|1658 Market St|San Francisco|37.7736|-122.4216|restaurant|4.4|+1 415-552-2522",
            "Golden Gate Park|501 Stanyan St|San Francisco|37.7694|-122.4862|park|4.8|+1 415-831-2700",
            "Joe's Pizza|7 Carmine St|New York|40.7306|-74.0022|restaurant|4.6|+1 212-366-1182",
            "Katz's Delicatessen|205 E Houston St|New York|40.7223|-73.9874|restaurant|4.5|+1 212-254-2246",
            "Central Park|59th to 110th St|New York|40.7829|-73.9654|park|4.8|+1 212-310-6600",
            "The Metropolitan Museum of Art|1000 5th Ave|New York|40.7794|-73.9632|museum|4.8|+1 212-535-7710",
            "British Museum|Great Russell St|London|51.5194|-0.1270|museum|4.7|+44 20 7323 8299",
            "Dishoom Covent Garden|12 Upper St Martin's Ln|London|51.5124|-0.1271|restaurant|4.6|+44 20 7420 9320",
            "Borough Market|8 Southwark St|London|51.5055|-0.0910|market|4.6|+44 20 7407 1002",
            "Monmouth Coffee|27 Monmouth St|London|51.5143|-0.1268|cafe|4.6|+44 20 7232 3010"};
    /** title|description|extract */
    private static final String[] ARTICLES = {
            "Android (operating system)|Mobile operating system|Android is a mobile operating system based on a modified version of the Linux kernel.",
            "Java (programming language)|Object-oriented programming language|Java is a high-level, class-based, object-oriented programming language.",
            "JavaScript|High-level programming language|JavaScript is a programming language and core technology of the Web.",
            "Jetty (web server)|Java HTTP server and servlet container|Jetty is a Java web server and servlet container.",
            "WebSocket|Computer communications protocol|WebSocket is a protocol providing full-duplex channels over a single TCP connection.",
            "Phoenix (web framework)|Web framework written in Elixir|Phoenix is a web development framework written in Elixir with channels for realtime features.",
            "Pizza|Italian dish|Pizza is a dish of Italian origin of flattened bread topped with tomatoes and cheese.",
            "Paris|Capital of France|Paris is the capital and most populous city of France.",
            "Penguin|Family of aquatic flightless birds|Penguins are a group of aquatic flightless birds of the Southern Hemisphere.",
            "Proxy server|Computer server that acts as an intermediary|A proxy server is a server that acts as an intermediary between a client and another server.",
            "Mountain View, California|City in California|Mountain View is a city in Santa Clara County, California."};
    /** title|tags for the image search */
    private static final String[] IMAGES = {"Golden Gate Bridge at sunset|bridge sunset san francisco",
            "Emperor penguin colony|penguin bird antarctica", "Margherita pizza|pizza food italy",
            "Eiffel Tower|paris tower france", "Red fox in snow|fox animal winter", "Mountain lake|mountain lake nature",
            "Espresso cup|coffee espresso cafe", "Sleeping kitten|cat kitten animal"};
    /** id|title|width at 200px height */
    private static final String[] GIFS = {"3o7abKhOpu0NwenH3O|happy dance|267", "l0MYt5jPR6QX5pnqM|thumbs up|200",
            "26ufdipQqU2lhNA4g|cat typing|356", "xT9IgG50Fb7Mi0prBC|high five|200", "3oEjI6SIIHBdRxXI40|coffee time|200",
            "l3q2K5jinAlChoCLS|applause|270", "26BRv0ThflsHCqDrG|mind blown|355", "3o6Zt481isNVuQI1l6|good morning|200"};
    /** id|name|width|height */
    private static final String[] MEMES = {"181913649|Drake Hotline Bling|1200|1200", "87743020|Two Buttons|600|908",
            "112126428|Distracted Boyfriend|1200|800", "131087935|Running Away Balloon|761|1024",
            "217743513|UNO Draw 25 Cards|500|494", "124822590|Left Exit 12 Off Ramp|804|767"};
    /** asin|title|price|tags */
    private static final String[] PRODUCTS = {"B07FZ8S74R|Echo Dot smart speaker|$49.99|speaker audio smart home",
            "B00FLYWNYQ|Instant Pot pressure cooker|$89.00|kitchen cooker pot", "0134685997|Effective Java, 3rd Edition|$44.99|book java programming",
            "B07PXGQC1Q|Wireless earbuds|$129.00|audio earbuds headphones", "B01DFKC2SO|Coffee grinder|$24.99|coffee kitchen grinder",
            "B07H65KP63|Kindle e-reader|$89.99|book reader kindle"};
    /** slug|title|text of the help center's articles */
    private static final String[] HELP = {"getting-started|Getting started|Sign up with your phone number and the PIN sent to it.",
            "notifications|Notifications|Settings, Notifications: choose what notifies you and whether sounds play.",
            "restore-history|Restore your history|Settings, Advanced stats, Restore history brings every message back."};
    /** id|title|fields as label:type */
    static final String[] FORMS = {"leave-request|Leave request|Start date:date,End date:date,Reason:text",
            "expense-claim|Expense claim|Amount:number,Description:text",
            "site-inspection|Site inspection|Site:location,Rating:number,Photo:file,Notes:textarea"};

    private final Backend mBackend;

    OutsideApis(Backend backend) {
        mBackend = backend;
    }

    boolean handle(String host, String path, Request req, HttpServletResponse res) throws IOException {
        Map<String, String[]> q = req.getParameterMap();
        switch (host) {
            case "maps.googleapis.com":
                if (path.startsWith("/maps/api/staticmap")) {
                    // Unlike the Static Maps API, which draws the real area at the requested zoom
                    // with any markers and paths, this stub reads only center and size. It draws
                    // the same kind of street grid with one centred marker for every request.
                    send(res, "image/png", staticMap(p(q, "center"), p(q, "size")));
                } else if (path.startsWith("/maps/api/place/textsearch/json")) {
                    Backend.json(res, 200, places(null, 0, p(q, "query")));
                } else if (path.startsWith("/maps/api/place/")) {
                    String loc = p(q, "location");
                    Backend.json(res, 200, loc == null ? o("results", new JsonArray(), "status", "INVALID_REQUEST")
                            : places(latLng(loc), Backend.num(p(q, "radius"), 1500), p(q, "keyword")));
                } else {
                    return false;
                }
                return true;
            case "en.wikipedia.org":
                Backend.json(res, 200, wiki(String.valueOf(p(q, "gpssearch")), Backend.num(p(q, "gpslimit"), 10)));
                return true;
            case "www.googleapis.com":
                Backend.json(res, 200, imageSearch(String.valueOf(p(q, "q"))));
                return true;
            case "api.giphy.com":
                Backend.json(res, 200, giphy(p(q, "q") == null ? "" : p(q, "q")));
                return true;
            case "api.imgflip.com":
                JsonArray memes = new JsonArray();
                for (String m : MEMES) {
                    String[] f = m.split("\\|");
                    // Every template gets a box_count of 2 here, while imgflip reports each
                    // template's own number of text boxes.
                    memes.add(o("id", f[0], "name", f[1], "url", "https://i.imgflip.com/" + f[0] + ".jpg", "width",
                            Integer.parseInt(f[2]), "height", Integer.parseInt(f[3]), "box_count", 2));
                }
                Backend.json(res, 200, o("success", true, "data", o("memes", memes)));
                return true;
            case "webservices.amazon.com":
                // Unlike the Product Advertising API, which rejects requests that are not signed,
                // this stub checks no signature. It ignores every parameter except Keywords,
                // falling back to q.
                Backend.json(res, 200, amazon(p(q, "Keywords") != null ? p(q, "Keywords") : String.valueOf(p(q, "q"))));
                return true;
            case "api.yelp.com":
                String ll = p(q, "ll");
                JsonObject found = ll == null ? null : yelp(latLng(ll), p(q, "term") == null ? "" : p(q, "term"));
                JsonObject err = !signed(req, "https://" + host + path, q) ? o("id", "INVALID_SIGNATURE", "text",
                        "Signature was invalid") : ll == null ? o("id", "MISSING_PARAMETER", "text",
                        "One or more parameters are missing in request", "field", "ll") : found == null ? o("id",
                        "UNAVAILABLE_FOR_LOCATION", "text", "Business information is unavailable for this location") : null;
                Backend.json(res, err == null ? 200 : 400, err == null ? found : o("error", err));
                return true;
            case "app.formhost.example":
                return forms(path, q, res);
            case "help-center.example":
                return help(path, res);
            case "webchannel.vendor.example":
            case "staging-webchannel.vendor.example":
                String[] parts = path.split("/");
                JsonObject bot = parts.length > 2 ? mBackend.botByUuid(parts[2]) : null;
                if (bot == null) {
                    return false;
                }
                html(res, "<h1>" + esc(Backend.s(bot, "name")) + "</h1><p>" + esc(Backend.s(bot, "description"))
                        + "</p><form><input name=q placeholder='Message'><button>Send</button></form>");
                return true;
            case "upload.wikimedia.org":
            case "i.imgflip.com":
            case "media.giphy.com":
            case "images-na.ssl-images-amazon.com":
            case "s3-media.yelpcdn.com":
            case "www.chatapp.example":
            case "www.app-host.example":
                // Any path on these hosts gets a picture drawn from the URL's hash, where the real
                // hosts answer an unknown path with an error. Only a path ending in digits and
                // ".gif" sets the height, for example /200.gif gives 266 by 200; every other path
                // gets 200 pixels high.
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                String fmt = ext.equals("gif") ? "gif" : ext.startsWith("jp") ? "jpg" : "png";
                int h = path.matches(".*/\\d+\\.gif") ? Integer.parseInt(path.replaceAll(".*/(\\d+)\\.gif", "$1")) : 200;
                send(res, "image/" + (fmt.equals("jpg") ? "jpeg" : fmt), image(host + path, h * 4 / 3, h, fmt));
                return true;
            default:
                return false;
        }
    }

    private static String p(Map<String, String[]> q, String key) {
        String[] v = q.get(key);
        return v == null || v.length == 0 ? null : v[0];
    }

    private static double[] latLng(String s) {
        String[] f = s.split(",");
        return new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
    }

    /** Metres between two points (haversine). */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    /** How many words of the query the text contains (0 when none). */
    private static int score(String text, String query) {
        int n = 0;
        for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            n += !w.isEmpty() && text.toLowerCase(Locale.ROOT).contains(w) ? 1 : 0;
        }
        return n;
    }

    private static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** Nearby search (from a point within a radius, by distance) or text search (by words matched). */
    private static JsonObject places(double[] from, int radius, String words) {
        List<Object[]> hits = new ArrayList<>();
        for (String line : PLACES) {
            String[] f = line.split("\\|");
            double[] at = {Double.parseDouble(f[3]), Double.parseDouble(f[4])};
            int score = words == null || words.isEmpty() ? 1 : score(f[0] + " " + f[1] + " " + f[2] + " " + f[5], words);
            double d = from == null ? 0 : distance(from, at);
            if (score > 0 && d <= radius) {
                hits.add(new Object[]{from == null ? -score : d, f});
            }
        }
        hits.sort((a, b) -> Double.compare(((Number) a[0]).doubleValue(), ((Number) b[0]).doubleValue()));
        JsonArray results = new JsonArray();
        for (Object[] h : hits) {
            String[] f = (String[]) h[1];
            JsonArray types = new JsonArray();
            types.add(f[5]);
            types.add("establishment");
            results.add(o("place_id", slug(f[0]), "name", f[0], "vicinity", f[1] + ", " + f[2], "formatted_address",
                    f[1] + ", " + f[2], "geometry", o("location", o("lat", Double.parseDouble(f[3]), "lng",
                            Double.parseDouble(f[4]))), "types", types, "rating", Double.parseDouble(f[6])));
        }
        return o("results", results, "status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
    }

    /** Articles whose titles start with the search string, ranked by title length. */
    private static JsonObject wiki(String prefix, int limit) {
        List<String[]> hits = new ArrayList<>();
        for (String a : ARTICLES) {
            String[] f = a.split("\\|");
            if (!prefix.isEmpty() && f[0].toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                hits.add(f);
            }
        }
        hits.sort((a, b) -> a[0].length() - b[0].length());
        if (hits.isEmpty()) {
            return o("batchcomplete", "");
        }
        JsonObject pages = new JsonObject();
        for (int i = 0; i < Math.min(limit, hits.size()); i++) {
            String[] f = hits.get(i);
            // Page ids here come from the title's hash, not from Wikipedia's stored page ids. The
            // same title always gets the same id, but the id is unrelated to the real page's id.
            int id = Math.abs(f[0].hashCode() % 1_000_000);
            JsonArray description = new JsonArray();
            description.add(f[1]);
            pages.add(String.valueOf(id), o("pageid", id, "ns", 0, "title", f[0], "index", i + 1, "fullurl",
                    "https://en.wikipedia.org/wiki/" + f[0].replace(' ', '_'), "extract", f[2], "terms",
                    o("description", description), "thumbnail", o("source",
                            "https://upload.wikimedia.org/wikipedia/commons/thumb/" + slug(f[0]) + "/160px.png",
                            "width", 160, "height", 120)));
        }
        return o("batchcomplete", "", "query", o("pages", pages));
    }

    private static JsonObject imageSearch(String query) {
        JsonArray items = new JsonArray();
        for (String line : IMAGES) {
            String[] f = line.split("\\|");
            if (score(f[0] + " " + f[1], query) > 0) {
                String slug = slug(f[0]);
                items.add(o("title", f[0], "displayLink", "commons.wikimedia.org", "link",
                        "https://upload.wikimedia.org/wikipedia/commons/" + slug + ".jpg", "image", o("contextLink",
                                "https://commons.wikimedia.org/wiki/" + slug, "height", 600, "width", 800,
                                "thumbnailLink", "https://upload.wikimedia.org/wikipedia/commons/thumb/" + slug + ".jpg")));
            }
        }
        return items.size() == 0 ? new JsonObject() : o("items", items);
    }

    private static JsonObject giphy(String query) {
        JsonArray data = new JsonArray();
        for (String line : GIFS) {
            String[] f = line.split("\\|");
            if (query.isEmpty() || score(f[1], query) > 0) {
                data.add(o("type", "gif", "id", f[0], "title", f[1], "images", o("fixed_height", o("url",
                        "https://media.giphy.com/media/" + f[0] + "/200.gif", "width", f[2], "height", "200"))));
            }
        }
        // All matches come back at once with an offset of 0, whereas Giphy pages its search
        // results by the limit and offset parameters, which this stub ignores.
        return o("data", data, "pagination", o("total_count", data.size(), "count", data.size(), "offset", 0),
                "meta", o("status", 200, "msg", "OK"));
    }

    /** Product search; keys follow the loader's SearchItem fields. */
    private static JsonObject amazon(String query) {
        JsonArray items = new JsonArray();
        for (String line : PRODUCTS) {
            String[] f = line.split("\\|");
            if (score(f[1] + " " + f[3], query) > 0) {
                JsonArray sets = new JsonArray();
                sets.add(o("smallImage", o("url", "https://images-na.ssl-images-amazon.com/images/I/" + f[0] + ".jpg")));
                items.add(o("asin", f[0], "productDetailPageUrl", "https://www.amazon.com/dp/" + f[0],
                        "itemAttributes", o("title", f[1]), "imageSets", sets, "offers", o("offer", o("offerListing",
                                o("price", o("formattedPrice", f[2]))))));
            }
        }
        return o("items", items);
    }

    /** OAuth 1.0a (HMAC-SHA1) as the signer computes it, with the credentials issued to the app. */
    private static boolean signed(Request req, String url, Map<String, String[]> q) {
        Map<String, String> params = new TreeMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(req.getHeader("Authorization")));
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        String signature = params.remove("oauth_signature");
        if (!"YOUR_YELP_CONSUMER_KEY".equals(params.get("oauth_consumer_key")) || !"YOUR_YELP_TOKEN".equals(params.get("oauth_token"))) {
            return false;
        }
        // Only the first value of each query parameter goes into the base string, whereas OAuth
        // 1.0a signs every value of a repeated parameter. A request that repeats a parameter can
        // therefore pass or fail here differently than it would at Yelp.
        q.forEach((k, v) -> params.put(k, v[0]));
        StringBuilder joined = new StringBuilder();
        params.forEach((k, v) -> joined.append(joined.length() == 0 ? "" : "&").append(enc(k)).append('=').append(enc(v)));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec("YOUR_YELP_CONSUMER_SECRET&YOUR_YELP_TOKEN_SECRET".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal((req.getMethod() + "&" + enc(url) + "&" + enc(joined.toString())).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sig).equals(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** Businesses from the places data set, nearest first, filtered by term; null where none is near. */
    private static JsonObject yelp(double[] from, String term) {
        List<Object[]> hits = new ArrayList<>();
        boolean covered = false;
        for (String line : PLACES) {
            String[] f = line.split("\\|");
            double d = distance(from, new double[]{Double.parseDouble(f[3]), Double.parseDouble(f[4])});
            covered |= d < 40_000;
            if (d < 40_000 && (term.isEmpty() || score(f[0] + " " + f[5], term) > 0)) {
                hits.add(new Object[]{d, f});
            }
        }
        if (!covered) {
            return null;
        }
        hits.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JsonArray list = new JsonArray();
        for (Object[] h : hits) {
            String[] f = (String[]) h[1];
            String slug = slug(f[0] + " " + f[2]);
            JsonArray categories = new JsonArray(), category = new JsonArray(), address = new JsonArray();
            category.add(f[5].substring(0, 1).toUpperCase(Locale.ROOT) + f[5].substring(1).replace('_', ' '));
            category.add(f[5]);
            categories.add(category);
            address.add(f[1]);
            address.add(f[2]);
            double rating = Math.round(Double.parseDouble(f[6]) * 2) / 2.0;
            list.add(o("id", slug, "name", f[0], "rating", rating, "review_count", 50 + Math.abs(slug.hashCode() % 900),
                    "rating_img_url", "https://s3-media.yelpcdn.com/assets/stars_" + rating + ".png", "image_url",
                    "https://s3-media.yelpcdn.com/bphoto/" + slug + "/ms.jpg", "mobile_url", "https://m.yelp.com/biz/" + slug,
                    "categories", categories, "display_phone", f[7], "distance", (Double) h[0], "location",
                    o("display_address", address, "city", f[2], "coordinate", o("latitude", Double.parseDouble(f[3]),
                            "longitude", Double.parseDouble(f[4])))));
        }
        return o("total", list.size(), "businesses", list);
    }

    /** The forms list page (it calls the app's JavaScript bridge) and the form response pages. */
    /** The help center: its index lists the articles; each article page links back to it. */
    private static boolean help(String path, HttpServletResponse res) throws IOException {
        StringBuilder index = new StringBuilder("<h1>Help center</h1><ul>");
        for (String a : HELP) {
            String[] f = a.split("\\|");
            if (path.equals("/articles/" + f[0])) {
                html(res, "<h1>" + f[1] + "</h1><p>" + f[2] + "</p><a href='/'>Help center</a>");
                return true;
            }
            index.append("<li><a href='/articles/").append(f[0]).append("'>").append(f[1]).append("</a></li>");
        }
        if (!path.isEmpty() && !path.equals("/")) {
            return false;
        }
        html(res, index.append("</ul>").toString());
        return true;
    }

    private boolean forms(String path, Map<String, String[]> q, HttpServletResponse res) throws IOException {
        if (path.endsWith("/forms.html")) {
            JsonArray forms = new JsonArray();
            for (String line : FORMS) {
                String[] f = line.split("\\|");
                JsonArray fields = new JsonArray();
                for (String field : f[2].split(",")) {
                    fields.add(o("label", field.split(":")[0], "type", field.split(":")[1]));
                }
                forms.add(o("id", f[0], "title", f[1], "fields", fields));
            }
            JsonObject params = new JsonObject();
            q.forEach((k, v) -> params.addProperty(k, v[0]));
            html(res, "<div id=list></div><form id=form onsubmit='return submitForm()'></form><script>\n"
                    + "var FORMS=" + forms + ", P=" + params + ", current=null;\n"
                    + "function uuid(){return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g,function(c){"
                    + "var r=Math.random()*16|0;return (c=='x'?r:(r&3|8)).toString(16);});}\n"
                    + "function show(i){current=FORMS[i];var h='<h2>'+current.title+'</h2>';current.fields.forEach("
                    + "function(f,j){var p=f.type=='location'||f.type=='file';h+='<label>'+f.label+'<br><input name=f'+j"
                    + "+' type='+(p||f.type=='textarea'?'text':f.type)+'>'+(p?'<a href=\"alrerel://attach/'+f.type+'?id=f'+j"
                    + "+'&type='+f.type+'\">Pick</a>':'')+'</label><br>';});document.getElementById('form').innerHTML=h+'<button>Send</button>';"
                    + "if(window.Alrerel)Alrerel.onHashChanged(current.title);}\n"
                    + "function setLocation(l){document.getElementsByName(l.id)[0].value=l.description;}\n"
                    + "function setFile(data,name,type,id){document.getElementsByName(id)[0].value=name;}\n"
                    + "function submitForm(){var a={};current.fields.forEach(function(f,j){"
                    + "a[f.label]=document.getElementsByName('f'+j)[0].value;});"
                    + "var body={header:{access_token:P.access_token,device_uuid:P['device-id']},message:{uuid:uuid(),"
                    + "content:current.title,content_type:'form_response',created_at:Date.now()/1000,conversation:{uuid:P.formid||null},"
                    + "attachments:{form_response:{form_id:current.id,form_title:current.title,answers:a}}}};"
                    + "if(P.receiver_id)body.target={layer_id:P.receiver_id};"
                    + "if(window.Alrerel)Alrerel.bufferedSubmit(JSON.stringify(body),true,true);return false;}\n"
                    + "document.getElementById('list').innerHTML=FORMS.map(function(f,i){"
                    + "return '<p><a href=\"#'+f.id+'\" onclick=\"show('+i+')\">'+f.title+'</a></p>';}).join('');\n"
                    + "</script>");
            return true;
        }
        if (path.matches("/s/form/responses/[^/]+\\.html")) {
            String uuid = path.replaceAll(".*/([^/]+)\\.html", "$1");
            JsonObject r;
            synchronized (mBackend) {
                r = mBackend.mFormResponses.get(uuid);
                r = r == null ? null : r.deepCopy();
            }
            if (r == null || mBackend.userByToken(p(q, "access_token")) == null) {
                return false;
            }
            StringBuilder rows = new StringBuilder();
            JsonObject answers = Backend.obj(Backend.obj(r, "answers"), "answers");
            if (answers != null) {
                answers.entrySet().forEach(e -> rows.append("<tr><th>").append(esc(e.getKey())).append("</th><td>")
                        .append(esc(e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()))
                        .append("</td></tr>"));
            }
            html(res, "<h2>" + esc(Backend.s(Backend.obj(r, "response"), "form_title")) + "</h2><p>by "
                    + esc(Backend.s(r, "by")) + "</p><table>" + rows + "</table>");
            return true;
        }
        return false;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static void html(HttpServletResponse res, String body) throws IOException {
        send(res, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name=viewport "
                + "content='width=device-width'></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpServletResponse res, String type, byte[] body) throws IOException {
        Backend.send(res, 200, type, body);
    }

    /** A picture drawn from its name: a colour and a disc, so each URL gets its own image. */
    static byte[] image(String seed, int w, int h, String fmt) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = seed.hashCode();
        g.setColor(new Color(hash & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(~hash & 0xffffff));
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, fmt, out);
        return out.toByteArray();
    }

    /** A street grid around the centre with a marker on it, at the requested size. */
    private static byte[] staticMap(String center, String size) throws IOException {
        int w = 400, h = 300;
        if (size != null && size.matches("\\d+x\\d+")) {
            w = Math.min(640, Integer.parseInt(size.split("x")[0]));
            h = Math.min(640, Integer.parseInt(size.split("x")[1]));
        }
        double[] c = center == null ? new double[]{0, 0} : latLng(center);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xe8e4dc));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int offX = (int) Math.abs(c[1] * 10000) % 40, offY = (int) Math.abs(c[0] * 10000) % 40;
        for (int x = -offX; x < w; x += 40) {
            g.fillRect(x, 0, 6, h);
        }
        for (int y = -offY; y < h; y += 40) {
            g.fillRect(0, y, w, 6);
        }
        g.setColor(new Color(0xd93025));
        g.fillOval(w / 2 - 8, h / 2 - 20, 16, 16);
        g.fillPolygon(new int[]{w / 2 - 7, w / 2 + 7, w / 2}, new int[]{h / 2 - 9, h / 2 - 9, h / 2 + 2}, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
