// Stand-in for the app's own book server (which can't be had): see BookServer's class comment.
package bookserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The book server stand-in's data and endpoints (see BookServer for the address, the start and the
 * data files). Read-only data comes from the files; what POSTs change (accounts, sessions, comments,
 * recommends, collects, hits, error reports) lives in this object while the server runs.
 *
 * Endpoints (ApiUrls method: path, parameters: data). Books are bean.Book JSON; lists are paged by
 * "page" (from 1, PAGE_SIZE each) as {HasNext, Page, Total, BookList|List}.
 * getConfigUrl: /api/config: config.json. getShareConfigUrl: /api/share/config. getAppraiseUrl:
 * /api/appraise: {status, mktlist, applist} at the top. getNoticeUrl: /api/notice (code 0).
 * getUpdateUrl: /api/update: newAndroid[] with md5 and size of the served file. getNewsUrl: /api/news.
 * getHotBooksUrl: /api/book/hot: [{Id, Name, Author}] by hits. bookDetailUrl: /api/book/detail?id.
 * addHitUrl: /api/book/hit action=addhit&bookid. getReportErrorUrl: /api/book/error
 * action=error&bookid&chapterid: {result "1"|"0"}. getChapterListUrl: /api/book/chapters?id:
 * {list[] volumes {name, list[] {id, name, hasContent}}}. getChapterUrl: /api/book/chapter?bookid&chapterid
 * [&source]: {id, name, content, pid, nid}, the content as that source (an id or address from sources) serves
 * it. getSourcesUrl: /api/book/sources?id: [{id, name, url, lastChapter}].
 * getSearchUrl: /api/book/search?keyword (name or author). getReadEndUrl: /api/book/readend[?bookid]:
 * [{BookList}, {Books}]. classifyListUrl: /api/category/list[?gender]: bean.Classify with counts.
 * categoryBooksUrl / fullCategoryBooksUrl: /api/category/books|all?id (ids "rank_TYPE_GENDER" give a
 * rank board). getRankListUrl: /api/rank/list?gender: [{id, type, title, books (top 3)}].
 * getRankBooksUrl: /api/rank/books?gender&type (week, month, total, commend). getBookCityUrl:
 * /api/bookcity[?gender]: [{title, type, books}].
 * getBookListsUrl: /api/booklist/list?type (new, hot, collect, commend): bean.BookElement.
 * getBookListUrl: /api/booklist/detail?id. getRecommendUrl: /api/booklist/recommend
 * action=addcommend&listid | action=addbookcommend&bookId (needs a user: {result tickets left, 0 none
 * left, -1 not signed in}). getCollectUrl: /api/booklist/collect action=addcollect|removecollect&listid.
 * getCreateBookListUrl: /api/booklist/create title&description&books (ids, comma-separated): bean.BookElement.
 * getCommentListUrl: /api/comment/list?id: {topicId, comments[] bean.CommentItem} at the top.
 * getCommentPageUrl: /web/comments?id (a page that lists and posts comments). getUserUrl: /api/user
 * action=login|register|forwardpwd|logout|info|nickname (username or loginName, password, email,
 * nickname): {Status, Message, bean.User}. getWebSearchUrl: /web/txt/search?q (the TXT site).
 * A user is known by the JSESSIONID cookie that login sets, or by a username / userId / token parameter.
 */
class BookStore {

    static final int PAGE_SIZE = 5;
    static final Pattern CHAPTER = Pattern.compile("^\\s*第.{1,9}[章节回].*$");

    static class Chapter {
        String id, name, volume, text;
    }

    final File dir;
    final String base = BookServer.BASE;
    JsonObject config, share, appraise, notice, update, categoriesFile;
    JsonArray news, booklists, sources;
    final List<JsonObject> books = new ArrayList<>();
    final Map<String, JsonObject> bookById = new LinkedHashMap<>();
    final Map<String, List<Chapter>> chapters = new HashMap<>();
    final Map<String, String> bookText = new HashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, List<JsonObject>> comments = new HashMap<>();
    final Map<String, Set<String>> collectedBy = new HashMap<>();
    final List<JsonObject> errorReports = new ArrayList<>();
    int nextCommentId = 1;

