/*
 * Keeps the last battery percentage in a static field, starting at 100. Every broadcast it
 * receives, whatever its action, posts a refresh message on the EventBus, but only battery-changed
 * intents update the level.
 */
package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Watches the battery, the minute tick and the network for the reader, and asks it to redraw its
 * time and battery strip ("refresh_time_action").
 */
public class BatteryReceiver extends BroadcastReceiver {
    private static int level = 100;

    public static int getLevel() {
        return level;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Turns the raw level into a percentage of scale, so level 45 of scale 50 gives 90. A
            // missing level falls back to the current percentage at this scale, and a scale of
            // zero or less divides by 100.
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, level * scale / 100) * 100 / (scale > 0 ? scale : 100);
        }
        EventMessage<Object> message = new EventMessage<Object>();
        message.setKey("refresh_time_action");
        EventBus.getDefault().post(message);
    }
}
