/*
 * Wraps the app's web service calls as static methods. Each one builds a Volley request, sends it
 * through one shared queue and parses the JSON reply into a model such as Books, BookDetails, User
 * or Stats. Most methods report through a Responses callback: parse errors and network errors both
 * end in onFail, and a good reply ends in onSuccess. init must run once before any request,
 * because sendRequest uses the queue and retry policy that init creates. Book lists share
 * bookFromJson and two helpers, one for bare arrays and one for paged objects. getAdSetup writes
 * Globals.adSetup instead of calling back, and loginRefresh ignores its reply.
 */
package com.misarel.android.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.misarel.android.common.Globals;
import com.misarel.android.models.AdSetup;
import com.misarel.android.models.AppNotification;
import com.misarel.android.models.AppSetup;
import com.misarel.android.models.Book;
import com.misarel.android.models.BookDetails;
import com.misarel.android.models.Books;
import com.misarel.android.models.Chapter;
import com.misarel.android.models.Pages;
import com.misarel.android.models.Stats;
import com.misarel.android.models.Tag;
import com.misarel.android.models.Tags;
import com.misarel.android.models.TextValue;
import com.misarel.android.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor blocks instances, so all state lives in the two
 * static fields below.
 */
public class Fetcher {

    /**
     * Picks the path searchBooks posts to: title goes to /books/search/title and author goes to
     * /books/search/author.
     */
    public enum SearchBooksBy {title, author}

    /**
     * Shared Volley queue, created once by init and used by every request through sendRequest. It
     * is null until init runs, so a request sent before that throws a NullPointerException inside
     * sendRequest.
     */
    private static RequestQueue _rqQueue;
    /**
     * One policy object, built in init, that sendRequest attaches to every request.
     */
    private static DefaultRetryPolicy _retryPolicy;

    private Fetcher() {}

    /**
     * Builds the queue on the application context, so it does not keep the passed Context (an
     * Activity, for example) alive. The null check makes repeated calls harmless: only the first
     * call creates the queue and the policy.
     */
    public static void init(Context ctx) {
        if (_rqQueue == null) {
            _rqQueue = Volley.newRequestQueue(ctx.getApplicationContext());
            // DefaultRetryPolicy takes the initial timeout in ms, the retry count and a backoff
            // multiplier. Volley adds timeout × multiplier after each retry, so with 1.0 the four
            // attempts wait about 2500, 5000, 10000 and 20000 ms.
            _retryPolicy =
                new DefaultRetryPolicy(2500,
                    3,
                    1.0F);
        }
    }

    /**
     * Last step of every request. Turning off Volley's cache makes each call go to the network.
     * The shared retry policy is attached before the request is queued, then Volley runs it on its
     * own threads and delivers the listener callbacks on the main thread.
     */
    private static void sendRequest(Request rq) {
        rq.setShouldCache(false);
        rq.setRetryPolicy(_retryPolicy);
        _rqQueue.add(rq);
    }

    /**
     * Shortcut for paths that need no query string.
     */
    private static String toUrl(String url) {
        return toUrl(url, null);
    }

    /**
     * Prefixes the path with Globals.urlWS. When params is not null it appends "?" plus
     * params.getEncodedParams(); with null, "/stats" simply becomes Globals.urlWS followed by
     * "/stats". The result is logged before it is returned, so a caller that appends more to it,
     * as getBook does, logs only the part built here.
     */
    private static String toUrl(String url, RequestParams params) {
        String s = String.format("%s%s", Globals.urlWS, url);

        if (params != null) {
            s = String.format("%s?%s", s, params.getEncodedParams());
        }

        Globals.log(s);
        return s;
    }

    /**
     * Header map returned by each POST method's getHeaders override, declaring a UTF-8 JSON body.
     * A new map is built on every call, so requests never share one.
     */
    private static Map<String, String> headerForPost() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    /**
     * Home-screen list: the reply is a bare JSON array, so Books.pages is not set.
     */
    public static void getTopLatestBooksHome(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-latest-home", onBooks);
    }

    /**
     * Paged list: page 3 requests "/books/latest/page/3", and the reply's page count ends up in
     * Books.pages.
     */
    public static void getLatestBooks(int page, final Responses.OnBooks onBooks) {
        getBooksWithPages(String.format("/books/latest/page/%s", page), onBooks);
    }

    /**
     * The top-viewed, top-liked and top-rated methods, with their -home variants, differ only in
     * path. All of them go through getBooksWithoutPages, so none of them set Books.pages.
     */
    public static void getTopViewedBooks(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-viewed", onBooks);
    }

