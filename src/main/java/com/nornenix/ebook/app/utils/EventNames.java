package com.nornenix.ebook.app.utils;

/** Keys of the EventBus messages (EventMessage.setKey). */
public class EventNames {
    /** a screen asks for sign-in */
    public static final String LOGIN = "event_login";
    /** news were loaded; data true when there are new ones */
    public static final String NEWS_REFRESH = "event_news_refresh";
    /** data: true if the app was in night mode before the switch, so it goes back to day */
    public static final String SWITCH_NIGHT_MODE = "event_switch_night_mode";
    public static final String REFRESH_HOME_MENU = "event_refresh_home_menu";
    public static final String PERMISSION_CHANGED = "event_permission_changed";
    public static final String DOWNLOAD_CHANGED = "event_download_changed";
    /** import of a local book: data "1" charset, "2" chapters, "3" done */
    public static final String IMPORT_BOOK_PROGRESS = "event_import_book_progress";
    /** data: 1 back, 2 next, 3 next as the page mode needs */
    public static final String PAGE_TURN_ACTION = "event_page_turn";
    public static final String HIDE_BANNER_AD = "event_hide_banner_ad";
    /** values of the data of a BOOKREAD_IMMERSION_READ message */
    public static final String IMMERSION_READ_TIP = "immersion_read_tip";
    public static final String IMMERSION_READ_FULL = "immersion_read_full";
}
