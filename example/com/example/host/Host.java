package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import standin.AndroidKeyStoreProvider;
import standin.OktaServer;

/**
 * The start's example: under Robolectric it does the Flutter engine's and Android's part for the plugins. It creates
 * the manifest's Application (Robolectric does), attaches every plugin in the build to the stand-in engine and to a
 * host activity, then plays a script of lines and prints what comes back:
 * <pre>
 * call CHANNEL METHOD [JSON-ARGS]    a method call from Dart; prints the reply (or "none" if none came)
 * listen CHANNEL                     Dart listens to an event channel
 * start ACTIVITY-CLASS [JSON-EXTRAS] Android starts an activity
 * click VIEW-ID                      a tap on a view of the activity in front
 * shot NAME                          a PNG of the activity in front, under target/shots/
 * wait MS                            time passes
 * state sfmc                         the Marketing Cloud stand-in's state
 * link ACTIVITY-CLASS URI            a link (ACTION_VIEW with that data) opens the activity, e.g. the campaign screen
 * server lens API-KEY CLIENT-ID      starts the Lens stand-in server (LensHost)
 * upload JSON                        page files of the host's own, uploaded through UploadDocumentsService's intent
 * analytics EVENT [PARAM VALUE]      a Lens analytics event, logged as a Lens screen logs it
 * state lens                         Lens's credentials, settings, upload queue and what the stand-in server stored
 * camera FILE|none                   what the camera stand-in sees (CaptureHost)
 * permissions grant|deny [NAME...]   answers the last permission request (deny: the NAMEs, or all)
 * pick FILE...|none                  the files picked in the photo picker or file chooser last opened
 * back                               the back key
 * state capture                      the capture screen's camera, page counter and session pages
 * (click VIEW-ID#N taps item N of a list; click android:ID a view of the framework's, e.g. a dialog's button1)
 * scroll VIEW-ID SCREENS             scrolls a view by that many of its heights (ViewLines)
 * touch VIEW-ID X,Y X,Y ...          a finger path over a view, points as fractions of its size (ViewLines)
 * crop POS                           opens finger crop for page POS of the review screen (ViewLines)
 * </pre>
 * Calls the plugins send to Dart, and events, are printed as they come. Lines starting with # are comments.
 * Run: ./start SCRIPT (Start, under Robolectric).
 */
