/*
 * The host: the phone that runs the app, with Robolectric playing its Android. It sets the device
 * up as the phone the app was made for, starts the app from its launcher as the phone's home screen
 * does, runs the activities the app starts (results back to their callers), and shows what the user
 * sees; the user's taps come from outside (host.Start reads them from standard input; tests call
 * act()). It has no flow of its own.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import emu.LenovoStoreServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    /** An open activity: who started it, and for which request. */
    private static final class Opened {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity caller;
        int requestCode;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Opened> task = new ArrayList<Opened>();
    private final PrintStream out;
    private String shown = "";
    private long clock = System.currentTimeMillis();
    /** How far the phone's clock is ahead of this machine's ("later"): the app reads this machine's. */
    private long later;

    /** What the app asked Android to open outside Migrate (browser, mail, store...). */
    public final List<Intent> outside = new ArrayList<Intent>();

    public Phone(PrintStream out) {
        this.out = out;
    }

    /**
     * Makes the device the phone named: "moto", a Motorola phone on Android 5.1 (API 22) with
     * Migrate preloaded, the phone the app was made for; "moto-store", the same phone with Migrate
     * installed from the store; "other", another maker's phone on API 22; "sdk35", Robolectric's own
     * Android 15. The phone's own providers (contacts, messages, call log, media) come with it, holding
     * the data set of host.PhoneData; its camera looks at what is in the air (host.Air).
     */
    public static void device(String kind) {
        Application app = RuntimeEnvironment.getApplication();
        HostContext.reset(); // Robolectric calls the resetters of its own shadows only: a new phone runs none of the app's services
        boolean api22 = !kind.equals("sdk35");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api22 ? 22 : RuntimeEnvironment.getApiLevel());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", api22 ? "5.1" : "15");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        if (kind.startsWith("moto")) {
            ShadowBuild.setBrand("motorola");
            ShadowBuild.setManufacturer("motorola");
            List<String> libraries = ReflectionHelpers.getStaticField(ShadowPackageManager.class,
                    "systemSharedLibraryNames");
            libraries.add("com.motorola.motosignature");
        }
        if (kind.equals("moto")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        Robolectric.setupContentProvider(PlatformProvider.class, PlatformProvider.AUTHORITIES);
        Air.device();
        PhoneData.load(System.getProperty("phone.data"));
        // the app-store SDK asks its address server, then the store, through its own override: this
        // machine's stand-in (-Dlds), or one of the phone's own with the catalogue -Dstore.catalogue
        String lds = System.getProperty("lds");
        try {
            if (lds == null) {
                String catalogue = System.getProperty("store.catalogue");
                lds = new LenovoStoreServer(0, catalogue != null ? new File(catalogue)
                        : File.createTempFile("catalogue", ".txt")).getAddress();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app.getSharedPreferences("lds.cache", 0).edit().putString("lds", lds).commit();
        if (System.getProperty("google.account") != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("google.account"), "com.google"));
        }
        if (System.getProperty("csp.cloud") != null) {
            // Motorola's cloud service, another app: its stand-in (built with 002_com's tests) keeps the user's cloud in the folder
            ComponentName csp = new ComponentName("com.motorola.csp", "emu.CSPService");
            try {
                IBinder service = (IBinder) Class.forName(csp.getClassName()).getConstructor(File.class, String.class)
                        .newInstance(new File(System.getProperty("csp.cloud")), System.getProperty("csp.device", "phone"));
                shadowOf(app.getPackageManager()).addServiceIfNotPresent(csp);
                shadowOf(app.getPackageManager()).addIntentFilterForService(csp, new IntentFilter("com.motorola.csp.aidl.CSP"));
                shadowOf(app).setComponentNameAndServiceForBindService(csp, service);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the app as the home screen does: its MAIN / LAUNCHER activity. */
    public void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(main, null, -1);
        settle();
    }

    /** The activity in front, or null when the app has closed. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).controller.get();
    }

    /** The dialog in front, or null. */
    public Dialog dialog() {
        Dialog front = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                front = dialog;
            }
        }
        return front;
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            out.println("(Android opens " + intent + ", outside Migrate)");
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (boolean front = true; !task.isEmpty(); front = false) {
                ActivityController<? extends Activity> closed = task.remove(task.size() - 1).controller;
                (front ? closed.pause().stop() : closed).destroy();
            }
        } else if (top() != null) {
            task.get(task.size() - 1).controller.pause().stop();
        }
        Opened opened = new Opened();
        opened.intent = intent;
        opened.caller = caller;
        opened.requestCode = requestCode;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name.getClassName());
            opened.controller = Robolectric.buildActivity(type, intent.setComponent(name));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (requestCode >= 0) {
            shadowOf(opened.controller.get()).setCallingPackage(app.getPackageName());
        }
        task.add(opened);
        opened.controller.setup();
    }

    /** Lets the phone run until nothing more happens on its main thread. */
    public void settle() {
        // the phone's clock keeps time with this machine's: what fell due meanwhile runs now
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
        clock = now;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs()
                <= (alarm.getType() <= AlarmManager.RTC ? now + later : SystemClock.elapsedRealtime());) {
            alarms.fireAlarm(alarm);
        }
        for (boolean changed = true; changed;) {
            ShadowLooper.idleMainLooper();
            changed = false;
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
                int requestCode = -1;
                if (forResult != null && forResult.intent == started) {
                    requestCode = shadowOf(app).getNextStartedActivityForResult().requestCode;
                }
                open(started, top(), requestCode);
                changed = true;
            }
            for (Opened opened : new ArrayList<Opened>(task)) {
                if (opened.controller.get().isFinishing()) {
                    close(opened);
                    changed = true;
                }
            }
        }
        Air.screen(top());
        show();
    }

    private void close(Opened opened) {
        boolean wasTop = top() == opened.controller.get();
        task.remove(opened);
        (wasTop ? opened.controller.pause().stop() : opened.controller).destroy();
        Activity activity = opened.controller.get();
        if (opened.requestCode >= 0 && opened.caller != null && !opened.caller.isDestroyed()) {
            shadowOf(opened.caller).callOnActivityResult(opened.requestCode, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        if (wasTop && top() != null) {
            task.get(task.size() - 1).controller.restart().resume();
        }
    }

    /** Prints what the user sees, when it has changed. */
    public void show() {
        String screen = screen();
        if (!screen.equals(shown)) {
            out.print(screen);
            out.flush();
            shown = screen;
        }
    }

    /** What the user sees: the activity in front (title, texts, buttons, menu), its dialog and the notifications. */
    public String screen() {
        StringBuilder screen = new StringBuilder();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            screen.append("  notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        Activity top = top();
        if (top == null) {
            return "== (Migrate is closed)\n" + screen;
        }
        screen.insert(0, "== " + top.getClass().getSimpleName() + ": " + top.getTitle() + "\n");
        describe(top.getWindow().getDecorView(), screen);
        Menu menu = optionsMenu(top);
        if (menu != null && menu.hasVisibleItems()) {
            screen.append("  menu:").append(titles(menu)).append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            screen.append("-- dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            describe(dialog.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    /** The activity's options menu, as the system makes it when the user opens it. */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        return activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu) ? menu : null;
    }

    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
        return titles.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            line = "toolbar: " + toolbar.getTitle() + titles(toolbar.getMenu());
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            line = "{" + (spinner.getCount() == 0 ? "" : item(spinner, spinner.getSelectedItemPosition())) + "}"
                    + (view.isEnabled() ? "" : " (disabled)");
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            StringBuilder items = new StringBuilder();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                items.append("  * ").append(item((AdapterView<?>) view, i)).append('\n');
            }
            screen.append(items);
            return;
        } else if (view instanceof WebView) {
            line = "(web page " + ((WebView) view).getUrl() + ")";
        } else if (view instanceof CompoundButton) {
            line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText();
        } else if (view instanceof EditText) {
            line = "<" + ((EditText) view).getText() + ">";
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            line = view.isClickable() ? "[" + text + "]" + (view.isEnabled() ? "" : " (disabled)") : text.toString();
        }
        if (line != null) {
            screen.append("  ").append(line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), screen);
            }
        }
    }

    /** The texts of an adapter view's item as the user sees them. */
    private static String item(AdapterView<?> list, int position) {
        StringBuilder item = new StringBuilder();
        describe(row(list, position), item);
        String checked = list instanceof AbsListView && ((AbsListView) list).getChoiceMode() != AbsListView.CHOICE_MODE_NONE
                ? (((AbsListView) list).isItemChecked(position) ? "(x) " : "( ) ") : "";
        return checked + item.toString().trim().replace("\n  ", " / ");
    }

    /** The item's row as the list shows it, or as its adapter makes it when the list has not laid it out. */
    private static View row(AdapterView<?> list, int position) {
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** The focusable box in a row, which takes the taps on it (the list then takes none on that row), or null. */
    private static CompoundButton box(View view) {
        if (view instanceof CompoundButton && view.isFocusable()) {
            return (CompoundButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton box = box(((ViewGroup) view).getChildAt(i));
            if (box != null) {
                return box;
            }
        }
        return null;
    }

    /**
     * Does what the user does: "tap TEXT" (a button, text, list or spinner item, checkbox, or
     * dialog button that shows TEXT), "menu TEXT" (an item of the menu), "back", "camera FILE" (points
     * the camera at the picture in FILE), "wait SECONDS" (the
     * phone runs on meanwhile) or "until TEXT" (waits, up to 30 seconds, until the screen shows TEXT);
     * or what the phone's system does: "boot", "later HOURS", "notification TEXT" (taps it), in
     * Settings "add account TYPE" and "sync" (the app's account), "start CLASS" (an activity of the
     * app, as adb's "am start" opens it). Then shows the screen.
     */
    public void act(String command) {
        out.println("> " + command);
        String arg = command.indexOf(' ') < 0 ? "" : command.substring(command.indexOf(' ') + 1).trim();
        Activity top = top();
        if (command.startsWith("tap ")) {
            Dialog dialog = dialog();
            if (!(dialog != null && tap(dialog.getWindow().getDecorView(), arg))
                    && !(top != null && tap(top.getWindow().getDecorView(), arg))) {
                out.println("(nothing shows \"" + arg + "\")");
            }
        } else if (command.startsWith("menu ")) {
            if (!menu(top, arg)) {
                out.println("(no menu item \"" + arg + "\")");
            }
        } else if (command.equals("back")) {
            if (dialog() != null) {
                dialog().cancel();
            } else if (top != null) {
                top.onBackPressed();
            }
        } else if (command.startsWith("until ")) {
            run(30000, arg);
        } else if (command.startsWith("camera ")) { // what the camera sees: the scanner stand-in's picture
            System.setProperty(com.google.zxing.client.android.CaptureActivity.FILE_PROPERTY, arg);
        } else if (command.startsWith("wait ")) {
            run((long) (Double.parseDouble(arg) * 1000), null);
        } else if (command.equals("boot")) { // the phone has started up
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (command.startsWith("later ")) { // the phone's clock moves on: alarms due meanwhile go off
            long hours = (long) (Double.parseDouble(arg) * 3600000);
            later += hours;
            ShadowSystemClock.advanceBy(Duration.ofMillis(hours));
        } else if (command.startsWith("notification ")) {
            if (!notification(arg)) {
                out.println("(no notification shows \"" + arg + "\")");
            }
        } else if (command.startsWith("add account ")) {
            addAccount(arg);
        } else if (command.equals("sync")) {
            sync();
        } else if (command.startsWith("start ")) { // as "adb shell am start -n": the app's activity of that class
            app.startActivity(new Intent().setClassName(app, arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            out.println("(commands: tap TEXT, menu TEXT, back, camera FILE, wait SECONDS, until TEXT, boot, later HOURS,"
                    + " notification TEXT, add account TYPE, sync, start CLASS, quit)");
        }
        settle();
    }

    /** Taps the view that shows the text: a list item showing just that text first, else one that shows it among more. */
    private static boolean tap(View view, String text) {
        return tap(view, text, true) || tap(view, text, false);
    }

    private static boolean tap(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                String item = item(list, i).replaceFirst("^\\(.\\) ", "");
                if (exact ? Arrays.asList(item.toLowerCase().split(" / ")).contains(text.toLowerCase())
                        : item.toLowerCase().contains(text.toLowerCase())) {
                    View row = row(list, i);
                    if (list instanceof Spinner) {
                        list.setSelection(i);
                    } else if (row.hasOnClickListeners()) { // a row that takes its own taps
                        row.performClick();
                    } else if (box(row) != null) { // as a finger on the row's box
                        box(row).performClick();
                    } else {
                        list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    }
                    return true;
                }
            }
            return false;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            for (View target = view; target != null; target = target.getParent() instanceof View
                    ? (View) target.getParent() : null) {
                if (target.isClickable() || target.hasOnClickListeners()) {
                    return target.isEnabled() && target.performClick();
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text, exact)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean menu(Activity top, String title) {
        if (top == null) {
            return false;
        }
        Menu menu = optionsMenu(top);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return top.onOptionsItemSelected(item);
            }
        }
        List<Toolbar> toolbars = new ArrayList<Toolbar>();
        toolbars(top.getWindow().getDecorView(), toolbars);
        for (Toolbar toolbar : toolbars) {
            for (int i = 0; i < toolbar.getMenu().size(); i++) {
                MenuItem item = toolbar.getMenu().getItem(i);
                if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    return toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
                }
            }
        }
        return false;
    }

    private static void toolbars(View view, List<Toolbar> found) {
        if (view instanceof Toolbar) {
            found.add((Toolbar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                toolbars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification whose title or text shows the text: its intent goes off. */
    private boolean notification(String text) {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            String shows = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shows.toLowerCase().contains(text.toLowerCase()) && n.contentIntent != null) {
                try {
                    n.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    return false;
                }
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(posted.getTag(), posted.getId());
                }
                return true;
            }
        }
        return false;
    }

    /** The app's service for the system's action (its account authenticator, its sync adapter), bound as the system binds it. */
    private IBinder systemBinding(String action) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        return HostContext.service(intent).onBind(intent);
    }

    /** An attribute of the app's sync adapter description (res/xml of its SyncAdapter meta-data). */
    private String syncAdapter(String attribute) {
        ResolveInfo info = app.getPackageManager().resolveService(new Intent("android.content.SyncAdapter")
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter")) {
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settings, Accounts, Add account: the app's authenticator adds one of the type, through what it opens. */
    private void addAccount(String type) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            IAccountAuthenticator.Stub.asInterface(systemBinding(AccountManager.ACTION_AUTHENTICATOR_INTENT)).addAccount(
                    new IAccountAuthenticatorResponse.Stub() {
                        public void onResult(Bundle result) {
                            Intent open = result.getParcelable(AccountManager.KEY_INTENT);
                            if (open != null) {
                                app.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }

                        public void onRequestContinued() {
                        }

                        public void onError(int code, String message) {
                            out.println("(adding the account failed: " + message + ")");
                        }
                    }, type, null, null, new Bundle());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system syncs the app's account with its sync adapter, and says how it went. */
    private void sync() {
        String type = syncAdapter("accountType");
        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        if (accounts.length == 0) {
            out.println("(no account of type " + type + " to sync)");
            return;
        }
        BlockingQueue<SyncResult> done = new LinkedBlockingQueue<SyncResult>();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(systemBinding("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
                public void sendHeartbeat() {
                }

                public void onFinished(SyncResult result) {
                    done.add(result);
                }
            }, syncAdapter("contentAuthority"), accounts[0], new Bundle());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        for (long end = System.currentTimeMillis() + 120000; done.isEmpty() && System.currentTimeMillis() < end;) {
            run(100, null);
        }
        SyncResult result = done.peek();
        out.println("(sync finished: " + (result == null ? "no answer" : result.hasError() ? "error " + result.toDebugString()
                : "ok " + result.toDebugString()) + ")");
    }

    /** Lets the phone run for up to millis, or until the screen shows text (when not null). */
    private void run(long millis, String text) {
        for (long end = System.currentTimeMillis() + millis; (text == null || !screen().contains(text))
                && System.currentTimeMillis() < end;) {
            settle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
