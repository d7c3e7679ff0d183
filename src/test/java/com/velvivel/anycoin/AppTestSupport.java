package com.velvivel.anycoin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts LaunchActivity and the ConverterActivity it opens. */
    static ActivityController<ConverterActivity> launch() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ConverterActivity.class, next).setup();
    }

    /** Launches and waits until the first launch or the resume has shown rates. */
    static ConverterActivity launchWithRates() {
        ConverterActivity activity = launch().get();
        idleUntil(() -> !rows(activity).isEmpty() && rows(activity).get(0)[2].startsWith("1 ")
                && AppStatus.getInstance().getWorkStatus() == AppStatus.WorkStatus.IDLE);
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each coin row the converter's list holds: symbol, value label, rate label. */
    static List<String[]> rows(ConverterActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerViewID);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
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
}
