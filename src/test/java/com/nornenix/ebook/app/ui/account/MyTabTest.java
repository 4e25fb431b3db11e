/*
 * Checks MyInfoFragment, the my tab, hosted alone in a bare FragmentActivity. Its header and
 * entries must open the login, account, news and book-list screens, and its header must follow the
 * logged-in user. Unread news must show a badge, and the mode entry must flip night mode and post
 * an EventBus message. A book list built from search and shelf picks must reach the server and My
 * book lists. The class registers itself on the default EventBus to capture that message, so setUp
 * and tearDown must pair register and unregister.
 */
package com.nornenix.ebook.app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.ui.UiWait;
import com.nornenix.ebook.app.ui.activity.AddBookFromShelfActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.ui.fragment.MyInfoFragment;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** The my tab's header, entries, news badge, day/night switch and book lists. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {
    /**
     * Holds the last SWITCH_NIGHT_MODE message received, and stays null until the fragment posts
     * one during a test.
     */
    private EventMessage nightEvent;
    private MyInfoFragment fragment;

    @Subscribe
    public void onEvent(EventMessage message) {
        if (EventNames.SWITCH_NIGHT_MODE.equals(message.getKey())) {
            nightEvent = message;
        }
    }

    @Before
    public void setUp() {
        // Each test begins logged out, with no stored News rows and in day mode, because
        // UserManager, BookShelfManager and the database outlive a single test.
        UserManager.getInstance().logout(null);
        LitePal.deleteAll(News.class);
        BookShelfManager.getInstance().setNightMode(false);
        // The test subscribes before the fragment is created, so no message the fragment posts
        // from then on is missed; tearDown unregisters so a later instance is not left beside a
        // stale subscriber.
        EventBus.getDefault().register(this);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new MyInfoFragment();
        // commitNow adds the fragment synchronously so its views exist right away; the idle that
        // follows runs work the fragment posted while starting.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private TextView view(int id) {
        // Uses MyInfoFragment's own findViewById and casts the result, so it suits only ids of
        // TextView-based views.
        return (TextView) fragment.findViewById(id);
    }

    private Intent nextStarted() {
        // Each call takes the next intent started from the host activity off Robolectric's queue,
        // so intents are read in the order the taps started them.
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    /** Lets the double-click guard of the entries pass the next tap. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void headerOpensLoginThenAccountAndShowsTheName() {
        // While logged out the header shows the login text and opens LoginActivity.
        assertEquals(fragment.getString(R.string.login_txt), view(R.id.fragment_info_login).getText().toString());
        view(R.id.fragment_info_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Gson fills a User from JSON, and updateUser makes it the logged-in user. later() then
        // runs the fragment's posted refresh and lets the next tap past the click guard.
        User user = new Gson().fromJson("{\"userId\":\"7\",\"loginName\":\"ann\",\"name\":\"Ann\"}", User.class);
        UserManager.getInstance().updateUser(user);
        later();
        assertEquals("Ann", view(R.id.fragment_info_login).getText().toString());
        view(R.id.fragment_info_login).performClick();
        assertEquals(MyAccountActivity.class.getName(), nextStarted().getComponent().getClassName());

        later();
        view(R.id.function_navigation_mynews).performClick();
        assertEquals(MyNewsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theMainScreensFourthTabIsTheMyTab() {
        // The activity is made visible and switched to the info tab by menu id. The header must
        // change from the login text to "Dee" after updateUser with only a looper idle in between,
        // so the tab follows the user without being rebuilt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((BottomNavigationView) main.findViewById(R.id.activity_main_navigation)).setSelectedItemId(R.id.menu_main_tab_info);
        shadowOf(Looper.getMainLooper()).idle();
        TextView login = (TextView) main.findViewById(R.id.fragment_info_login);
        assertEquals(main.getString(R.string.login_txt), login.getText().toString());
        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"dee\",\"name\":\"Dee\"}", User.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dee", login.getText().toString());
    }

    @Test
    public void modeEntrySwitchesToNightAndTellsTheMainScreen() {
        // the entry offers the other mode
        assertEquals(fragment.getString(R.string.app_model_night_txt), view(R.id.function_navigation_mode).getText().toString());
        // The switch and its event take effect once the main looper has run the posted work.
        view(R.id.function_navigation_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BookShelfManager.getInstance().isNightMode());
        // the main screen reads the data as "was night": false, so it loads the night skin
        assertEquals(Boolean.FALSE, nightEvent.getData());
        // With night mode on, the entry now offers the day mode.
        assertEquals(fragment.getString(R.string.app_model_day_txt), view(R.id.function_navigation_mode).getText().toString());
    }

    @Test
    public void unreadNewsShowTheBadge() throws Exception {
        // isShown is false when the badge or any parent is not visible, so with no News rows
        // nothing shows the badge.
        assertFalse(fragment.findViewById(R.id.main_toolbar_news_tag_image).isShown());
        News news = new News("n1", "Hello", "Text", "2024-01-01", "1");
        // Only a row with its delete flag set to "false" and saved counts here. refresh makes the
        // fragment read the news again, and the badge appears asynchronously, so it is awaited.
        news.setDelete("false");
        news.save();
        fragment.refresh();
        com.nornenix.ebook.app.ui.UiWait.until("the badge", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.findViewById(R.id.main_toolbar_news_tag_image).getVisibility() == android.view.View.VISIBLE;
            }
        });
    }

    @Test
    public void aBookListMadeFromShelfBooksShowsInMyBookLists() throws Exception {
        BookServer.start();
        // BookElement is emptied so the findFirst below can only return the row saved for the list
        // created in this test.
        LitePal.deleteAll(BookElement.class);
        UserManager.getInstance().updateUser(new Gson().fromJson("{\"loginName\":\"ann\",\"name\":\"Ann\"}", User.class));
        later();
        view(R.id.function_navigation_mybooklist).performClick();
        // The intent started by the entry is kept so MyBookListActivity can be built from it at
        // the end.
        Intent mine = nextStarted();
        assertEquals(MyBookListActivity.class.getName(), mine.getComponent().getClassName());

        final CreateBookListActivity create = Robolectric.buildActivity(CreateBookListActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.create_book_list_title_et)).setText("Night reads");
        create.findViewById(R.id.create_book_list_submit_bt).performClick();
        // Submitting a title with no books must be refused with the empty-list toast.
        assertEquals(create.getString(R.string.create_book_list_empty_txt), ShadowToast.getTextOfLatestToast());
        // Two books chosen in the search, then one picked on the shelf screen: the list keeps all three.
        create.findViewById(R.id.create_book_list_add_search_bt).performClick();
        ArrayList<Book> books = new ArrayList<>();
        for (String id : new String[]{"102", "103", "101"}) {
            Book book = new Book();
            book.setId(id);
            books.add(book);
        }
        // books.remove(2) takes the third book, id 101, out of the list and gives it to
        // ShelfSelectionStore, so the shelf screen offers one book. The remaining two, 102 and
        // 103, are returned as the search screen's result through the "books" extra.
        new ShelfSelectionStore().addBook(null, books.remove(2), false);
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("books", books));
        create.findViewById(R.id.create_book_list_add_shelf_bt).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(AddBookFromShelfActivity.class.getName(), pick.getComponent().getClassName());
        AddBookFromShelfActivity shelf = Robolectric.buildActivity(AddBookFromShelfActivity.class, pick).setup().visible().get();
        // Tapping row 0 picks the only shelf book, and the finish button sets the shelf screen's
        // result, which is handed back to the create screen by hand.
        UiWait.click((RecyclerView) shelf.findViewById(R.id.rv_list), 0);
        shelf.findViewById(R.id.select_finish_bt).performClick();
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(shelf).getResultIntent());
        // The list has three rows: two from the search result plus one from the shelf pick.
        assertEquals(3, UiWait.count((RecyclerView) create.findViewById(R.id.rv_list)));
        create.findViewById(R.id.create_book_list_submit_bt).performClick();
        UiWait.until("the list posted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.isFinishing();
            }
        });
        // the server holds it too: newest in the book city's lists, under the id kept here
        JSONObject newest = HttpCache.getJson(ApiUrls.getBookListsUrl("new", 1)).getJSONObject("data").getJSONArray("List").getJSONObject(0);
        assertEquals("Night reads", newest.getString("title"));
        assertEquals(3, newest.getInt("bookCount"));
        assertEquals(newest.getString("listId"), LitePal.findFirst(BookElement.class).getListId());

        RecyclerView list = (RecyclerView) Robolectric.buildActivity(MyBookListActivity.class, mine).setup().get().findViewById(R.id.rv_list);
        // Layout is forced so the row's view holder exists before its title is read and clicked.
        UiWait.layout(list);
        assertEquals(1, UiWait.count(list));
        TextView title = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_simple_book_name_txt);
        assertEquals("Night reads", title.getText().toString());
        UiWait.click(list, 0);
        assertEquals(BookListDetailActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
    }
}
