/*
 * Drives the book city tab inside a bare FragmentActivity under Robolectric, with data from
 * BookServer, and checks what each page shows and which screen a tap starts. Each test opens the
 * tab through openBookCity and waits for a child page with page. It then reads views in one of two
 * ways: by collecting every TextView's text, or by counting RecyclerView items. Started screens
 * are checked through the intents UiWait.nextStarted hands back. Before every test the server is
 * started and reset and the shelf gender is set to male, so each test begins on the men's pages.
 * The ad test switches ads on and always switches them off again in its finally block.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrFrameLayout;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookRankListActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.ui.fragment.BookCityElementFragment;
import com.nornenix.ebook.app.ui.fragment.BookCityFragment;
import com.nornenix.ebook.app.ui.fragment.CategoryFragment;
import com.nornenix.ebook.app.ui.fragment.CityFragment;
import com.nornenix.ebook.app.ui.fragment.ElementListFragment;
import com.nornenix.ebook.app.ui.fragment.RankFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** The book city tab, its pages, and the screens they open, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookCityTest {

    @Before
    public void startServer() {
        BookServer.start();
        // Reset puts the server's data back for each test; without it, the list created in the ads
        // test would push the later count of four newest lists to five.
        BookServer.reset();
        // The gender lives on the shelf manager singleton and outlives one test. A test that taps
        // the women's tab leaves it false, so it is set back to male here, which every wait for
        // men's books relies on.
        BookShelfManager.getInstance().setMale(true);
    }

    private BookCityFragment openBookCity() {
        // setup takes the activity through create, start and resume, so its fragment manager
        // accepts the transaction below.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookCityFragment fragment = new BookCityFragment();
        // commitNow adds the tab synchronously, so its view exists on return; its child pages
        // still appear later, which is why callers go through page.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Waits until the parent's child fragment manager holds an instance of type whose view has
     * been created, then returns that first match; a fragment that is added but has no view yet is
     * passed over. The list carries the match out of the anonymous callable, which can only read
     * effectively final locals.
     */
    private static <T extends Fragment> T page(final Fragment parent, final Class<T> type) throws Exception {
        final List<T> found = new ArrayList<>();
        UiWait.until("the page " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(f) && f.getView() != null) {
                        found.add(type.cast(f));
                        return true;
                    }
                }
                return false;
            }
        });
        return found.get(0);
    }

    /**
     * Every list-bearing page and screen in these tests uses the id rv_list, so this one lookup
     * serves the category page, the rankings, the book lists and the activities they open.
     */
    private static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.rv_list);
    }

    /**
     * Depth-first walk that appends, in child order, the text of every TextView under view,
     * including subclasses such as Button. A TextView's own children are not visited, views that
     * are neither kind add nothing, and hidden or gone views are still walked, so their text
     * counts.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Builds a condition that re-reads the whole tree on every call, so it sees rows bound after
     * the wait began; the match is on whole text, not a substring.
     */
    private static Callable<Boolean> shows(final View root, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> all = new ArrayList<>();
                texts(root, all);
                return all.contains(text);
            }
        };
    }

    /**
     * Holds only at exactly count items, so a list that overshoots never satisfies it; the ads
     * test relies on this to see a list grow from 4 to exactly 5.
     */
    private static Callable<Boolean> filled(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiWait.count(list) == count;
            }
        };
    }

    /**
     * Takes the next started intent, requires it to target BookDetailActivity, and returns the id
     * of the Book under the extra key book; a null intent throws at getComponent.
     */
    private static String openedBookId() {
        Intent intent = UiWait.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        return ((Book) intent.getSerializableExtra("book")).getId();
    }

    @Test
    public void cityPageSwitchesGenderAndOpensABook() throws Exception {
        BookCityFragment bookCity = openBookCity();
        View city = page(bookCity, CityFragment.class).getView();
        UiWait.until("men's featured books", shows(city, "The Lantern Keeper"));

        // The tap flips the shared gender at once, before the page has reloaded, which the next
        // assertion checks.
        bookCity.getView().findViewById(R.id.fragment_city_tab_woman_layout).performClick();
        assertFalse(BookShelfManager.getInstance().isMale());
        UiWait.until("women's featured books", shows(city, "Letters to the Lighthouse"));
        List<String> all = new ArrayList<>();
        texts(city, all);
        // Once the women's title is shown, the men's one must be gone, so the page replaced its
        // content instead of adding to it.
        assertFalse(all.contains("The Lantern Keeper"));
        assertTrue(bookCity.getView().findViewById(R.id.fragment_city_tab_woman_layout).isSelected());

        ViewGroup sections = (ViewGroup) city.findViewById(R.id.book_city_page_content_layout);
        // Child 1 of the content layout is taken as the first book section's list; the test
        // expects women's book ids to start at 106, so an id of at least 106 shows the tap used
        // the reloaded data.
        UiWait.click((RecyclerView) sections.getChildAt(1), 0);
        assertTrue(Integer.parseInt(openedBookId()) >= 106);

        bookCity.getView().findViewById(R.id.fragment_city_tab_to_search_bt).performClick();
        assertEquals(BookSearchActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
        // Advancing the main looper 1.1 seconds keeps the next button tap from being dropped as a
        // quick repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // No user is signed in here, so the head image is expected to open the login screen.
        bookCity.getView().findViewById(R.id.fragment_store_userhead_iv).performClick();
        assertEquals(LoginActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
    }

    @Test
    public void genderStaysWhileTheFeaturedPageIsScrolledDown() throws Exception {
        BookCityFragment bookCity = openBookCity();
        View city = page(bookCity, CityFragment.class).getView();
        UiWait.until("men's featured books", shows(city, "The Lantern Keeper"));
        // With the featured page scrolled 200 pixels down, the women's tap is expected to be
        // ignored: the gender stays male and the men's tab stays selected.
        city.findViewById(R.id.book_city_page_scrollview).scrollTo(0, 200);
        bookCity.getView().findViewById(R.id.fragment_city_tab_woman_layout).performClick();
        assertTrue(BookShelfManager.getInstance().isMale());
        assertTrue(bookCity.getView().findViewById(R.id.fragment_city_tab_man_layout).isSelected());
    }

    @Test
    public void categoryOpensItsBooksPageByPage() throws Exception {
        BookCityFragment bookCity = openBookCity();
        RecyclerView categories = list(page(bookCity, CategoryFragment.class).getView());
        // Eight categories are expected, the first being Fantasy.
        UiWait.until("categories", filled(categories, 8));
        UiWait.click(categories, 0);
        Intent intent = UiWait.nextStarted();
        assertEquals(BookRankListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Fantasy", ((Classify) intent.getSerializableExtra("classify")).getName());

        // The started intent is replayed into a real BookRankListActivity, so it loads with the
        // exact classify extra the category page sent.
        BookRankListActivity books = Robolectric.buildActivity(BookRankListActivity.class, intent).setup().get();
        RecyclerView bookList = list(books.getWindow().getDecorView());
        UiWait.until("the Fantasy books", filled(bookList, 2));
        final PtrFrameLayout refresh = (PtrFrameLayout) books.findViewById(R.id.refresh_rv_layout);
        // autoRefresh starts a pull refresh from code; waiting for isRefreshing to turn false lets
        // the reload finish before the rows are counted.
        refresh.autoRefresh();
        UiWait.until("the pulled refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        // Two rows before and two after shows the refresh replaced the first page; appending would
        // have given 4.
        assertEquals("a refresh replaces the first page", 2, UiWait.count(bookList));
        UiWait.click(bookList, 0);
        String id = openedBookId();
        // Fantasy is expected to hold only books 101 and 102, in either order.
        assertTrue(id.equals("101") || id.equals("102"));
    }

    @Test
    public void rankingShowsTopThreeAndOpensTheWholeRanking() throws Exception {
        BookCityFragment bookCity = openBookCity();
        RecyclerView ranks = list(page(bookCity, RankFragment.class).getView());
        UiWait.until("rankings", filled(ranks, 4));
        UiWait.click(ranks, 0);
        // Each ranking row previews its top books; a non-empty third name shows all three places
        // were bound.
        TextView third = (TextView) ranks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_rank_book_name_three_txt);
        assertFalse(third.getText().toString().isEmpty());
        Intent intent = UiWait.nextStarted();
        assertEquals(RankListWeekActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("week", intent.getStringExtra("type"));

        RankListWeekActivity rank = Robolectric.buildActivity(RankListWeekActivity.class, intent).setup().get();
        RecyclerView bookList = list(rank.getWindow().getDecorView());
        // The men's weekly ranking is expected to list five books; tapping the last, position 4,
        // must open a men's book, expected to have an id of at most 105.
        UiWait.until("the men's ranking", filled(bookList, 5));
        UiWait.click(bookList, 4);
        assertTrue(Integer.parseInt(openedBookId()) <= 105);
    }

    @Test
    public void bookListsOpenADetailAndTheMenuAsksForLogin() throws Exception {
        BookCityFragment bookCity = openBookCity();
        ((ViewPager) bookCity.getView().findViewById(R.id.fragment_city_viewPager)).setCurrentItem(3);
        // Page 3 of the pager is the book lists tab. The condition calls page, so it waits first
        // for the fragment's view and then for its content view, which is only usable once it is
        // non-null.
        UiWait.until("the book lists tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return page(bookCity, BookCityElementFragment.class).getContentView() != null;
            }
        });
        BookCityElementFragment element = page(bookCity, BookCityElementFragment.class);
        // The lists sit one level deeper, in a child fragment of the book lists tab, so page is
        // called on that fragment.
        RecyclerView lists = list(page(element, ElementListFragment.class).getView());
        UiWait.until("the newest book lists", filled(lists, 4));
        UiWait.click(lists, 0);
        Intent intent = UiWait.nextStarted();
        assertEquals(BookListDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The first of the newest lists is expected to be L3.
        assertEquals("L3", ((BookElement) intent.getSerializableExtra("bookElement")).getListId());

        element.getContentView().findViewById(R.id.fragment_element_menu_bt).performClick();
        // With no user signed in, the create button in the menu dialog is expected to lead to
        // login.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_element_create_bt).performClick();
        // Keeps checking instead of reading the intent once after the click, and accepts only an
        // intent for LoginActivity.
        UiWait.until("the login screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = UiWait.nextStarted();
                return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
    }

    /** The banner row that heads the list with ads on leaves the page at its top, so a gender tap reloads it. */
    @Test
    public void withAdsOnAGenderTapReloadsTheBookLists() throws Exception {
        // The cached config is read and its adswitch set to 1, then parsed into the AdConfig
        // singleton, so ads are on for this test alone.
        JSONObject config = HttpCache.getJson(ApiUrls.getConfigUrl());
        config.getJSONObject("data").put("adswitch", 1);
        AdConfig.getInstance().parseConfig(config);
        try {
            final BookCityFragment bookCity = openBookCity();
            ((ViewPager) bookCity.getView().findViewById(R.id.fragment_city_viewPager)).setCurrentItem(3);
            UiWait.until("the book lists tab", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return page(bookCity, BookCityElementFragment.class).getContentView() != null;
                }
            });
            RecyclerView lists = list(page(page(bookCity, BookCityElementFragment.class), ElementListFragment.class).getView());
            UiWait.until("the newest book lists", filled(lists, 4));
            // The new list is created on the server over HTTP after the first four have loaded, so
            // only a reload of the lists can show it.
            new URL(BookServer.BASE + "api/booklist/create?title=Rainy+days&books=101").openStream().close();
            bookCity.getView().findViewById(R.id.fragment_city_tab_woman_layout).performClick();
            assertFalse(BookShelfManager.getInstance().isMale());
            // Five is the original four plus the new list, reached only if the gender tap reloaded
            // the lists while ads were on.
            UiWait.until("the list made since", filled(lists, 5));
        } finally {
            // AdConfig is a singleton, so switching ads off in finally keeps a failure here from
            // leaving them on for later tests.
            AdConfig.getInstance().parseConfig(new JSONObject("{\"data\":{\"adswitch\":0}}"));
        }
    }

    @Test
    public void bookListDetailShowsItsBooksAndRecommends() throws Exception {
        BookElement element = new BookElement();
        // The intent carries the title Night list while the header is expected to read Night
        // reading, so the header's text must come from the server, not from the extra.
        element.setListId("L1");
        element.setTitle("Night list");
        Intent intent = new Intent().putExtra("bookElement", element);
        BookListDetailActivity detail = Robolectric.buildActivity(BookListDetailActivity.class, intent).setup().get();
        View root = detail.getWindow().getDecorView();
        UiWait.until("the list header", shows(root, "Night reading"));
        RecyclerView books = list(root);
        UiWait.until("the list's books", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least three rows, not an exact count; position 1 is expected to open book
                // 101.
                return UiWait.count(books) >= 3;
            }
        });
        UiWait.click(books, 1);
        assertEquals("101", openedBookId());
        final RecyclerView comments = (RecyclerView) root.findViewById(R.id.element_detail_comment_recyclerview);
        UiWait.until("the comment preview", filled(comments, 1));

        root.findViewById(R.id.act_booklist_recommend_bt).performClick();
        UiWait.until("the recommend answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                // Only a substring is matched, so just the recommendation count in the toast is
                // checked.
                return toast != null && toast.contains("35 recommendations");
            }
        });

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        root.findViewById(R.id.act_booklist_collect_bt).performClick();
        UiWait.until("the collected list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The collect tap must store exactly one BookElement row for L1 with type
                // my_collect in LitePal.
                return LitePal.where("ListId = ? and type = ?", "L1", "my_collect").count(BookElement.class) == 1;
            }
        });
        // The stored title is the server's Night reading, not the Night list from the intent.
        assertEquals("Night reading", LitePal.where("type = ?", "my_collect").findFirst(BookElement.class).getTitle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        root.findViewById(R.id.act_booklist_error_bt).performClick();
        // Waits for an error mail that names the list by its intent title, Night list.
        UiWait.untilErrorMail("Night list");
    }
}
