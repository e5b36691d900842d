package com.quasara.android.activities;

import static com.quasara.android.UiActions.list;
import static com.quasara.android.UiActions.pick;
import static com.quasara.android.UiActions.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.fragments.AuthorListFragment;
import com.quasara.android.fragments.CategoryListFragment;
import com.quasara.android.fragments.FavoriteListFragment;
import com.quasara.android.fragments.MainListFragment;
import com.quasara.android.fragments.SecundaryListFragment;
import com.quasara.android.widget.QuasaraWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import shared.ui.actionscontentview.ActionsContentView;

public class MainActivityTest extends AppTest {

    private static ActionsContentView panel(Activity main) {
        return (ActionsContentView) main.findViewById(R.id.actionsContentView);
    }

    @Test
    public void theLauncherStartsTheSplashAndThenTheMainScreenListsTheLatestArticles() throws Exception {
        // With the started flag set, the launch goes straight to the main list and skips the
        // tutorial flow.
        prefs().setStarted();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
        LoadingActivity splash = launch(LoadingActivity.class, launcher);
        idleFor(425);
        MainActivity main = follow(splash, MainActivity.class);

        assertEquals("Artigos", main.getTitle());
        ListView list = list(main);
        assertEquals(15, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.tv_item_title)).getText().length() > 0);
    }

    @Test
    public void theFirstStartShowsTheTutorialThenPreferencesAndSlidesThePanelOpenOnce() throws Exception {
        // The started flag is not set here, so this launch is a first start and opens the tutorial
        // for a result.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        Intent tutorial = shadowOf(first.get()).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity tutorialScreen = launch(TutorialActivity.class, tutorial);
        tutorialScreen.findViewById(R.id.iv_tutorial).performClick();
        assertTrue(tutorialScreen.isFinishing());

        // The tutorial's result is delivered by hand. Even a cancelled result moves on to
        // preferences.
        shadowOf(first.get()).receiveResult(tutorial, Activity.RESULT_CANCELED, null);
        Intent preferences = shadowOf(first.get()).getNextStartedActivityForResult().intent;
        assertEquals(PreferencesActivity.class.getName(), preferences.getComponent().getClassName());
        launch(PreferencesActivity.class, preferences);
        // Opening preferences is enough to set the started flag.
        assertTrue(prefs().isStarted());

        shadowOf(first.get()).receiveResult(preferences, Activity.RESULT_CANCELED, null);
        idle();
        // Once preferences return, this instance finishes and a new MainActivity takes its place.
        assertTrue(first.get().isFinishing());
        MainActivity again = follow(first.get(), MainActivity.class);
        // Only this first visible start slides the panel open.
        idleFor(150);
        assertTrue(panel(again).isActionsShown());

        // A later launch, with the flags already set, keeps the panel closed even after 500 ms.
        MainActivity later = launch(MainActivity.class);
        idleFor(500);
        assertFalse(panel(later).isActionsShown());
    }

    @Test
    public void theMenuKeyTogglesThePanelAndBackClosesIt() {
        MainActivity main = startMain();
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(panel(main).isActionsShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.actions).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(panel(main).isContentShown());
        // The third menu press opens the panel again, so the back press below has something to
        // close.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Back closes an open panel instead of starting the quit sequence, so the activity keeps
        // running.
        main.onBackPressed();
        assertTrue(panel(main).isContentShown());
        assertFalse(main.isFinishing());
    }

    /** Taps the panel's row at this position as a finger does: touch events at the row, through the activity. */
    private static void tap(MainActivity main, int position) {
        ListView actions = (ListView) main.findViewById(R.id.actions);
        // Only visible rows are children, so the list position is offset by the first visible
        // position.
        View row = actions.getChildAt(position - actions.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Window coordinates of the row's centre, so the touch lands on that row and not on its
        // edge.
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN by 50 ms at the same point, so it reads as a tap and not as a drag.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so the effects of the tap have happened before the caller asserts.
        idleFor(500);
    }

    /** How many views in the tree have this id. */
    private static int count(View view, int id) {
        // The root view counts too, not only its descendants.
        int found = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return found;
    }

    /**
     * Native graphics and a fixed phone-sized screen give rows a real layout. The touch positions
     * and the line counts below depend on it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void eachTappedListEntrySwitchesTheContentAndTheTitleWithOnePullHeaderAndWholeLabels() {
        prefs().setStarted();
        // Both flags are set as after a first start, so neither the tutorial nor the first-start
        // panel gets in the way of the taps.
        prefs().setToggled();
        LoadingActivity splash = launch(LoadingActivity.class);
        idleFor(425);
        MainActivity main = follow(splash, MainActivity.class);
        String[] titles = {"Artigos", "Favoritos", "Categorias", "Editores", "Importadas"};
        String[] tags = {MainListFragment.TAG, FavoriteListFragment.TAG, CategoryListFragment.TAG,
                AuthorListFragment.TAG, SecundaryListFragment.TAG};
        // Each index selects the matching entry of titles and tags. Index 2 comes back at the end,
        // so returning to a fragment already shown is covered.
        for (int i : new int[] {2, 3, 0, 1, 4, 2}) {
            panel(main).showActions();
            idle();
            tap(main, i);
            assertEquals(titles[i], main.getTitle());
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(tags[i]).isAdded());
            assertTrue(panel(main).isContentShown());
        }
        // After six switches there is still exactly one pull-to-refresh content view, so switching
        // must not stack headers.
        assertEquals(1, count(main.getWindow().getDecorView(), R.id.ptr_content));
        // The last tap left Categorias showing. Pulling reloads it and gives 5 entries.
        pull(list(main));
        assertEquals(5, list(main).getCount());

        panel(main).showActions();
        idle();
        ListView actions = (ListView) main.findViewById(R.id.actions);
        // At 360dp wide every panel label fits on one line.
        for (int i = 0; i < actions.getChildCount(); i++) {
            assertEquals(1, ((TextView) actions.getChildAt(i)).getLineCount());
        }
    }

    @Test
    public void preferencesAboutAndTutorialOpenTheirScreens() {
        MainActivity main = startMain();
        // Panel positions 5 to 10 are preferences, share, store, site, about and tutorial.
        pick(main, 5);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Cleared so that the checks below see only activities started after this point.
        shadowOf(main).clearNextStartedActivities();

        panel(main).showActions();
        pick(main, 9);
        // About opens after a delay, not at once, and 500 ms of idling is enough for it to start.
        assertNull(shadowOf(main).getNextStartedActivity());
        idleFor(500);
        follow(main, AboutActivity.class);

        pick(main, 10);
        follow(main, TutorialActivity.class);
    }

    @Test
    public void shareStoreAndSiteSendTheirIntentsAndNeedAConnectionForTheLastTwo() {
        MainActivity main = startMain();
        pick(main, 6);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.quasara.android"));

        pick(main, 7);
        assertEquals("market://details?id=com.quasara.android", shadowOf(main).getNextStartedActivity().getDataString());
        pick(main, 8);
        assertEquals("http://www.quasara.com", shadowOf(main).getNextStartedActivity().getDataString());

        // Offline, store and site start nothing. The store shows the no-connection toast.
        setOnline(false);
        pick(main, 7);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Não está ligado à Internet!", latestToast());
        pick(main, 8);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinFourSecondsQuitsAndOnceShowsTheToast() {
        MainActivity main = startMain();
        // The first back press only toasts. The second one finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(app.getString(R.string.repeat_quit), latestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void openingTheMainScreenClearsNotificationsResetsTheUnreadCountAndRedrawsThePlacedWidget() {
        prefs().setStarted();
        prefs().setToggled();
        LoadingActivity splash = launch(LoadingActivity.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(QuasaraWidget.class, R.layout.widget);
        // The widget is drawn with 3 unread before the main screen opens, so the reset below can
        // be seen.
        prefs().setUnread(3);
        QuasaraWidget.updateMyWidgets(app, null);
        View view = widgets.getViewFor(widget);
        assertEquals("3", ((TextView) view.findViewById(R.id.tv_widget_count)).getText().toString());
        // The title comes from the latest post, which the splash launch above stored.
        assertEquals("Artigo 140 sobre mercado", ((TextView) view.findViewById(R.id.tv_widget_title)).getText().toString());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification that opening the main screen has to clear.
        notifications.notify(100, new Notification.Builder(app).setSmallIcon(R.drawable.ic_notification_mini).build());

        idleFor(425);
        follow(splash, MainActivity.class);
        // Opening the main screen clears every notification, zeroes the unread count and redraws
        // the widget with "0".
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, prefs().getUnread());
        assertEquals("0", ((TextView) widgets.getViewFor(widget).findViewById(R.id.tv_widget_count)).getText().toString());
    }

    @Test
    public void aRotationWhileTheCategoriesLoadKeepsTheListAndItsLoad() {
        prefs().setStarted();
        prefs().setToggled();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        idle();
        pick(controller.get(), 2);
        // The count is taken before the rotation, to compare with the recreated activity.
        int categories = list(controller.get()).getCount();
        // Recreates the activity while the pull's reload is still running. The title and the list
        // must survive it.
        Rotation.whileLoading(controller, () -> pull(list(controller.get())));
        assertEquals("Categorias", controller.get().getTitle());
        assertEquals(categories, list(controller.get()).getCount());
    }
}
