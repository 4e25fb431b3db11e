/*
 * Turns a local text file into a list of chapters, saves them, and caches the result by book id.
 * importBook reads and decodes the file and splits it by a title regex in parseChaptersByPattern.
 * When that yields at most one chapter and matchRule does not contain alt, it splits into fixed
 * 5000-character parts instead, and saveChapters writes the rows and their texts. Chapter texts go
 * from the parsers to saveChapters through pageContents, kept aligned index by index with the
 * chapter list. loadingKeys collapses concurrent imports of one book, and progress goes out on
 * EventBus; importLocalBook prepares the CollectBook that openBookReader opens.
 */
package com.nornenix.ebook.app.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.app.Activity;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookShelfManager;
import com.nornenix.ebook.app.ui.book.ChapterContentStore;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.FileUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.UriUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class ChapterLoader {
    /**
     * Parser state kept on the shared singleton and reset at the start of each
     * parseChaptersByPattern call.
     */
    private String firstChapterTitle;
    private int firstMatchEnd;
    private boolean skipFirstSegment;
    private static ChapterLoader instance;
    /**
     * Book id to chapter texts, where index i holds the text of chapter i. Each parse overwrites
     * the entry for its book.
     */
    private Map<String, LinkedList<String>> pageContents = new ConcurrentHashMap();
    /**
     * Finished chapter lists by book id. importBook returns an entry here without touching the
     * file again.
     */
    private Map<String, LinkedList<ChapterBean>> chaptersCache = new ConcurrentHashMap();
    /**
     * Book ids whose import is running. A mark stays after success, but the chaptersCache check
     * comes first, so the mark does no harm then.
     */
    private ConcurrentMap<String, String> loadingKeys = new ConcurrentHashMap();
    private CollectBook collectBook;
    private EventMessage event;

    public static ChapterLoader getInstance() {
        if (instance == null) {
            synchronized (ChapterLoader.class) {
                if (instance == null) {
                    instance = new ChapterLoader();
                }
            }
        }
        return instance;
    }

    public CollectBook createLocalBook(File file) {
        // The id is the hash code of the file path, so the same path always gives the same id.
        CollectBook localBook = ResourceUtils.createCollectBook(String.valueOf(file.getPath().hashCode()), file.getName(), file.getAbsolutePath(), 1);
        ResourceUtils.setBookshelfChanged(true);
        return localBook;
    }

    private void postLoadStatus(String status) {
        // Each call replaces the stored event. Status "1" means reading, "2" means parsing or
        // waiting and "3" means done.
        this.event = new EventMessage();
        this.event.setData(status);
        this.event.setKey(EventNames.IMPORT_BOOK_PROGRESS);
        EventBus.getDefault().post(this.event);
    }

    private LinkedList<ChapterBean> splitContentIntoChapters(String bookId, String content, String chapterName) {
        LinkedList<ChapterBean> chapters = new LinkedList();
        LinkedList<String> contents = new LinkedList();
        boolean hasError = false;
        try {
            // Text under 5000 characters becomes one chapter with no neighbours, so pid and nid
            // are both -1.
            if (content.length() < 5000) {
                ChapterBean chapter = new ChapterBean();
                chapter.setNovelId(bookId);
                chapter.setName(chapterName + "_1");
                chapter.setUrl("");
                chapter.setPid("-1");
                chapter.setOid("0");
                chapter.setNid("-1");
                chapter.setHasContent(true);
                chapters.add(chapter);
                contents.add(content);
            } else {
                try {
                    // Longer text is cut into 5000-character parts starting at index 0. For 12000
                    // characters that gives parts of 5000, 5000 and 2000, with oids 0, 1, 2, pids
                    // -1, 0, 1 and nids 1, 2, 3.
                    appendChapterParts(bookId, chapters, contents, content, 0, chapterName);
                    int count = chapters.size();
                    if (count > 0) {
                        // The last part's nid is changed from 3 to -1, so the reader knows no
                        // chapter follows.
                        chapters.get(count - 1).setNid("-1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            hasError = true;
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            hasError = true;
            e2.printStackTrace();
        } catch (StackOverflowError e3) {
            hasError = true;
            e3.printStackTrace();
        }
        // After a failure the parts made so far are kept, and the last one is closed off with nid
        // -1 in the same way.
        if (hasError) {
            int count = chapters.size();
            if (count > 0) {
                chapters.get(count - 1).setNid("-1");
            }
        }
        // Stored even when empty or partial, so saveChapters always finds a list for this book.
        this.pageContents.put(bookId, contents);
        return chapters;
    }

    private void saveChapters(String bookId, LinkedList<ChapterBean> novelChapters, LinkedList<String> novelContents, String whole) {
        try {
            // Old rows of this book are removed first, so a re-import does not leave stale
            // chapters behind.
            LitePal.deleteAll(ChapterBean.class, new String[]{"novelId = ?", bookId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed save reaches importBook, which then caches nothing
        if (!LitePal.saveAll(novelChapters)) {
            throw new IllegalStateException("chapters of " + bookId + " not saved");
        }
        int size = novelChapters.size();
        // The whole value is parsed on each pass. A non-numeric value throws out of the loop to
        // importBook, which then caches nothing.
        for (int i = 0; i < size; i++) {
            // chapters from index "whole" on are handed to the service
            if (i >= Integer.parseInt(whole)) {
                // Chapter texts are written here directly only below index whole. From there on
                // the full lists go to AppService, and this path returns without calling
                // updateBook.
                AppService.saveChapterContents(bookId, novelChapters, novelContents);
                return;
            }
            try {
                ChapterBean chapter = novelChapters.get(i);
                String chapterContent = novelContents.get(i);
                // Text with fewer than 10 non-whitespace characters is replaced by a resource
                // message, so an empty chapter still shows something.
                if (chapterContent.replaceAll("\\s*|\t|\r|\n", "").length() < 10) {
                    chapterContent = ResourceUtils.getString(R.string.tips_sorry_chapter_error_txt);
                }
                ChapterContentStore.saveContent(bookId, chapter.getOid(), chapterContent);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        BookShelfManager.getInstance().updateBook(bookId);
    }

    /**
     * Recursion goes one level per 5000 characters, so a very large text can overflow the stack.
     * The catches below end the split there and keep the parts already added.
     */
    private void appendChapterParts(String bookId, LinkedList<ChapterBean> chapters, LinkedList<String> contents, String remaining, int index, String chapterName) {
        try {
            int end;
            String chapterContent;
            if (remaining.length() > 5000) {
                end = 5000;
            } else {
                end = remaining.length();
            }
            chapterContent = remaining.substring(0, end);
            if (!TextUtils.isEmpty(chapterContent)) {
                ChapterBean chapter = new ChapterBean();
                chapter.setNovelId(bookId);
                chapter.setName(chapterName + "_" + String.valueOf(index + 1));
                chapter.setUrl("");
                // For index 0 this gives pid "-1", so the first part has no previous chapter.
                chapter.setPid(String.valueOf(index - 1));
                chapter.setOid(String.valueOf(index));
                chapter.setPosition(index);
                chapter.setNid(String.valueOf(index + 1));
                chapter.setHasContent(true);
                chapters.add(chapter);
                contents.add(chapterContent);
                String rest = remaining.substring(end, remaining.length());
                if (!TextUtils.isEmpty(rest)) {
                    appendChapterParts(bookId, chapters, contents, rest, index + 1, chapterName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        } catch (StackOverflowError e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Same cutting as appendChapterParts, but only titles and texts are recorded, and the beans
     * are built later. With name "T", three parts get the titles T_1, T_2 and T_3.
     */
    private void appendTitledParts(LinkedList<String> titles, LinkedList<String> contents, String remaining, int index, String chapterName) {
        try {
            int end;
            String chapterContent;
            if (remaining.length() > 5000) {
                end = 5000;
            } else {
                end = remaining.length();
            }
            chapterContent = remaining.substring(0, end);
            if (!TextUtils.isEmpty(chapterContent)) {
                titles.add(chapterName + "_" + String.valueOf(index + 1));
                contents.add(chapterContent);
                String rest = remaining.substring(end, remaining.length());
                if (!TextUtils.isEmpty(rest)) {
                    appendTitledParts(titles, contents, rest, index + 1, chapterName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        } catch (StackOverflowError e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Each regex match is a title. The text from the end of one match to the start of the next
     * belongs to the earlier title, and the text after the last match belongs to the last title.
     */
    private LinkedList<ChapterBean> parseChaptersByPattern(String bookId, String content, String pattern) {
        this.firstChapterTitle = null;
        this.firstMatchEnd = 0;
        this.skipFirstSegment = false;
        LinkedList<String> titles = new LinkedList();
        LinkedList<String> contents = new LinkedList();
        LinkedList<ChapterBean> chapters = new LinkedList();
        try {
            Matcher matcher = Pattern.compile(pattern).matcher(content);
            int lastEnd = 0;
            while (matcher.find()) {
                int start = matcher.start();
                // text before the first title becomes its own chapter
                if (titles.size() == 0 && start > 0) {
                    int introStart = 0;
                    String introTitle = "序章";
                    if (!TextUtils.isEmpty(this.firstChapterTitle) && this.firstMatchEnd > 0) {
                        introTitle = this.firstChapterTitle;
                        introStart = this.firstMatchEnd;
                        this.skipFirstSegment = true;
                    }
                    String intro = content.substring(introStart, start);
                    // A long intro is cut into 5000-character parts named after the intro title,
                    // so no chapter exceeds 10000 characters.
                    if (intro.length() > 10000) {
                        appendTitledParts(titles, contents, intro, 0, introTitle);
                    } else {
                        titles.add(introTitle);
                        contents.add(intro);
                    }
                }
                String title = matcher.group().trim();
                if (TextUtils.isEmpty(this.firstChapterTitle)) {
                    this.firstChapterTitle = title;
                }
                // lastEnd is 0 only before the first match has been taken. At that point the new
                // title has no preceding text of its own to close yet.
                if (lastEnd != 0) {
                    String chapterContent = content.substring(lastEnd, start);
                    if (chapterContent.length() > 10000) {
                        // the parts take the place of the heading that they follow
                        appendTitledParts(titles, contents, chapterContent, 0, titles.removeLast());
                        titles.add(title);
                    } else {
                        titles.add(title);
                        contents.add(chapterContent);
                    }
                } else {
                    titles.add(title);
                }
                lastEnd = matcher.end();
                if (this.firstMatchEnd == 0) {
                    this.firstMatchEnd = lastEnd;
                }
            }
            // With no match at all, lastEnd stays 0, the text is ignored and an empty list
            // results.
            if (lastEnd != 0 && content.length() > lastEnd) {
                String tail = content.substring(lastEnd, content.length());
                if (!TextUtils.isEmpty(tail)) {
                    if (tail.length() > 10000) {
                        appendTitledParts(titles, contents, tail, 0, titles.removeLast());
                    } else {
                        // The tail completes the last title, which until now has no text.
                        contents.add(tail);
                    }
                }
            }
            if (this.skipFirstSegment && titles.size() != contents.size()) {
                contents.remove(0);
            }
            // A title that no text followed, such as one at the very end of the file, is dropped
            // so that titles and contents stay the same length. For example, 4 titles with 3 texts
            // lose the last title.
            if (titles.size() > contents.size()) {
                int i = 0;
                int diff = titles.size() - contents.size();
                while (i < diff) {
                    titles.remove(titles.size() - 1);
                    i++;
                }
            }
            int chapterSize = titles.size();
            int prevOid = -1;
            int i = 0;
            while (i < chapterSize) {
                String name = titles.get(i);
                ChapterBean bean = new ChapterBean();
                bean.setNovelId(bookId);
                bean.setName(name);
                bean.setUrl("");
                bean.setPid(String.valueOf(prevOid));
                bean.setOid(String.valueOf(i));
                bean.setPosition(i);
                int nid = i + 1;
                // Three chapters get pids -1, 0, 1 and nids 1, 2, -1, so the first and last
                // chapters have no neighbour on one side.
                if (nid == chapterSize) {
                    nid = -1;
                }
                bean.setNid(String.valueOf(nid));
                bean.setHasContent(true);
                chapters.add(bean);
                prevOid = i;
                i++;
            }
            // Stored only on success. If an exception occurs, the chapters built so far are
            // returned, but no text list is kept for them.
            this.pageContents.put(bookId, contents);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    public LinkedList<ChapterBean> importBook(String bookId, String bookUrl, String alt, String whole, String matchRule) {
        if (this.chaptersCache.containsKey(bookId)) {
            return this.chaptersCache.get(bookId);
        }
        // Marks bookId as in progress in one step, so concurrent callers wait instead of parsing
        // the file a second time.
        if (this.loadingKeys.putIfAbsent(bookId, bookId) != null) {
            postLoadStatus("2");
            // Polls every 200 ms until the other load puts its result into chaptersCache, or fails
            // and drops its mark.
            do {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!this.chaptersCache.containsKey(bookId) && this.loadingKeys.containsKey(bookId));
            postLoadStatus("3");
            // Returns null when the other load failed, because that load removed its mark without
            // caching anything.
            return this.chaptersCache.get(bookId);
        }
        LinkedList<ChapterBean> chapters = null;
        try {
            postLoadStatus("1");
            byte[] bytes = FileUtils.readBytes(bookUrl);
            // The charset is detected from the file itself, and the bytes are decoded with it in
            // one pass.
            String charsetName = new CharsetDetector().detect(bookUrl);
            postLoadStatus("2");
            String text = new String(bytes, charsetName);
            String pattern = "第(零|一|两|二|三|四|五|六|七|八|九|十|百|千|[0-9])+[章节回][\\s]*.{1,12}[\\n]?";
            // alt is used as the title pattern when matchRule contains it
            if (matchRule.contains(alt)) {
                pattern = alt;
            }
            chapters = parseChaptersByPattern(bookId, text, pattern);
            // Splitting into fixed-size parts also replaces the pageContents entry, so the texts
            // still match the new chapter list.
            if (chapters.size() <= 1 && !matchRule.contains(alt)) {
                // no chapter titles found: split the text into fixed-size parts
                chapters = splitContentIntoChapters(bookId, text, alt);
            }
            // Caching happens only after saving succeeds. Any exception from saving skips the
            // cache, and the chapters are returned without being cached.
            saveChapters(bookId, chapters, this.pageContents.get(bookId), whole);
            this.chaptersCache.put(bookId, chapters);
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (OutOfMemoryError e3) {
            e3.printStackTrace();
        }
        // a failed load drops its mark, so the book can be loaded again
        if (!this.chaptersCache.containsKey(bookId)) {
            this.loadingKeys.remove(bookId);
        }
        postLoadStatus("3");
        return chapters;
    }

    public void openBookReader(Context context) {
        try {
            // Nothing happens until importLocalBook or setCollectBook has set a book. Because
            // importLocalBook finishes on a background thread, a call right after it can still
            // find null.
            if (this.collectBook != null) {
                Intent intent = new Intent(context, BookReadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("collectBook", this.collectBook);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void importLocalBook(final Uri uri) {
        if (uri != null) {
            try {
                // The work runs on the background executor because it queries the database. Its
                // only result is the setCollectBook call.
                AppExecutors.backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String bookPath = UriUtils.getPath(AppContext.getContext(), uri);
                        if (!TextUtils.isEmpty(bookPath)) {
                            try {
                                List<CollectBook> dbBooks = LitePal.findAll(CollectBook.class);
                                if (dbBooks != null && dbBooks.size() > 0) {
                                    for (CollectBook dbBook : dbBooks) {
                                        // A stored local book whose icon value equals the resolved
                                        // path is reused, so importing the same file again creates
                                        // no second entry.
                                        if (dbBook.isLocalBook(dbBook.getFileType()) && dbBook.getIcon().equals(bookPath)) {
                                            ChapterLoader.getInstance().setCollectBook(dbBook);
                                            return;
                                        }
                                    }
                                }
                                CollectBook localBook = ChapterLoader.this.createLocalBook(new File(bookPath));
                                ChapterLoader.getInstance().setCollectBook(localBook);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCollectBook(CollectBook collectBook) {
        this.collectBook = collectBook;
    }

    public void clearCache(String bookId) {
        // A null or empty id clears the cached chapters, the in-progress marks and the texts of
        // every book. Otherwise only that book's entries are removed.
        if (TextUtils.isEmpty(bookId)) {
            this.chaptersCache.clear();
            this.loadingKeys.clear();
            this.pageContents.clear();
            return;
        }
        this.chaptersCache.remove(bookId);
        this.loadingKeys.remove(bookId);
        this.pageContents.remove(bookId);
    }
}
