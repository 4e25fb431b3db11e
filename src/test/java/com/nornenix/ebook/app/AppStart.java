/*
 * Runs the app under Robolectric inside one JUnit method that walks through screens and records
 * each one. show measures and draws a window, prints its visible texts and writes a numbered PNG.
 * start drives the route: splash and permissions, the main tabs, night and day mode, the skin
 * screen, then a book opened from a list, added to the shelf and opened again from the shelf.
 * settle moves the main looper's clock on while real time passes for background threads, and it
 * catches new dialogs. Started screens are read from the shadow of the Activity that started them
 * and are built with open; drainStarted empties that queue, so each later tap sees only its own
 * intents.
 */
package com.nornenix.ebook.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.WelComeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bookserver.BookServer;

/**
 * The start command, not a test: mvn -B test -Dtest=AppStart. Starts the book server stand-in,
 * builds the launcher Activity as a phone would, allows the permissions it asks for, taps the
 * first-run picker's start button, and follows each Activity that opens, printing the texts on
 * its screen and saving a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private int screenCount;
    private Dialog lastDialog;

    @Test
    public void start() throws Exception {
        // Started before any screen is built, so the requests the screens make can be answered.
        BookServer.start();
        // Builds WelComeActivity through its start-up callbacks and makes its window visible.
        WelComeActivity welcome = Robolectric.buildActivity(WelComeActivity.class).setup().visible().get();
        show(welcome, "splash");

        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permission request: " + java.util.Arrays.toString(request.requestedPermissions) + " -> allowed");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
            // permission asked for is reported as granted, matching the grant above.
            welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }

        Intent next = null;
        boolean pickerTapped = false;
        // Waits up to 30 seconds of real time for the splash screen to start another screen.
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            // Runs the tasks that the main looper has due.
            shadowOf(Looper.getMainLooper()).idle();
            View start = welcome.findViewById(R.id.view_start_read_bt);
            // The start button is tapped at most once, and only while it is on screen.
            if (!pickerTapped && start != null && start.isShown()) {
                show(welcome, "gender picker");
                System.out.println("Tapping: start reading");
                start.performClick();
                pickerTapped = true;
            }
            next = shadowOf(welcome).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // the system's permission screen, answered above
                next = null;
            }
            // The short sleep gives background threads real time between passes.
            Thread.sleep(50);
        }
        if (next == null) {
            System.out.println("No screen opened after the splash screen.");
            return;
        }
        // The intent the splash started is used to build MainActivity.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        MainActivity main = mainController.get();
        // Window focus is reported by hand, as a phone would report it when the screen comes to
        // the front.
        main.onWindowFocusChanged(true);
        settle(2000);
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.activity_main_navigation);
        // Tabs are selected from last to first, and each gets time to load before it is shown.
        for (int i = navigation.getMenu().size() - 1; i >= 0; i--) {
            navigation.setSelectedItemId(navigation.getMenu().getItem(i).getItemId());
            settle(1500);
            show(main, "main screen, tab " + navigation.getMenu().getItem(i).getTitle());
        }
        // Empties the queue of screens the tabs started, so a later drainStarted returns only what
        // the next tap opens.
        drainStarted(main);

        // Night mode from the me tab, back to day, then a skin from the settings' skin screen.
        for (String mode : new String[]{"night mode", "day mode"}) {
            // The mode switch is on the info tab, so that tab is selected before each tap; the
            // home tab is then shown in the new mode.
            navigation.setSelectedItemId(R.id.menu_main_tab_info);
            System.out.println("Tapping: " + ((TextView) main.findViewById(R.id.function_navigation_mode)).getText());
            main.findViewById(R.id.function_navigation_mode).performClick();
            navigation.setSelectedItemId(R.id.menu_main_tab_home);
            settle(1500);
            show(main, "main screen, " + mode);
        }
        navigation.setSelectedItemId(R.id.menu_main_tab_info);
        main.findViewById(R.id.function_navigation_set).performClick();
        // open builds the settings screen from the intent the tap queued; the skin screen is
        // reached the same way from settings.
        Activity settings = open(drainStarted(main));
        settings.findViewById(R.id.set_menu_skin_layout).performClick();
        Activity skins = open(drainStarted(settings));
        System.out.println("Tapping: the blue skin");
        // UiWait.click is given the skin list and 2.
        com.nornenix.ebook.app.ui.UiWait.click((RecyclerView) skins.findViewById(R.id.skin_recyclerview), 2);
        settle(500);
        show(skins, "skin screen, blue");
        navigation.setSelectedItemId(R.id.menu_main_tab_home);
        settle(500);
        show(main, "main screen, blue skin");

        // A user's first book: from the book city to its detail screen, onto the shelf, then read.
        navigation.setSelectedItemId(R.id.menu_main_tab_ranking);
        settle(500);
        // Opens whatever the first clickable row in the ranking tab's lists starts; when no row
        // starts a screen, the walk stops here.
        Intent detailIntent = tapFirstRow(main);
        if (detailIntent == null) {
            return;
        }
        Activity detail = open(detailIntent);
        View addButton = detail.findViewById(R.id.activity_book_detail_add_shelf_bt);
        if (addButton != null) {
            System.out.println("Tapping: " + ((TextView) addButton).getText());
            addButton.performClick();
            settle(500);
        }
        // Runs the main screen's pause and resume callbacks, as when coming back from the detail
        // screen, before the shelf is shown.
        mainController.pause().resume();
        navigation.setSelectedItemId(R.id.menu_main_tab_home);
        settle(1000);
        show(main, "shelf with the book");
        // The first clickable row on the shelf that starts a screen is opened as the reader.
        Intent reader = tapFirstRow(main);
        if (reader != null) {
            open(reader);
        }
    }

    /** Builds the screen that an intent starts, as the system would, and shows it. */
    private Activity open(Intent intent) throws Exception {
        Activity activity;
        try {
            // The class is loaded from the intent's component name, so any Activity the app starts
            // can be built this way.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            activity.onWindowFocusChanged(true);
            settle(3000);
            show(activity, "opened");
        } catch (Throwable e) {
            System.out.println("Could not show " + intent.getComponent().getShortClassName() + ": " + e);
            return null;
        }
        return activity;
    }

    /** Taps the rows of the list on screen, top down, until one opens another screen. */
    private Intent tapFirstRow(Activity activity) throws Exception {
        // Lays out and draws the window at full display size first, so the lists have laid out
        // their rows before getChildCount is read.
        View decor = activity.getWindow().getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        decor.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        List<RecyclerView> lists = new ArrayList<>();
        findLists(decor, lists);
        for (RecyclerView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (!row.hasOnClickListeners()) {
                    continue;
                }
                row.performClick();
                // Each tap gets 300 ms to start something; drainStarted then returns the first
                // screen started, or null, and the next row is tried.
                settle(300);
                Intent started = drainStarted(activity);
                if (started != null) {
                    System.out.println("Tapped a row: opens " + started.getComponent().getShortClassName());
                    return started;
                }
            }
        }
        return null;
    }

    /**
     * Collects the RecyclerViews on screen in tree order, skipping hidden branches and any pager
     * page that is not in view.
     */
    private static void findLists(View view, List<RecyclerView> lists) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A pager page is in view when its left edge equals the pager's scroll: with 720
                // px pages and scrollX 720, only the page at left 720 is searched.
                if (!(group instanceof ViewPager) || child.getLeft() == group.getScrollX()) {
                    findLists(child, lists);
                }
            }
        }
    }

    /** Prints the screens an Activity started and returns the first of them. */
    private static Intent drainStarted(Activity activity) {
        // Each intent taken is put at the front, so the list runs opposite to the order
        // getNextStartedActivity hands them out, and the one returned is the last one it handed
        // out.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        for (Intent each : started) {
            System.out.println("Opened: " + each.getComponent());
        }
        return started.isEmpty() ? null : started.get(0);
    }

    /**
     * Runs the main looper while background work (the book server's answers) comes in, letting
     * the app's clock move on as a phone's would, and shows any dialog that opens meanwhile.
     */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock on 100 ms and runs what falls due, then sleeps 50
            // ms of real time; settle(2000) makes at most 40 passes, so the app's clock moves on
            // up to about 4 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // lastDialog keeps a dialog that stays open from being saved again on every pass.
            if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
                lastDialog = dialog;
                // The name "dialog" makes show size the window to its content.
                show(dialog.getWindow(), dialog.getClass().getSimpleName(), "dialog");
            }
            Thread.sleep(50);
        }
    }

    private void show(Activity activity, String name) throws Exception {
        show(activity.getWindow(), activity.getClass().getSimpleName(), name);
    }

    private void show(Window window, String title, String name) throws Exception {
        View decor = window.getDecorView();
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        // A screen fills the display; a dialog takes the size it needs.
        int mode = "dialog".equals(name) ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
        // AT_MOST lets a dialog measure smaller than the display; the window is then laid out at
        // its measured size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        width = decor.getMeasuredWidth();
        height = decor.getMeasuredHeight();
        decor.layout(0, 0, width, height);
        // A first draw lets a pager's page change, started by a tab tap, finish its scroll.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("=== Screen: " + title + " (" + name + ")");
        for (String text : texts) {
            System.out.println("    " + text);
        }
        // The bitmap is cleared and drawn again after the texts are read, so the PNG holds the
        // second, settled draw.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are numbered in the order shown, and every run of other characters in the name
        // becomes one underscore: a seventh screen named "skin screen, blue" is saved as
        // 07_skin_screen_blue.png.
        File file = new File(dir, String.format("%02d_%s.png", ++screenCount, name.replaceAll("[^A-Za-z0-9]+", "_")));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("    [saved " + file.getPath() + "]");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // A WebView's page text is not in the view tree, so its url is listed instead.
        if (view instanceof WebView) {
            texts.add("[web page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped, and the rest are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A pager keeps its other pages laid out beside the one on screen.
                if (!(group instanceof ViewPager) || child.getLeft() == group.getScrollX()) {
                    collectTexts(child, texts);
                }
            }
        }
    }
}
