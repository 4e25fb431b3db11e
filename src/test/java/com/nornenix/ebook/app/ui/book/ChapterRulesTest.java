package com.nornenix.ebook.app.ui.book;

import static org.junit.Assert.assertEquals;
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

/** The page-splitting rules of PageFactory, the chapter list's parse and the chapter headings of ChapterLoader's import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterRulesTest {

    private static TextPaint paint() {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(20);
        return paint;
    }

    @Test
    public void pagesKeepEveryParagraphInOrderWithinWidthAndLineCount() {
        TextPaint paint = paint();
        String text = "  First paragraph, long enough to need more than one line on a narrow page of text.\n\n"
                + "\u3000Second one.\r\nThird paragraph closes the chapter with a few more words.";
        List<String> pages = PageFactory.splitPages(text, paint, 200, 3);
        StringBuilder joined = new StringBuilder();
        for (String page : pages) {
            String[] lines = page.split("\n");
            assertTrue(lines.length <= 3);
            for (String line : lines) {
                assertTrue(line, paint.measureText(line) <= 200);
            }
            joined.append(page.replace("\n", ""));
        }
        assertTrue(pages.size() > 2);
        assertTrue(pages.get(0).startsWith("\u3000\u3000First paragraph"));
        assertEquals("\u3000\u3000First paragraph, long enough to need more than one line on a narrow page of text."
                + "\u3000\u3000Second one.\u3000\u3000Third paragraph closes the chapter with a few more words.", joined.toString());
    }

    @Test
    public void biggerTextOrSpacingGivesMorePagesAndEmptyTextOneBlankPage() {
        TextPaint paint = paint();
        int lines = PageFactory.linesPerPage(400, paint, 8);
        assertTrue(PageFactory.linesPerPage(400, paint, 20) < lines);
        paint.setTextSize(40);
        assertTrue(PageFactory.linesPerPage(400, paint, 8) < lines);
        assertEquals(1, PageFactory.linesPerPage(5, paint, 8));
        List<String> blank = PageFactory.splitPages("\n \n", paint, 200, 5);
        assertEquals(1, blank.size());
        assertEquals("", blank.get(0));
    }

    @Test
    public void aChapterListReplyWithoutDataGivesNoChapters() throws Exception {
        assertTrue(GsonDataHelper.formListToChapterBean("1", new JSONObject("{\"status\":0,\"info\":\"no book\"}")).isEmpty());
    }

    @Test
    public void importFindsHeadingsWithSpacesAndKeepsTheirTitlesOutOfTheText() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "roads.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第一章     Dawn Road\nThe road began.\n第二章\tNight Road\nThe road ended.\n".getBytes("UTF-8"));
        out.close();
        List<ChapterBean> chapters = ChapterLoader.getInstance().importBook("roads", file.getAbsolutePath(), "Roads", "9", "");
        assertEquals(2, chapters.size());
        assertEquals("第一章     Dawn Road", chapters.get(0).getName());
        assertEquals("第二章\tNight Road", chapters.get(1).getName());
        assertEquals("-1", chapters.get(0).getPid());
        assertEquals("1", chapters.get(0).getNid());
        assertEquals("-1", chapters.get(1).getNid());
        assertEquals("The road began.\n", ChapterContentStore.readContent("roads", "0"));
        assertEquals("The road ended.\n", ChapterContentStore.readContent("roads", "1"));
    }
}