    BookStore(File dir) {
        this.dir = dir;
        config = obj("config.json");
        share = obj("share.json");
        appraise = obj("appraise.json");
        notice = obj("notice.json");
        update = obj("update.json");
        categoriesFile = obj("categories.json");
        news = arr("news.json");
        booklists = arr("booklists.json");
        sources = arr("sources.json");
        for (JsonElement e : arr("books.json")) {
            JsonObject b = e.getAsJsonObject();
            books.add(b);
            bookById.put(s(b, "id"), b);
            loadText(s(b, "id"));
        }
        for (JsonElement e : arr("users.json")) {
            JsonObject u = e.getAsJsonObject();
            users.put(s(u, "username").toLowerCase(Locale.US), u);
        }
        JsonObject c = obj("comments.json");
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                o.addProperty("id", String.valueOf(nextCommentId++));
                list.add(o);
            }
            comments.put(e.getKey(), list);
        }
        for (JsonElement e : update.getAsJsonArray("newAndroid")) {
            JsonObject app = e.getAsJsonObject();
            byte[] file = WebPages.file(this, s(app, "file").replace(base, "/"));
            if (file != null) {
                app.addProperty("md5", md5(file));
                app.addProperty("size", file.length);
            }
        }
        byte[] tts = WebPages.file(this, s(share, "bdaivoice").replace(base, "/"));
        if (tts != null) share.addProperty("svasize", String.valueOf(tts.length));
    }

    // ---- loading ----

    private String read(String name) {
        try {
            String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
            return text.replace("{base}", base);
        } catch (IOException e) {
            throw new IllegalStateException("book server data file missing: " + new File(dir, name).getAbsolutePath(), e);
        }
    }

    private JsonObject obj(String name) {
        return JsonParser.parseString(read(name)).getAsJsonObject();
    }

    private JsonArray arr(String name) {
        return JsonParser.parseString(read(name)).getAsJsonArray();
    }

    /** Splits books/ID.txt into chapters: "# name" starts a volume, a "第N章 name" line a chapter. */
    private void loadText(String bookId) {
        String text = read("books/" + bookId + ".txt");
        bookText.put(bookId, text);
        List<Chapter> list = new ArrayList<>();
        String volume = "";
        Chapter current = null;
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("# ") || CHAPTER.matcher(line).matches()) {
                if (current != null) current.text = body.toString().trim();
                body.setLength(0);
                if (line.startsWith("# ")) {
                    volume = line.substring(2).trim();
                    current = null;
                } else {
                    current = new Chapter();
                    current.id = bookId + String.format(Locale.US, "%03d", list.size() + 1);
                    current.name = line.trim();
                    current.volume = volume;
                    list.add(current);
                }
            } else if (current != null) {
                body.append(line).append('\n');
            }
        }
        if (current != null) current.text = body.toString().trim();
        chapters.put(bookId, list);
    }

    // ---- small helpers ----

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int n(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(s(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void add(JsonObject o, String key, int delta) {
        o.addProperty(key, Math.max(0, n(o, key) + delta));
    }

    static JsonObject ok(String info, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("code", 0);
        o.addProperty("info", info);
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject fail(String info) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("code", 1);
        o.addProperty("info", info);
        return o;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject category(String id) {
        for (JsonElement e : categoriesFile.getAsJsonArray("categories")) {
            if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    String gender(JsonObject book) {
        return s(category(s(book, "category")), "gender");
    }

    String cover(String id) {
        return base + "img/cover/" + id + ".png";
    }

    // ---- JSON of the app's beans (Gson maps these keys to the bean fields) ----

    /** bean.Book: the list form, and with detail the same-author and same-category books. */
    JsonObject bookJson(JsonObject b, boolean detail) {
        String id = s(b, "id");
        List<Chapter> list = chapters.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", s(b, "name"));
        o.addProperty("img", cover(id));
        o.addProperty("author", s(b, "author"));
        String cName = s(category(s(b, "category")), "name");
        o.addProperty("cName", cName);
        o.addProperty("categoryTitle", cName);
        o.addProperty("desc", s(b, "desc"));
        o.addProperty("score", b.get("score").getAsFloat());
        o.addProperty("bookStatus", s(b, "bookStatus"));
        o.addProperty("updateTime", s(b, "updateTime"));
        o.addProperty("lastTime", s(b, "updateTime"));
        if (!list.isEmpty()) {
            o.addProperty("firstChapterId", list.get(0).id);
            o.addProperty("lastChapterId", list.get(list.size() - 1).id);
            o.addProperty("lastChapter", list.get(list.size() - 1).name);
        }
        if (detail) {
            JsonObject vote = new JsonObject();
            vote.addProperty("score", b.get("score").getAsFloat());
            o.add("bookVote", vote);
            JsonArray sameUser = new JsonArray();
            JsonArray sameCategory = new JsonArray();
            for (JsonObject other : books) {
                if (other == b) continue;
                JsonObject small = new JsonObject();
                small.addProperty("id", s(other, "id"));
                small.addProperty("name", s(other, "name"));
                small.addProperty("img", cover(s(other, "id")));
                small.addProperty("author", s(other, "author"));
                if (s(other, "author").equals(s(b, "author"))) {
                    List<Chapter> oc = chapters.get(s(other, "id"));
                    small.addProperty("lastChapter", oc.isEmpty() ? "" : oc.get(oc.size() - 1).name);
                    sameUser.add(small);
                } else if (s(other, "category").equals(s(b, "category"))) {
                    sameCategory.add(small);
                }
            }
            o.add("sameUserBooks", sameUser);
            o.add("sameCategoryBooks", sameCategory);
        }
        return o;
    }

    /** {HasNext, <key>: one page of the list}, pages counted from 1. */
    static JsonObject page(List<JsonObject> all, int page, String key) {
        JsonArray items = new JsonArray();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            items.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("HasNext", from + PAGE_SIZE < all.size());
        o.addProperty("Page", page);
        o.addProperty("Total", all.size());
        o.add(key, items);
        return o;
    }

    JsonObject bookPage(List<JsonObject> found, int page) {
        List<JsonObject> json = new ArrayList<>();
        for (JsonObject b : found) json.add(bookJson(b, false));
        return page(json, page, "BookList");
    }

    List<JsonObject> sorted(List<JsonObject> list, final String key) {
        List<JsonObject> copy = new ArrayList<>(list);
        Collections.sort(copy, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return key.endsWith("Time") ? s(b, key).compareTo(s(a, key)) : n(b, key) - n(a, key);
            }
        });
        return copy;
    }

    List<JsonObject> booksOfGender(String gender) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books) {
            if (gender.isEmpty() || gender.equals(gender(b))) list.add(b);
        }
        return list;
    }

    /** Which book field a rank board sorts by. */
    static String rankKey(String type) {
        switch (type) {
            case "week": return "weekHits";
            case "month": return "monthHits";
            case "commend": return "recommends";
            default: return "hits";
        }
    }

    /** The user of a request: a session cookie, or the username / userid / token parameter. */
    JsonObject user(BookServer.Request r) {
        String token = r.get("token");
        if (r.cookie != null) {
            Matcher m = Pattern.compile("JSESSIONID=([^;]+)").matcher(r.cookie);
            if (m.find()) token = m.group(1);
        }
        String name = sessions.get(token);
        if (name == null) name = r.any("username", "loginName", "userid", "userId").toLowerCase(Locale.US);
        JsonObject u = users.get(name);
        if (u == null) {
            for (JsonObject each : users.values()) {
                if (s(each, "userId").equals(name)) return each;
            }
        }
        return u;
    }

    /** bean.User plus the Status/Message pair that the account screens read. */
    static JsonObject userJson(JsonObject u, int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        o.addProperty("Message", message);
        if (u != null) {
            o.addProperty("userId", s(u, "userId"));
            o.addProperty("loginName", s(u, "username"));
            o.addProperty("name", s(u, "name"));
            o.addProperty("email", s(u, "email"));
            o.addProperty("avatar", s(u, "avatar"));
            o.addProperty("vip", false);
            o.addProperty("tickets", n(u, "tickets"));
        }
        return o;
    }

    JsonObject list(String listId) {
        for (JsonElement e : booklists) {
            if (s(e.getAsJsonObject(), "listId").equals(listId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** bean.BookElement. */
    JsonObject listJson(JsonObject l) {
        JsonArray ids = l.getAsJsonArray("books");
        String first = ids.size() > 0 ? ids.get(0).getAsString() : "";
        JsonObject o = new JsonObject();
        o.addProperty("listId", s(l, "listId"));
        o.addProperty("title", s(l, "title"));
        o.addProperty("userName", s(l, "userName"));
        o.addProperty("cover", cover(first));
        o.addProperty("commendImage", cover(first));
        o.addProperty("forMan", l.get("forMan").getAsBoolean());
        o.addProperty("description", s(l, "description"));
        o.addProperty("bookCount", ids.size());
        o.addProperty("addTime", s(l, "addTime"));
        o.addProperty("updateTime", s(l, "updateTime"));
        o.addProperty("recommends", n(l, "recommends"));
        o.addProperty("collects", n(l, "collects"));
        return o;
    }

    // ---- the endpoints ----

    Object handle(BookServer.Request r) {
        switch (r.path) {
            case "/api/ping": return ok(BookServer.jvmId(), null);
            case "/api/config": return ok("", config);
            case "/api/share/config": return ok("", share);
            case "/api/appraise": {
                JsonObject o = appraise.deepCopy();
                o.addProperty("status", 1);
                return o;
            }
            case "/api/notice": return ok("", notice);
            case "/api/update": return ok("", update);
            case "/api/news": return ok("", news);
            case "/api/book/hot": return hotBooks();
            case "/api/book/detail": {
                JsonObject b = bookById.get(r.any("id", "bookid", "bookId"));
                return b == null ? fail("No such book") : ok("", bookJson(b, true));
            }
            case "/api/book/hit": return addHit(r);
            case "/api/book/rate": return rate(r);
            case "/api/book/error": return reportError(r);
            case "/api/book/chapters": return chapterList(r.any("id", "bookid", "novelId"));
            case "/api/book/chapter": return chapter(r.any("bookid", "bookId", "novelId"), r.any("chapterid", "chapterId", "id"), r.get("source"));
            case "/api/book/sources": return sources(r.any("id", "bookid"));
            case "/api/book/search": return search(r.any("keyword", "key", "q", "name"), r.page());
            case "/api/book/readend": return readEnd(r.any("bookid", "bookId", "id"));
            case "/api/category/list": return categories(r.get("gender"));
            case "/api/category/books": return categoryBooks(r.get("id"), r.page(), false);
            case "/api/category/all": return categoryBooks(r.get("id"), r.page(), true);
            case "/api/rank/list": return rankList(r.get("gender"));
            case "/api/rank/books": return rankBooks(r.get("gender"), r.get("type"), r.page());
            case "/api/bookcity": return bookCity(r.get("gender"));
            case "/api/booklist/list": return bookLists(r.get("type"), r.page());
            case "/api/booklist/detail": return bookListDetail(r.any("id", "listid", "listId"));
            case "/api/booklist/recommend": return recommend(r);
            case "/api/booklist/collect": return collect(r);
            case "/api/booklist/create": return createList(r);
            case "/api/comment/list": return commentList(r.any("id", "bookid", "bookId"), r.page());
            case "/api/user": return account(r);
            default: return null;
        }
    }

    JsonObject hotBooks() {
        JsonArray data = new JsonArray();
        for (JsonObject b : sorted(books, "hits")) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", s(b, "id"));
            o.addProperty("Name", s(b, "name"));
            o.addProperty("Author", s(b, "author"));
            data.add(o);
            if (data.size() == 8) break;
        }
        return ok("", data);
    }

    JsonObject addHit(BookServer.Request r) {
        JsonObject b = bookById.get(r.any("bookid", "bookId", "id"));
        if (b == null) return fail("No such book");
        add(b, "hits", 1);
        add(b, "weekHits", 1);
        add(b, "monthHits", 1);
        r.changed = true;
        JsonObject data = new JsonObject();
        data.addProperty("hits", n(b, "hits"));
        return ok("", data);
    }

    /**
     * action=addscore&bookid&score (1 to 10): keeps the vote in the book, whose score becomes the mean of its
     * votes, the data file's score counting as the first. data {score, votes}.
     */
    JsonObject rate(BookServer.Request r) {
        JsonObject b = bookById.get(r.any("bookid", "bookId", "id"));
        if (b == null) return fail("No such book");
        int score;
        try {
            score = Integer.parseInt(r.get("score"));
        } catch (NumberFormatException e) {
            score = 0;
        }
        if (score < 1 || score > 10) return fail("Choose the stars first");
        JsonArray votes = b.has("votes") ? b.getAsJsonArray("votes") : new JsonArray();
        if (votes.size() == 0) votes.add(b.get("score"));
        votes.add(score);
        b.add("votes", votes);
        double sum = 0;
        for (JsonElement v : votes) sum += v.getAsDouble();
        b.addProperty("score", Math.round(sum * 10 / votes.size()) / 10.0);
        r.changed = true;
        JsonObject data = new JsonObject();
        data.add("score", b.get("score"));
        data.addProperty("votes", votes.size() - 1);
        return ok("Thanks for rating. \"" + s(b, "name") + "\" now scores " + s(b, "score") + ".", data);
    }

    JsonObject reportError(BookServer.Request r) {
        String bookId = r.any("bookid", "bookId");
        String chapterId = r.any("chapterid", "chapterId");
        JsonObject data = new JsonObject();
        boolean known = false;
        if (chapters.containsKey(bookId)) {
            for (Chapter c : chapters.get(bookId)) known |= c.id.equals(chapterId);
        }
        if (!known) {
            data.addProperty("result", "0");
            return ok("No such chapter", data);
        }
        JsonObject report = new JsonObject();
        report.addProperty("bookid", bookId);
        report.addProperty("chapterid", chapterId);
        report.addProperty("time", now());
        errorReports.add(report);
        r.changed = true;
        data.addProperty("result", "1");
        data.addProperty("reports", errorReports.size());
        return ok("Thank you. The chapter was reported and will be checked.", data);
    }

    JsonObject chapterList(String bookId) {
        List<Chapter> list = chapters.get(bookId);
        if (list == null) return fail("No such book");
        JsonArray volumes = new JsonArray();
        JsonObject volume = null;
        for (Chapter c : list) {
            if (volume == null || !s(volume, "name").equals(c.volume)) {
                volume = new JsonObject();
                volume.addProperty("name", c.volume);
                volume.add("list", new JsonArray());
                volumes.add(volume);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            o.addProperty("hasContent", c.text.isEmpty() ? 0 : 1);
            volume.getAsJsonArray("list").add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("bookId", bookId);
        data.addProperty("name", s(bookById.get(bookId), "name"));
        data.add("list", volumes);
        return ok("", data);
    }

    JsonObject chapter(String bookId, String chapterId, String source) {
        List<Chapter> list = chapters.get(bookId);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Chapter c = list.get(i);
                if (c.id.equals(chapterId)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("bookId", bookId);
                    o.addProperty("id", c.id);
                    o.addProperty("name", c.name);
                    o.addProperty("content", sourceText(bookId, source, c.text));
                    o.addProperty("pid", i == 0 ? "-1" : list.get(i - 1).id);
                    o.addProperty("nid", i == list.size() - 1 ? "-1" : list.get(i + 1).id);
                    return ok("", o);
                }
            }
        }
        return fail("No such chapter");
    }

    /** A source's address for a book: its page on the TXT site. */
    String sourceUrl(String bookId, JsonObject src) {
        return base + "web/txt/" + bookId + ".html?source=" + s(src, "id");
    }

    /** A chapter's text from a source: a source with a note heads each chapter's text with it. */
    String sourceText(String bookId, String source, String text) {
        for (JsonElement e : sources) {
            JsonObject src = e.getAsJsonObject();
            boolean asked = source.equals(s(src, "id")) || source.equals(sourceUrl(bookId, src));
            if (asked && !text.isEmpty() && !s(src, "note").isEmpty()) {
                return s(src, "note") + "\n" + text;
            }
        }
        return text;
    }

    /** bean.ChapterSource: the same book on the TXT sites of sources.json. */
    JsonObject sources(String bookId) {
        JsonObject b = bookById.get(bookId);
        if (b == null) return fail("No such book");
        List<Chapter> list = chapters.get(bookId);
        JsonArray data = new JsonArray();
        for (JsonElement e : sources) {
            JsonObject src = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", s(src, "id"));
            o.addProperty("name", s(src, "name"));
            o.addProperty("url", sourceUrl(bookId, src));
            o.addProperty("lastChapter", list.isEmpty() ? "" : list.get(list.size() - 1).name);
            o.addProperty("updateTime", s(b, "updateTime"));
            data.add(o);
        }
        return ok("", data);
    }

    List<JsonObject> find(String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : books) {
            if (s(b, "name").toLowerCase(Locale.ROOT).contains(k) || s(b, "author").toLowerCase(Locale.ROOT).contains(k)) {
                found.add(b);
            }
        }
        return found;
    }

    JsonObject search(String keyword, int page) {
        if (keyword.isEmpty()) return fail("Enter a book name or an author");
        return ok("", bookPage(find(keyword), page));
    }

    /** data[0].BookList: a book list holding the book (else the most recommended); data[1].Books. */
    JsonObject readEnd(String bookId) {
        JsonObject best = null;
        for (JsonElement e : booklists) {
            JsonObject l = e.getAsJsonObject();
            if (l.getAsJsonArray("books").contains(new JsonPrimitive(bookId))) {
                best = l;
                break;
            }
            if (best == null || n(l, "recommends") > n(best, "recommends")) best = l;
        }
        JsonArray data = new JsonArray();
        JsonObject first = new JsonObject();
        if (best != null) {
            JsonObject l = new JsonObject();
            l.addProperty("ListId", s(best, "listId"));
            l.addProperty("Title", s(best, "title"));
            l.addProperty("ImgUrl", cover(best.getAsJsonArray("books").get(0).getAsString()));
            l.addProperty("Description", s(best, "description"));
            first.add("BookList", l);
        }
        data.add(first);
        JsonObject done = bookById.get(bookId);
        JsonArray grid = new JsonArray();
        for (JsonObject b : sorted(books, "hits")) {
            if (b != done && (done == null || gender(b).equals(gender(done)))) grid.add(bookJson(b, false));
            if (grid.size() == 9) break;
        }
        JsonObject second = new JsonObject();
        second.add("Books", grid);
        data.add(second);
        return ok("", data);
    }

    /** bean.Classify, with the book counts computed. */
    JsonObject categories(String gender) {
        JsonArray data = new JsonArray();
        for (JsonElement e : categoriesFile.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (!gender.isEmpty() && !gender.equals(s(c, "gender"))) continue;
            JsonObject o = c.deepCopy();
            o.addProperty("count", booksOf(c).size());
            data.add(o);
        }
        return ok("", data);
    }

    /** Type 20 holds every book of its gender; the others the books of that category. */
    List<JsonObject> booksOf(JsonObject category) {
        if (n(category, "categoryType") == 20) return booksOfGender(s(category, "gender"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books) {
            if (s(b, "category").equals(s(category, "id"))) list.add(b);
        }
        return list;
    }

    JsonObject categoryBooks(String id, int page, boolean full) {
        if (id.startsWith("rank_")) {
            String[] parts = id.split("_");
            return rankBooks(parts.length > 2 ? parts[2] : "", parts[1], page);
        }
        JsonObject c = category(id);
        if (c == null) return fail("No such category");
        List<JsonObject> list = full ? booksOfGender(s(c, "gender")) : booksOf(c);
        return ok("", bookPage(sorted(list, "hits"), page));
    }

    /** bean.RankListBean per board: title, type, id (usable as a category id), the top three. */
    JsonObject rankList(String gender) {
        JsonArray data = new JsonArray();
        for (JsonElement e : categoriesFile.getAsJsonArray("ranks")) {
            JsonObject rank = e.getAsJsonObject();
            String type = s(rank, "type");
            JsonObject o = new JsonObject();
            o.addProperty("id", "rank_" + type + "_" + gender);
            o.addProperty("type", type);
            o.addProperty("title", s(rank, "title"));
            JsonArray top = new JsonArray();
            for (JsonObject b : sorted(booksOfGender(gender), rankKey(type))) {
                if (top.size() < 3) top.add(bookJson(b, false));
            }
            o.add("books", top);
            data.add(o);
        }
        return ok("", data);
    }

    JsonObject rankBooks(String gender, String type, int page) {
        return ok("", bookPage(sorted(booksOfGender(gender), rankKey(type)), page));
    }

    /** Sections of the book city home, each {title, type, books}. */
    JsonObject bookCity(String gender) {
        List<JsonObject> mine = booksOfGender(gender);
        JsonArray data = new JsonArray();
        for (JsonElement e : categoriesFile.getAsJsonArray("sections")) {
            JsonObject section = e.getAsJsonObject();
            String type = s(section, "type");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : sorted(mine, "new".equals(type) ? "updateTime" : rankKey(type))) {
                if (!"complete".equals(type) || "complete".equals(s(b, "bookStatus"))) list.add(b);
            }
            JsonObject o = new JsonObject();
            o.addProperty("title", s(section, "title"));
            o.addProperty("type", type);
            JsonArray items = new JsonArray();
            for (JsonObject b : list) {
                if (items.size() < 6) items.add(bookJson(b, false));
            }
            o.add("books", items);
            data.add(o);
        }
        return ok("", data);
    }

    JsonObject bookLists(String type, int page) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : booklists) all.add(e.getAsJsonObject());
        String key = "new".equals(type) ? "addTime" : "collect".equals(type) ? "collects" : "commend".equals(type) ? "recommends" : "hot";
        if ("hot".equals(key)) {
            for (JsonObject l : all) l.addProperty("hot", n(l, "collects") + n(l, "recommends"));
        }
        List<JsonObject> json = new ArrayList<>();
        for (JsonObject l : sorted(all, key)) json.add(listJson(l));
        return ok("", page(json, page, "List"));
    }

    JsonObject bookListDetail(String listId) {
        JsonObject l = list(listId);
        if (l == null) return fail("No such book list");
        JsonObject o = new JsonObject();
        o.addProperty("ListId", listId);
        o.addProperty("UserName", s(l, "userName"));
        o.addProperty("Cover", cover(l.getAsJsonArray("books").get(0).getAsString()));
        o.addProperty("Title", s(l, "title"));
        o.addProperty("ForMan", l.get("forMan").getAsBoolean());
        o.addProperty("Description", s(l, "description"));
        o.addProperty("AddTime", s(l, "addTime"));
        o.addProperty("UpdateTime", s(l, "updateTime"));
        o.addProperty("Recommends", n(l, "recommends"));
        o.addProperty("Collects", n(l, "collects"));
        JsonArray list = new JsonArray();
        for (JsonElement id : l.getAsJsonArray("books")) {
            JsonObject b = bookById.get(id.getAsString());
            if (b == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("BookId", s(b, "id"));
            item.addProperty("BookName", s(b, "name"));
            item.addProperty("BookImage", cover(s(b, "id")));
            item.addProperty("Author", s(b, "author"));
            item.addProperty("CategoryName", s(category(s(b, "category")), "name"));
            item.addProperty("Description", s(b, "desc"));
            item.addProperty("Score", s(b, "score"));
            list.add(item);
        }
        o.add("BookList", list);
        return ok("", o);
    }

    /** action=addcommend (a book list, anyone) or addbookcommend (a book, a signed-in user's ticket). */
    JsonObject recommend(BookServer.Request r) {
        String action = r.get("action");
        if ("addcommend".equals(action)) {
            JsonObject l = list(r.any("listid", "listId"));
            if (l == null) return fail("No such book list");
            add(l, "recommends", 1);
            r.changed = true;
            return ok("Recommended. \"" + s(l, "title") + "\" now has " + n(l, "recommends") + " recommendations.", null);
        }
        if ("addbookcommend".equals(action)) {
            JsonObject b = bookById.get(r.any("bookId", "bookid"));
            if (b == null) return fail("No such book");
            JsonObject u = user(r);
            JsonObject data = new JsonObject();
            if (u == null) {
                data.addProperty("result", "-1");
                return ok("Sign in to recommend", data);
            }
            if (n(u, "tickets") <= 0) {
                data.addProperty("result", "0");
                return ok("No recommend tickets left", data);
            }
            add(u, "tickets", -1);
            add(b, "recommends", 1);
            r.changed = true;
            data.addProperty("result", String.valueOf(n(u, "tickets")));
            data.addProperty("recommends", n(b, "recommends"));
            return ok("Recommended", data);
        }
        return fail("Unknown action");
    }

    /** title, description, books (ids, comma-separated), loginName: a new list, kept while the server runs. */
    JsonObject createList(BookServer.Request r) {
        JsonArray ids = new JsonArray();
        for (String id : r.get("books").split(",")) {
            if (bookById.containsKey(id.trim())) ids.add(id.trim());
        }
        if (r.get("title").isEmpty() || ids.size() == 0) return fail("A book list needs a title and books");
        JsonObject u = user(r);
        JsonObject l = new JsonObject();
        l.addProperty("listId", "U" + (booklists.size() + 1));
        l.addProperty("title", r.get("title"));
        l.addProperty("userName", u != null ? s(u, "name") : r.get("loginName"));
        l.addProperty("forMan", "man".equals(gender(bookById.get(ids.get(0).getAsString()))));
        l.addProperty("description", r.get("description"));
        l.addProperty("addTime", now());
        l.addProperty("updateTime", now());
        l.add("books", ids);
        booklists.add(l);
        r.changed = true;
        return ok("Book list created", listJson(l));
    }

    /** action=addcollect|removecollect; a signed-in user counts once per list. */
    JsonObject collect(BookServer.Request r) {
        JsonObject l = list(r.any("listid", "listId"));
        if (l == null) return fail("No such book list");
        String action = r.get("action");
        JsonObject u = user(r);
        Set<String> by = collectedBy.get(s(l, "listId"));
        if (by == null) collectedBy.put(s(l, "listId"), by = new HashSet<>());
        String who = u == null ? null : s(u, "username");
        if ("addcollect".equals(action)) {
            if (who == null || by.add(who)) add(l, "collects", 1);
            r.changed = true;
            return ok("Collected \"" + s(l, "title") + "\"", null);
        }
        if ("removecollect".equals(action)) {
            if (who == null || by.remove(who)) add(l, "collects", -1);
            r.changed = true;
            return ok("Removed \"" + s(l, "title") + "\" from your collection", null);
        }
        return fail("Unknown action");
    }

    List<JsonObject> newestComments(String id) {
        List<JsonObject> list = comments.get(id);
        List<JsonObject> newest = new ArrayList<>(list == null ? Collections.<JsonObject>emptyList() : list);
        Collections.reverse(newest);
        return newest;
    }

    /**
     * bean.cy.CyTopicLoadResp at the top: topicId and one page of comments (bean.CommentItem
     * {id, userName, avatar, content, time}), newest first; data holds the same page with HasNext.
     */
    JsonObject commentList(String id, int page) {
        JsonObject data = page(newestComments(id), page, "List");
        JsonObject o = ok("", data);
        o.addProperty("topicId", id);
        o.add("comments", data.get("List"));
        return o;
    }

    JsonObject addComment(BookServer.Request r) {
        String id = r.any("id", "bookid", "bookId");
        String content = r.get("content");
        if (id.isEmpty() || content.isEmpty()) return fail("Write something first");
        boolean known = bookById.containsKey(id) || id.startsWith("**") && list(id.substring(2)) != null;
        if (!known) return fail("Nothing to comment on");
        JsonObject u = user(r);
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(nextCommentId++));
        c.addProperty("userName", u == null ? "Guest" : s(u, "name"));
        c.addProperty("avatar", u == null ? "" : s(u, "avatar"));
        c.addProperty("content", content);
        c.addProperty("time", now());
        List<JsonObject> list = comments.get(id);
        if (list == null) comments.put(id, list = new ArrayList<>());
        list.add(c);
        r.changed = true;
        return ok("Comment posted", c);
    }

    /** action=login|register|forwardpwd|logout|info|nickname; data {Status, Message, user}. */
    JsonObject account(BookServer.Request r) {
        String action = r.get("action");
        String name = r.any("username", "loginName").toLowerCase(Locale.US);
        String password = r.get("password");
        String email = r.get("email");
        JsonObject u = users.get(name);
        switch (action) {
            case "register": {
                if (name.isEmpty() || password.length() < 6) return ok("", userJson(null, 0, "Enter a user name and a password of 6 characters or more"));
                if (u != null) return ok("", userJson(null, 0, "That user name is taken"));
                u = new JsonObject();
                u.addProperty("userId", String.valueOf(1000 + users.size() + 1));
                u.addProperty("username", name);
                u.addProperty("password", password);
                u.addProperty("email", email);
                u.addProperty("name", name);
                u.addProperty("tickets", 3);
                users.put(name, u);
                r.changed = true;
                return ok("", userJson(u, 1, "Registered"));
            }
            case "login": {
                if (u == null) {
                    for (JsonObject each : users.values()) {
                        if (!name.isEmpty() && s(each, "email").equalsIgnoreCase(name)) u = each;
                    }
                }
                if (u == null || !s(u, "password").equals(password)) return ok("", userJson(null, 0, "Wrong user name or password"));
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, s(u, "username"));
                r.setCookie = token;
                r.changed = true;
                JsonObject o = userJson(u, 1, "Signed in");
                o.addProperty("token", token);
                return ok("", o);
            }
            case "forwardpwd": {
                if (u == null || !s(u, "email").equalsIgnoreCase(email)) return ok("", userJson(null, 0, "User name and email do not match"));
                if (password.length() < 6) return ok("", userJson(null, 0, "The new password needs 6 characters or more"));
                u.addProperty("password", password);
                r.changed = true;
                return ok("", userJson(null, 1, "Password changed"));
            }
            case "logout": {
                sessions.values().remove(s(user(r), "username"));
                r.changed = true;
                return ok("", userJson(null, 1, "Signed out"));
            }
            case "info": {
                JsonObject me = user(r);
                return me == null ? ok("", userJson(null, 0, "Not signed in")) : ok("", userJson(me, 1, ""));
            }
            case "nickname": {
                JsonObject me = user(r);
                String nick = r.any("nickname", "name");
                if (me == null || nick.isEmpty()) return ok("", userJson(null, 0, "Not signed in"));
                me.addProperty("name", nick);
                r.changed = true;
                return ok("", userJson(me, 1, "Saved"));
            }
            default:
                return fail("Unknown action");
        }
    }
}
