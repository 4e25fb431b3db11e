/*
 * Drives the book search screen under Robolectric, building a fresh BookSearchActivity in each
 * test and reaching its two pages through the activity's fragment manager. The in-app page is
 * exercised by filling its input and clicking its button through the search helper. Each test then
 * waits for the result list to reach an expected size before reading book names straight from the
 * list's adapter. The web page is judged only by the intent it starts. The last test opens the
 * screen in its pick-for-a-list mode and reads the books it returns. Every test starts and resets
 * BookServer first, so the counts asserted below follow from that server's data.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.reader.ShareHelper;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.ui.fragment.ExteriorSearchFragment;
import com.nornenix.ebook.app.ui.fragment.InteriorSearchFragment;
import com.nornenix.ebook.app.utils.SpHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** Search over the app's books and over the web, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {

    /**
     * Runs before each test, so every search below goes against a started server that has just
     * been reset.
     */
    @Before
    public void startServer() {
        BookServer.start();
        BookServer.reset();
    }

    /**
     * Scans the activity's current fragments and returns the root view of the first one that is an
     * instance of type. When none matches it throws AssertionError naming the class, so a missing
     * page fails here rather than with a NullPointerException further on.
     */
    private static View page(BookSearchActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Both pages use the same input and button ids, so this one helper serves the in-app page and
     * the web page alike.
     */
    private static void search(View page, String word) {
        ((EditText) page.findViewById(R.id.search_input_et)).setText(word);
        page.findViewById(R.id.search_bt).performClick();
    }

    /**
     * Reads names from the adapter's data list rather than from bound rows, so the RecyclerView
     * never has to be laid out. Every item is cast to Book, so any other item type would throw
     * ClassCastException.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Object book : ((com.chad.library.adapter.base.BaseQuickAdapter) list.getAdapter()).getData()) {
            names.add(((Book) book).getName());
        }
        return names;
    }

    /**
     * Waits for exactly count items: too few results, or a later page arriving on top of them,
     * both keep the condition false.
     */
    private static void waitForResults(final RecyclerView results, final int count) throws Exception {
        UiWait.until(count + " results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiWait.count(results) == count;
            }
        });
    }

    @Test
    public void interiorSearchRefusesAnEmptyWordAndFindsByAuthor() throws Exception {
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        View interior = page(activity, InteriorSearchFragment.class);
        RecyclerView results = (RecyclerView) interior.findViewById(R.id.search_result_rv);

        // A word of only spaces counts as empty: the empty-word toast is shown and the result list
        // stays hidden.
        search(interior, "   ");
        assertEquals(activity.getString(R.string.search_empty_tips_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, results.getVisibility());

        // The two expected titles come from the server's books for this author fragment; their
        // order in the list is not asserted.
        search(interior, "mara");
        waitForResults(results, 2);
        List<String> names = names(results);
        assertTrue(names.contains("The Lantern Keeper"));
        assertTrue(names.contains("Ashes of the Ninth Gate"));
        // Clicking row 0 must start BookDetailActivity with the row's book under the book extra.
        // The test only requires that book's name to be one of the two results.
        UiWait.click(results, 0);
        Intent detail = UiWait.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(names.contains(((Book) detail.getSerializableExtra("book")).getName()));

        // While results are shown, Back is consumed (onKeyDown returns true) and hides the list
        // instead of closing the screen.
        assertTrue(activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void aHotWordSearchesAndGoesIntoTheHistory() throws Exception {
        // The hot list is fetched once a run: let this test's screen fetch it again.
        Field refreshing = ShareHelper.class.getDeclaredField("refreshing");
        // The field is private on the ShareHelper singleton, so it is opened by reflection and
        // cleared on the shared instance before the activity is built.
        refreshing.setAccessible(true);
        refreshing.setBoolean(ShareHelper.getInstance(), false);
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        View interior = page(activity, InteriorSearchFragment.class);
        final ViewGroup words = (ViewGroup) interior.findViewById(R.id.search_hot_words_layout);
        // Only one hot word is waited for; the book rows that are already there must then match
        // the words one for one.
        UiWait.until("the hot words", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return words.getChildCount() > 0;
            }
        });
        ViewGroup books = (ViewGroup) interior.findViewById(R.id.search_hot_books_layout);
        assertEquals(words.getChildCount(), books.getChildCount());

        // The first word's text is kept so it can be matched against the result names and later
        // against the first history entry.
        String word = ((TextView) words.getChildAt(0)).getText().toString();
        words.getChildAt(0).performClick();
        final RecyclerView results = (RecyclerView) interior.findViewById(R.id.search_result_rv);
        UiWait.until("the hot word's books", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UiWait.count(results) > 0;
            }
        });
        // The hot word must itself be the title of one of the books it finds.
        assertTrue(names(results).contains(word));
        // Back leaves the results for the start page, where the word just searched must now be the
        // first history entry.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        ViewGroup history = (ViewGroup) interior.findViewById(R.id.search_history_layout);
        assertEquals(word, ((TextView) history.getChildAt(0)).getText().toString());

        // A hot book opens its detail screen directly, with no search in between.
        books.getChildAt(0).performClick();
        assertEquals(BookDetailActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
    }

    @Test
    public void interiorSearchLoadsTheNextPageAtTheEndAndSaysWhenNothingMatches() throws Exception {
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        View interior = page(activity, InteriorSearchFragment.class);
        final RecyclerView results = (RecyclerView) interior.findViewById(R.id.search_result_rv);
        // A single letter matches many books: the first page shows five, and reaching the end of
        // the list must bring the total to nine, which is five plus four more.
        search(interior, "e");
        waitForResults(results, 5);
        UiWait.until("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is laid out on every poll, so its end is reached and the next page can
                // be asked for.
                UiWait.layout(results);
                return UiWait.count(results) == 9;
            }
        });
        assertEquals(View.GONE, interior.findViewById(R.id.search_empty_txt).getVisibility());

        // A word with no match replaces the nine earlier rows with none and brings up the empty
        // note, which the wait below looks for.
        search(interior, "zzzz");
        UiWait.until("the empty note", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return interior.findViewById(R.id.search_empty_txt).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, UiWait.count(results));
    }

    @Test
    public void exteriorSearchOpensTheWebSearchPage() throws Exception {
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        View exterior = page(activity, ExteriorSearchFragment.class);
        // An empty word on the web page starts nothing, so nextStarted returns null.
        search(exterior, "");
        assertNull(UiWait.nextStarted());
        search(exterior, "lantern");
        Intent web = UiWait.nextStarted();
        assertEquals(WebSiteActivity.class.getName(), web.getComponent().getClassName());
        boolean hasUrl = false;
        // The extra's key is not fixed here, so every extra is scanned. The test passes when any
        // string value starts with http and contains the searched word.
        for (String key : web.getExtras().keySet()) {
            Object value = web.getExtras().get(key);
            hasUrl |= value instanceof String && ((String) value).startsWith("http") && ((String) value).contains("lantern");
        }
        assertTrue(hasUrl);
    }

    @Test
    public void theTabBadgeClearsOnceTheWebTabIsSeen() throws Exception {
        // The stored flag is cleared before the screen opens, so the tab badge must be visible.
        SpHelper.getInstance().putBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", false);
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_search_indicator).getVisibility());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.activity_search_viewPager)).setCurrentItem(1);
        assertTrue(SpHelper.getInstance().getBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", false));
    }

    @Test
    public void choosingBooksForAListMarksAndReturnsThem() throws Exception {
        Book chosen = new Book();
        chosen.setId("101");
        chosen.setName("The Lantern Keeper");
        ArrayList<Book> books = new ArrayList<>();
        books.add(chosen);
        // A sourceType of internalSearch together with a books extra opens the pick mode. In that
        // mode the tab badge is hidden and picked books are handed back instead of detail screens
        // opening.
        Intent intent = new Intent().putExtra("sourceType", "internalSearch").putExtra("books", books);
        BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_search_indicator).getVisibility());
        View interior = page(activity, InteriorSearchFragment.class);
        RecyclerView results = (RecyclerView) interior.findViewById(R.id.search_result_rv);

        search(interior, "Mara Vell");
        waitForResults(results, 2);
        // Row order is not fixed, so the row that is not the already-listed book 101 is chosen: if
        // row 0 holds 101, row 1 is taken, otherwise row 0.
        int other = "101".equals(((Book) ((com.chad.library.adapter.base.BaseQuickAdapter) results.getAdapter()).getItem(0)).getId()) ? 1 : 0;
        UiWait.click(results, other);
        // In pick mode a row click starts no screen.
        assertNull(UiWait.nextStarted());
        // Done must set RESULT_OK with a books extra holding the book passed in plus the one just
        // picked, two books with different ids, and must finish the activity.
        interior.findViewById(R.id.search_done_bt).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Book> result = (List<Book>) shadowOf(activity).getResultIntent().getSerializableExtra("books");
        assertEquals(2, result.size());
        assertTrue(activity.isFinishing());
        assertFalse(result.get(0).getId().equals(result.get(1).getId()));
    }
}
