/*
 * Groups the actions the home and settings screens can ask of the presenter with the callbacks
 * those screens implement. The default methods let a screen ignore loading and visibility events.
 */
package com.nornenix.ebook.app.mvp.update;

import android.app.Activity;

import org.json.JSONObject;

/** The home and settings screens and their UpdatePresenter: notices, news and app updates. */
public interface MainContract {
    interface HomePresenter {
        void checkHomeNotice();

        /**
         * manual tells a check the user started from an automatic one.
         */
        void checkUpdate(boolean manual);

        void loadNews(boolean onlyNotifyNew);
    }

    interface MainView {
        Activity getActivity();

        void setPresenter(HomePresenter presenter);

        /** notice or products, the other is null. */
        void showHomeNotice(JSONObject notice, JSONObject products);

        /** Shown while a manual update check runs; the home screen checks silently. */
        default void showLoading() {
        }

        default void hideLoading() {
        }

        default void onViewShown() {
        }

        default void onViewHidden() {
        }
    }
}
