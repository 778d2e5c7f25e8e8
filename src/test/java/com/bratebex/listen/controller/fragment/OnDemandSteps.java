package com.bratebex.listen.controller.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.soldanex.signal1.AppStarter;
import com.soldanex.signal1.BauerOnDemandService;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Steps of the on-demand job tests: the user's start (consent OK'd on the main screen), taps on list rows, and what
 * Android does for the app but the test runner doesn't: it binds the on-demand service and runs the services started.
 */
public final class OnDemandSteps {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private OnDemandSteps() {
    }

    /** Starts the app from its launcher with the on-demand service bindable, OKs the consent banner and waits for Home. */
    public static MainActivity start() throws Exception {
        return start(null);
    }

    /** Starts the app with the link as the launcher intent's data (null: none), as start(). */
    public static MainActivity start(String link) throws Exception {
        bindOnDemandService();
        MainActivity main = AppStarter.launch(link, MainActivity.class);
        AppStarter.idleUntil(() -> main.findViewById(R.id.btnGdprConsentDismiss).isShown(), 5000);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        idle(1500);
        return main;
    }

    /** For a new app: makes the on-demand service bindable; the app's startService intents go to the same instance, as on Android. */
    public static void bindOnDemandService() throws Exception {
        AppStarter.dropSingletons();
        services.clear();
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<BauerOnDemandService> onDemand = Robolectric.buildService(BauerOnDemandService.class).create();
        services.put(BauerOnDemandService.class.getName(), onDemand);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BauerOnDemandService.class), onDemand.get().onBind(null));
    }

    /** Runs the main looper (and every service the app starts meanwhile) for ms milliseconds. */
    public static void idle(long ms) throws Exception {
        runServices();
        AppStarter.idleUntil(() -> {
            runServices();
            return false;
        }, ms);
    }

    /** Lets the player play on for the given seconds of the looper's clock (its progress ticks run meanwhile). */
    public static void listen(int seconds) {
        runServices();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** Runs the main looper and the started services until the condition holds; false on time-out. */
    public static boolean until(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        runServices();
        return AppStarter.idleUntil(() -> {
            runServices();
            return condition.getAsBoolean();
        }, ms);
    }

    /** Hands each intent started with startService to its service, created once, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The first row of the list showing text (scrolled to), or null. */
    public static View row(RecyclerView list, String text) {
        int position = position(list, text);
        return position < 0 ? null : list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The adapter position of the first row showing text (scrolled to), or -1. */
    public static int position(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            try {
                AppStarter.idleUntil(() -> false, 60);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && shows(holder.itemView, text)) return i;
        }
        return -1;
    }

    /** True when the view or one of its children shows text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
