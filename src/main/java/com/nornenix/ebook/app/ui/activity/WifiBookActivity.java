/*
 * Screen that receives documents from a computer over the local WiFi network. onCreate builds the
 * views, then refreshWifiInfo reads the current SSID and local IP and shows an http address built
 * from that IP and WifiServer's port. It starts WifiTransferManager only when an IP is found. Each
 * file that arrives comes in through onEventCallback, which sets hasReceivedFile and shows a toast
 * with the title. While the transfer is running, back asks for confirmation first. onDestroy stops
 * the transfer and clears temporary files, but only if a file arrived.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfig;
import com.nornenix.ebook.app.callback.CancelCallback;
import com.nornenix.ebook.app.listener.ConfirmListener;
import com.nornenix.ebook.app.wifi.WifiServer;
import com.nornenix.ebook.app.wifi.WifiTransferManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NetworkUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.toast.ToastUtils;
import com.nornenix.ebook.app.widget.TipDialog;
import com.stub.StubApp;

/**
 * 从电脑传书
 */
public class WifiBookActivity extends BaseActivity implements View.OnClickListener {

    private TextView wifiNameView;
    private TextView stateView;
    private TextView addressView;
    // 是否接收到了文件
    private boolean hasReceivedFile;

    static {
        StubApp.interface11(3557);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_book);
        initViews();
        refreshWifiInfo();
    }

    private void initViews() {
        // While unpublished the title is a fixed literal rather than the string resource.
        if (AdConfig.getInstance().unpublished) {
            initTopBarOnlyTitle(R.id.wifi_book_actionbar, "WiFi传文档");
        } else {
            initTopBarOnlyTitle(R.id.wifi_book_actionbar, R.string.main_edit_wifi_import_book_txt);
        }
        wifiNameView = (TextView) findViewById(R.id.wifi_book_name_txt);
        stateView = (TextView) findViewById(R.id.wifi_book_state_txt);
        addressView = (TextView) findViewById(R.id.wifi_book_connection_address_txt);
        addressView.setSelected(true);
        addressView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_book_connection_address_txt:
                break;
        }
    }

    /**
     * 开启WiFi传输
     */
    private void refreshWifiInfo() {
        String wifiName = NetworkUtils.getWifiSsid();
        if (!TextUtils.isEmpty(wifiName)) {
            // Every double quote is removed before display, so an SSID reported as "HomeNet" in
            // quotes shows as HomeNet.
            wifiName = wifiName.replace("\"", "");
            wifiNameView.setText(ResourceUtils.getFormattedString(R.string.wifi_import_book_connection_wifi_name_txt, wifiName));
            wifiNameView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space, so the views below do not shift
            // when no SSID is found.
            wifiNameView.setVisibility(View.INVISIBLE);
        }
        String address = NetworkUtils.getLocalIp();
        if (!TextUtils.isEmpty(address)) {
            stateView.setText(ResourceUtils.getString(R.string.wifi_import_book_open_wifi_txt));
            addressView.setText("http://" + address + ":" + WifiServer.getPort());
            WifiTransferManager.start();
        } else {
            stateView.setText(ResourceUtils.getString(R.string.wifi_import_book_no_open_wifi_txt));
            findViewById(R.id.wifi_transmit_book_layout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(EventMessage event) {
        // Only events keyed WIFI_TRANSFER_FILE_KEY are handled. hasReceivedFile is set before the
        // String cast, so a payload of another type still counts as received; the resulting
        // ClassCastException is caught and printed.
        if ("WIFI_TRANSFER_FILE_KEY".equals(event.getKey())) {
            try {
                hasReceivedFile = true;
                String title = (String) event.getData();
                // A null or empty title still marks a file as received but shows no toast.
                if (!TextUtils.isEmpty(title)) {
                    ToastUtils.show(title + ResourceUtils.getString(R.string.add_bookshlef_txt));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the transfer runs, back opens a dialog that outside touches cannot dismiss. Only
        // its positive button finishes the activity; the negative button is given no callback.
        if (WifiTransferManager.running) {
            TipDialog dialog = new TipDialog(this);
            dialog.setMessage(ResourceUtils.getString(R.string.wifi_import_book_activity_finish_txt));
            dialog.setPositiveButton(null, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    WifiBookActivity.this.finish();
                }
            });
            dialog.setNegativeButton(null, (CancelCallback) null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop is called on every destroy, after super.onDestroy. Temporary files are cleared only
        // when at least one file was received during this screen's life.
        WifiTransferManager.stop();
        if (hasReceivedFile) {
            ResourceUtils.clearTempFiles();
        }
    }

}
