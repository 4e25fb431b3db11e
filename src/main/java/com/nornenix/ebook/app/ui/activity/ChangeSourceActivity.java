/*
 * Reads bookId, bookName and a ChapterBean from the intent, fetches the book's sources on a
 * background thread and fills a plain text list on the UI thread. The sources list and the adapter
 * grow side by side, so a row's position indexes the matching ChapterSource. A tap posts the
 * chosen source's URL on the EventBus and closes the screen.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppExecutors;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.net.cache.HttpCache;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the other sites that serve the book. Choosing one tells the reader to load its current
 * chapter again ("CHANGE_SOURCE_KEY", data: the site's address).
 */
public class ChangeSourceActivity extends BaseActivity {
    private ChapterBean chapterBean;
    private String bookId;
    /**
     * Kept in the same order as the adapter rows and touched only on the UI thread.
     */
    private final List<ChapterSource> sources = new ArrayList<ChapterSource>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_source);
        bookId = getIntent().getStringExtra("bookId");
        // The chapter extra must be present, since its name is read at once for the title.
        chapterBean = (ChapterBean) getIntent().getSerializableExtra("chapterBean");
        ((TextView) findViewById(R.id.change_source_title_txt)).setText(getIntent().getStringExtra("bookName")
                + " - " + chapterBean.getName());
        findViewById(R.id.change_source_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.change_source_listview);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check skips the single message row added when no list came back,
                // because that row has no matching source.
                if (position < sources.size()) {
                    chooseSource(sources.get(position));
                }
            }
        });
        loadSources();
    }

    private void loadSources() {
        AppExecutors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background executor; a null reply is treated the same as a reply
                // with no list.
                JSONObject result = HttpCache.getJson(ApiUrls.getSourcesUrl(bookId));
                final List<ChapterSource> list = result == null ? null : GsonDataHelper.forChapterSource(result.optJSONArray("data"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a null list shows the empty message; an empty list leaves the view
                        // blank.
                        if (list == null) {
                            adapter.add(getString(R.string.change_source_empty_txt));
                            return;
                        }
                        // Sources are added before the rows so that positions stay aligned.
                        sources.addAll(list);
                        for (ChapterSource source : list) {
                            adapter.add(source.getName());
                        }
                    }
                });
            }
        });
    }

    private void chooseSource(ChapterSource source) {
        EventMessage<String> message = new EventMessage<String>();
        message.setKey("CHANGE_SOURCE_KEY");
        message.setData(source.getUrl());
        EventBus.getDefault().post(message);
        // The message is posted before finish, and since this screen's onEventCallback does
        // nothing, only other subscribers act on it.
        finish();
    }

    /**
     * These overrides keep the base defaults: no top bar menu, and menu taps and events are
     * ignored.
     */
    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }
}
