/*
 * Drives the main screen after launch: the drawer's destinations, account rows built from a JSON
 * import, search and type filters, swipe to delete with undo, pull to refresh, the paged
 * notification list, and the activity's lifecycle when a second copy is started and closed.
 * Accounts and events are written through ModelManager before firstLaunch so the screen reads them
 * at start. Gestures are synthesised as MotionEvents on the host clock, and each step idles the
 * main looper long enough for posted and delayed work to run before rows are counted from the
 * RecyclerView's attached children.
 */
package com.elrilix.evidianauthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.fragments.FragmentAccounts;
import com.elrilix.evidianauthenticator.fragments.FragmentEvents;
import com.elrilix.evidianauthenticator.fragments.MessageDialogFragment;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.AccountHeaderItem;
import com.elrilix.evidianauthenticator.models.DatabaseService;
import com.elrilix.evidianauthenticator.models.db.Event;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppDriver {

    @Test
    public void drawerOpensEachScreen() {
        AuthenticatorActivity main = firstLaunch();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        // performIdentifierAction runs the item's action as a tap would, and idling lets the
        // fragment transaction commit before the container is inspected.
        drawer.performIdentifierAction(R.id.nav_iamnotif, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.recycler_view_container) instanceof FragmentEvents);
        assertEquals(drawer.findItem(R.id.nav_iamnotif).getTitle(), toolbar.getSubtitle());

        drawer.performIdentifierAction(R.id.nav_account, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.recycler_view_container) instanceof FragmentAccounts);

        drawer.performIdentifierAction(R.id.nav_scan, 0);
        // Scan and settings start activities rather than fragments, so each is checked through the
        // shadow's record of started intents; getNextStartedActivity consumes the entry, so the
        // settings check sees only its own intent.
        assertEquals(ScanCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(PrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer.performIdentifierAction(R.id.nav_about, 0);
        ShadowLooper.idleMainLooper();
        // The about box is a framework DialogFragment found by MessageDialogFragment's tag; both
        // the version name and the version code must appear somewhere in its text.
        DialogFragment about = (DialogFragment) main.getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        String shown = texts(about.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("1.0.15") && shown.contains("15)"));
    }

    /**
     * Three accounts: a type-5 account with a period, a type-3 account with a counter, and a
     * type-4 account with only an authid. The row checks below tell them apart by account name.
     */
    private static final String ACCOUNTS = "{\"accounts\":["
            + "{\"type\":5,\"name\":\"GitHub\",\"accountname\":\"alice\",\"issuer\":\"GitHub\",\"secret\":\"JBFHX9CSUMMI2IFV\",\"digits\":6,\"period\":30},"
            + "{\"type\":3,\"name\":\"Bank\",\"accountname\":\"bob\",\"issuer\":\"Bank\",\"secret\":\"GEZDGNBVGY3TQOJQ\",\"digits\":6,\"counter\":0},"
            + "{\"type\":4,\"name\":\"Portal\",\"accountname\":\"carol\",\"authid\":\"A1\"}]}";

    /** Main screen with the accounts imported through the app's own import before the launch. */
    private AuthenticatorActivity withAccounts() {
        // The import writes through the same context the app launches with, so the launch finds
        // all three accounts already stored.
        new ModelManager(context).importJSONOATH(ACCOUNTS, false, context.getResources());
        return firstLaunch();
    }

    /** The rows of the list on screen: each row's title, then what it shows. */
    protected static java.util.List<View> rows(android.app.Activity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a front_view are skipped, and because getChildCount covers only
            // attached views, rows scrolled off screen are not returned.
            if (list.getChildAt(i).findViewById(R.id.front_view) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void accountRowsShowTheirTypeAndCodesAndFilterByType() {
        AuthenticatorActivity main = withAccounts();
        java.util.List<View> rows = rows(main);
        assertEquals(3, rows.size());
        for (View row : rows) {
            // carol's type-4 account is the only push row; the other two must show the OATH icon
            // and a code.
            boolean oath = !title(row).contains("carol");
            assertEquals(oath ? View.VISIBLE : View.GONE, row.findViewById(R.id.image_account_type_oath).getVisibility());
            assertEquals(oath ? View.GONE : View.VISIBLE, row.findViewById(R.id.image_account_type_push).getVisibility());
            if (oath) {
                String code = ((TextView) row.findViewById(R.id.account_oath_code)).getText().toString();
                // Codes show as two groups of three digits, matching the six digits given in the
                // import.
                assertTrue(code, code.matches("\\d{3} \\d{3}"));
                // Only alice's account has a period, so only its row shows the countdown; bob's
                // counter-based row must hide it.
                boolean totp = title(row).contains("alice");
                assertEquals(totp ? View.VISIBLE : View.GONE, row.findViewById(R.id.account_oath_code_countdown).getVisibility());
            }
        }
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The filter item is passed straight to onOptionsItemSelected, and afterwards only carol's
        // push row may remain.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_filter_account_push));
        ShadowLooper.idleMainLooper();
        rows = rows(main);
        assertEquals(1, rows.size());
        assertTrue(title(rows.get(0)).contains("carol"));
    }

    /** A finger moved across the view in ten steps, from (x, y) by (dx, dy), then lifted. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        // Every event shares start as its downTime, making one gesture; each move is stamped with
        // the clock after 16 ms of idling so that speeds are computed from real intervals.
        long start = SystemClock.uptimeMillis();
        long time = start;
        view.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            time = SystemClock.uptimeMillis();
            // Step i reaches i/10 of the way: with dx of -100, step 5 is at x - 50 and step 10 at
            // x - 100.
            view.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // UP reuses the last move's time at the end point, and the second of idling afterwards
        // lets fling and settle animations finish.
        view.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void swipeAway(AuthenticatorActivity main, View row) {
        // Starts 10 px inside the row's right edge at its vertical middle and moves left by the
        // width less 20: a 1000 px row is dragged from x 990 to x 10.
        drag(main.findViewById(R.id.recycler_view), row.getWidth() - 10, row.getTop() + row.getHeight() / 2f, -row.getWidth() + 20, 0);
    }

    /** Opens the toolbar's search and types the query into it. */
    private static void search(AuthenticatorActivity main, String query) {
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
        // Two seconds of idling lets any delayed filtering run before rows are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void searchKeepsTheMatchingRowsAndHighlightsTheMatch() {
        AuthenticatorActivity main = withAccounts();
        // Upper-case ALI must still match alice, so matching ignores case, and the matched text
        // must carry at least one character style span.
        search(main, "ALI");
        java.util.List<View> rows = rows(main);
        assertEquals(1, rows.size());
        CharSequence title = ((TextView) rows.get(0).findViewById(R.id.title)).getText();
        assertTrue(title.toString().contains("alice"));
        assertTrue(((Spanned) title).getSpans(0, title.length(), CharacterStyle.class).length > 0);
    }

    @Test
    public void swipedRowComesBackOnUndoAndIsDeletedAfterTheTimeout() {
        AuthenticatorActivity main = withAccounts();
        swipeAway(main, rows(main).get(0));
        // The swiped row leaves the list at once but is not yet deleted: undo brings it back, and
        // storage still holds three accounts.
        assertEquals(2, rows(main).size());
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, rows(main).size());
        assertEquals(3, main.getModelManager().getAllAccounts(main.getResources()).size());

        swipeAway(main, rows(main).get(0));
        // Without undo, after 10 seconds both the list and storage drop to two.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, rows(main).size());
        assertEquals(2, main.getModelManager().getAllAccounts(main.getResources()).size());
    }

    /** Stores the given number of notification events before the launch. */
    private void insertNotices(int count) {
        ModelManager model = new ModelManager(context);
        for (int i = 0; i < count; i++) {
            Event event = new Event();
            event.type = Event.TYPE_NOTIF;
            event.msg = "Notice " + i;
            model.insertEvent(event);
        }
    }

    @Test
    public void notificationsLoadMoreAtTheEndOfTheList() {
        // 130 notices exceed the first page, as checked by the first count being under 130;
        // scrolling to the last loaded item must then load more.
        insertNotices(130);
        AuthenticatorActivity main = firstLaunch();
        drawer(main, R.id.nav_iamnotif);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        int first = list.getAdapter().getItemCount();
        assertTrue(first > 1 && first < 130);
        list.scrollToPosition(first - 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(list.getAdapter().getItemCount() > first);
    }

    @Test
    public void loadingMoreAfterTheWholeEventListAddsNothing() {
        insertNotices(2);
        AuthenticatorActivity main = firstLaunch();
        drawer(main, R.id.nav_iamnotif);
        FragmentEvents events = (FragmentEvents) main.getSupportFragmentManager().findFragmentById(R.id.recycler_view_container);
        // Every section is loaded first, so a further request must return an empty list rather
        // than repeat sections.
        DatabaseService.getInstance().createAllEventSectionsDatabase(events, main.getResources(), true);
        assertEquals(0, DatabaseService.getInstance().loadEventSectionDatabase(events, main.getResources()).size());
    }

    @Test
    public void pullToRefreshShowsAccountsAddedMeanwhile() throws Exception {
        AuthenticatorActivity main = withAccounts();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        int shown = list.getAdapter().getItemCount();
        // The same JSON is imported again with alice renamed to dave, and the refresh must grow
        // the list by exactly one item.
        main.getModelManager().importJSONOATH(ACCOUNTS.replace("alice", "dave"), false, main.getResources());
        SwipeRefreshLayout pull = main.findViewById(R.id.swipeRefreshLayout);
        // A 1200 px downward drag from near the top is far enough to start the refresh.
        drag(pull, 100, 10, 0, 1200);
        assertTrue(pull.isRefreshing());
        // the spinner's animation, which the host doesn't run, ends in the refresh listener
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(shown + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void afterAnEnrolmentTheNewAccountListTakesTheFilters() {
        AuthenticatorActivity main = withAccounts();
        // A message with what 14 is sent to the activity's dismiss handler; after that rebuild the
        // push filter must still narrow the list to one row.
        main.getDialogDismissHandler().sendEmptyMessage(14);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_filter_account_push));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, rows(main).size());
    }

    @Test
    public void tappingAFoundRowOpensItsOwnAccount() {
        AuthenticatorActivity main = withAccounts();
        search(main, "bob");
        rows(main).get(0).performClick();
        // The started intent carries the account id extra, read as -1 when absent; looking that id
        // up must give bob, so a row in the filtered list opens its own account and not the one at
        // the same unfiltered position.
        long id = shadowOf(main).getNextStartedActivity().getLongExtra("AUTHENTICATOR.EXTRA_OTPAUTH_ACCOUNTID", -1);
        assertEquals("bob", main.getModelManager().getAccountByID(id).accountName);
    }

    @Test
    public void notificationRowsOpenTheirLinkAndAreSwipedAwayOneByOne() {
        ModelManager model = new ModelManager(context);
        for (int i = 0; i < 2; i++) {
            Event event = new Event();
            // Type 2 events with action URLs; the second row's button must open exactly the URL
            // that row shows.
            event.type = 2;
            event.msg = "Notice " + i;
            event.actionurl = "https://portal.example/n" + i;
            model.insertEvent(event);
        }
        AuthenticatorActivity main = firstLaunch();
        drawer(main, R.id.nav_iamnotif);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View second = rows(main).get(1);
        String url = ((TextView) second.findViewById(R.id.event_notif_url)).getText().toString();
        second.findViewById(R.id.open_notif_url).performClick();
        assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());

        swipeAway(main, second);
        java.util.List<View> rows = rows(main);
        assertEquals(1, rows.size());
        // The remaining row must show a different URL, so the row removed is the one swiped, not
        // the first.
        assertTrue(!url.equals(((TextView) rows.get(0).findViewById(R.id.event_notif_url)).getText().toString()));
    }

    @Test
    public void backClosesTheOpenSearchOnly() {
        AuthenticatorActivity main = firstLaunch();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).expandActionView();
        ShadowLooper.idleMainLooper();
        // Back with the search expanded must only collapse it; the activity must not finish.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(!main.isFinishing());
    }

    @Test
    public void enrolmentEventsShowAsEnrolment() {
        Event event = new Event();
        // A successful type 1 event with authtype 2; its row must read as an enrolment and hide
        // the push key-usage image.
        event.type = 1;
        event.authtype = 2;
        event.issuccess = true;
        event.accountName = "alice";
        new ModelManager(context).insertEvent(event);
        AuthenticatorActivity main = firstLaunch();
        drawer(main, R.id.nav_iamnotif);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View row = rows(main).get(0);
        assertEquals(main.getString(R.string.event_enrol), ((TextView) row.findViewById(R.id.event_type)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.image_event_type_auth_push_keyusage).getVisibility());
    }

    @Test
    public void rowsWithTheSameIdAreOneInAHashSet() {
        Set<Object> set = new HashSet<>();
        // Two header items built with the same id must count as one in the set, so equals and
        // hashCode both depend on the id.
        set.add(new AccountHeaderItem("EH0"));
        set.add(new AccountHeaderItem("EH0"));
        assertEquals(1, set.size());
    }

    @Test
    public void theScreenGoesOnAfterASecondOneIsClosed() {
        AuthenticatorActivity main = withAccounts();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // The first screen is paused and stopped by hand, as when another activity covers it,
        // before a second instance starts.
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        Activity second = start(new Intent(context, AuthenticatorActivity.class));
        idle(200);
        // BACK on the second screen: the host brings the first one back, then destroys the second
        second.onBackPressed();
        host.callActivityOnPause(second);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        host.callActivityOnStop(second);
        host.callActivityOnDestroy(second);
        host.callActivityOnPause(main);
        host.callActivityOnResume(main);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // All three accounts must still be stored after the second instance is destroyed.
        assertEquals(3, main.getModelManager().getAllAccounts(main.getResources()).size());
        // closed before the first one, on its notification list, comes back, as when another
        // screen lies between the two
        drawer(main, R.id.nav_iamnotif);
        // The event count is taken before the third instance's round trip and must be unchanged
        // once the first instance has resumed.
        int events = main.getModelManager().getAllEvents(main.getResources()).size();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        Activity third = start(new Intent(context, AuthenticatorActivity.class));
        idle(200);
        host.callActivityOnPause(third);
        host.callActivityOnStop(third);
        host.callActivityOnDestroy(third);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(events, main.getModelManager().getAllEvents(main.getResources()).size());
    }
}
