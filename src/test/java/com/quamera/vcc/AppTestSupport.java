package com.quamera.vcc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.quamera.vcc.activities.LoginActivity;
import com.quamera.vcc.activities.MainActivity;
import com.quamera.vcc.services.ServiceGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import vccstub.AndroidKeyStoreStub;
import vccstub.StubServer;

/**
 * What the tests and the start share: the stand-in service on a free loopback port with the app
 * pointed at it, and ways to wait for the app's answers and read what a screen shows.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer().start(0);
        System.setProperty(ServiceGenerator.SERVER_PROPERTY, server.url());
        AndroidKeyStoreStub.install();
        // A normal permission: Android grants it at install.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return server;
    }

    public static void stopServer(StubServer server) {
        server.stop();
        System.clearProperty(ServiceGenerator.SERVER_PROPERTY);
    }

    /** Runs the main looper until the condition holds (the app's calls answer on it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts (or hints of empty fields) that a person sees under the view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getEditText().length() == 0
                && ((TextInputLayout) view).getHint() != null) {
            texts.add(((TextInputLayout) view).getHint().toString());
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits until the screen's calls have answered: the progress bar that came up last is gone. */
    public static void waitForAnswers() {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    public static String screenText(Activity activity) {
        return String.join("\n", visibleTexts(activity.getWindow().getDecorView()));
    }

    /** Lets the main looper's clock run on, for the screens' delayed steps and timers. */
    public static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        waitFor(() -> true);
    }

    /** The view in the screen on top: screens added over others may reuse the same ids. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        Fragment top = topFragment(activity);
        View found = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        return (T) (found != null ? found : activity.findViewById(id));
    }

    public static void fill(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        view(activity, id).performClick();
    }

    public static Fragment topFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    public static void waitForScreen(Activity activity, Class<? extends Fragment> type) {
        waitFor(() -> type.isInstance(topFragment(activity)));
    }

    public static CharSequence errorOf(Activity activity, int inputId) {
        return ((TextInputLayout) view(activity, inputId)).getError();
    }

    /** The message of the dialog on top, once one shows. */
    public static String dialogMessage() {
        waitFor(() -> showingDialog() != null);
        return ((TextView) showingDialog().findViewById(R.id.txt_message)).getText().toString();
    }

    /** The message dialog on top: progress bars that came up and went after it leave it there. */
    public static Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() || dialog.findViewById(R.id.txt_message) != null) {
                return dialog.isShowing() && dialog.findViewById(R.id.txt_message) != null ? dialog : null;
            }
        }
        return null;
    }

    public static void clickDialogButton(int id) {
        Dialog dialog = showingDialog();
        dialog.findViewById(id).performClick();
    }

    public static LoginActivity startLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_login) != null);
        return activity;
    }

    /** The login screen as its controller, so that a test can leave it. */
    public static ActivityController<LoginActivity> loginScreen() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        waitForAnswers();
        return screen;
    }

    /** Types the id and password on the login screen and taps LOG IN. */
    public static void typeLogin(Activity activity, String userId, String password) {
        fill(activity, R.id.et_user_id, userId);
        fill(activity, R.id.et_password, password);
        click(activity, R.id.btn_login);
    }

    /** Opens the activity that the screen started, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStartedActivity(from)) != null);
        if (started[0].getComponent() == null || !started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started[0]);
        }
        T activity = Robolectric.buildActivity(type, started[0]).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /** Logs in from the login screen and opens the main screen. */
    public static MainActivity logIn(String userId, String password) {
        LoginActivity login = startLogin();
        typeLogin(login, userId, password);
        return follow(login, MainActivity.class);
    }

    /** Logs in a user that is asked for an OTP, with the OTP the service sent. */
    public static MainActivity logInWithOtp(StubServer server, String userId, String password) {
        LoginActivity login = startLogin();
        typeLogin(login, userId, password);
        waitFor(() -> topFragment(login) instanceof com.quamera.vcc.fragments.MFAuthenticationFragment);
        typeOtp(login, server.otpOf(userId));
        return follow(login, MainActivity.class);
    }

    /** Types the six digits into the OTP screen's boxes; the last one sends them. */
    public static void typeOtp(Activity activity, String otp) {
        int[] boxes = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};
        for (int i = 0; i < boxes.length; i++) {
            fill(activity, boxes[i], otp.substring(i, i + 1));
        }
    }

    /** Picks a drawer item, as a tap on it does. */
    public static void drawer(MainActivity main, int itemId) {
        // As NavigationView does on a tap: the item is checked when the listener takes it.
        if (main.navigationView.getMenu().performIdentifierAction(itemId, 0)) {
            main.navigationView.setCheckedItem(itemId);
        }
        waitFor(() -> true);
    }

    public static int checkedDrawerItem(MainActivity main) {
        android.view.Menu menu = main.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked()) {
                return menu.getItem(i).getItemId();
            }
        }
        return 0;
    }

    /** Waits until the list shows at least that many rows. */
    public static androidx.recyclerview.widget.RecyclerView list(Activity activity, int id, int rows) {
        androidx.recyclerview.widget.RecyclerView list = view(activity, id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows && list.getChildCount() > 0);
        return list;
    }

    /** The summary's card of the vehicle at that position, scrolled into view. */
    public static View card(MainActivity main, int position) {
        androidx.recyclerview.widget.RecyclerView vehicles = list(main, R.id.lst_veh, position + 1);
        vehicles.scrollToPosition(position);
        waitFor(() -> vehicles.findViewHolderForAdapterPosition(position) != null);
        return vehicles.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A card's pager: the adapter gives it a new id on every bind. */
    public static androidx.viewpager.widget.ViewPager pagerOf(View view) {
        if (view instanceof androidx.viewpager.widget.ViewPager) {
            return (androidx.viewpager.widget.ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager pager = pagerOf(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    /** Opens the actions page of a vehicle's card and taps one. */
    public static void cardAction(MainActivity main, int position, int actionId) {
        androidx.viewpager.widget.ViewPager pages = pagerOf(card(main, position));
        pages.setCurrentItem(1);
        waitFor(() -> pages.findViewById(actionId) != null);
        pages.findViewById(actionId).performClick();
        waitFor(() -> true);
    }

    public static String textIn(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Takes the step that starts a screen's calls and leaves the screen, as a rotation does, while
     * the service holds its answers; then lets them come in. One that reaches the gone screen
     * crashes the main thread, as it would crash the app.
     */
    public static void leaveWhileCallsRun(ActivityController<? extends Activity> screen, StubServer server, Runnable step) {
        List<Throwable> crashes = new ArrayList<>();
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server) {
                step.run();
                screen.pause().stop().destroy();
            }
            long end = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > end);
        } finally {
            main.setUncaughtExceptionHandler(handler);
        }
        if (!crashes.isEmpty()) {
            throw new AssertionError("an answer reached the screen that was left", crashes.get(0));
        }
    }

    public static Intent nextStartedActivity(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
