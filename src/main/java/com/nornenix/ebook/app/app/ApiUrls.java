/*
 * Builds every request URL the app uses from the single HOST constant. Plain endpoints are HOST +
 * "api/" + path, and those with parameters go through Uri.Builder, so values are percent-encoded.
 * The web pages for share, comments and TXT search sit under HOST + "web/" instead of the api
 * prefix. Callers see only the public getters, so pointing the app at another server means
 * changing HOST alone.
 */
package com.nornenix.ebook.app.app;

import android.net.Uri;

import com.nornenix.ebook.app.ui.book.BookShelfManager;

/**
 * Every server URL the app calls. All are built on HOST, the one setting that says where the book
 * server is: here the book server stand-in on this machine (stubs/src/bookserver/BookServer.java,
 * same port).
 */
public class ApiUrls {

    /**
     * Must end with a slash, because paths are appended to it directly, as in HOST + "api/" +
     * "config".
     */
    public static final String HOST = "http://127.0.0.1:18473/";

    private static String api(String path) {
        return HOST + "api/" + path;
    }

    /**
     * Reads pairs as name then value, and the loop stops when fewer than two strings remain, so an
     * odd trailing name is dropped. A null value becomes an empty parameter: query("book/detail",
     * "id", null) ends in "?id=" rather than "id=null".
     */
    private static String query(String path, String... pairs) {
        Uri.Builder builder = Uri.parse(api(path)).buildUpon();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            builder.appendQueryParameter(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return builder.build().toString();
    }

    /** App and ad config (AdConfig), also the cache key the splash reads it back from. */
    public static String getConfigUrl() {
        return api("config");
    }

    /** Share texts, mail, share domain and TTS package (ShareHelper). */
    public static String getShareConfigUrl() {
        return api("share/config");
    }

    /** The share-domain page for a tag; the domain comes from the share config. */
    public static String buildShareUrl(String domain, String tag) {
        // A null or empty domain falls back to the web/share page on HOST. Any other value is used
        // whole as the base, and tag is added as a query parameter, empty when null.
        String base = domain == null || domain.length() == 0 ? HOST + "web/share" : domain;
        return Uri.parse(base).buildUpon().appendQueryParameter("tag", tag == null ? "" : tag).build().toString();
    }

    public static String getHotBooksUrl() {
        return api("book/hot");
    }

    public static String getAppraiseUrl() {
        return api("appraise");
    }

    public static String getReportErrorUrl() {
        return api("book/error");
    }

    public static String bookDetailUrl(String id) {
        return query("book/detail", "id", id);
    }

    public static String addHitUrl() {
        return api("book/hit");
    }

    /** POST action=addscore&bookid&score (1 to 10, two a star): data {score, votes}, the book's new score. */
    public static String getRateBookUrl() {
        return api("book/rate");
    }

    public static String classifyListUrl() {
        return api("category/list");
    }

    public static String categoryBooksUrl(String id, String page) {
        return query("category/books", "id", id, "page", page);
    }

    /** A category of type 20: every book of its group. */
    public static String fullCategoryBooksUrl(String id, String page) {
        return query("category/all", "id", id, "page", page);
    }

    /** Home notice posters. */
    public static String getNoticeUrl() {
        return api("notice");
    }

    public static String getUpdateUrl() {
        return api("update");
    }

    public static String getNewsUrl() {
        return api("news");
    }

    /** A book's chapter list: data.list[] volumes, each with list[] {id, name, hasContent}. */
    public static String getChapterListUrl(String novelId) {
        return query("book/chapters", "id", novelId);
    }

    /** One chapter's text from the book's chosen source: data {id, name, content, pid, nid}. */
    public static String getChapterUrl(String novelId, String chapterId) {
        // The source is looked up from the shelf manager at call time, so the same chapter gives a
        // different URL after the book's source changes. A null source becomes an empty parameter
        // through query.
        return query("book/chapter", "bookid", novelId, "chapterid", chapterId, "source",
                BookShelfManager.getInstance().getBookSource(novelId));
    }

    /** Other sites of one book ("change source"). */
    public static String getSourcesUrl(String bookId) {
        return query("book/sources", "id", bookId);
    }

    public static String getSearchUrl(String keyword, int page) {
        // page is turned into a string because query takes only strings. The same applies to the
        // other paged URLs below.
        return query("book/search", "keyword", keyword, "page", String.valueOf(page));
    }

    /** The recommendations at the end of a book. */
    public static String getReadEndUrl() {
        return api("book/readend");
    }

    /** Book city home: sections of books (add gender=man or lady for one gender). */
    public static String getBookCityUrl() {
        return api("bookcity");
    }

    /** The rank boards of a gender, each with its top books. */
    public static String getRankListUrl(String gender) {
        // A null gender is sent as an empty parameter.
        return query("rank/list", "gender", gender);
    }

    /** One rank board: type week/month/total/commend, gender man/lady. */
    public static String getRankBooksUrl(String gender, String type, int page) {
        return query("rank/books", "gender", gender, "type", type, "page", String.valueOf(page));
    }

    /** Book lists of a kind: new, hot, collect, commend. */
    public static String getBookListsUrl(String type, int page) {
        return query("booklist/list", "type", type, "page", String.valueOf(page));
    }

    public static String getBookListUrl(String listId) {
        return query("booklist/detail", "id", listId);
    }

    /** POST action=addcommend&listid (a book list) or action=addbookcommend&bookId (a book). */
    public static String getRecommendUrl() {
        return api("booklist/recommend");
    }

    /** POST action=addcollect|removecollect&listid. */
    public static String getCollectUrl() {
        return api("booklist/collect");
    }

    /** POST title, description, books (ids, comma-separated), loginName: data is the new list. */
    public static String getCreateBookListUrl() {
        return api("booklist/create");
    }

    /** Comments on a book (or a book list, id "**" + listId), newest first. */
    public static String getCommentListUrl(String id, int page) {
        return query("comment/list", "id", id, "page", String.valueOf(page));
    }

    /** The web page with all comments on a book (or a book list, id "**" + listId). */
    public static String getCommentPageUrl(String id) {
        // Built directly on HOST rather than through api(), because the page lives under web/. A
        // null id becomes empty.
        return Uri.parse(HOST + "web/comments").buildUpon().appendQueryParameter("id", id == null ? "" : id).build().toString();
    }

    /** POST action=login|register|forwardpwd|logout|info|nickname. */
    public static String getUserUrl() {
        return api("user");
    }

    /** Searches the TXT download site for a keyword (an HTML page). */
    public static String getWebSearchUrl(String keyword) {
        // Like the comment page, this sits under web/ rather than api/, and a null keyword is sent
        // empty.
        return Uri.parse(HOST + "web/txt/search").buildUpon().appendQueryParameter("q", keyword == null ? "" : keyword).build().toString();
    }

    /** The three URLs whose forced cache lasts 3 days instead of 7 (HttpCache). */
    public static String getFirstShortCacheUrl() {
        // These three return exactly the strings of the getters they call, so HttpCache can match
        // request URLs against them. Changing one of those paths changes the match too.
        return getHotBooksUrl();
    }

    public static String getSecondShortCacheUrl() {
        return classifyListUrl();
    }

    public static String getThirdShortCacheUrl() {
        return getReadEndUrl();
    }
}
