/*
 * Fetches page 1 of a topic's comments off the main thread and passes them to the detail view. The
 * URL is built from the id, GsonDataHelper parses the answer string, and showComments is called on
 * the background thread.
 */
package com.nornenix.ebook.app.mvp.presenter;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.cy.CyTopicLoadResp;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

/**
 * Loads the first page of comments on a book or a book list for its detail screen.
 */
public class CommentPresenter {
    private BookDetailView view;

    public CommentPresenter(BookDetailView view) {
        this.view = view;
    }

    /**
     * Runs in the background; the view gets the comments on success and nothing on a failure.
     * The views post showComments to the main thread themselves.
     */
    public void loadComments(final String id, final String title) {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CyTopicLoadResp resp = GsonDataHelper.forCyTopicLoadResp(HttpCache.getString(ApiUrls.getCommentListUrl(id, 1)));
                // A null parse result or a missing comments list ends the task silently, and the
                // view is left unchanged.
                if (resp != null && resp.getComments() != null) {
                    view.showComments(resp.getComments());
                }
            }
        });
    }
}
