package net.norvotra.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.norvotra.android.MainActivity;
import net.norvotra.android.R;
import net.norvotra.android.SplashActivity;
import net.norvotra.android.fragment.CategoryFragment;
import net.norvotra.android.fragment.NewsListFragment;
import net.norvotra.android.work.BundleWork;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part (what a device does and Robolectric does not): a fresh process for each start,
 * the main looper run while the server answers, and the activity that an activity starts.
 */
public final class Host {

    private static final long TIMEOUT_MS = 30_000;

    private Host() {
    }

    /** Static state as a newly started process has it (Robolectric keeps classes between tests). */
    public static void freshProcess() {
        // Endpoints first, as in the app: classes that the resets below load read them once.
        net.norvotra.android.tool.NorvotraProperties.initProperties(RuntimeEnvironment.getApplication());
        BundleWork.slug = "";
        BundleWork.action = "";
        BundleWork.search = "";
        BundleWork.cateId = "";
        BundleWork.id = "";
        BundleWork.title = "";
        BundleWork.url = "";
        BundleWork.price = "";
        BundleWork.aggregation = "";
        BundleWork.comeBack = false;
        BundleWork.articleHeadlineDao = null;
        BundleWork.api = null;
        BundleWork.sortArticleLists = new HashMap<>();
        BundleWork.parentHideList = new HashMap<>();
        BundleWork.categories = new HashMap<>();
        BundleWork.categoriesNo = new HashMap<>();
        SplashActivity.staticPageList = new ArrayList<>();
        NewsListFragment.order = "";
        NewsListFragment.onTouchCheck = false;
        CategoryFragment.map = null;
        for (String[] field : new String[][] {
                {"util.MessageUtil", "alertDialogAlready"},
                {"fragment.LoginDialogFragment", "loginDialogFragment"},
                {"fragment.SignDialogFragment", "signDialogFragment"},
                {"fragment.RegisterFreeFragment", "registerFreeFragment"},
                {"fragment.RegisterPaidMemberDialogFragment", "registerPaidMemberDialogFragment"},
                {"fragment.ResignPaidMemberDialogFragment", "resignPaidMemberDialogFragment"},
                {"fragment.ChangeMemberInfoDialogFragment", "changeMemberInfoDialogFragment"}}) {
            ReflectionHelpers.setStaticField(type(field[0]), field[1], null);
        }
        ReflectionHelpers.setStaticField(type("fragment.ResignPaidMemberDialogFragment"), "alreadyShown", false);
        ReflectionHelpers.setStaticField(type("util.DisplayUtil"), "displayHeight", -1);
        ReflectionHelpers.setStaticField(type("util.DisplayUtil"), "displayWidth", -1);
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName("net.norvotra.android." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for answers that are expected to change nothing. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        step();
    }

    /** Runs what the main looper has due, the clock moving on as a device's would (frames, delays). */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Starts SplashActivity from the launcher, or with the given intent. */
    public static ActivityController<SplashActivity> startSplash(Intent intent) {
        endProcess();
        freshProcess();
        Intent start = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return started(Robolectric.buildActivity(SplashActivity.class, start).setup());
    }

    /** The activities of the running start, destroyed when the next start begins. */
    private static final List<ActivityController<?>> RUNNING = new ArrayList<>();

    private static <C extends ActivityController<?>> C started(C controller) {
        RUNNING.add(controller);
        return controller;
    }

    /** Ends the previous start's activities (of this test's application), as an ending process does. */
    private static void endProcess() {
        for (ActivityController<?> controller : RUNNING) {
            if (controller.get().getApplication() == RuntimeEnvironment.getApplication() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        RUNNING.clear();
    }

    /** The next activity the app started, built and resumed as the system would. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent[] next = new Intent[1];
        idleUntil(type.getSimpleName() + " to be started", () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && type.getName().equals(next[0].getComponent().getClassName());
        });
        return started(Robolectric.buildActivity(type, next[0]).setup()).get();
    }

    /** The controller that runs this activity, for the lifecycle steps that the system takes. */
    public static ActivityController<?> controller(Activity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The activity as the system re-creates it on a rotation. */
    public static <T extends Activity> T rotate(T activity) {
        ActivityController<?> controller = controller(activity);
        controller.recreate();
        settle(100);
        return (T) controller.get();
    }

    /** The launch: SplashActivity, then MainActivity until the first headlines show. */
    public static MainActivity launch(Intent intent) {
        startSplash(intent);
        MainActivity main = follow(MainActivity.class);
        idleUntil("the first headlines", () -> !headlines(main).isEmpty());
        return main;
    }

    /** The showing dialog fragment of this type, or null. */
    public static <T extends android.support.v4.app.DialogFragment> T dialog(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((T) fragment).getDialog() != null && ((T) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** A finger moving down the news list, which shows the footer menu. */
    public static void scrollDown(Activity activity) {
        ListView list = newsList(activity);
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_MOVE, 100, 102, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 100, 160, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_UP, 100, 160, 0));
    }

    /** Scrolls down until the footer menu shows this entry, and taps it. */
    public static void tapFooter(Activity activity, int entry) {
        scrollDown(activity);
        idleUntil("the footer menu", () -> activity.findViewById(entry) != null);
        activity.findViewById(entry).performClick();
    }

    /** Logs in through the footer menu's login dialog and waits for the member state. */
    public static void logIn(MainActivity main, String id, String password) {
        tapFooter(main, R.id.loginText);
        idleUntil("the login dialog", () -> dialog(main, net.norvotra.android.fragment.LoginDialogFragment.class) != null);
        android.app.Dialog login = dialog(main, net.norvotra.android.fragment.LoginDialogFragment.class).getDialog();
        ((TextView) login.findViewById(R.id.loginId)).setText(id);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sendButton).performClick();
        idleUntil("the member state", () -> !"0".equals(net.norvotra.android.tool.NorvotraProperties.getLoginStatus()));
    }

    /** The showing question before exiting (INFOMSG_APP_FINISH), or null. */
    public static android.app.AlertDialog exitQuestion(Activity activity) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && activity.getString(R.string.INFOMSG_APP_FINISH).equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
    }

    /** Closes the error dialogs (MessageUtil) that are showing. */
    public static void dismissErrors() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ((org.robolectric.shadows.ShadowAlertDialog) shadowOf(dialog)).getView() instanceof TextView) {
                dialog.dismiss();
            }
        }
        settle(50);
    }

    /** Whether an error dialog (MessageUtil) with this message is showing. */
    public static boolean errorShown(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog) {
                View view = ((org.robolectric.shadows.ShadowAlertDialog) shadowOf(dialog)).getView();
                if (view instanceof TextView && ((TextView) view).getText().toString().contains(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The tab names in the category header. */
    public static List<String> tabs(Activity activity) {
        List<String> names = new ArrayList<>();
        ViewGroup tabs = activity.findViewById(R.id.inc_category);
        for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
            names.add(((TextView) tabs.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
        }
        return names;
    }

    /** The news list on screen (the current pager page's list), or null. */
    public static ListView newsList(Activity activity) {
        ViewGroup pager = activity.findViewById(R.id.newslist);
        int current = ((android.support.v4.view.ViewPager) pager).getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            com.handmark.pulltorefresh.library.PullToRefreshListView refreshable = page.findViewById(R.id.listView1);
            ListView list = refreshable == null ? null : refreshable.getRefreshableView();
            android.support.v4.view.ViewPager.LayoutParams lp = (android.support.v4.view.ViewPager.LayoutParams) page.getLayoutParams();
            if (list != null && ReflectionHelpers.<Integer>getField(lp, "position") == current) {
                return list;
            }
        }
        return null;
    }

    /** The row views of the news list on screen, as the adapter makes them. */
    public static List<View> rows(Activity activity) {
        List<View> rows = new ArrayList<>();
        ListView list = newsList(activity);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof net.norvotra.android.entity.ArticleHeadline) {
                rows.add(adapter.getView(i, null, list));
            }
        }
        return rows;
    }

    /** The shown row view (a child of the list) of the headline at this index. */
    public static View shownRow(Activity activity, int index) {
        ListView list = newsList(activity);
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    /** The first line of each headline row on screen (rubric or title). */
    public static List<String> headlines(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            texts.add(((TextView) row.findViewById(R.id.topText)).getText().toString());
        }
        return texts;
    }
}
