package com.misarel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's API server, which can't be had here. A small working server on 127.0.0.1
 * that answers the /1.0 calls of com.misarel.android.http.Fetcher from an in-memory store seeded
 * from seed.json (books, chapters, tags, settings) and filled by what it is sent (users,
 * favourites, likes, rates). It also serves plain placeholder pictures under /pics, the home
 * banner page under /banner/ and the update file under /download.
 *
 * By itself: ApiServer [port]. In-process: new ApiServer().start(0).
 */
public class ApiServer {

    static final int HOME_SIZE = 6;
    static final int LIST_SIZE = 30;
    static final int PAGE_SIZE = 6;

    static class Book {
        String gid, title, author, summary, status, dtUpdated, tags;
        int views, likes, pages;
        long updated;
        double seedRate;
        final List<Chapter> chapters = new ArrayList<>();
        final Map<String, Double> rates = new HashMap<>();
        final List<String> likedBy = new ArrayList<>();
    }

    static class Chapter {
        String gid, title, dtRelease;
    }

    static class User {
        String gid, name, email, pass;
        long lastPoll;
        boolean subscribed;
    }

    static class Favorite {
        String gid, gidUser, gidBook;
    }

    interface Route {
        Object answer(Matcher path, JSONObject body) throws JSONException;
    }

    /** Each request served, as "METHOD /path", oldest first. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());

    /** The seed's settings: version code, name, message and force flag, ad rates, download text. */
    public final JSONObject settings;

    private final Map<String, Book> books = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Favorite> favorites = new LinkedHashMap<>();
    private final JSONArray tags;
    private final Map<Pattern, Route> routes = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    /** Orders updates and polls exactly, where dates of one second would tie. */
    private long clock = 0;
    private HttpServer http;
    private String url;

    public ApiServer() throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        settings = seed.getJSONObject("settings");
        tags = seed.getJSONArray("tags");