public class Host {
    static final List<String> PLUGINS = List.of(
            "com.example.sfmc_manager.SfmcManagerPlugin",
            "com.melbedor.auth_manager.auth_manager.AuthManagerPlugin",
            "com.tortavik.flutter.TortavikPlugin");
    static final long REPLY_WAIT_MS = 15000;   // a first call may load and set up a library for seconds
    /** The port of the Okta stand-in (the README names it); ${okta} in a script line is its address. */
    static final int OKTA_PORT = 18443;

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DartMessenger messenger;
    private Activity front;
    private final Activity home;
    private final String okta;
    private final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final LensHost lens;
    private final CaptureHost capture;
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    public Host(PrintStream out) throws Exception {
        this.out = out;
        lens = new LensHost(app, out);
        capture = new CaptureHost(app, out);
        messenger = new DartMessenger((channel, message) -> out.println("  dart <- " + channel + " " + render(message)));
        // What the Okta libraries (auth_manager) find on a device: the Android Keystore and the startup provider of
        // the manifest; and the sign-in service, a stand-in of its own process on OKTA_PORT.
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(InitializationProvider.class);
        okta = OktaServer.launch(OKTA_PORT);
        shown.push(Robolectric.buildActivity(HostActivity.class).setup());
        front = home = shown.peek().get();
        for (String name : PLUGINS) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException notInTheBuild) {
                continue;
            }
            Object plugin = type.getDeclaredConstructor().newInstance();
            ((FlutterPlugin) plugin).onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
            Activity activity = front;
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
        }
    }

    public void run(List<String> lines) throws Exception {
        try {
            play(lines);
        } finally {
            lens.stop();
        }
    }

    private void play(List<String> lines) throws Exception {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            out.println("> " + line);
            line = line.replace("${okta}", okta);
            String[] words = line.trim().split("\\s+", 4);
            switch (words[0]) {
                case "call": call(words[1], words[2], words.length > 3 ? toJava(new JSONTokener(words[3]).nextValue()) : null); break;
                case "listen": call(words[1], "listen", null); break;
                case "start": start(words[1], line.trim().split("\\s+", 3)); break;
                case "click": click(words[1]); break;
                case "shot": shot(words[1]); break;
                case "wait": pass(Long.parseLong(words[1])); break;
                case "state": state(words[1]); break;
                case "link": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(words[2])).setClassName(app, words[1])); break;
                case "server": lens.server(words[2], words[3]); break;
                case "upload": lens.upload(new JSONObject(line.trim().substring("upload".length()))); break;
                case "analytics": lens.analytics(words); break;
                case "camera": capture.camera(words[1]); break;
                case "permissions": capture.permissions(front, line.trim().split("\\s+")); break;
                case "pick": capture.pick(front, line.trim().split("\\s+")); break;
                case "back": back(); break;
                case "scroll": ViewLines.scroll(front, words[1], words[2]); break;
                case "touch": ViewLines.touch(front, words[1], line.trim().split("\\s+", 3)[2]); break;
                case "crop": ViewLines.crop(front, Integer.parseInt(words[1])); break;
                default: throw new IllegalArgumentException("unknown line: " + line);
            }
            follow();
        }
    }

    void call(String channel, String method, Object args) throws Exception {
        boolean[] replied = {false};
        messenger.dispatch(channel, new MethodCall(method, args), reply -> {
            out.println("  reply " + method + ": " + describeReply(reply));
            replied[0] = true;   // after the line is out: the reply may come on another thread
        });
        for (long end = System.currentTimeMillis() + REPLY_WAIT_MS; !replied[0] && System.currentTimeMillis() < end; ) {
            pass(10);
            follow();
        }
        if (!replied[0]) out.println("  reply " + method + ": none");
    }

    static String describeReply(Object reply) {
        if (reply == null) return "notImplemented";
        Object[] r = (Object[]) reply;
        return r[0].equals("success") ? "success " + render(r[1])
                : "error " + r[1] + " / " + r[2] + " / " + render(r[3]);
    }

    void start(String className, String[] words) throws Exception {
        Intent intent = new Intent(app, Class.forName(className));
        if (words.length > 2) {
            JSONObject extras = new JSONObject(words[2]);
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                else intent.putExtra(key, String.valueOf(value));
            }
        }
        launch(intent);
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) throws Exception {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException notInTheBuild) {
            out.println("  not in the build: " + intent.getComponent().getClassName());
            return;
        }
        ActivityController<? extends Activity> open = activities.get(type);
        Activity activity;
        if (open != null && !open.get().isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            activity = open.newIntent(intent).get();   // a single-top activity in front gets the new intent
        } else {
            ActivityController<? extends Activity> below = shown.peek();
            activities.put(type, open = Robolectric.buildActivity(type, intent).setup());
            activity = open.get();
            if (!activity.isFinishing()) {
                below.pause().stop();
                shown.push(open);
            }
        }
        if (!activity.isFinishing()) front = activity;
        else {
            out.println("  closed at once: " + type.getName());
            if (front.isFinishing()) front = home;
        }
        out.println("  front: " + front.getClass().getName());
    }

    /** Starts what the activities or the app asked to start, as Android would, and reports it. */
    void follow() throws Exception {
        pass(0);
        // A finished activity goes away and the one below it comes back, as on a device.
        while (shown.size() > 1 && shown.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = shown.pop().pause().stop().destroy();
            front = shown.peek().restart().resume().get();
            // The one below hears the result if it started the closed one for a result, as on a device.
            try {
                shadowOf(front).receiveResult(closed.getIntent(), shadowOf(closed.get()).getResultCode(), shadowOf(closed.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            out.println("  closed, front: " + front.getClass().getName());
            pass(0);
        }
        for (Intent next; (next = nextStarted()) != null; ) {
            Uri page = next.getData();
            if (Intent.ACTION_VIEW.equals(next.getAction()) && page != null && page.getScheme().startsWith("http")) {
                browse(page);
                continue;
            }
            if (next.getComponent() == null) next.setComponent(next.resolveActivity(app.getPackageManager()));
            if (next.getComponent() == null) {
                // An implicit intent no activity of the app takes (a share sheet, say) is the system's; it is reported.
                out.println("  started: " + next.getAction() + " extras " + render(extras(next)));
                capture.started(next);
                continue;
            }
            out.println("  started: " + next.getComponent().getClassName() + " extras " + render(extras(next)));
            launch(next);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) startService(next);
    }

    /** Runs a started service as Android would: one instance while it runs, a new one after it stopped itself. */
    @SuppressWarnings("unchecked")
    void startService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> running = services.get(type);
        if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
            running.destroy();
            running = null;
        }
        if (running == null) services.put(type, running = Robolectric.buildService(type, intent).create());
        out.println("  service: " + type.getName() + (intent.getAction() != null ? " " + intent.getAction() : ""));
        running.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The device's browser (a Custom Tab): loads the page from its server, following the server's redirects; a
     * redirect to an app's own scheme is handed to Android as a link, as a browser does. Query values are not printed.
     */
    void browse(Uri page) throws Exception {
        URL url = new URL(page.toString());
        for (int hops = 0; hops < 10; hops++) {
            HttpURLConnection load = (HttpURLConnection) url.openConnection();
            load.setInstanceFollowRedirects(false);
            int status = load.getResponseCode();
            String location = load.getHeaderField("Location");
            out.println("  browser: " + url.toString().replaceAll("=[^&]*", "") + " -> " + status
                    + (location == null ? "" : " " + location.replaceAll("=[^&]*", "")));
            if (status / 100 != 3 || location == null) return;
            URI next = url.toURI().resolve(location);
            if (!next.getScheme().startsWith("http")) {
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            url = next.toURL();
        }
    }

    Intent nextStarted() {
        Intent next = shadowOf(front).getNextStartedActivity();
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    static Map<String, Object> extras(Intent intent) {
        Map<String, Object> map = new TreeMap<>();
        if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) map.put(key, intent.getExtras().get(key));
        return map;
    }

    /** The back key goes to the dialog on top, if one shows, else to the activity. */
    void back() {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                return;
            }
        }
        front.onBackPressed();
    }

    void click(String id) {
        String[] item = id.split("#");
        String[] name = item[0].split(":");
        int viewId = front.getResources().getIdentifier(name[name.length - 1], "id", name.length > 1 ? name[0] : front.getPackageName());
        View view = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) view = dialog.findViewById(viewId);
        }
        if (view == null) view = front.findViewById(viewId);
        if (item.length > 1) {
            RecyclerView list = (RecyclerView) view;
            int position = Integer.parseInt(item[1]);
            list.scrollToPosition(position);
            pass(50);
            view = list.findViewHolderForAdapterPosition(position).itemView;
        }
        ViewLines.click(view);
        out.println("  clicked " + id);
    }

    void shot(String name) throws Exception {
        View root = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs are windows of their own, drawn over the dimmed activity as the screen shows them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || dialog.getWindow() == null) continue;
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f,
                    bottom ? bitmap.getHeight() - window.getHeight() : (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/shots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("  shot " + file.getAbsolutePath());
    }

    void state(String what) throws Exception {
        if (what.equals("lens")) lens.state();
        if (what.equals("capture")) capture.state(front);
        if (what.equals("sfmc")) {
            com.salesforce.marketingcloud.sfmcsdk.SFMCSdk.requestSdk(sdk -> {
                out.println("  sfmc state " + sdk.getSdkState());
                return kotlin.Unit.INSTANCE;
            });
        }
    }

    /** Time passes: the main looper runs what is due while other threads go on. */
    void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // The main looper's clock moves with real time, so delayed work (frames, animations) runs.
            if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms)));
            else shadowOf(Looper.getMainLooper()).idle();
            if (ms > 0) {
                try {
                    Thread.sleep(Math.min(10, ms));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(o.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** JSON-like text of a value, map keys sorted so that runs compare. */
    static String render(Object value) {
        if (value == null) return "null";
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) value).entrySet())
                sb.append(sb.length() > 1 ? ", " : "").append(JSONObject.quote(String.valueOf(e.getKey()))).append(": ").append(render(e.getValue()));
            return sb.append("}").toString();
        }
        if (value instanceof List || value instanceof Object[]) {
            List<?> list = value instanceof List ? (List<?>) value : List.of((Object[]) value);
            StringBuilder sb = new StringBuilder("[");
            for (Object item : list) sb.append(sb.length() > 1 ? ", " : "").append(render(item));
            return sb.append("]").toString();
        }
        if (value instanceof MethodCall) return ((MethodCall) value).method + " " + render(((MethodCall) value).arguments);
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Intent) return "Intent " + ((Intent) value).getAction() + " " + render(extras((Intent) value));
        return String.valueOf(value);
    }
}
