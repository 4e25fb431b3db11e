/*
 * Checks the bookshelf under Robolectric. Books are put on the shelf through ShelfSelectionStore
 * before MainActivity is built, and the shelf RecyclerView is then laid out by hand so its rows
 * can be read, tapped and long-pressed. Other tests drive AddBookFromShelfActivity, which picks
 * shelf books for a list, and ImportFileActivity, which imports a TXT file from the public
 * download folder. setUp deletes every CollectBook row through LitePal and sets shelf style 1, so
 * each test starts from an empty shelf; the menu test switches to style 0 itself. BookServer is
 * started for every test, and the detail test relies on it for a chapter newer than the stored
 * one.
 */
package com.nornenix.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.mvp.model.ShelfSelectionStore;
import com.nornenix.ebook.app.ui.activity.AddBookFromShelfActivity;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bookserver.BookServer;

/** The shelf tab, its edit mode, picking shelf books for a list, and importing a TXT file. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
    /**
     * Created anew for every test, as JUnit makes a new test object each time. Its getters read
     * back what the shelf and import screens wrote.
     */
    private final ShelfSelectionStore store = new ShelfSelectionStore();

    @Before
    public void setUp() {
        BookServer.start();
        LitePal.deleteAll(CollectBook.class);
        // Each test starts from style 1 unless it sets another. Style 0 gives a GridLayoutManager,
        // as the menu test shows.
        BookShelfManager.getInstance().setShelfStyle(1);
    }

    /**
     * Builds a minimal shelf book whose last chapter title is made from its name; for example
     * "Older" gets "Older chapter 9".
     */
    private static Book book(String id, String name) {
        Book book = new Book();
        book.setId(id);
        book.setName(name);
        book.setLastChapter(name + " chapter 9");
        return book;
    }

    /**
     * visible() attaches the window, so the list can be laid out and its rows clicked.
     */
    private RecyclerView openShelf() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        return (RecyclerView) main.findViewById(R.id.shelf_rv_list);
    }

    /**
     * RecyclerView binds no view holders until it is measured and laid out, so the list first gets
     * 1080 px of width and up to 20000 px of height. The tall bound keeps every row on screen,
     * which findViewHolderForAdapterPosition needs in order to return a holder rather than null.
     */
    private static String name(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.item_book_shlef_grid_name)).getText().toString();
    }

    @Test
    public void shelfListsNewestReadFirstAndTapOpensTheReader() throws Exception {
        // The short sleep gives the two books different save times, so the newest-first order is
        // certain: Newer at 0 and Older at 1.
        store.addBook(null, book("1", "Older"), false);
        Thread.sleep(5);
        store.addBook(null, book("2", "Newer"), false);
        RecyclerView list = openShelf();
        assertEquals(2, UiWait.count(list));
        assertEquals("Newer", name(list, 0));
        assertEquals("Older", name(list, 1));

        // Tapping row 1 opens the reader for the older book. It is passed as a CollectBook whose
        // collect id is the book id "1".
        UiWait.click(list, 1);
        Intent reader = UiWait.nextStarted();
        assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1", ((CollectBook) reader.getSerializableExtra("collectBook")).getCollectId());
    }

    @Test
    public void aShelvedBooksDetailWithANewerChapterMarksItNewOnTheShelf() throws Exception {
        // The shelved copy stops at chapter id 101003, titled "Chapter 3", which is behind what
        // the server has for this book.
        Book book = book("101", "The Lantern Keeper");
        book.setLastChapterId("101003");
        book.setLastChapter("Chapter 3");
        store.addBook(null, book, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.shelf_rv_list);
        // Lays the shelf out once so row 0 is bound before the detail screen runs.
        name(list, 0);

        // The server has a chapter more: its detail marks the book new, and the shelf shows it on return.
        ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("book", book("101", "The Lantern Keeper"))).setup();
        // Focus is given by hand; the wait below then watches the stored shelf entry.
        detail.windowFocusChanged(true);
        UiWait.until("the book's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the detail screen has flagged the stored entry for 101 as
                // new.
                return store.getCollectBook("101").isNew();
            }
        });
        // The shelf is paused and resumed as it would be after returning from the detail screen,
        // then laid out again so row 0 is rebound.
        main.pause().resume();
        name(list, 0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        // The new-chapter text must name the server's latest chapter rather than the stored
        // "Chapter 3".
        assertTrue(((TextView) row.findViewById(R.id.item_book_shelf_new_capter_txt)).getText().toString().contains("Four Hundred and Thirteenth"));
    }

    @Test
    public void editModeRemovesABookAndBackLeavesIt() throws Exception {
        store.addBook(null, book("1", "Keep"), false);
        store.addBook(null, book("2", "Remove"), false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.shelf_rv_list);
        // Both rows may carry the same save time, so the row to remove is found by its name.
        int remove = "Remove".equals(name(list, 0)) ? 0 : 1;
        // A long press enters edit mode with that row selected. Idling the main looper runs
        // whatever the press posted before the edit bar is checked.
        list.findViewHolderForAdapterPosition(remove).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shelf_edit_layout).getVisibility());
        // The delete button's label carries the selection count, "1" here, formatted through
        // shelf_edit_delete_txt.
        assertEquals(main.getString(R.string.shelf_edit_delete_txt, "1"),
                ((TextView) main.findViewById(R.id.shelf_edit_delete_bt)).getText().toString());

        // Deleting removes the selected book from the store as well as from the list, so only
        // "Keep" is left.
        main.findViewById(R.id.shelf_edit_delete_bt).performClick();
        assertNull(store.getCollectBook("2"));
        assertEquals(1, UiWait.count(list));

        // The first Back only leaves edit mode; the screen stays.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.shelf_edit_layout).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theShelfMenuSwitchesGridToListAndOpensTheImporter() throws Exception {
        BookShelfManager.getInstance().setShelfStyle(0);
        store.addBook(null, book("1", "Book"), false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.shelf_rv_list);
        // Style 0, set before the activity is built, must give a grid.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        main.findViewById(R.id.shelf_menu_bt).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's items are fetched by the ids 4 and 1 and their listener is invoked directly
        // through the shadow: 4 moves the shelf off the grid, and 1 opens the importer.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(4));
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // After the switch, row 0 must still show the book's name under the same view id.
        assertEquals("Book", name(list, 0));

        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        assertEquals(ImportFileActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pickingShelfBooksReturnsOnlyTheNewOnes() throws Exception {
        store.addBook(null, book("1", "In list"), false);
        store.addBook(null, book("2", "Picked"), false);
        ArrayList<Book> inList = new ArrayList<>();
        inList.add(book("1", "In list"));
        // Book 1 is passed as already in the list, so it must not come back in the result.
        Intent intent = new Intent().putExtra("books", inList);
        ActivityController<AddBookFromShelfActivity> controller = Robolectric.buildActivity(AddBookFromShelfActivity.class, intent).setup().visible();
        AddBookFromShelfActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_list);
        // Both rows are clicked by position without reading their names. Whatever the row order,
        // the result must hold only book 2.
        UiWait.click(list, 1);
        UiWait.click(list, 0);
        activity.findViewById(R.id.select_finish_bt).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Book> result = (List<Book>) shadowOf(activity).getResultIntent().getSerializableExtra("books");
        assertEquals(1, result.size());
        assertEquals("2", result.get(0).getId());
    }

    @Test
    public void txtFileInTheDownloadFolderIsImportedWithThePicker() throws Exception {
        // External storage is marked mounted before the download folder is made and written to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File txt = new File(downloads, "novel.txt");
        FileOutputStream out = new FileOutputStream(txt);
        // The text file holds a heading line and one line of text in UTF-8. The png beside it must
        // be left out of the listing, so exactly one row is expected.
        out.write("第一章 开始\n很久以前。\n".getBytes("UTF-8"));
        out.close();
        new File(downloads, "picture.png").createNewFile();

        final ImportFileActivity activity = Robolectric.buildActivity(ImportFileActivity.class).setup().visible().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_list);
        UiWait.until("the files of the download folder", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The listing is shown 200 ms after it is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return UiWait.count(list) > 0;
            }
        });
        // One row, the text file, even though the folder holds two files.
        assertEquals(1, UiWait.count(list));
        UiWait.click(list, 0);
        activity.findViewById(R.id.import_file_add_bt).performClick();

        // The import stores the file's absolute path in the icon field, and isLocalBook must
        // accept its file type. Adding also finishes the importer.
        CollectBook imported = store.getCollectBooks().get(0);
        assertEquals(txt.getAbsolutePath(), imported.getIcon());
        assertTrue(imported.isLocalBook(imported.getFileType()));
        assertTrue(activity.isFinishing());
    }
}