        JSONArray jBooks = seed.getJSONArray("books");
        for (int i = 0; i < jBooks.length(); i++) {
            JSONObject j = jBooks.getJSONObject(i);
            Book b = new Book();
            b.gid = j.getString("gid");
            b.title = j.getString("title");
            b.author = j.getString("author");
            b.summary = j.getString("summary");
            b.status = j.getString("status");
            b.dtUpdated = j.getString("dt_updated");
            b.tags = j.getString("tags");
            b.views = j.getInt("views");
            b.likes = j.getInt("likes");
            b.seedRate = j.getDouble("rates");
            b.pages = j.getInt("pages");
            // Chapter n of N was released a week before chapter n + 1; the last one on dt_updated.
            int count = j.getInt("chapters");
            for (int n = 1; n <= count; n++) {
                addChapter(b, "Chapter " + n, format(parse(b.dtUpdated) - (count - n) * 7L * 86400000L));
            }
            books.put(b.gid, b);
        }
        addRoutes();
    }

    /** Listens on 127.0.0.1 at the given port, or a free one for 0, and returns the base address. */
    public synchronized String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /** A new chapter of a book, released now: the book counts as updated. */
    public synchronized void releaseChapter(String gidBook, String title) {
        Book b = books.get(gidBook);
        b.dtUpdated = format(System.currentTimeMillis());
        b.updated = ++clock;
        addChapter(b, title, b.dtUpdated);
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer();
        String base = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in at " + base + "/1.0 (pictures " + base + "/pics)");
    }

    // Routes

    private void route(String regex, Route route) {
        routes.put(Pattern.compile(regex), route);
    }

    private void addRoutes() {
        route("GET /1.0/books/top-latest-home", (p, b) -> list(byLatest(), HOME_SIZE));
        route("GET /1.0/books/latest/page/(\\d+)", (p, b) -> paged(byLatest(), Integer.parseInt(p.group(1))));
        route("GET /1.0/books/top-viewed(-home)?", (p, b) -> list(sorted(Comparator.comparingInt(x -> -x.views)), size(p)));
        route("GET /1.0/books/top-liked(-home)?", (p, b) -> list(sorted(Comparator.comparingInt(x -> -x.likes)), size(p)));
        route("GET /1.0/books/top-rated(-home)?", (p, b) -> list(sorted(Comparator.comparingDouble(x -> -rating(x))), size(p)));
        route("GET /1.0/books/tag/([^/]+)/page/(\\d+)", (p, b) -> paged(withTags(Collections.singletonList(p.group(1))), Integer.parseInt(p.group(2))));
        route("POST /1.0/books/tags", (p, b) -> {
            List<String> wanted = new ArrayList<>();
            JSONArray chosen = b.getJSONArray("tags");
            for (int i = 0; i < chosen.length(); i++) wanted.add(chosen.getString(i));
            return paged(withTags(wanted), b.getInt("page"));
        });
        route("POST /1.0/books/search/(title|author)", (p, b) -> {
            Pattern like = likePattern(b.getString("q"));
            List<Book> found = new ArrayList<>();
            for (Book book : byLatest()) {
                if (like.matcher(p.group(1).equals("title") ? book.title : book.author).matches()) found.add(book);
            }
            return list(found, LIST_SIZE);
        });
        route("GET /1.0/books/random", (p, b) -> new JSONObject().put("gid", new ArrayList<>(books.keySet()).get(random.nextInt(books.size()))));
        route("GET /1.0/book/([^/]+)(?:/user/([^/]+))?", (p, b) -> bookDetails(p.group(1), p.group(2)));
        route("GET /1.0/book/([^/]+)/chapter/([^/]+)/pages", (p, b) -> {
            JSONArray pages = new JSONArray();
            Book book = books.get(p.group(1));
            for (int n = 1; book != null && chapter(book, p.group(2)) != null && n <= book.pages; n++) {
                pages.put(new JSONObject().put("url", "/pages/" + book.gid + "/" + p.group(2) + "/" + n + ".png"));
            }
            return pages;
        });
        route("GET /1.0/stats", (p, b) -> new JSONObject().put("books", books.size()).put("users", users.size()));
        route("GET /1.0/tags", (p, b) -> tags);
        route("GET /1.0/app-setup", (p, b) -> new JSONObject().put("host_pics", url + "/pics")
                .put("code", settings.getInt("code")).put("name", settings.getString("name"))
                .put("msg", settings.getString("msg")).put("force_update", settings.getInt("force_update")));
        route("GET /1.0/adsetup", (p, b) -> new JSONObject().put("interstitial", settings.getInt("interstitial"))
                .put("booksRate", settings.getInt("booksRate")));

        route("POST /1.0/user/signup", (p, b) -> {
            if (userByEmail(b.getString("email")) != null) return new JSONObject().put("gid", "-1");
            User u = new User();
            u.gid = newId();
            u.name = b.getString("name");
            u.email = b.getString("email");
            u.pass = b.getString("pass");
            u.subscribed = "1".equals(b.getString("subscribed"));
            u.lastPoll = ++clock;
            users.put(u.gid, u);
            return new JSONObject().put("gid", u.gid);
        });
        route("POST /1.0/user/login", (p, b) -> {
            User u = userByEmail(b.getString("email"));
            if (u == null || !u.pass.equals(b.getString("pass"))) return new JSONObject().put("gid", "0");
            return new JSONObject().put("gid", u.gid).put("name", u.name);
        });
        route("GET /1.0/user/login/refresh/([^/]+)", (p, b) -> users.containsKey(p.group(1)) ? "ok" : "unknown");
        route("GET /1.0/user/remove/([^/]+)", (p, b) -> {
            if (users.remove(p.group(1)) == null) return new JSONObject().put("gid", "0");
            favorites.values().removeIf(f -> f.gidUser.equals(p.group(1)));
            return new JSONObject().put("gid", p.group(1));
        });
        route("GET /1.0/user/([^/]+)", (p, b) -> {
            User u = users.get(p.group(1));
            if (u == null) return new JSONObject().put("gid", "0");
            return new JSONObject().put("gid", u.gid).put("name", u.name).put("pass", u.pass)
                    .put("email", u.email).put("subscribed", u.subscribed ? 1 : 0);
        });
        route("POST /1.0/user/update", (p, b) -> {
            User u = users.get(b.getString("gid"));
            User owner = userByEmail(b.getString("email"));
            if (u == null || (owner != null && owner != u)) return new JSONObject().put("gid", "-1");
            u.name = b.getString("name");
            u.email = b.getString("email");
            u.pass = b.getString("pass");
            u.subscribed = "1".equals(b.getString("subscribed"));
            return new JSONObject().put("gid", u.gid);
        });
        route("POST /1.0/user/forgot", (p, b) -> {
            User u = userByEmail(b.getString("email"));
            return new JSONObject().put("gid", u == null ? "0" : u.gid);
        });

        route("POST /1.0/favorite/save", (p, b) -> {
            String gidUser = b.getString("gid_user"), gidBook = b.getString("gid_book");
            if (!users.containsKey(gidUser) || !books.containsKey(gidBook)) return new JSONObject().put("gid", "0");
            Favorite f = favorite(gidUser, gidBook);
            if (f == null) {
                f = new Favorite();
                f.gid = newId();
                f.gidUser = gidUser;
                f.gidBook = gidBook;
                favorites.put(f.gid, f);
            }
            return new JSONObject().put("gid", f.gid);
        });
        route("GET /1.0/favorite/remove/([^/]+)", (p, b) ->
                new JSONObject().put("gid", favorites.remove(p.group(1)) == null ? "0" : p.group(1)));
        route("GET /1.0/favorites/([^/]+)(/home)?", (p, b) -> {
            List<Book> list = new ArrayList<>();
            for (Favorite f : favorites.values()) {
                if (f.gidUser.equals(p.group(1))) list.add(0, books.get(f.gidBook));
            }
            return list(list, p.group(2) == null ? LIST_SIZE : HOME_SIZE);
        });
        route("GET /1.0/notifications/([^/]+)", (p, b) -> {
            User u = users.get(p.group(1));
            if (u == null) return error(404, "Unknown user");
            List<String> updated = new ArrayList<>();
            for (Favorite f : favorites.values()) {
                Book book = books.get(f.gidBook);
                if (f.gidUser.equals(u.gid) && book.updated > u.lastPoll) updated.add(book.title);
            }
            u.lastPoll = ++clock;
            return new JSONObject().put("notify", updated.isEmpty() ? 0 : 1)
                    .put("msg", updated.isEmpty() ? "" : "New chapters: " + String.join(", ", updated));
        });

        route("GET /1.0/like/(add|rem)/([^/]+)/user/([^/]+)", (p, b) -> {
            Book book = books.get(p.group(2));
            if (book == null || !users.containsKey(p.group(3))) return error(404, "Unknown book or user");
            boolean add = p.group(1).equals("add");
            if (add != book.likedBy.contains(p.group(3))) {
                if (add) book.likedBy.add(p.group(3));
                else book.likedBy.remove(p.group(3));
                book.likes += add ? 1 : -1;
            }
            return new JSONObject().put("id", book.gid);
        });
        route("POST /1.0/rate", (p, b) -> {
            Book book = books.get(b.getString("gid_book"));
            if (book == null || !users.containsKey(b.getString("gid_user"))) return error(404, "Unknown book or user");
            book.rates.put(b.getString("gid_user"), Double.parseDouble(b.getString("rate")));
            return new JSONObject().put("id", book.gid);
        });
    }

    // Store

    private List<Book> sorted(Comparator<Book> order) {
        List<Book> list = new ArrayList<>(books.values());
        list.sort(order);
        return list;
    }

    private List<Book> byLatest() {
        return sorted((x, y) -> y.dtUpdated.compareTo(x.dtUpdated));
    }

    private List<Book> withTags(List<String> wanted) {
        List<Book> list = new ArrayList<>();
        for (Book b : byLatest()) {
            if (Arrays.asList(b.tags.split("\\|")).containsAll(wanted)) list.add(b);
        }
        return list;
    }

    private static int size(Matcher p) {
        return p.group(1) == null ? LIST_SIZE : HOME_SIZE;
    }

    private static double rating(Book b) {
        if (b.rates.isEmpty()) return b.seedRate;
        double sum = 0;
        for (double r : b.rates.values()) sum += r;
        return sum / b.rates.size();
    }

    /** SQL LIKE: % is any run of characters, _ one character; case is ignored. */
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (String part : like.split("(?=[%_])|(?<=[%_])")) {
            regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private Favorite favorite(String gidUser, String gidBook) {
        for (Favorite f : favorites.values()) {
            if (f.gidUser.equals(gidUser) && f.gidBook.equals(gidBook)) return f;
        }
        return null;
    }

    private static Chapter chapter(Book b, String gid) {
        for (Chapter c : b.chapters) {
            if (c.gid.equals(gid)) return c;
        }
        return null;
    }

    private void addChapter(Book b, String title, String dtRelease) {
        Chapter c = new Chapter();
        c.gid = b.gid + "-" + (b.chapters.size() + 1);
        c.title = title;
        c.dtRelease = dtRelease;
        // Newest first, as the app lists them.
        b.chapters.add(0, c);
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    // JSON

    private static JSONObject summary(Book b) throws JSONException {
        Chapter last = b.chapters.get(0);
        return new JSONObject().put("gid", b.gid).put("title", b.title).put("cover", "/covers/" + b.gid + ".png")
                .put("last_chapter_title", last.title).put("last_chapter_gid", last.gid)
                .put("rates", String.format(Locale.US, "%.1f", rating(b))).put("dt_updated", b.dtUpdated);
    }

    private static JSONArray list(List<Book> list, int max) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size() && i < max; i++) a.put(summary(list.get(i)));
        return a;
    }

    private static JSONObject paged(List<Book> list, int page) throws JSONException {
        int from = (page - 1) * PAGE_SIZE;
        List<Book> slice = from < 0 || from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
        return new JSONObject().put("books", list(slice, PAGE_SIZE)).put("pages", (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private Object bookDetails(String gid, String gidUser) throws JSONException {
        Book b = books.get(gid);
        if (b == null) return error(404, "Book not found");
        b.views++;
        Favorite f = gidUser == null ? null : favorite(gidUser, gid);
        Double rated = gidUser == null ? null : b.rates.get(gidUser);
        JSONArray chapters = new JSONArray();
        for (Chapter c : b.chapters) {
            chapters.put(new JSONObject().put("gid", c.gid).put("title", c.title).put("dt_release", c.dtRelease));
        }
        return summary(b).put("summary", b.summary).put("slug", slug(b.title)).put("author", b.author)
                .put("author_slug", slug(b.author)).put("views", b.views).put("status", b.status)
                .put("favorite_gid", f == null ? "" : f.gid).put("liked", b.likedBy.contains(gidUser) ? 1 : 0)
                .put("likes", b.likes).put("rated", String.valueOf(rated == null ? 0 : rated))
                .put("tags", b.tags).put("chapters", chapters);
    }

    private static String slug(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorMsg", msg);
    }

    /** The app's date format: "yyyy-MM-dd HH:mm:ss" in GMT. */
    private static SimpleDateFormat gmtFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String format(long millis) {
        return gmtFormat().format(new Date(millis));
    }

    private static long parse(String dt) {
        try {
            return gmtFormat().parse(dt).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(dt, e);
        }
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        served.add(ex.getRequestMethod() + " " + path);
        try {
            if (path.startsWith("/pics/")) {
                send(ex, 200, "image/png", picture(path));
            } else if (path.startsWith("/banner/")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>MisaRel</title></head><body>"
                        + "<h3>MisaRel " + settings.getString("name") + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download")) {
                send(ex, 200, "application/vnd.android.package-archive", settings.getString("download").getBytes(StandardCharsets.UTF_8));
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object answer = answer(ex.getRequestMethod() + " " + path, body.isEmpty() ? null : new JSONObject(body));
                if (answer == null) send(ex, 404, "application/json", error(404, "Not found").toString().getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Object answer(String request, JSONObject body) throws JSONException {
        for (Map.Entry<Pattern, Route> r : routes.entrySet()) {
            Matcher m = r.getKey().matcher(request);
            if (m.matches()) return r.getValue().answer(m, body);
        }
        return null;
    }

    /** A plain picture: one solid colour a path, a cover upright and a page taller. */
    private static byte[] picture(String path) throws IOException {
        boolean cover = path.contains("/covers/");
        BufferedImage img = new BufferedImage(cover ? 130 : 120, cover ? 200 : 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(path.hashCode(), 360) / 360f, 0.45f, 0.85f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