    public static void getTopViewedBooksHome(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-viewed-home", onBooks);
    }

    public static void getTopLikedBooks(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-liked", onBooks);
    }

    public static void getTopLikedBooksHome(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-liked-home", onBooks);
    }

    public static void getTopRatedBooks(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-rated", onBooks);
    }

    public static void getTopRatedBooksHome(final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/books/top-rated-home", onBooks);
    }

    /**
     * The tag is placed into the path as given, without URL encoding. For example, tag
     * "slice-of-life" with page 2 gives "/books/tag/slice-of-life/page/2".
     */
    public static void getBooksByTag(String tag, int page, final Responses.OnBooks onBooks) {
        getBooksWithPages("/books/tag/" + tag + "/page/" + String.valueOf(page), onBooks);
    }

    /**
     * Maps one book object from any list endpoint into a Book. Every key is required, so a missing
     * one throws JSONException and the calling listener reports failure for the whole list.
     * dt_updated is passed through Globals.dateRelative before it is stored.
     */
    private static Book bookFromJson(JSONObject json) throws JSONException {
        final Book book = new Book();
        book.gid = json.getString("gid");
        book.cover = json.getString("cover");
        book.title = json.getString("title");
        book.lastChapter = json.getString("last_chapter_title");
        book.lastChapterGid = json.getString("last_chapter_gid");
        // rates arrives as text and is parsed, so "4.5" becomes 4.5f. Non-numeric text raises
        // NumberFormatException rather than JSONException.
        book.rates = Float.parseFloat(json.getString("rates"));
        book.dtUpdated = Globals.dateRelative(json.getString("dt_updated"));
        return book;
    }

