/*
 * Drives the main sales screen under Robolectric on a 1280x800 landscape screen against a test
 * shop backend, checking catalog sync, the saved-catalog fallback, category tabs with paged goods,
 * keypad search and logout. Each test starts from a fresh install and a logged-in intent built in
 * setUp, then launches MainActivity with start() or startSynced(). startSynced() blocks until both
 * the tab and goods adapters hold data, so later assertions see a synced screen. Tests reach into
 * the activity through the AppTestSupport helpers, and some switch the backend off between starts
 * to force the saved-catalog path.
 */
package com.lanvavia.sas.activity;

import static com.lanvavia.sas.AppTestSupport.field;
import static com.lanvavia.sas.AppTestSupport.goods;
import static com.lanvavia.sas.AppTestSupport.popupMessage;
import static com.lanvavia.sas.AppTestSupport.tabs;
import static com.lanvavia.sas.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.sas.AppTestSupport;
import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.CategoryListBean;
import com.lanvavia.sas.bean.GrouponGoodsBean;
import com.lanvavia.sas.utils.UserUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import shopbackend.ShopBackend;

/**
 * The qualifiers make resources and layouts resolve as for a landscape 1280x800 screen, which
 * fixes how many tabs and grid rows get laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest {

    /**
     * Kept so a test can call setAvailable(false) and make every later sync request fail.
     */
    private ShopBackend backend;
    /**
     * The login intent each start() uses; a test that logs in to another shop replaces it.
     */
    private Intent main;

    @Before
    public void setUp() throws Exception {
        // Order here: the install is reset first, then the backend is fetched, and only then is a
        // login intent produced.
        AppTestSupport.freshInstall();
        backend = AppTestSupport.backend();
        main = AppTestSupport.logIn("13800000001", "123456");
    }

    private MainActivity start() {
        // setup() drives the activity through create, start and resume before get() returns, so
        // its start-up sync has already been triggered.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Collects tab names in adapter order, so assertions compare whole ordered lists.
     */
    private static List<String> tabNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (CategoryListBean.CategoryListModel tab : tabs(activity).getData()) {
            names.add(tab.getName());
        }
        return names;
    }

    /**
     * Collects goods titles in adapter order, which the search test compares exactly.
     */
    private static List<String> titles(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (GrouponGoodsBean.GrouponGoodsModel item : goods(activity).getData()) {
            names.add(item.getTitle());
        }
        return names;
    }

    /** The first start after login syncs; returns once goods and tabs are shown. */
    private MainActivity startSynced() throws Exception {
        MainActivity activity = start();
        // Both lists must be non-empty, because either one alone can fill before the other during
        // a sync.
        waitFor(() -> tabs(activity).getData().size() > 0 && goods(activity).getData().size() > 0);
        return activity;
    }

    /** Lets the screen lay out (a short step of the clock, far below the scale probe's timeout). */
    private static void layout() {
        // Advances the paused main looper by 50 ms, so posted layout work runs and getChildAt and
        // scrollBy see laid-out children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void firstStartSyncsWeighedGoodsAndCategories() throws Exception {
        MainActivity activity = startSynced();
        // Position 0 is the AI tab, so index 1, All, is the tab selected on first start.
        assertEquals(List.of("AI", "All", "Fruit", "Vegetables", "Meat"), tabNames(activity));
        assertEquals(1, tabs(activity).getIndex());
        // Only a first page of 20 weighed goods is shown, while the saved catalog JSON holds all
        // 29 synced items.
        assertEquals(20, goods(activity).getData().size());
        for (GrouponGoodsBean.GrouponGoodsModel item : goods(activity).getData()) {
            assertEquals("weight", item.getOnline_type());
        }
        GrouponGoodsBean saved = new com.google.gson.Gson().fromJson(UserUtils.getInstance().getGrouponGoodsBeanJson(), GrouponGoodsBean.class);
        assertEquals(29, saved.getData().size());
    }

    @Test
    public void savedCatalogShowsWithoutSyncing() throws Exception {
        startSynced();
        // With the backend off, a second sync would fail, so the counts and the absence of a toast
        // mentioning 503 show the saved catalog was used.
        backend.setAvailable(false);
        MainActivity again = start();
        assertEquals(20, goods(again).getData().size());
        assertEquals(5, tabs(again).getData().size());
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("503"));
    }

    @Test
    public void refreshSyncsAgainAndSaysSo() throws Exception {
        MainActivity activity = startSynced();
        // Clearing the saved categories gives the wait a signal: the value turns non-null only
        // once the refresh has written it again.
        UserUtils.getInstance().setCategoryListBeanJson(activity, null);
        activity.findViewById(R.id.shuaxin_btn).performClick();
        waitFor(() -> UserUtils.getInstance().getCategoryListBeanJson() != null);
        assertEquals(activity.getString(R.string.Sync_completed), popupMessage());
    }

    @Test
    public void failedSyncFallsBackToSavedCatalog() throws Exception {
        MainActivity activity = startSynced();
        // Emptying the adapter first means seeing 20 items again proves the fallback reloaded the
        // saved data.
        goods(activity).setNewData(new ArrayList<>());
        backend.setAvailable(false);
        activity.findViewById(R.id.shuaxin_btn).performClick();
        waitFor(() -> goods(activity).getData().size() == 20);
        assertEquals(5, tabs(activity).getData().size());
    }

    @Test
    public void categoryTabsFilterAndScrollingPages() throws Exception {
        MainActivity activity = startSynced();
        RecyclerView tabList = activity.findViewById(R.id.rv_choose_menu3);
        layout();
        // With all five tabs laid out, child 3 is the Vegetables tab, which filters the grid to 8
        // goods.
        tabList.getChildAt(3).performClick();
        assertEquals(3, tabs(activity).getIndex());
        assertEquals(8, goods(activity).getData().size());

        // Back on All, the first scroll to the end loads a second page (20 to 26). The second
        // scroll adds nothing and clears hasMore, so the list ends at 26.
        tabList.getChildAt(1).performClick();
        assertEquals(20, goods(activity).getData().size());
        RecyclerView grid = activity.findViewById(R.id.shop_rv);
        layout();
        grid.scrollBy(0, 100000);
        assertEquals(26, goods(activity).getData().size());
        layout();
        grid.scrollBy(0, 100000);
        assertEquals(26, goods(activity).getData().size());
        assertFalse(goods(activity).hasMore);
    }

    @Test
    public void searchByInitialsSnAndExactSn() throws Exception {
        MainActivity activity = startSynced();
        // Waits for the private cache field, read by reflection, before pressing any key. A
        // reflection failure is rethrown as an AssertionError so the wait stops instead of polling
        // forever.
        waitFor(() -> {
            try {
                return field(activity, "cache") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        EditText plu = activity.findViewById(R.id.plu_et);
        // Letter keys match title initials: X then G narrows to one item; deleting G leaves "X" in
        // the PLU field and four matches.
        activity.findViewById(R.id.btn_letter_x).performClick();
        activity.findViewById(R.id.btn_letter_g).performClick();
        assertEquals(List.of("西瓜"), titles(activity));
        activity.findViewById(R.id.btn_letter_delete).performClick();
        assertEquals("X", plu.getText().toString());
        assertEquals(List.of("香蕉", "西瓜", "西红柿", "鸡胸肉"), titles(activity));
        // The clear key restores the full first page of 20.
        activity.findViewById(R.id.btn_qingchu).performClick();
        assertEquals(20, goods(activity).getData().size());

        LinearLayout keys = activity.findViewById(R.id.llkeyArea);
        // Typing 102 filters by partial SN to 7 goods; ok demands an exact SN, so 102 alone gives
        // the not-found popup, while 1023 resolves to one item.
        for (String digit : new String[]{"1", "0", "2"}) {
            keys.findViewWithTag(digit).performClick();
        }
        assertEquals(7, goods(activity).getData().size());
        keys.findViewWithTag("ok").performClick();
        assertEquals(activity.getString(R.string.product_not_found_in_inventory), popupMessage());
        keys.findViewWithTag("3").performClick();
        keys.findViewWithTag("ok").performClick();
        assertEquals(List.of("茄子"), titles(activity));
        // Del drops only the last digit, leaving 102 in the field.
        keys.findViewWithTag("Del").performClick();
        assertEquals("102", plu.getText().toString());
    }

    @Test
    public void withoutNetworkTheFirstStartAsksForAManualSync() throws Exception {
        // A null active network makes the device look offline before the activity starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.sync_no_network_manual), ShadowToast.getTextOfLatestToast());
        assertEquals(0, goods(activity).getData().size());
    }

    @Test
    public void loginToAnotherShopDropsTheSavedCatalog() throws Exception {
        MainActivity first = startSynced();
        // Logout starts the login screen; logInOn signs in there with another account, and main is
        // replaced so startSynced uses the new session.
        first.findViewById(R.id.btn_out).performClick();
        main = AppTestSupport.logInOn(shadowOf(first).getNextStartedActivity(), "13800000003", "123456");
        MainActivity activity = startSynced();
        // The new shop name and a single-item catalog show the first shop's saved catalog was not
        // reused.
        assertEquals("Riverside Grocery", ((TextView) activity.findViewById(R.id.tv_main_shop_name)).getText().toString());
        assertEquals(List.of("大米"), titles(activity));
    }

    @Test
    public void logoutOpensLogin() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_out).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // After the login screen is set up from the logout intent, a fresh StartActivity still
        // routes to login, so logout left no usable saved session.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        StartActivity restart = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
    }
}
