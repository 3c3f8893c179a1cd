package com.belvarex.mobile.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacementserver.ReplacementServer;

/**
 * The host's part of running the app under Robolectric, as Android would: it starts the replacement server and
 * points the JVM's HTTP proxy at it, launches the launcher activity, starts each activity and IntentService the
 * app asks for, hands results back when an activity finishes, and runs the main looper while background work
 * completes. No app logic lives here.
 */
public final class AppHost {

    public static final int PORT = Integer.getInteger("server.port", ReplacementServer.DEFAULT_PORT);

    /** One activity of the back stack, with the request code it was started for (-1: none). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();

    private AppHost() {
        // the device has a camera (answered by camera() below) and a media store
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media store: each picture it holds is a file under its own id, one it makes for an insert or
     * one its scanner is given (scan_file); apps write a picture through its address.
     */
    public static final class MediaStoreProvider extends ContentProvider {
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return keep(uri, new File(getContext().getCacheDir(), "media-" + (lastId + 1) + ".jpg"));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, keep(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(arg)));
            return scanned;
        }

        private synchronized Uri keep(Uri table, File file) {
            Uri uri = ContentUris.withAppendedId(table, ++lastId);
            Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileOutputStream(file);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
            return uri;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /** Starts a fresh replacement server (no data kept from an earlier run) and points the JVM's HTTP proxy at it. */
    public static synchronized void server() {
        ReplacementServer.stop();
        try {
            ReplacementServer.start(PORT);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        // a spinner reports its selection at its next layout, as on a device (not from inside setSelection)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** First start: accepts the agreement, waits for the database install and the login screen. */
    public static AppHost installed() {
        AppHost host = launch();
        host.waitFor(com.belvarex.mobile.activity.WWAppAgreement.class);
        host.click(com.belvarex.mobile.nlnl.R.id.AgreeButton);
        host.waitFor(com.belvarex.mobile.activity.WWLogin.class);
        return host;
    }

    /** First start and a login with one of the server's accounts (accounts.txt); waits for the landing screen. */
    public static AppHost loggedIn(String username, String password, Class<? extends Activity> landing) {
        AppHost host = installed();
        host.login(username, password);
        host.waitFor(landing);
        return host;
    }

    /** Types the username and password into the login screen and taps its login button. */
    public AppHost login(String username, String password) {
        type(com.belvarex.mobile.nlnl.R.id.editusername, username);
        type(com.belvarex.mobile.nlnl.R.id.editpassword, password);
        return click(com.belvarex.mobile.nlnl.R.id.login_button);
    }

    /** Starts the app at its launcher, as the home screen would. */
    public static AppHost launch() {
        server();
        // A new process: the database helper an earlier start kept in a static field is not carried over.
        com.belvarex.mobile.WWApplication.closeDatabase();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppHost host = new AppHost();
        host.start(launch, -1);
        host.settle();
        return host;
    }

    /** Starts an activity of the app directly (as a notification or the widget would). */
    public static AppHost launch(Intent intent) {
        server();
        com.belvarex.mobile.WWApplication.closeDatabase();
        AppHost host = new AppHost();
        host.start(intent, -1);
        host.settle();
        return host;
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = activityClass(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).controller.get().finish();
                        reap();
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        stack.get(i).controller.newIntent(intent).resume();
                        return;
                    }
                    stack.get(i).controller.get().finish();
                    reap();
                    break;
                }
            }
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) == Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) {
            for (Entry e : stack) {
                if (e.controller.get().getClass() == cls && !e.controller.get().isFinishing()) {
                    // the running activity is brought to the front and given the new intent
                    top().controller.pause();
                    stack.remove(e);
                    stack.add(e);
                    e.controller.newIntent(intent).resume();
                    return;
                }
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : new ArrayList<>(stack)) {
                e.controller.get().finish();
            }
            reap();
        }
        if (!stack.isEmpty()) {
            top().controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, requestCode));
        controller.setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        String name = intent.getComponent().getClassName();
        try {
            android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            if (info.targetActivity != null) {
                name = info.targetActivity;
            }
        } catch (Exception ignored) {
            // not an alias
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class " + name, e);
        }
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Destroys finished activities and hands their results to the activity below. Returns true if any. */
    private boolean reap() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            ShadowActivity shadow = Shadows.shadowOf(a);
            e.controller.pause().stop().destroy();
            stack.remove(i);
            if (i > 0 && e.requestCode >= 0) {
                Shadows.shadowOf(stack.get(i - 1).controller.get())
                        .callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty() && !top().controller.get().isFinishing()) {
                top().controller.resume();
            }
        }
        return changed;
    }

    /** Runs one round: main looper tasks, started activities and services, finished activities. */
    private boolean step() {
        boolean changed = false;
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult latest;
        while ((latest = nextStarted(app)) != null) {
            started.add(0, latest); // Robolectric hands out the latest start first: taken in the order they were made
        }
        for (ShadowActivity.IntentForResult next : started) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                camera(next);
                changed = true;
                continue;
            }
            if (next.intent.getComponent() == null
                    || !RuntimeEnvironment.getApplication().getPackageName().equals(next.intent.getComponent().getPackageName())) {
                outside.add(next.intent);
                continue;
            }
            start(next.intent, next.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            runService(service);
            changed = true;
        }
        changed |= reap();
        return changed;
    }

    /** The next activity the app asked for (the list is the same whichever context started it). */
    private ShadowActivity.IntentForResult nextStarted(org.robolectric.shadows.ShadowApplication app) {
        // Robolectric keeps each start in two lists (with and without its request code): both are taken, so a
        // start is never handed out twice (once the app has closed, the plain list would replay old starts).
        ShadowActivity.IntentForResult next = app.getNextStartedActivityForResult();
        if (next != null) {
            app.getNextStartedActivity();
        }
        return next;
    }

    /**
     * The device's camera app: takes a small picture, writes it where the app asked (EXTRA_OUTPUT) and hands
     * RESULT_OK back to the screen that asked, which is paused meanwhile.
     */
    private void camera(ShadowActivity.IntentForResult request) {
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("the camera could not write " + output, e);
        }
        top().controller.pause();
        Shadows.shadowOf(top().controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        top().controller.resume();
    }

    /** Intents for other apps (browser, mail, market …), in the order the app sent them. */
    public final List<Intent> outside = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until nothing has happened for a short while (background work included). */
    public AppHost settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        while (System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                break;
            }
            sleep();
        }
        return this;
    }

    /** Runs the app until the condition holds. */
    public AppHost until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + current().getClass().getSimpleName()
                        + " " + visibleTexts());
            }
            step();
            sleep();
        }
        return this;
    }

    /** Runs the app until an activity of this class is on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> cls) {
        until(cls.getSimpleName(), () -> !stack.isEmpty() && cls.isInstance(current()) && !current().isFinishing());
        settle();
        return cls.cast(current());
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity on top of the back stack (null once the app has closed). */
    public Activity current() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    public boolean isClosed() {
        return stack.isEmpty();
    }

    /** The dialog showing on top, if any. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks the view with this id on the top screen (or its dialog). */
    public AppHost click(int id) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        View v = root.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
        }
        v.performClick();
        return settle();
    }

    /** Clicks the shown view whose text is this (on the dialog if one shows, else the screen). */
    public AppHost clickText(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" among " + visibleTexts());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        return settle();
    }

    /** Types into the field with this id on the top screen (or its dialog). */
    public AppHost type(int id, String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        ((TextView) root.findViewById(id)).setText(text);
        return settle();
    }

    /** Taps the link (a clickable span) with this text in a shown text on the top screen (or its dialog). */
    public AppHost clickLink(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        TextView view = findLink(root, text);
        if (view == null) {
            throw new AssertionError("no link \"" + text + "\" among " + visibleTexts());
        }
        Spanned spanned = (Spanned) view.getText();
        int start = spanned.toString().indexOf(text);
        spanned.getSpans(start, start + text.length(), ClickableSpan.class)[0].onClick(view);
        return settle();
    }

    private static TextView findLink(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) v).getText();
            int start = spanned.toString().indexOf(text);
            if (start >= 0 && spanned.getSpans(start, start + text.length(), ClickableSpan.class).length > 0) {
                return (TextView) v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findLink(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a user sees: the dialog's if one shows, else the top screen's (action bar included). */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        } else if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                texts.add(t.toString().trim());
            }
        }
        if (v instanceof WebView) {
            // Robolectric's WebView draws nothing: report what it was given to show
            ShadowWebView web = Shadows.shadowOf((WebView) v);
            String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
            if (html != null) {
                for (String line : Html.fromHtml(html).toString().split("\n")) {
                    if (line.trim().length() > 0) {
                        texts.add(line.trim());
                    }
                }
            } else if (web.getLastLoadedUrl() != null) {
                texts.add("[web page " + web.getLastLoadedUrl() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Taps the options-menu item with this id (in the action bar or its overflow) on the top screen. */
    public AppHost menu(int itemId) {
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) findOfType(
                current().getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
        if (bar == null || bar.getMenu().findItem(itemId) == null) {
            throw new AssertionError("no menu item " + itemId + " on " + current().getClass().getSimpleName());
        }
        bar.getMenu().performIdentifierAction(itemId, 0);
        return settle();
    }

    /** Whether the options-menu item with this id is offered on the top screen. */
    public boolean menuShows(int itemId) {
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) findOfType(
                current().getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
        return bar != null && bar.getMenu().findItem(itemId) != null && bar.getMenu().findItem(itemId).isVisible();
    }

    /** Taps the row of a list (any AdapterView) that shows this text, on the top screen (or its dialog). */
    public AppHost clickRow(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) {
            scrollTo(text);
            v = find(dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView(), text);
        }
        // the tap goes to the innermost clickable view of the row, else to the list
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            if (v.isClickable()) {
                v.performClick();
                return settle();
            }
            if (!(v.getParent() instanceof View)) {
                throw new AssertionError("\"" + text + "\" is not in a list row");
            }
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
            return settle();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return settle();
    }

    /** Long-presses the list row that shows this text: the row's own long-click listener, else the list's. */
    public AppHost longClickRow(String text) {
        View v = find(current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" among " + visibleTexts());
        }
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        if (v.isLongClickable()) {
            v.performLongClick();
        } else {
            list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
        }
        return settle();
    }

    /** Lets the drawers of the top screen finish sliding: their animation runs on the virtual clock, frame by frame. */
    public AppHost slideDrawers() {
        View drawers = findOfType(current().getWindow().getDecorView(), android.support.v4.widget.DrawerLayout.class);
        for (int frame = 0; drawers != null && frame < 60; frame++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawers.computeScroll();
        }
        return settle();
    }

    private static View findOfType(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findOfType(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the Enter key in the field with this id on the top screen (or its dialog). */
    public AppHost enter(int id) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        View v = root.findViewById(id);
        v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        return settle();
    }

    /** Presses the back key on the top screen. */
    public AppHost back() {
        current().onBackPressed();
        return settle();
    }

    /**
     * Opens the nav drawer of the top screen and taps the entry with this text: a row with its own click listener
     * gets the tap, any other row (a group to expand, such as the general menu) goes to the list.
     */
    public AppHost drawer(String text) {
        Activity a = current();
        ((android.support.v4.widget.DrawerLayout) a.findViewById(com.belvarex.mobile.nlnl.R.id.drawer_layout))
                .openDrawer(android.view.Gravity.LEFT);
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) a.findViewById(com.belvarex.mobile.nlnl.R.id.nav_drawer);
        android.widget.ListAdapter adapter = list.getAdapter();
        List<String> entries = new ArrayList<>();
        for (int p = 0; p < adapter.getCount(); p++) {
            View row = adapter.getView(p, null, list);
            List<String> texts = new ArrayList<>();
            collectAll(row, texts);
            if (texts.contains(text)) {
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, p, adapter.getItemId(p));
                }
                return settle();
            }
            entries.addAll(texts);
        }
        throw new AssertionError("no drawer entry \"" + text + "\" among " + entries);
    }

    /** The texts of a view not (yet) on the screen, such as a list row made by its adapter. */
    public static void collectAll(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            texts.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectAll(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Starts the app at its launcher again, as the home screen would once the user has left it; the server keeps its data. */
    public AppHost relaunch() {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        return settle();
    }

    /** Scrolls the shown list that has a row with this text (made by its adapter) until that row is on the screen. */
    public AppHost scrollTo(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        List<android.widget.AbsListView> lists = new ArrayList<>();
        collectLists(root, lists);
        for (android.widget.AbsListView list : lists) {
            android.widget.ListAdapter adapter = (android.widget.ListAdapter) list.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                List<String> texts = new ArrayList<>();
                collectAll(adapter.getView(p, null, list), texts);
                if (texts.contains(text)) {
                    list.setSelection(p);
                    return settle();
                }
            }
        }
        throw new AssertionError("no list row \"" + text + "\" on " + current().getClass().getSimpleName());
    }

    private static void collectLists(View v, List<android.widget.AbsListView> lists) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof android.widget.AbsListView) {
            lists.add((android.widget.AbsListView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectLists(((ViewGroup) v).getChildAt(i), lists);
            }
        }
    }

    /** Long-presses the shown view whose text is this (on the dialog if one shows, else the screen). */
    public AppHost longClickText(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" among " + visibleTexts());
        }
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        return settle();
    }

    /** Lets this much time pass on the main looper's clock, so delayed posts fall due, then settles. */
    public AppHost pass(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        return settle();
    }
}