    /**
     * For endpoints that reply with a bare JSON array of books. Elements are converted in order,
     * and the first bad element stops the loop and calls onFail instead of onSuccess, so callers
     * never get a partial list. An empty array gives onSuccess with an empty Books.
     */
    private static void getBooksWithoutPages(String url, final Responses.OnBooks onBooks) {

        final JsonArrayRequest rq =
            new JsonArrayRequest(
                Request.Method.GET, toUrl(url),
                new Response.Listener<JSONArray>() {
                    // Volley has already parsed the text into a JSONArray. Malformed JSON goes to
                    // the error listener as a parse error, so only missing keys or wrong types
                    // reach the catch below.
                    @Override
                    public void onResponse(JSONArray response) {
                        Books items = new Books();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jBook = response.getJSONObject(i);
                                items.add(bookFromJson(jBook));
                            }

                            onBooks.onSuccess(items);
                        }
                        catch (JSONException ex) {
                            // The code given to onFail is the exception object's hashCode, not a
                            // server code, so it differs from one failure to the next. The message
                            // is the parser's own.
                            onBooks.onFail(ex.hashCode(), ex.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts reach this listener only after all the retry policy's attempts
                        // are used up.
                        onBooks.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * For endpoints that wrap the list in an object with "books" and a "pages" count. For example,
     * {"books":[...],"pages":5} gives a Books of the parsed entries with pages = 5.
     */
    private static void getBooksWithPages(String url, final Responses.OnBooks onBooks) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl(url),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Books items = new Books();

                        try {
                            JSONArray jBooks = response.getJSONArray("books");

                            for (int i = 0; i < jBooks.length(); i++) {
                                JSONObject jBook = jBooks.getJSONObject(i);
                                items.add(bookFromJson(jBook));
                            }

                            // pages is read only after the whole list is parsed, so a missing
                            // "pages" still fails the call even if every book parsed.
                            items.pages = response.getInt("pages");
                            onBooks.onSuccess(items);
                        }
                        catch (JSONException ex) {
                            onBooks.onFail(ex.hashCode(), ex.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onBooks.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * POST form of the paged list. The body is {"page":n,"tags":[...]}, with tags kept in list
     * order. The reply has the same {"books","pages"} shape that getBooksWithPages reads.
     */
    public static void getBooksByTags(ArrayList<String> tags, int page, final Responses.OnBooks onBooks) {
        JSONObject params = new JSONObject();

        try {
            params.put("page", page);
            params.put("tags", new JSONArray(tags));

        }
        catch (JSONException e) {
            // If the body cannot be built, onFail gets code -1 and the return stops the request
            // from going out with a partial body.
            e.printStackTrace();
            onBooks.onFail(-1, "We can't load the books due some code issue. Contact us.");
            return;
        }

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/books/tags"),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Books items = new Books();

                        try {
                            JSONArray jBooks = response.getJSONArray("books");

                            for (int i = 0; i < jBooks.length(); i++) {
                                JSONObject jBook = jBooks.getJSONObject(i);
                                items.add(bookFromJson(jBook));
                            }

                            items.pages = response.getInt("pages");
                            onBooks.onSuccess(items);
                        }
                        catch (JSONException ex) {
                            onBooks.onFail(ex.hashCode(), ex.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onBooks.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                // The anonymous subclass is how this Volley request supplies headers; here it adds
                // the JSON Content-Type from headerForPost.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * Fetches one book's full details. gidUser must not be null because isEmpty is called on it.
     * An empty string asks without a user segment, while a non-empty one appends "/user/<gid>".
     */
    public static void getBook(String gidBook, String gidUser, final Responses.OnBookDetails onBookDetails) {

        String url = toUrl("/book/" + gidBook);

        if (!gidUser.isEmpty()) {
            // The segment is appended after toUrl has logged the URL, so the log shows the address
            // without it.
            url += "/user/" + gidUser;
        }

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        BookDetails book = new BookDetails();

                        try {
                            // The server can answer with an object holding errorCode and errorMsg
                            // instead of a book. That code and message go straight to onFail, and
                            // nothing is parsed.
                            if (response.has("errorCode")) {
                                onBookDetails.onFail(response.getInt("errorCode"), response.getString("errorMsg"));
                            }
                            else {
                                book.cover = response.getString("cover");
                                book.summary = response.getString("summary");
                                book.gid = response.getString("gid");
                                book.slug = response.getString("slug");
                                book.title = response.getString("title");
                                book.author = response.getString("author");
                                book.authorSlug = response.getString("author_slug");
                                book.views = response.getInt("views");
                                book.status = response.getString("status");
                                book.favoriteGid = response.getString("favorite_gid");
                                // favorited is derived, not sent: any non-empty favorite_gid makes
                                // it true.
                                book.favorited = !book.favoriteGid.equals("");
                                // liked arrives as an int, and only 1 counts as true.
                                book.liked = response.getInt("liked") == 1;
                                book.likes = response.getInt("likes");
                                book.rates = Float.parseFloat(response.getString("rates"));
                                // rated is also numeric text, parsed the same way as rates.
                                book.rated = Float.parseFloat(response.getString("rated"));
                                book.dtUpdated = Globals.dateRelative(response.getString("dt_updated"));

                                String tags = response.getString("tags");

                                // Tags come as one '|'-separated string, and the pipe is escaped
                                // because split takes a regex. For example,
                                // "action||slice-of-life" gives the values "action" and
                                // "slice-of-life" with texts "action" and "slice of life". The
                                // empty middle piece, or the single piece from a blank string, is
                                // skipped.
                                for (String tag : tags.split("\\|")) {
                                    if (tag.isEmpty()) continue;
                                    TextValue item = new TextValue();
                                    item.text = tag.replace("-", " ");
                                    item.value = tag;
                                    book.tags.add(item);
                                }

                                // A fresh list is filled in the reply's array order, and every
                                // chapter needs dt_release, gid and title.
                                book.chapters = new ArrayList<>();

                                JSONArray jaChapters = response.getJSONArray("chapters");

                                for (int i = 0; i < jaChapters.length(); i++) {
                                    JSONObject joChapter = jaChapters.getJSONObject(i);
                                    Chapter chapter = new Chapter();

                                    chapter.dt = Globals.dateRelative(joChapter.getString("dt_release"));
                                    chapter.gid = joChapter.getString("gid");
                                    chapter.title = joChapter.getString("title");

                                    book.chapters.add(chapter);
                                }

                                onBookDetails.onSuccess(book);
                            }

                        }
                        catch (JSONException ex) {
                            // On a parse failure the whole response body is passed as the message,
                            // unlike the list helpers, which pass the exception's message.
                            onBookDetails.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onBookDetails.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Uses the same errorCode check as getBook, but only gid is filled. Every other BookDetails
     * field keeps the value a new BookDetails starts with.
     */
    public static void getRandomBook(final Responses.OnBookDetails onBookDetails) {
        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/books/random"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        BookDetails book = new BookDetails();

                        try {
                            if (response.has("errorCode")) {
                                onBookDetails.onFail(response.getInt("errorCode"), response.getString("errorMsg"));
                            }
                            else {
                                book.gid = response.getString("gid");

                                onBookDetails.onSuccess(book);
                            }

                        }
                        catch (JSONException ex) {
                            onBookDetails.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onBookDetails.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * The reply is an array of objects, each with a "url". Pages receives the URLs in reply order,
     * and one entry without "url" fails the whole chapter.
     */
    public static void getPages(String gidBook, String gidChapter, final Responses.OnPages onPages) {

        final JsonArrayRequest rq =
            new JsonArrayRequest(
                Request.Method.GET, toUrl("/book/" + gidBook + "/chapter/" + gidChapter + "/pages"),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Pages pages = new Pages();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jPage = response.getJSONObject(i);

                                pages.add(jPage.getString("url"));
                            }

                            onPages.onSuccess(pages);
                        }
                        catch (JSONException ex) {
                            onPages.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onPages.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Reads two required integer counters, books and users. If either is missing, onFail gets the
     * raw body.
     */
    public static void getStats(final Responses.OnStats onStats) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/stats"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Stats stats = new Stats();

                        try {
                            stats.books = response.getInt("books");
                            stats.users = response.getInt("users");

                            onStats.onSuccess(stats);
                        }
                        catch (JSONException ex) {
                            onStats.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onStats.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Registers a new account, and subscribed is always sent as "1". A reply gid of "-1" means the
     * email is taken. Otherwise the gid is written into the caller's User, and that same object is
     * passed to onSuccess, so the caller's instance is changed.
     */
    public static void signUp(final User user, final Responses.OnUser onUser) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("name", user.nick);
        jsonParams.put("email", user.email);
        jsonParams.put("pass", user.pass);
        jsonParams.put("subscribed", "1");

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/user/signup"),
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String gid = response.getString("gid");

                            if (gid.equals("-1")) {
                                onUser.onFail(-1, "This email is already in use. Use another one.");
                            }
                            else {
                                user.gid = gid;
                                onUser.onSuccess(user);
                            }
                        }
                        catch (JSONException ex) {
                            onUser.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onUser.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * A reply gid of "0" means the credentials did not match. On success, gid and name are copied
     * onto the passed User, and its email and pass stay as given.
     */
    public static void login(final User user, final Responses.OnUser onUser) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("email", user.email);
        jsonParams.put("pass", user.pass);

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/user/login"),
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String gid = response.getString("gid");

                            if (gid.equals("0")) {
                                onUser.onFail(-1, "Incorrect user or password");
                            }
                            else {
                                user.gid = gid;
                                user.nick = response.getString("name");
                                onUser.onSuccess(user);
                            }
                        }
                        catch (JSONException ex) {
                            onUser.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onUser.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * Fire-and-forget call with the user gid in the path. StringRequest leaves the body unparsed,
     * and both listeners ignore the outcome, so callers learn nothing about success or failure.
     */
    public static void loginRefresh(String gidUser) {
        StringRequest rq =
            new StringRequest(
                Request.Method.GET, toUrl("/user/login/refresh/" + gidUser),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //nothing to do
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //nothing to do
                    }
                });

        sendRequest(rq);
    }

    /**
     * Loads an account by gid into a new User. A reply gid of "0" reports the user as removed or
     * banned, and a subscribed value of 1 becomes true.
     */
    public static void getUserDetails(String gid, final Responses.OnUser onUser) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/user/" + gid),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        User user = new User();

                        try {
                            if (response.getString("gid").equals("0")) {
                                user.gid = "0";
                                onUser.onFail(-1, "This user is removed or banned");
                            }
                            else {
                                user.gid = response.getString("gid");
                                user.nick = response.getString("name");
                                user.pass = response.getString("pass");
                                user.email = response.getString("email");
                                user.subscribed = response.getInt("subscribed") == 1;

                                onUser.onSuccess(user);
                            }
                        }
                        catch (JSONException ex) {
                            onUser.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onUser.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Sends every editable field with the gid, and the subscribed flag becomes "1" or "0". A reply
     * gid of "-1" means the email is already used. On success the same User that was sent is
     * handed back; nothing from the reply is copied into it.
     */
    public static void userUpdate(final User user, final Responses.OnUser responseUser) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("gid", user.gid);
        jsonParams.put("name", user.nick);
        jsonParams.put("email", user.email);
        jsonParams.put("pass", user.pass);
        jsonParams.put("subscribed", user.subscribed ? "1" : "0");

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/user/update"),
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("gid").equals("-1")) {
                                responseUser.onFail(-1, "This email is already in use. Use another one.");
                            }
                            else {
                                responseUser.onSuccess(user);
                            }
                        }
                        catch (JSONException ex) {
                            responseUser.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        responseUser.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * Removal is a GET with the gid in the path. A reply gid of "0" fails with the literal message
     * "gid == 0", and any other gid is passed to onSuccess.
     */
    public static void userRemove(String gid, final Responses.OnString onString) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/user/remove/" + gid),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String gidRemoved = response.getString("gid");

                            if (gidRemoved.equals("0")) {
                                onString.onFail(-1, "gid == 0");
                            }
                            else {
                                onString.onSuccess(gidRemoved);
                            }

                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onString.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Posts only the email. A reply gid of "0" means no account has it, and any other gid is
     * passed to onSuccess.
     */
    public static void forgotPassword(String email, final Responses.OnString onString) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("email", email);

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/user/forgot"),
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String gid = response.getString("gid");

                            if (gid.equals("0")) {
                                onString.onFail(-1, "No user found with this email");
                            }
                            else {
                                onString.onSuccess(gid);
                            }
                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onString.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * Posts the user and book gids. On success the returned gid identifies the new favorite, and
     * "0" means it was not saved.
     */
    public static void favoriteSave(String gidUser, String gidBook, final Responses.OnString onString) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("gid_user", gidUser);
        jsonParams.put("gid_book", gidBook);

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/favorite/save"),
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String gid = response.getString("gid");

                            if (gid.equals("0")) {
                                onString.onFail(-1, "We can't save this favorite. Try again or contact us.");
                            }
                            else {
                                onString.onSuccess(gid);
                            }
                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onString.onFail(error.hashCode(), error.getLocalizedMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * Removes by the favorite's own gid, not the book's, using a GET. A reply gid of "0" reports
     * failure.
     */
    public static void favoriteRemove(String gidFavorite, final Responses.OnString onString) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/favorite/remove/" + gidFavorite),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String gid = response.getString("gid");

                            if (gid.equals("0")) {
                                onString.onFail(-1, "We can't remove this favorite. Try again or contact us.");
                            }
                            else {
                                onString.onSuccess(gid);
                            }
                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onString.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Favorite lists reuse the bare-array helper with the user gid in the path; the /home variant
     * below uses its own endpoint.
     */
    public static void getFavorites(String gidUser, final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/favorites/" + gidUser, onBooks);
    }

    public static void getFavoritesHome(String gidUser, final Responses.OnBooks onBooks) {
        getBooksWithoutPages("/favorites/" + gidUser + "/home", onBooks);
    }

    /**
     * Checks for the errorCode shape first. Otherwise notify becomes true only for 1, and msg is
     * copied as is.
     */
    public static void getNotifications(String gidUser, final Responses.OnAppNotification onAppNotification) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/notifications/" + gidUser),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.has("errorCode")) {
                                onAppNotification.onFail(response.getInt("errorCode"), response.getString("errorMsg"));
                            }
                            else {
                                AppNotification appNotification = new AppNotification();

                                appNotification.notify = response.getInt("notify") == 1;
                                appNotification.message = response.getString("msg");

                                onAppNotification.onSuccess(appNotification);
                            }
                        }
                        catch (JSONException ex) {
                            onAppNotification.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onAppNotification.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * A GET with both gids in the path. Success is read from the key "id", not "gid", and an
     * errorCode reply goes to onFail as in getBook.
     */
    public static void likeAdd(String gidBook, String gidUser, final Responses.OnString onString) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/like/add/" + gidBook + "/user/" + gidUser),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("errorCode")) {
                                onString.onFail(response.getInt("errorCode"), response.getString("errorMsg"));
                            }
                            else {
                                String id = response.getString("id");
                                onString.onSuccess(id);
                            }
                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onString.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Same reply handling as likeAdd, on the "/like/rem/" path.
     */
    public static void likeRemove(String gidBook, String gidUser, final Responses.OnString onString) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/like/rem/" + gidBook + "/user/" + gidUser),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.has("errorCode")) {
                                onString.onFail(response.getInt("errorCode"), response.getString("errorMsg"));
                            }
                            else {
                                String gid = response.getString("id");

                                onString.onSuccess(gid);
                            }

                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onString.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * The float is turned into text before going into the string map, so 3.5f is sent as the JSON
     * string "3.5", not a number. The reply gives either "id" or the errorCode shape.
     */
    public static void rate(String gidBook, String gidUser, float rate, final Responses.OnString onString) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("gid_user", gidUser);
        jsonParams.put("gid_book", gidBook);
        jsonParams.put("rate", String.valueOf(rate));

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.POST, toUrl("/rate"),
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("errorCode")) {
                                onString.onFail(response.getInt("errorCode"), response.getString("errorMsg"));
                            }
                            else {
                                String gid = response.getString("id");
                                onString.onSuccess(gid);
                            }
                        }
                        catch (JSONException ex) {
                            onString.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onString.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * The full tag list as an array of {title, tag} objects, kept in reply order. One element
     * missing either key fails the whole list.
     */
    public static void getTags(final Responses.OnTags onTags) {

        final JsonArrayRequest rq =
            new JsonArrayRequest(
                Request.Method.GET, toUrl("/tags"),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Tags tags = new Tags();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jTag = response.getJSONObject(i);
                                Tag tag = new Tag();
                                tag.title = jTag.getString("title");
                                tag.tag = jTag.getString("tag");
                                tags.add(tag);
                            }

                            onTags.onSuccess(tags);
                        }
                        catch (JSONException ex) {
                            onTags.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onTags.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Sends the search text as "q" in a POST body, and the endpoint is chosen by `by`. A null `by`
     * throws NullPointerException at the switch. The reply is a bare array parsed with
     * bookFromJson, but parse failures pass the whole body as the message.
     */
    public static void searchBooks(String search, SearchBooksBy by, final Responses.OnBooks onBooks) {
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("q", search);
        }
        catch (JSONException e) {
            // If the body cannot be built, onFail gets code -1 and no request is sent.
            e.printStackTrace();
            onBooks.onFail(-1, "We can't search with this keywords");
            return;
        }

        // Both enum values are handled below, so this empty start value is always replaced before
        // use.
        String url = "";

        switch (by) {
            case title:
                url = "/books/search/title";
                break;

            case author:
                url = "/books/search/author";
                break;
        }

        // This JsonArrayRequest constructor sends a JSON object as the body and expects a JSON
        // array back.
        final JsonArrayRequest rq =
            new JsonArrayRequest(
                Request.Method.POST, toUrl(url), jsonParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Books books = new Books();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jBook = response.getJSONObject(i);
                                books.add(bookFromJson(jBook));
                            }

                            onBooks.onSuccess(books);
                        }
                        catch (JSONException ex) {
                            onBooks.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onBooks.onFail(error.hashCode(), error.getMessage());
                    }
                }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headerForPost();
                }
            };

        sendRequest(rq);
    }

    /**
     * Every key is required. force_update becomes true only for 1, and any missing key sends the
     * raw body to onFail.
     */
    public static void getAppSetup(final Responses.OnAppSetup onAppSetup) {

        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/app-setup"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AppSetup appSetup = new AppSetup();

                        try {
                            appSetup.hostPics = response.getString("host_pics");
                            appSetup.code = response.getInt("code");
                            appSetup.name = response.getString("name");
                            appSetup.msg = response.getString("msg");
                            appSetup.forceUpdate = response.getInt("force_update") == 1;

                            onAppSetup.onSuccess(appSetup);
                        }
                        catch (JSONException ex) {
                            onAppSetup.onFail(ex.hashCode(), response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        onAppSetup.onFail(error.hashCode(), error.getMessage());
                    }
                });

        sendRequest(rq);
    }

    /**
     * Takes no callback and stores its result in Globals.adSetup. Until the request finishes, that
     * field keeps whatever it held before.
     */
    public static void getAdSetup() {
        final JsonObjectRequest rq =
            new JsonObjectRequest(
                Request.Method.GET, toUrl("/adsetup"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AdSetup adSetup = new AdSetup();

                        try {
                            // Both ints must be present. Globals.adSetup is assigned only after
                            // both reads, so a half-filled AdSetup is never stored.
                            adSetup.interstitial = response.getInt("interstitial");
                            adSetup.booksRate = response.getInt("booksRate");
                            Globals.adSetup = adSetup;
                        }
                        catch (JSONException ex) {
                            // A parse failure stores a fresh AdSetup with its default values
                            // instead of leaving the old one.
                            Globals.adSetup = new AdSetup();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures also fall back to a default AdSetup, so every finished
                        // request, good or not, leaves an object in Globals.adSetup.
                        Globals.adSetup = new AdSetup();
                    }
                });

        sendRequest(rq);
    }
}
