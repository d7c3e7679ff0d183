package com.velvivel.anycoin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as LaunchActivity starts it, against the stand-in server in stubs/, and idles the
 * paused main looper while Volley and Glide answer on their own threads.
 */
final class AppTestSupport {

    static final int PORT = 8089;
    private static HttpServer _server;

    private AppTestSupport() { }

    static void startServer() throws Exception {
        if (_server != null) return;
        _server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class).invoke(null, PORT);
    }

    static void stopServer() {
        if (_server == null) return;
        _server.stop(0);
        _server = null;
    }

    /** Idles the main looper in 50 ms steps until done holds, for at most 15 s. */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper steps times by millis, letting real time pass for the server's replies. */
    static void idleSteps(int steps, long millis) throws InterruptedException {
        for (int step = 0; step < steps; step++) {
            idle(millis);
            Thread.sleep(10);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts LaunchActivity and the ConverterActivity it opens, as in a new process. */
    static ActivityController<ConverterActivity> launch() {
        AppStatus.getInstance().setNetworkStatus(AppStatus.NetworkStatus.ONLINE);
        AppStatus.getInstance().setWorkStatus(AppStatus.WorkStatus.IDLE);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ConverterActivity.class, next).setup();
    }

    /** Launches and waits until the first launch or the resume has shown rates. */
    static ConverterActivity launchWithRates() {
        return waitForRates(launch().get());
    }

    /** Waits until the converter shows rates and is idle. */
    static ConverterActivity waitForRates(ConverterActivity activity) {
        idleUntil(() -> !rows(activity).isEmpty() && rows(activity).get(0)[2].startsWith("1 ")
                && AppStatus.getInstance().getWorkStatus() == AppStatus.WorkStatus.IDLE);
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each coin row the converter's list holds: symbol, value label, rate label. */
    static List<String[]> rows(ConverterActivity activity) {
        List<String[]> rows = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : _boundHolders(activity.findViewById(R.id.recyclerViewID))) {
            if (holder instanceof ConverterRowViewHolder) {
                View row = holder.itemView;
                rows.add(new String[] {
                        ((TextView) row.findViewById(R.id.currenciesListCurrencySymbolTextID)).getText().toString(),
                        ((TextView) row.findViewById(R.id.valueID)).getText().toString(),
                        ((TextView) row.findViewById(R.id.changeRatioID)).getText().toString()});
            }
        }
        return rows;
    }

    /** A holder for each item of rv, bound as its adapter binds them. */
    private static List<RecyclerView.ViewHolder> _boundHolders(RecyclerView rv) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            holders.add(holder);
        }
        return holders;
    }

    /** Waits until the converter is idle again after a user action. */
    static void idleUntilIdle() {
        idle(100);
        idleUntil(() -> AppStatus.getInstance().getWorkStatus() == AppStatus.WorkStatus.IDLE);
        idle(500);
    }

    static List<String> symbols(ConverterActivity activity) {
        List<String> symbols = new ArrayList<>();
        for (String[] row : rows(activity)) symbols.add(row[0]);
        return symbols;
    }

    static String[] row(ConverterActivity activity, String symbol) {
        for (String[] row : rows(activity)) {
            if (row[0].equals(symbol)) return row;
        }
        return null;
    }

    static String lastToast() {
        if (ShadowToast.getLatestToast() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextViewID)).getText().toString();
    }

    /** A finger on view from (x1, y1) to (x2, y2) in its coordinates, held holdMillis first. */
    static void touch(View view, float x1, float y1, float x2, float y2, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        if (holdMillis > 0) idle(holdMillis);
        long t = SystemClock.uptimeMillis();
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(50);
    }

    /** The converter list's row for symbol, laid out. */
    static View rowView(ConverterActivity activity, String symbol) {
        RecyclerView rv = activity.findViewById(R.id.recyclerViewID);
        return itemView(rv, ((ConverterAdapter) rv.getAdapter()).getPositionFromSymbol(symbol));
    }

    /** The item at position of rv, laid out. */
    static View itemView(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps (or with holdMillis long-presses) the centre of child, a view inside rv. */
    static void tapIn(RecyclerView rv, View child, long holdMillis) {
        int[] rvAt = new int[2];
        int[] childAt = new int[2];
        rv.getLocationInWindow(rvAt);
        child.getLocationInWindow(childAt);
        float x = childAt[0] - rvAt[0] + child.getWidth() / 2f;
        float y = childAt[1] - rvAt[1] + child.getHeight() / 2f;
        touch(rv, x, y, x, y, holdMillis);
    }

    /** What the stand-in server has received as reports. */
    private static List<JSONObject> _reports() throws Exception {
        try (InputStream in = new URL("http://localhost:" + PORT + "/app/report/received").openStream()) {
            JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Data");
            List<JSONObject> reports = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) reports.add(data.getJSONObject(i));
            return reports;
        }
    }

    /** The text of textId in each item of rv, as its adapter binds them. */
    static List<String> texts(RecyclerView rv, int textId) {
        List<String> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : _boundHolders(rv)) {
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Pastes text on the calculator's display, as a long press does. */
    static void pasteAmount(ConverterActivity converter, String text) {
        ClipboardManager clipboard = (ClipboardManager) converter.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("value", text));
        converter.findViewById(R.id.calcDisplayID).performLongClick();
    }

    private static List<JSONObject> _reportsOfThisApp() throws Exception {
        String appID = Persistence.getInstance().getSettings().AppUID;
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject report : _reports()) {
            if (appID.equals(report.optString("appID")) || report.has("errorMsg")) reports.add(report);
        }
        return reports;
    }

    /** Whether the server has a report of this app whose key holds a value containing part. */
    static boolean reported(String key, String part) {
        try {
            for (JSONObject report : _reportsOfThisApp()) {
                if (report.optString(key).contains(part)) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
