/*
 * Tests the reading rules without an activity: PageFactory's static page splitter and
 * lines-per-page count on a fixed TextPaint, GsonDataHelper's parse of a chapter-list reply
 * without data, and ChapterLoader.importBook on txt files written into the app's files directory.
 * Imported chapters come back as ChapterBean rows, and each body is read back through
 * ChapterContentStore by book id and chapter index. The splitter is checked by measuring every
 * line with the same paint it was given, so widths agree exactly.
 */
package com.nornenix.ebook.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.text.TextPaint;

import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.reader.ChapterLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The page-splitting rules of PageFactory, the chapter list's parse and the chapter headings of ChapterLoader's import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterRulesTest {

    /**
     * A new anti-aliased 20 px paint for each test, because one test changes its text size.
     */
    private static TextPaint paint() {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(20);
        return paint;
    }

    @Test
    public void pagesKeepEveryParagraphInOrderWithinWidthAndLineCount() {
        TextPaint paint = paint();
        // Includes two leading spaces, a blank line, a full-width space and a CRLF to show how
        // each kind of paragraph start and break is handled.
        String text = "  First paragraph, long enough to need more than one line on a narrow page of text.\n\n"
                + "\u3000Second one.\r\nThird paragraph closes the chapter with a few more words.";
        // Pages at most 200 px wide and 3 lines high.
        List<String> pages = PageFactory.splitPages(text, paint, 200, 3);
        StringBuilder joined = new StringBuilder();
        for (String page : pages) {
            String[] lines = page.split("\n");
            assertTrue(lines.length <= 3);
            for (String line : lines) {
                assertTrue(line, paint.measureText(line) <= 200);
            }
            // Removing the inserted line breaks and joining the pages must give back every
            // paragraph in order, so the splitter only adds breaks and drops no text.
            joined.append(page.replace("\n", ""));
        }
        assertTrue(pages.size() > 2);
        assertTrue(pages.get(0).startsWith("\u3000\u3000First paragraph"));
        // Every paragraph starts with two full-width spaces in place of its own leading
        // whitespace, the blank line is dropped, and the CR is gone.
        assertEquals("\u3000\u3000First paragraph, long enough to need more than one line on a narrow page of text."
                + "\u3000\u3000Second one.\u3000\u3000Third paragraph closes the chapter with a few more words.", joined.toString());
    }

    @Test
    public void biggerTextOrSpacingGivesMorePagesAndEmptyTextOneBlankPage() {
        TextPaint paint = paint();
        // Lines that fit in a 400 px height with a spacing of 8; wider spacing or larger text must
        // give fewer.
        int lines = PageFactory.linesPerPage(400, paint, 8);
        assertTrue(PageFactory.linesPerPage(400, paint, 20) < lines);
        paint.setTextSize(40);
        assertTrue(PageFactory.linesPerPage(400, paint, 8) < lines);
        // Even a 5 px height gives one line, not zero.
        assertEquals(1, PageFactory.linesPerPage(5, paint, 8));
        // Text made only of blank and space-only lines gives one empty page rather than no pages.
        List<String> blank = PageFactory.splitPages("\n \n", paint, 200, 5);
        assertEquals(1, blank.size());
        assertEquals("", blank.get(0));
    }

    private static File write(String name, String text) throws Exception {
        // Overwrites any file of the same name in the app's files directory, written as UTF-8.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void aChapterListReplyWithoutDataGivesNoChapters() throws Exception {
        // A reply carrying only status and info gives an empty, non-null list without throwing.
        assertTrue(GsonDataHelper.formListToChapterBean("1", new JSONObject("{\"status\":0,\"info\":\"no book\"}")).isEmpty());
    }

    @Test
    public void importFindsHeadingsWithSpacesAndKeepsTheirTitlesOutOfTheText() throws Exception {
        // Heading and title are separated by several spaces in the first heading and by a tab in
        // the second.
        File file = write("roads.txt", "第一章     Dawn Road\nThe road began.\n第二章\tNight Road\nThe road ended.\n");
        List<ChapterBean> chapters = ChapterLoader.getInstance().importBook("roads", file.getAbsolutePath(), "Roads", "9", "");
        assertEquals(2, chapters.size());
        // Names are kept exactly as written, whitespace included.
        assertEquals("第一章     Dawn Road", chapters.get(0).getName());
        assertEquals("第二章\tNight Road", chapters.get(1).getName());
        // Neighbours are linked by index: the first chapter has no previous ("-1"), its next is
        // "1", and the last has no next.
        assertEquals("-1", chapters.get(0).getPid());
        assertEquals("1", chapters.get(0).getNid());
        assertEquals("-1", chapters.get(1).getNid());
        // The stored body leaves out the heading line and keeps its trailing newline.
        assertEquals("The road began.\n", ChapterContentStore.readContent("roads", "0"));
        assertEquals("The road ended.\n", ChapterContentStore.readContent("roads", "1"));
    }

    /** A body over 10000 characters is cut into parts named after its own heading. */
    @Test
    public void aLongChapterIsCutIntoPartsUnderItsOwnHeading() throws Exception {
        // 6000 copies of "a\n", 12000 characters, over the 10000-character limit.
        String body = new String(new char[6000]).replace("\0", "a\n");
        File file = write("long.txt", "第一章 Long\n" + body + "第二章 Short\nThe short road.\n第三章 Last\n" + body);
        List<ChapterBean> chapters = ChapterLoader.getInstance().importBook("long", file.getAbsolutePath(), "Long", "99", "");
        String names = "";
        for (ChapterBean chapter : chapters) {
            names += chapter.getName() + ",";
        }
        // Each long body is cut into three parts named heading_1 to heading_3, while the short
        // chapter keeps its own name.
        assertEquals("第一章 Long_1,第一章 Long_2,第一章 Long_3,第二章 Short,第三章 Last_1,第三章 Last_2,第三章 Last_3,", names);
        // The three parts of the first chapter take indexes 0 to 2, so the short chapter is stored
        // at index 3.
        assertEquals("The short road.\n", ChapterContentStore.readContent("long", "3"));
    }

    /** A load that failed leaves no mark, so the next one reads the file instead of waiting. */
    @Test
    public void anImportThatFailedCanBeTriedAgain() throws Exception {
        // The path of a file that does not exist yet, so the first import returns null.
        final String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "late.txt").getAbsolutePath();
        assertNull(ChapterLoader.getInstance().importBook("late", path, "Late", "9", ""));
        write("late.txt", "第一章 Came\nIt came.\n第二章 Went\nIt went.\n");
        // The retry runs on its own daemon thread and is waited on for 10 seconds, so an import
        // that blocks fails the test instead of hanging it and cannot keep the test JVM alive.
        FutureTask<List<ChapterBean>> again = new FutureTask<>(new Callable<List<ChapterBean>>() {
            @Override
            public List<ChapterBean> call() {
                return ChapterLoader.getInstance().importBook("late", path, "Late", "9", "");
            }
        });
        Thread thread = new Thread(again);
        thread.setDaemon(true);
        thread.start();
        assertEquals(2, again.get(10, TimeUnit.SECONDS).size());
    }
}
