/*
 * Sends book actions to the recommend endpoint and refreshes the shelf copy of a book from server
 * data. post adds the login name when a user is signed in, then hands the request to HttpCache
 * with the loading dialog shown. saveBook only updates existing CollectBook rows and never inserts
 * one.
 */
package com.nornenix.ebook.app.mvp.model;

import android.content.ContentValues;
import android.content.Context;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.cache.JsonCallback;
import com.nornenix.ebook.app.reader.UserManager;

import java.util.Map;

import org.litepal.LitePal;

/**
 * The book detail's data: the book actions it posts and the shelf copy of a loaded book.
 */
public class BookModel {

    /** Posts a book action (params carry "action") as the signed-in user, with the loading dialog shown. */
    public void post(Context context, Map<String, String> params, JsonCallback callback) {
        // A signed-out user posts without loginName. The caller's map is changed in place, so the
        // key stays in it after the call.
        if (UserManager.getInstance().isLoggedIn()) {
            params.put("loginName", UserManager.getInstance().getLoginName());
        }
        HttpCache.createTask(context, HttpCache.HttpMethod.post)
                .setShowLoading(true)
                .setUrl(ApiUrls.getRecommendUrl())
                .setParams(params)
                .execute(callback);
    }

    /** Refreshes the shelf row of this book, if it is on the shelf, with the server's name, cover, author and intro. */
    public void saveBook(Book book) {
        ContentValues values = new ContentValues();
        values.put("name", book.getName());
        values.put("icon", book.getImg());
        values.put("author", book.getAuthor());
        values.put("desc", book.getDesc());
        // updateAll touches only rows whose collectId equals the book id, so a book not on the
        // shelf stays unstored. Reading position and saveTime are left as they were.
        LitePal.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
    }
}
