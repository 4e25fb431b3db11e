/*
 * Lists three features the signed-in user can unlock (listen, cache, avatar), each marked unlocked
 * or locked from a locally stored permission record, and asks AdFreeManager to grant the one
 * tapped. The list is built by loadPermissionItems at start and rebuilt whenever a
 * PERMISSION_CHANGED event arrives, so a grant made elsewhere shows up without reopening the
 * screen.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.FissionAdapter;
import com.nornenix.ebook.app.reader.AdFreeManager;
import com.nornenix.ebook.app.reader.UserManager;
import com.nornenix.ebook.app.bean.UserPermissionItem;
import com.nornenix.ebook.app.bean.UserPermissions;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.EventNames;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.stub.StubApp;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class FissionActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private FissionAdapter adapter;
    private Handler handler = new Handler();

    static {
        StubApp.interface11(3433);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fission);
        initView();
        initAdapter();
    }

    /**
     * 初始化布局和视图
     */
    private void initView() {
        initTopBarOnlyTitle(R.id.fission_actionbar, R.string.authentication_open_fission);
        recyclerView = findViewById(R.id.fission_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        ResourceUtils.setupRecyclerView(this, recyclerView);
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        adapter = new FissionAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        loadPermissionItems();
    }

    /**
     * 加载权限列表
     */
    private void loadPermissionItems() {
        // With no login there is no lookup and permissions stays null, so every item is shown
        // locked.
        UserPermissions permissions = null;
        if (UserManager.getInstance().isLoggedIn()) {
            // Takes the first stored record whose loginName matches the current user; a missing
            // record also leaves every item locked.
            permissions = LitePal.where("loginName = ?", UserManager.getInstance().getLoginName()).findFirst(UserPermissions.class);
        }
        List<UserPermissionItem> itemList = new ArrayList<>();
        // Items appear as listen, cache, avatar while their type codes are 2, 1, 3; the type, not
        // the list position, is what onItemClick passes on.
        itemList.add(new UserPermissionItem(2, R.drawable.icon_fission_lock_listen, ResourceUtils.getString(R.string.authentication_item_listen), permissions != null && permissions.isListen()));
        itemList.add(new UserPermissionItem(1, R.drawable.icon_fission_lock_cache, ResourceUtils.getString(R.string.authentication_item_cache), permissions != null && permissions.isDownload()));
        itemList.add(new UserPermissionItem(3, R.drawable.icon_fission_lock_avatar, ResourceUtils.getString(R.string.authentication_item_avatar), permissions != null && permissions.isAvatar()));
        adapter.setNewData(itemList);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Uses the activity's adapter field rather than the callback argument; both are the
        // adapter wired up in initAdapter.
        if (this.adapter != null) {
            UserPermissionItem permissionItem = this.adapter.getItem(position);
            // Types 1 to 3 all make the same request carrying their own type; any other type is
            // ignored.
            switch (permissionItem.getType()) {
                case 1:
                    AdFreeManager.getInstance().requestPermission(this, permissionItem.getType());
                    break;
                case 2:
                    AdFreeManager.getInstance().requestPermission(this, permissionItem.getType());
                    break;
                case 3:
                    AdFreeManager.getInstance().requestPermission(this, permissionItem.getType());
                    break;
            }
        }
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        // The base handler runs first, then only a permission change triggers a rebuild of the
        // list.
        super.onEventCallback(message);
        String action = message.getKey();
        if (EventNames.PERMISSION_CHANGED.equals(action)) {
            loadPermissionItems();
        }
    }
}
