/*
 * Helpers shared by the reader tests: they build an online book intent, open BookReadActivity and
 * block until its first page is shown, and read the activity's private PageFactory by reflection
 * to get the current page. Waits go through UiWait, which polls a condition under a label that
 * names what was awaited. open has to come first, since the other helpers read fields of a running
 * activity.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.Intent;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.UiWait;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test support: opens the reader and reads its state. */
final class ReaderTestSupport {
    private ReaderTestSupport() {
    }

    /**
     * The first chapter id is the book id plus "001", e.g. "101" gives "101001"; the tests rely on
     * this pattern for every chapter id.
     */
    static Intent bookIntent(String id, String name) {
        Book book = new Book();
        book.setId(id);
        book.setName(name);
        book.setFirstChapterId(id + "001");
        return new Intent().putExtra("book", book);
    }

    static ActivityController<BookReadActivity> open(Intent intent) throws Exception {
        // setup runs the create, start and resume steps, and visible attaches the window. Focus is
        // given next, as a device would after showing the window.
        ActivityController<BookReadActivity> controller = Robolectric.buildActivity(BookReadActivity.class, intent).setup().visible();
        controller.windowFocusChanged(true);
        final BookReadActivity activity = controller.get();
        UiWait.until("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Ready means the factory has a laid-out page and the loading layer has gone, so a
                // test never sees the loading screen.
                return factory(activity).isReady() && activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
        return controller;
    }

    static PageFactory factory(BookReadActivity activity) throws Exception {
        return (PageFactory) field(activity, "pageFactory");
    }

    /**
     * getDeclaredField looks only at the object's own runtime class; a field declared in a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static BookChapter page(BookReadActivity activity) throws Exception {
        return factory(activity).getCurrentPage();
    }

    static void waitForChapter(final BookReadActivity activity, final String chapterId) throws Exception {
        UiWait.until("chapter " + chapterId, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                BookChapter page = page(activity);
                // The page can be null before the first layout, so it is checked before its
                // chapter id is compared.
                return factory(activity).isReady() && page != null && chapterId.equals(page.getChapterId());
            }
        });
    }
}
