/*
 * Gives each Robolectric test run a fresh default EventBus before the app's own startup.
 */
package com.nornenix.ebook.app.app;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric's Application for the tests (it takes "Test" + the manifest's Application class): each test
 * gets a new default EventBus. The old one's main-thread poster may still count a delivery as pending that
 * Robolectric dropped with the last test's looper messages, and would then never deliver again.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            // A null static field makes the next EventBus.getDefault() build a new bus.
            field.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The reset comes first, so startup code already sees the new bus.
        super.onCreate();
    }
}
