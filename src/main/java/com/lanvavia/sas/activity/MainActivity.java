/*
 * Runs a weighing-scale sales screen. It reads weight from a serial scale, shows weighed products
 * in a paged grid, and prints a label when a product is tapped on a stable, positive reading. The
 * product list comes from the server or from a cached JSON copy. It can be narrowed by category,
 * by typed initials or by SN, and is paged twenty items at a time into the grid adapter. An
 * optional image recognizer is activated with a license and loaded with the product list. After
 * the weight settles, it narrows the grid to the products it matched. Scale discovery probes
 * candidate serial ports one at a time on a main-thread handler, and a generation counter discards
 * callbacks from scans that were abandoned.
 */
package com.lanvavia.sas.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.example.scaler.AclasScaler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.mitator.cameralibrary.bean.SFCameraCropPoint;
import com.mitator.cameralibrary.camera.listener.SFCameraViewListener;
import com.mitator.cameralibrary.camera.view.SFCameraPointCropView;
import com.mitator.cameralibrary.camera.view.SFCameraServicePreviewView;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.service.SFCameraService;
import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.SFAiFreshParam;
import com.mitator.recognition.SFErrorCode;
import com.mitator.recognition.bean.CropPoints;
import com.mitator.recognition.bean.MatchResult;
import com.mitator.recognition.bean.SFActiveInfo;
import com.mitator.recognition.bean.SFAppInfo;
import com.mitator.recognition.bean.SFPointF;
import com.mitator.recognition.bean.SFProductInfo;
import com.mitator.recognition.bean.SFRecognizedResult;
import com.sun.jna.Pointer;
import com.lanvavia.sas.R;
import com.lanvavia.sas.adapter.GrouponGoodsAdapter;
import com.lanvavia.sas.adapter.ShopTypeAdapter;
import com.lanvavia.sas.bean.CategoryListBean;
import com.lanvavia.sas.bean.GrouponGoodsBean;
import com.lanvavia.sas.http.OkHttpUtil;
import com.lanvavia.sas.http.POSApiSerview;
import com.lanvavia.sas.popupwindow.DeleteShopPopupWindow;
import com.lanvavia.sas.popupwindow.DiscountPopupWindow;
import com.lanvavia.sas.popupwindow.ListPopupWindow;
import com.lanvavia.sas.popupwindow.MorefunctionPopupWindow;
import com.lanvavia.sas.popupwindow.PopupWindowOnClickListener;
import com.lanvavia.sas.popupwindow.PrintSnPopupWindow;
import com.lanvavia.sas.utils.LabelPrintHelper;
import com.lanvavia.sas.utils.NetworkUtils;
import com.lanvavia.sas.utils.PinyinFilterUtils;
import com.lanvavia.sas.utils.ProductCatalog;
import com.lanvavia.sas.utils.ShopLogoHelper;
import com.lanvavia.sas.utils.UpdateModelReceiver;
import com.lanvavia.sas.utils.UserUtils;
import com.lanvavia.sas.utils.Utilis;
import com.lanvavia.sas.utils.Utils;
import com.lanvavia.sas.utils.WeighApiResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Wait per port when walking the general candidate list. If the port reports no connection
     * within this many milliseconds, the probe runnable moves on to the next candidate.
     */
    private static final int SCALE_PORT_PROBE_TIMEOUT_MS = 700;
    /**
     * Longer wait used only for the saved port. If that port fails, the scan index is reset and
     * the full candidate list is walked with the short timeout.
     */
    private static final int SCALE_CACHED_PORT_TIMEOUT_MS = 2500;

    /**
     * Fixed device paths probed after the saved port and before the paths returned by
     * Utilis.getSerialPort(). buildScanPortList merges all three sources, and a path seen twice
     * keeps its first position.
     */
    private static final String[] SCAN_PORTS = {
            "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3",
            "/dev/ttyS4", "/dev/ttyS5", "/dev/ttyS6", "/dev/ttyS7",
            "/dev/ttyS8", "/dev/ttyS9", "/dev/ttyS10", "/dev/ttyS11",
            "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2",
            "/dev/ttyAMA0", "/dev/ttyAMA1"
    };
    private TextView weight_id, tv_result, tv_tareWeight, tv_work_mode;
    private Button remove_the_peel_id, to_zero_id;
    /**
     * Id of the tapped category tab. Empty means the tab lists every weighed product, which is the
     * case for both tabs that loadCategories inserts.
     */
    private String category_ids = "";
    private RecyclerView rv_choose_menu3, shop_rv;
    private ShopTypeAdapter shopTypeAdapter;
    private GrouponGoodsAdapter grouponGoodsAdapter;
    private EditText mPluEt, license_no_et;
    private GrouponGoodsBean grouponGoodsBean;
    /**
     * Every product whose online_type is "weight". It is the source for initials filtering, exact
     * SN lookup and the recognizer's local base info, and it is replaced as a whole by
     * applyProductList.
     */
    private ArrayList<GrouponGoodsBean.GrouponGoodsModel> allGrouponGoodsModelList = new ArrayList<>();
    /**
     * List currently paged into the grid. It is either the same instance as
     * allGrouponGoodsModelList or a category subset, so filters and the cleared search field
     * always page from the active category.
     */
    private ArrayList<GrouponGoodsBean.GrouponGoodsModel> indexGrouponGoodsModelList = new ArrayList<>();
    private LinearLayout activation_ai_view, ai_camera_view;
    private LinearLayout view_shop;


    TextView tv_main_shop_name, tv_nickname;
    /**
     * Name of the first shop in the saved shop data, printed on every label. It stays empty when
     * no shop data is stored.
     */
    private String shopDisplayName = "";
    /**
     * Time of the last touch, drag or product tap on the grid. Recognition results that arrive
     * within 5000 ms of it are dropped. showWeight resets it to 0 when the net weight falls to
     * zero or below.
     */
    private long lastManualInteractionTime = 0;

    private ProductCatalog productCatalog;
    /**
     * Two background threads that build the pinyin cache and parse the product response off the
     * main thread. onDestroy shuts them down with shutdownNow.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Pinyin lookup, published on the main thread once ProductCatalog finishes building it. While
     * it is null, afterTextChanged ignores any non-empty input, so typing has no effect until the
     * first build completes.
     */
    Map<String, String> cache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views and adapters must exist before the cached catalog below is applied, because both
        // grouponGoodsAdapter and shopTypeAdapter are used right away.
        this.initView();
        this.InitDevice(0);
        // startScaleConnection returns at once when m_scaler is null, so InitDevice has to run
        // first. false means no searching toast on this automatic start.
        startScaleConnection(false);

        // A cached catalog takes priority. When it exists, launch does no network sync, and only
        // the refresh button pulls fresh products; categories then come from their own cache only.
        String productCatalogJson = UserUtils.getInstance().getGrouponGoodsBeanJson();
        if (!TextUtils.isEmpty(productCatalogJson)) {
            Gson gson = new Gson();
            this.grouponGoodsBean = gson.fromJson(productCatalogJson, GrouponGoodsBean.class);
            applyProductList(this.grouponGoodsBean.getData());
            this.grouponGoods_page = 1;
            grouponGoodsAdapter.setNewData(getPageData(this.grouponGoods_page, this.indexGrouponGoodsModelList));

            String categoryCache = UserUtils.getInstance().getCategoryListBeanJson();
            if (!TextUtils.isEmpty(categoryCache)) {
                CategoryListBean categoryBean = gson.fromJson(categoryCache, CategoryListBean.class);
                shopTypeAdapter.setNewData(categoryBean.getData());
            }
            return;
        }
        // With no cache and no network the grid stays empty and only a toast explains why; the
        // refresh button can retry later.
        if (NetworkUtils.getInstance().isNetworkConnected(this)) {
            getGrouponGoods();
        } else {
            Toast.makeText(this, getString(R.string.sync_no_network_manual), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera listener is re-attached after resume only once the recognizer finished
        // initializing and the camera view was looked up in initAlgoManager.
        if (isAiOk && sfCameraView != null) {
            sfCameraView.setCameraStatusListener(sfCameraViewListener);
        }
    }

    private void initView() {
        // initKey runs before mPluEt is assigned further down. This works only because its
        // listeners read mPluEt when a key is clicked, not when they are set.
        initKey();
        this.animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scale_click);
        this.license_no_et = findViewById(R.id.license_no_et);
        if (!TextUtils.isEmpty(UserUtils.getInstance().getLicenseNo())) {
            this.license_no_et.setText(UserUtils.getInstance().getLicenseNo());
        }
        this.activation_ai_view = findViewById(R.id.activation_ai_view);
        this.ai_camera_view = findViewById(R.id.ai_camera_view);
        findViewById(R.id.btn_activation_ai).setOnClickListener(this);
        findViewById(R.id.btn_qingchu).setOnClickListener(this);
        findViewById(R.id.btn_out).setOnClickListener(this);

        // Each letter key appends its uppercase letter in onClick. The EditText change then
        // triggers afterTextChanged, which refilters the grid.
        findViewById(R.id.btn_letter_q).setOnClickListener(this);
        findViewById(R.id.btn_letter_w).setOnClickListener(this);
        findViewById(R.id.btn_letter_e).setOnClickListener(this);
        findViewById(R.id.btn_letter_r).setOnClickListener(this);
        findViewById(R.id.btn_letter_t).setOnClickListener(this);
        findViewById(R.id.btn_letter_y).setOnClickListener(this);
        findViewById(R.id.btn_letter_u).setOnClickListener(this);
        findViewById(R.id.btn_letter_i).setOnClickListener(this);
        findViewById(R.id.btn_letter_o).setOnClickListener(this);
        findViewById(R.id.btn_letter_p).setOnClickListener(this);
        findViewById(R.id.btn_letter_a).setOnClickListener(this);
        findViewById(R.id.btn_letter_s).setOnClickListener(this);
        findViewById(R.id.btn_letter_d).setOnClickListener(this);
        findViewById(R.id.btn_letter_f).setOnClickListener(this);
        findViewById(R.id.btn_letter_g).setOnClickListener(this);
        findViewById(R.id.btn_letter_h).setOnClickListener(this);
        findViewById(R.id.btn_letter_j).setOnClickListener(this);
        findViewById(R.id.btn_letter_k).setOnClickListener(this);
        findViewById(R.id.btn_letter_l).setOnClickListener(this);
        findViewById(R.id.btn_letter_z).setOnClickListener(this);
        findViewById(R.id.btn_letter_x).setOnClickListener(this);
        findViewById(R.id.btn_letter_c).setOnClickListener(this);
        findViewById(R.id.btn_letter_v).setOnClickListener(this);
        findViewById(R.id.btn_letter_b).setOnClickListener(this);
        findViewById(R.id.btn_letter_n).setOnClickListener(this);
        findViewById(R.id.btn_letter_m).setOnClickListener(this);
        findViewById(R.id.btn_letter_delete).setOnClickListener(this);


        tv_work_mode = findViewById(R.id.tv_work_mode);
        applyWorkModeUi();
        ImageView image_logo = findViewById(R.id.image_logo);
        ShopLogoHelper.loadInto(this, image_logo);
        // Menu actions are chosen by type code. 3 toggles pre-pack mode, 1 picks a serial port and
        // restarts the scale search, and 2 switches the language and relaunches the app.
        findViewById(R.id.gengduo_btn).setOnClickListener(view -> {
            MorefunctionPopupWindow morefunctionPopupWindow = new MorefunctionPopupWindow(MainActivity.this, type -> {
                if (type == 3) {
                    // In pre-pack mode both AI panels are hidden, recognize returns early and
                    // showWeight schedules no recognition. Turning it off brings back the
                    // activation or camera panel, depending on isAiOk.
                    boolean next = !UserUtils.getInstance().isPrePackMode();
                    UserUtils.getInstance().setPrePackMode(MainActivity.this, next);
                    applyWorkModeUi();
                    Toast.makeText(
                            MainActivity.this,
                            getString(next ? R.string.pre_pack_mode_on : R.string.pre_pack_mode_off),
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if (type == 1) {
                    ArrayList<String> serialPort = Utilis.getSerialPort();
                    new ListPopupWindow(
                            MainActivity.this,
                            getString(R.string.serial_port_current, UserUtils.getInstance().getSerialPortName()),
                            serialPort,
                            (index) -> {
                                // Saving the choice first makes it the first port probed.
                                // startScaleConnection(true) does nothing while a scale is already
                                // connected, and only shows a searching toast if a scan is
                                // running.
                                UserUtils.getInstance().setSerialPortName(MainActivity.this, serialPort.get(index));
                                startScaleConnection(true);
                            }
                    ).show();
                }
                if (type == 2) {
                    new XPopup.Builder(MainActivity.this)
                            .asCenterList(getString(R.string.Language) + ":" + getString((UserUtils.getInstance().getLanguage().equals("en")) ? R.string.language_en : R.string.language_zh),
                                    new String[]{getString(R.string.language_zh), getString(R.string.language_en)},
                                    new OnSelectListener() {
                                        @Override
                                        public void onSelect(int position, String text) {
                                            if (position == 0) {
                                                UserUtils.getInstance().setLanguage(MainActivity.this, "zh");
                                            }
                                            if (position == 1) {
                                                UserUtils.getInstance().setLanguage(MainActivity.this, "en");
                                            }
                                            // The locale is pushed into the current resources,
                                            // then the launch intent is started and the process
                                            // exits. Every screen is recreated through
                                            // attachBaseContext, which reads the saved language.
                                            Locale locale = new Locale(UserUtils.getInstance().getLanguage());
                                            Resources resources = getResources();
                                            Configuration config = resources.getConfiguration();
                                            config.setLocale(locale);
                                            config.setLocales(new LocaleList(locale));
                                            resources.updateConfiguration(config, resources.getDisplayMetrics());

                                            // Relaunch the app so the new language takes effect everywhere
                                            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            System.exit(0);
                                        }
                                    })
                            .show();
                }
            });
            morefunctionPopupWindow.show();
        });
        tv_main_shop_name = findViewById(R.id.tv_main_shop_name);
        TextView shuaxin_btn = findViewById(R.id.shuaxin_btn);
        TextView zhekou_btn = findViewById(R.id.zhekou_btn);
        findViewById(R.id.print_sn_btn).setOnClickListener(v -> {
            // The popup receives the printer handle and product bean as they are at click time.
            // printerHandle is still Pointer.NULL until the first label print opens the USB port.
            PrintSnPopupWindow printSnPopupWindow = new PrintSnPopupWindow(MainActivity.this,printerHandle,grouponGoodsBean);
            printSnPopupWindow.show();
        });
        tv_nickname = findViewById(R.id.tv_nickname);
        if (UserUtils.getInstance().getShopDataBean() != null && UserUtils.getInstance().getShopDataBean().getData() != null && !UserUtils.getInstance().getShopDataBean().getData().isEmpty()) {
            shopDisplayName = UserUtils.getInstance().getShopDataBean().getData().get(0).getName();
        }
        tv_main_shop_name.setText(shopDisplayName);
        // Requires login data with user info to be present. Unlike appendAuthParams, this chain
        // has no null checks, so a missing part throws during initView.
        tv_nickname.setText(UserUtils.getInstance().getLoginBase().getData().getUserinfo().getNickname());
        shuaxin_btn.setOnClickListener(view -> {
            // Marks the fetch as a manual sync so loadCategories shows a completion popup. The
            // page is reset before the request so the new list starts at page 1.
            is_tongbu = true;
            grouponGoods_page = 1;
            getGrouponGoods();
        });
        zhekou_btn.setOnClickListener(view -> {
            DiscountPopupWindow discountPopupWindow = new DiscountPopupWindow(MainActivity.this, getString(R.string.discount1), new PopupWindowOnClickListener.DiscountOnClickListener() {
                @Override
                public void onClick(String s) {
                  // The discount is stored exactly as typed and passed as-is to the label print.
                  // After every successful print it is reset to "100".
                  zhekou_btn.setText(getString(R.string.discount)+s);
                  UserUtils.getInstance().setDiscount(MainActivity.this,s);
                }
            });
            discountPopupWindow.show();
        });
       zhekou_btn.setText(getString(R.string.discount)+UserUtils.getInstance().getDiscount());

        mPluEt = findViewById(R.id.plu_et);
        mPluEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text replaces the grid with a filtered list and disables paging. Empty
                // text shows page 1 of the active list again and re-enables paging.
                if (!TextUtils.isEmpty(editable.toString())) {
                    if (cache == null) {
                        return;
                    }
                    ArrayList<GrouponGoodsBean.GrouponGoodsModel> filtered = new ArrayList<>();
                    // When Utilis.getInitial returns "#", the raw text is matched against product
                    // SNs through ProductCatalog. Any other result matches the text against the
                    // pinyin cache of all weighed products.
                    String initials = Utilis.getInitial(editable.toString());

                    if (productCatalog != null && initials.equals("#")) {

                        filtered = productCatalog.filterBySn(mPluEt.getText().toString());

                    } else {
                        if (cache != null) {
                            filtered = PinyinFilterUtils.filterByInitials( allGrouponGoodsModelList, cache, editable.toString());
                        }
                    }

                    // hasMore is cleared so the scroll listener does not append pages of
                    // indexGrouponGoodsModelList below the filtered results.
                    grouponGoodsAdapter.hasMore = false;
                    grouponGoodsAdapter.setNewData(filtered);
                } else {
                    // Clearing the field goes back to page 1 of indexGrouponGoodsModelList, so the
                    // selected category survives a search.
                    grouponGoods_page = 1;
                    grouponGoodsAdapter.setNewData(getPageData(grouponGoods_page, indexGrouponGoodsModelList));
                    grouponGoodsAdapter.hasMore = true;

                }
            }
        });

        this.to_zero_id = findViewById(R.id.to_zero_id);
        this.remove_the_peel_id = findViewById(R.id.remove_the_peel_id);
        // Both buttons share one onClick branch, which tares a stable reading.
        this.to_zero_id.setOnClickListener(this);
        this.remove_the_peel_id.setOnClickListener(this);
        this.weight_id = findViewById(R.id.weight_id);
        this.tv_result = findViewById(R.id.tv_result);
        this.tv_tareWeight = findViewById(R.id.tv_tareWeight);
        this.view_shop = findViewById(R.id.view_shop);


        this.rv_choose_menu3 = findViewById(R.id.rv_choose_menu3);
        this.rv_choose_menu3.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        this.shopTypeAdapter = new ShopTypeAdapter(MainActivity.this, R.layout.item_shop_type);
        this.rv_choose_menu3.setAdapter(shopTypeAdapter);

        // Position 0 is the AI tab and position 1 is "all", both inserted by loadCategories.
        // Outside pre-pack mode, tab 0 hides the grid and then shows the camera, starts activation
        // from a license, or shows the activation form. In pre-pack mode tab 0 takes the else
        // branch and, having an empty id, lists all products.
        this.shopTypeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                shopTypeAdapter.setIndex(position);
                Log.i("ttt", ">>>>>>>license_no_et>>>>>>");
                if (position == 0 && !UserUtils.getInstance().isPrePackMode()) {
                    view_shop.setVisibility(View.GONE);
                    if (isAiOk) {
                        if (activation_ai_view != null) {
                            activation_ai_view.setVisibility(View.GONE);
                        }
                        ai_camera_view.setVisibility(View.VISIBLE);
                        if (sfCameraView != null) {
                            sfCameraView.setCameraStatusListener(sfCameraViewListener);
                        }
                    } else if (!TextUtils.isEmpty(resolveLicenseNo())) {
                        tryStartAiFromSavedLicense(true);
                    } else {
                        if (activation_ai_view != null) {
                            activation_ai_view.setVisibility(View.VISIBLE);
                        }
                        if (ai_camera_view != null) {
                            ai_camera_view.setVisibility(View.GONE);
                        }
                    }
                } else {
                    view_shop.setVisibility(View.VISIBLE);
                    // An empty id, from "all" or from the AI tab in pre-pack mode, shows the whole
                    // weighed list; index and full list then share one instance.
                    category_ids = TextUtils.isEmpty(shopTypeAdapter.getData().get(position).getId()) ? "" : shopTypeAdapter.getData().get(position).getId();
                    if (TextUtils.isEmpty(category_ids)) {
                        indexGrouponGoodsModelList = allGrouponGoodsModelList;
                        grouponGoods_page = 1;
                        grouponGoodsAdapter.hasMore = true;
                        grouponGoodsAdapter.setNewData(getPageData(grouponGoods_page, indexGrouponGoodsModelList));
                        return;
                    }
                    // Before any catalog has been built, a category shows an empty grid instead of
                    // failing.
                    ArrayList<GrouponGoodsBean.GrouponGoodsModel> categoryProducts = productCatalog != null
                            ? productCatalog.filterByCategoryId(category_ids)
                            : new ArrayList<>();
                    indexGrouponGoodsModelList = categoryProducts;
                    grouponGoods_page = 1;
                    grouponGoodsAdapter.hasMore = true;
                    grouponGoodsAdapter.setNewData(getPageData(grouponGoods_page, indexGrouponGoodsModelList));
                }

            }
        });
        this.shop_rv = findViewById(R.id.shop_rv);
        // Five columns, so one 20-item page fills four rows.
        this.shop_rv.setLayoutManager(new GridLayoutManager(this, 5));
        this.grouponGoodsAdapter = new GrouponGoodsAdapter(MainActivity.this, R.layout.item_groupon_goods);
        this.shop_rv.setAdapter(grouponGoodsAdapter);
        shop_rv.setHasFixedSize(true);
        shop_rv.setItemViewCacheSize(24);

        // Returning false records the touch without consuming it, so the grid still scrolls.
        shop_rv.setOnTouchListener((v, event) -> {
            lastManualInteractionTime = System.currentTimeMillis();
            return false;
        });
        // The next page is appended by the scroll listener below through loadNextPage.
        grouponGoodsAdapter.setPreLoadNumber(3);

        shop_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // GridLayoutManager extends LinearLayoutManager, so the cast holds. A page is
                // appended once the last visible position reaches the item count. Example: 20
                // items, first visible 10 and 10 visible gives 20 >= 20, so page 2 loads.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (grouponGoodsAdapter.hasMore && (visibleItemCount + firstVisibleItem >= totalItemCount)) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading pauses while the grid moves and resumes when it is idle. A drag
                // also counts as manual interaction, which blocks AI results for 5 seconds.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    lastManualInteractionTime = System.currentTimeMillis();
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(MainActivity.this).resumeRequests();
                } else {
                    Glide.with(MainActivity.this).pauseRequests();

                }
            }
        });

        grouponGoodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                view.startAnimation(animation);
                lastManualInteractionTime = System.currentTimeMillis();
                GrouponGoodsBean.GrouponGoodsModel grouponGoodsModel = grouponGoodsAdapter.getData().get(position);
                // The checks run in order: positive net weight, not overweight, stable. The first
                // that fails shows a popup and nothing is printed.
                if (m_weight.netWeight <= 0) {
                    new DeleteShopPopupWindow(MainActivity.this, getString(R.string.qfrsp), true).show();
                    return;
                }
                if (m_weight.isOverWeight) {
                    new DeleteShopPopupWindow(MainActivity.this, getString(R.string.zlyc), true).show();
                    return;
                }
                if (!m_weight.isStable) {
                    new DeleteShopPopupWindow(MainActivity.this, getString(R.string.zlbwd), true).show();
                    return;
                }

                // The tapped product is sent to the recognizer as feedback on the last result, and
                // that result is then cleared. This happens before the weight-to-stock check, so
                // feedback is sent even when printing is refused below.
                if (isAiOk) {
                    // Report the user's choice back to the recognizer
                    SFProductInfo productInfo = new SFProductInfo();
                    productInfo.setCode(grouponGoodsModel.getId() + "");
                    productInfo.setName(grouponGoodsModel.getTitle() + "");
                    freshManager.feedback(recognizedResult, productInfo);
                    recognizedResult = null;
                }


                // The net weight is multiplied by 1000 and truncated, using a String-built
                // BigDecimal so double rounding noise does not creep in. Example: 0.2567 becomes
                // 256.7, then 256.
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(m_weight.netWeight));
                BigDecimal weight = bigDecimal.multiply(new BigDecimal("1000"));
                int useWeight = weight.setScale(0, RoundingMode.DOWN).intValue();

                if (useWeight <= 0) {
                    new DeleteShopPopupWindow(MainActivity.this, getString(R.string.qfrsp), true).show();
                    return;
                }

                int stock = grouponGoodsModel.getStock();
                // Stock is compared against the truncated value in the same units. Example: stock
                // 250 against 256 refuses the print.
                if (stock < useWeight) {
                    new DeleteShopPopupWindow(MainActivity.this, getString(R.string.stock_insufficient), true).show();
                    return;
                }

                // The USB printer port is opened here on the main thread if it is closed, and
                // checked again on the print thread below.
                if (!AutoReplyPrint.INSTANCE.CP_Port_IsOpened(printerHandle)) {
                    printerHandle = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb("VID:0x4B43,PID:0x3830", 1);
                }
                // A copy of the reading checked above, so later readings don't change the label.
                AclasScaler.WeightInfoNew currentWeightSnapshot = m_scaler.new WeightInfoNew();
                currentWeightSnapshot.setData(getWeightInfo());
                // The label is printed on a new thread. The discount is reset to "100" only if
                // printWeightLabel returns without throwing; any Throwable becomes a toast with
                // its message.
                new Thread(() -> {
                    try {
                        if (!AutoReplyPrint.INSTANCE.CP_Port_IsOpened(printerHandle)) {
                            printerHandle = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb("VID:0x4B43,PID:0x3830", 1);
                        }
                        LabelPrintHelper.printWeightLabel(
                                printerHandle,
                                grouponGoodsModel,
                                currentWeightSnapshot,
                                UserUtils.getInstance().getDiscount(),
                                shopDisplayName
                        );
                        UserUtils.getInstance().setDiscount(MainActivity.this, "100");
                        runOnUiThread(() -> zhekou_btn.setText(getString(R.string.discount) + "100"));
                    } catch (Throwable e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, getString(R.string.print_failed) + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                }).start();


            }
        });
    }

    /**
     * Pre-pack hides both AI panels. Otherwise the camera panel shows once the recognizer is
     * ready, and the activation panel shows while it is not.
     */
    private void applyWorkModeUi() {
        boolean prePack = UserUtils.getInstance().isPrePackMode();
        if (tv_work_mode != null) {
            tv_work_mode.setText(getString(prePack ? R.string.work_mode_prepack : R.string.work_mode_ai));
        }
        if (ai_camera_view != null) {
            ai_camera_view.setVisibility(prePack || !isAiOk ? View.GONE : View.VISIBLE);
        }
        if (activation_ai_view != null) {
            activation_ai_view.setVisibility(prePack || isAiOk ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Text typed in the field takes priority over the saved license. Both are trimmed, and the
     * result is "" when neither has text.
     */
    private String resolveLicenseNo() {
        if (license_no_et != null && !TextUtils.isEmpty(license_no_et.getText())) {
            return license_no_et.getText().toString().trim();
        }
        String saved = UserUtils.getInstance().getLicenseNo();
        return saved == null ? "" : saved.trim();
    }

    /**
     * Does nothing in pre-pack mode, when the recognizer is ready, or while initialization is
     * already running. Otherwise a fresh controller is created and login starts the asynchronous
     * license check.
     */
    private void tryStartAiFromSavedLicense(boolean showHintWhenMissing) {
        if (UserUtils.getInstance().isPrePackMode() || isAiOk || aiInitializing) {
            return;
        }
        String licenseNo = resolveLicenseNo();
        if (TextUtils.isEmpty(licenseNo)) {
            if (showHintWhenMissing && activation_ai_view != null) {
                activation_ai_view.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Shows a saved license in the empty field so the user sees which license is being used.
        if (!TextUtils.isEmpty(UserUtils.getInstance().getLicenseNo())
                && license_no_et != null
                && TextUtils.isEmpty(license_no_et.getText())) {
            license_no_et.setText(licenseNo);
        }
        initData();
        login();
    }

    /**
     * Accepts null, which loadCategories(null) passes on the cached fallback path. Errors from
     * dismissing are swallowed.
     */
    private void dismissLoading(LoadingPopupView popupView) {
        if (popupView == null) {
            return;
        }
        try {
            popupView.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds token and shop_id only when their whole object chain is present. Otherwise the request
     * is sent without them.
     */
    private void appendAuthParams(Map<String, String> params) {
        if (UserUtils.getInstance().getLoginBase() != null
                && UserUtils.getInstance().getLoginBase().getData() != null
                && UserUtils.getInstance().getLoginBase().getData().getUserinfo() != null) {
            params.put("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken());
        }
        if (UserUtils.getInstance().getShopDataBean() != null
                && UserUtils.getInstance().getShopDataBean().getData() != null
                && !UserUtils.getInstance().getShopDataBean().getData().isEmpty()) {
            params.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        }
    }

    /**
     * A null list is treated as empty. The full list and the active list are both set to the same
     * filtered instance, which resets any category selection. The pinyin cache is built on a
     * worker thread and published on the main thread, so until that finishes `cache` still holds
     * the previous list's lookup, or null on the first run.
     */
    private void applyProductList(ArrayList<GrouponGoodsBean.GrouponGoodsModel> rawList) {
        if (rawList == null) {
            rawList = new ArrayList<>();
        }
        // Only products sold by weight are shown on the scale
        ArrayList<GrouponGoodsBean.GrouponGoodsModel> products = new ArrayList<>();
        for (GrouponGoodsBean.GrouponGoodsModel model : rawList) {
            if ("weight".equals(model.getOnline_type())) {
                products.add(model);
            }
        }
        this.allGrouponGoodsModelList = products;
        this.indexGrouponGoodsModelList = products;
        productCatalog = new ProductCatalog(products);
        worker.execute(() -> {
            productCatalog.rebuildPinyinCache();
            runOnUiThread(() -> cache = productCatalog.getPinyinCache());
        });
    }

    /**
     * The page counter is pre-incremented before fetching. An empty page turns paging off, and the
     * counter stays one past the last real page until something resets it to 1.
     */
    public void loadNextPage() {
        if (!grouponGoodsAdapter.hasMore) {
            return;
        }
        ArrayList<GrouponGoodsBean.GrouponGoodsModel> nextPage = this.getPageData(++grouponGoods_page, indexGrouponGoodsModelList);
        Log.i("ttt", ">>>>loadNextPage>>>>>>3");
        if (nextPage.isEmpty()) {
            Log.i("ttt", ">>>>loadNextPage>>>>>>");
            grouponGoodsAdapter.hasMore = false;
            return;
        }
        grouponGoodsAdapter.loadMoreData(nextPage);
    }


    /**
     * Pages are 1-based and hold 20 items. Example with 45 items: page 3 spans indices 40 to 45
     * and returns 5 items; page 4 starts at 60, which is past 45, so it returns empty. The sublist
     * is copied, so later list changes do not reach the adapter.
     */
    public ArrayList<GrouponGoodsBean.GrouponGoodsModel> getPageData(int page, ArrayList<GrouponGoodsBean.GrouponGoodsModel> list) {
        int startIndex = (page - 1) * 20;
        int endIndex = Math.min(startIndex + 20, list.size());
        if (startIndex >= endIndex) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(startIndex, endIndex));
    }


    /**
     * Fetches categories and keeps only those that contain weighed products. It then prepends the
     * AI and "all" tabs, caches the JSON and highlights "all". Both outcomes dismiss the loading
     * popup.
     */
    public void loadCategories(LoadingPopupView loadingPopupView) {
        Map<String, String> params = new HashMap<>();
        appendAuthParams(params);
        OkHttpUtil.postFormAsync(
                POSApiSerview.POS_URL + "Supermarket/getGrouponCategory",
                params,
                this,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        runOnUiThread(() -> {
                            dismissLoading(loadingPopupView);
                            if (response.isEmpty()) {
                                Toast.makeText(MainActivity.this, "请求错误，结果为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                Gson gson = new Gson();
                                CategoryListBean categoryListBean = gson.fromJson(response, CategoryListBean.class);
                                if (categoryListBean.getCode() != 1 || categoryListBean.getData() == null) {
                                    Toast.makeText(MainActivity.this, categoryListBean.getMsg(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The completion popup appears only for a sync started by the
                                // refresh button, and the flag is then cleared.
                                if (is_tongbu) {
                                    new DeleteShopPopupWindow(MainActivity.this, getString(R.string.Sync_completed), true).show();
                                    is_tongbu = false;
                                }

                                // Keep only categories that contain at least one weighed product
                                ArrayList<CategoryListBean.CategoryListModel> namedCategories = new ArrayList<>();
                                for (CategoryListBean.CategoryListModel model : categoryListBean.getData()) {
                                    // With no catalog built, no server category survives, and only
                                    // the AI and "all" tabs are shown.
                                    if (productCatalog != null
                                            && !productCatalog.filterByCategoryId(model.getId()).isEmpty()) {
                                        namedCategories.add(model);
                                    }
                                }

                                CategoryListBean.CategoryListModel aiModel = new CategoryListBean.CategoryListModel();
                                aiModel.setName(getString(R.string.ai));
                                aiModel.setId("");
                                CategoryListBean.CategoryListModel allModel = new CategoryListBean.CategoryListModel();
                                allModel.setName(getString(R.string.all));
                                allModel.setId("");

                                namedCategories.add(0, aiModel);
                                namedCategories.add(1, allModel);
                                categoryListBean.setData(namedCategories);

                                // The cache is saved after the two local tabs are inserted, so the
                                // restore paths get them back without rebuilding.
                                String json = gson.toJson(categoryListBean);
                                UserUtils.getInstance().setCategoryListBeanJson(MainActivity.this, json);

                                shopTypeAdapter.setNewData(namedCategories);
                                shopTypeAdapter.setIndex(1);
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, "分类加载失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        runOnUiThread(() -> {
                            dismissLoading(loadingPopupView);
                            // On failure the cached categories are used as stored, which already
                            // include the AI and "all" tabs. A toast appears only when there is no
                            // cache.
                            String categoryCache = UserUtils.getInstance().getCategoryListBeanJson();
                            if (!TextUtils.isEmpty(categoryCache)) {
                                CategoryListBean categoryBean = new Gson().fromJson(categoryCache, CategoryListBean.class);
                                if (categoryBean.getData() != null) {
                                    shopTypeAdapter.setNewData(categoryBean.getData());
                                }
                                return;
                            }
                            Toast.makeText(MainActivity.this, "网络异常:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                });

    }


    /**
     * Requires a selected shop. A loading popup is shown and passed along the whole chain; it is
     * dismissed by whichever step finishes or fails.
     */
    private void getGrouponGoods() {
        if (UserUtils.getInstance().getShopDataBean() == null
                || UserUtils.getInstance().getShopDataBean().getData() == null
                || UserUtils.getInstance().getShopDataBean().getData().isEmpty()) {
            Toast.makeText(MainActivity.this, "请先登录并选择门店", Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingPopupView loadingPopupView = (LoadingPopupView) new XPopup.Builder(MainActivity.this)
                .asLoading(getString(R.string.loading_data)).show();
        requestWeighProducts(loadingPopupView, "Supermarket/getGrouponGoods1", true);
    }

    private void requestWeighProducts(
            LoadingPopupView loadingPopupView,
            String endpoint,
            boolean allowLegacyFallback
    ) {
        Map<String, String> params = new HashMap<>();
        // Empty filters request every product. The getGrouponGoods1 endpoint also gets page 1 with
        // a strip size of 5000.
        params.put("category_ids", "");
        params.put("goods_sn", "");
        appendAuthParams(params);
        if ("Supermarket/getGrouponGoods1".equals(endpoint)) {
            params.put("page", "1");
            params.put("strip", "5000");
        }

        OkHttpUtil.postFormAsync(
                POSApiSerview.POS_URL + endpoint,
                params,
                this,
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Parsing runs on the worker pool to keep large JSON work off the main
                        // thread.
                        worker.execute(() -> handleWeighProductsResponse(
                                loadingPopupView, response, endpoint, allowLegacyFallback
                        ));
                    }

                    @Override
                    public void onFailure(IOException e) {
                        String msg = e.getMessage() != null ? e.getMessage() : "";
                        // Retries once against getGrouponGoods1, with the flag set to true, only
                        // when the flag was false and the error message contains "404". The retry
                        // therefore cannot loop.
                        if (!allowLegacyFallback && msg.contains("404")) {
                            requestWeighProducts(
                                    loadingPopupView,
                                    "Supermarket/getGrouponGoods1",
                                    true
                            );
                            return;
                        }
                        runOnUiThread(() -> {
                            dismissLoading(loadingPopupView);
                            // On failure the cached catalog is restored and categories are
                            // requested again, without a loading popup. A toast with the error
                            // appears only when no cache exists.
                            String productCatalogCache = UserUtils.getInstance().getGrouponGoodsBeanJson();
                            if (!TextUtils.isEmpty(productCatalogCache)) {
                                Gson gson = new Gson();
                                grouponGoodsBean = gson.fromJson(productCatalogCache, GrouponGoodsBean.class);
                                applyProductList(grouponGoodsBean.getData());
                                grouponGoods_page = 1;
                                grouponGoodsAdapter.setNewData(getPageData(grouponGoods_page, indexGrouponGoodsModelList));
                                loadCategories(null);
                                return;
                            }
                            Toast.makeText(MainActivity.this, "同步失败:" + msg, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Runs on a worker thread and posts every UI change. On success the list is applied, paging is
     * reset and the JSON cache saved. It then stops if the list is empty; otherwise it feeds the
     * recognizer (outside pre-pack) and loads categories, which dismisses the popup.
     */
    private void handleWeighProductsResponse(
            LoadingPopupView loadingPopupView,
            String response,
            String endpoint,
            boolean allowLegacyFallback
    ) {
        try {
            if (response.isEmpty()) {
                runOnUiThread(() -> {
                    dismissLoading(loadingPopupView);
                    Toast.makeText(MainActivity.this, "请求错误，结果为空", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // Any code other than 1 shows the server's message and leaves the current list and
            // cache unchanged.
            WeighApiResponseParser.ParseResult parseResult = WeighApiResponseParser.parse(response);
            if (parseResult.code != 1) {
                runOnUiThread(() -> {
                    dismissLoading(loadingPopupView);
                    Toast.makeText(MainActivity.this, parseResult.msg, Toast.LENGTH_SHORT).show();
                });
                return;
            }

            GrouponGoodsBean bean = new GrouponGoodsBean();
            bean.setCode(parseResult.code);
            bean.setMsg(parseResult.msg);
            bean.setData(parseResult.items);
            grouponGoodsBean = bean;

            String json = new Gson().toJson(bean);
            runOnUiThread(() -> {
                applyProductList(parseResult.items);
                grouponGoods_page = 1;
                grouponGoodsAdapter.hasMore = true;
                grouponGoodsAdapter.setNewData(getPageData(grouponGoods_page, indexGrouponGoodsModelList));
                UserUtils.getInstance().setGrouponGoodsBeanJson(MainActivity.this, json);

                // An empty list stops before loading categories, so the category bar keeps its
                // previous tabs.
                if (indexGrouponGoodsModelList.isEmpty()) {
                    dismissLoading(loadingPopupView);
                    Toast.makeText(MainActivity.this, "暂无称重商品，请先在后台添加", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!UserUtils.getInstance().isPrePackMode()) {
                    setMatchBaseInfoFromLocal();
                }
                loadCategories(loadingPopupView);
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                dismissLoading(loadingPopupView);
                Toast.makeText(MainActivity.this, "数据解析失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Uses every weighed product, whichever category is selected.
     */
    private void setMatchBaseInfoFromLocal() {
        // Does nothing until login has created the recognizer. Each product is sent with its id as
        // code and its title as name.
        if (freshManager == null || allGrouponGoodsModelList.isEmpty()) {
            return;
        }
        ArrayList<SFProductInfo> products = new ArrayList<>();
        for (GrouponGoodsBean.GrouponGoodsModel model : allGrouponGoodsModelList) {
            SFProductInfo product = new SFProductInfo();
            product.setCode(model.getId());
            product.setName(model.getTitle());
            products.add(product);
        }
        freshManager.matchProductNameWithBasicModel(products);
    }

    /**
     * Dispatches by view id: AI activation, tare, letter keys, delete, clear and logout.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_activation_ai) {
            // Activation needs a license typed in the field or saved earlier. Without one, only a
            // toast is shown.
            String inputLicense = resolveLicenseNo();
            if (TextUtils.isEmpty(inputLicense)) {
                Toast.makeText(MainActivity.this, "请输入设备激活码进行激活", Toast.LENGTH_SHORT).show();
                return;
            }
            tryStartAiFromSavedLicense(true);
        } else if (id == R.id.to_zero_id || id == R.id.remove_the_peel_id) {
            // When Utils.isFastClick(500) reports true, the tap is rejected with a hint instead of
            // taring.
            if (Utils.isFastClick(500)) {
                updateResultTips("请重新放入秤盘", false);
                return;
            }
            if (m_scaler != null && m_weight != null) {
                // Tares only on a stable reading and shows the outcome in the result line. An
                // unstable reading only shows a hint.
                if (m_weight.isStable) {
                    boolean tareOk = m_scaler.AclasTare();
                    updateResultTips(tareOk ? "去皮成功" : "去皮失败", false);
                } else {
                    updateResultTips("重量不稳定", false);
                }
            }
        } else if (id == R.id.btn_letter_q) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "Q");
        } else if (id == R.id.btn_letter_w) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "W");
        } else if (id == R.id.btn_letter_e) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "E");
        } else if (id == R.id.btn_letter_r) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "R");
        } else if (id == R.id.btn_letter_t) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "T");
        } else if (id == R.id.btn_letter_y) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "Y");
        } else if (id == R.id.btn_letter_u) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "U");
        } else if (id == R.id.btn_letter_i) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "I");
        } else if (id == R.id.btn_letter_o) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "O");
        } else if (id == R.id.btn_letter_p) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "P");
        } else if (id == R.id.btn_letter_a) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "A");
        } else if (id == R.id.btn_letter_s) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "S");
        } else if (id == R.id.btn_letter_d) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "D");
        } else if (id == R.id.btn_letter_f) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "F");
        } else if (id == R.id.btn_letter_g) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "G");
        } else if (id == R.id.btn_letter_h) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "H");
        } else if (id == R.id.btn_letter_j) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "J");
        } else if (id == R.id.btn_letter_k) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "K");
        } else if (id == R.id.btn_letter_l) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "L");
        } else if (id == R.id.btn_letter_z) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "Z");
        } else if (id == R.id.btn_letter_x) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "X");
        } else if (id == R.id.btn_letter_c) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "C");
        } else if (id == R.id.btn_letter_v) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "V");
        } else if (id == R.id.btn_letter_b) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "B");
        } else if (id == R.id.btn_letter_n) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "N");
        } else if (id == R.id.btn_letter_m) {
            this.mPluEt.setText(this.mPluEt.getText().toString() + "M");
        } else if (id == R.id.btn_letter_delete) {
            // Removes the last character. An empty field is left as is.
            if (!TextUtils.isEmpty(this.mPluEt.getText().toString())) {
                this.mPluEt.setText(this.mPluEt.getText().toString().substring(0, this.mPluEt.getText().toString().length() - 1));
            }
        } else if (id == R.id.btn_qingchu) {
            this.mPluEt.setText("");
        } else if (id == R.id.btn_out) {
            // Opens the login screen without finishing this activity.
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Wires the numeric keypad. Every key in the first three rows appends its tag. In later rows,
     * keys 0 and 1 append their tag and the others act on tag "ok" or "Del". An exception stops
     * the wiring and is only logged.
     */
    private void initKey() {
        try {
            LinearLayout llkeyArea = findViewById(R.id.llkeyArea);
            for (int i = 0; i < llkeyArea.getChildCount(); i++) {
                if (i < 3) {
                    LinearLayout linearLayout = (LinearLayout) llkeyArea.getChildAt(i);
                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        linearLayout.getChildAt(j).setOnClickListener((x) -> {
                            mPluEt.setText(mPluEt.getText().toString() + x.getTag().toString());
                        });
                    }
                } else {
                    // Last row: the first two keys type their tag, the rest are "ok" / "Del"
                    LinearLayout linearLayout = (LinearLayout) llkeyArea.getChildAt(i);
                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        if (j != 0 && j != 1) {
                            linearLayout.getChildAt(j).setOnClickListener((x) -> {
                                if (!TextUtils.isEmpty(mPluEt.getText().toString())) {
                                    // "ok" and "Del" do nothing while the field is empty.
                                    if (x.getTag().toString().equals("ok")) {

                                        if (!TextUtils.isEmpty(mPluEt.getText().toString())) {
                                            // "ok" requires an exact SN match over all weighed
                                            // products, unlike the SN filter in afterTextChanged.
                                            // Matches replace the grid with paging off; no match
                                            // shows a not-found popup.
                                            ArrayList<GrouponGoodsBean.GrouponGoodsModel> matches = allGrouponGoodsModelList.stream().filter((model) -> (!TextUtils.isEmpty(model.getSn()) && model.getSn().equals(mPluEt.getText().toString()))).collect(Collectors.toCollection(ArrayList::new));
                                            if (matches != null && matches.size() > 0) {
                                                grouponGoodsAdapter.hasMore = false;
                                                grouponGoodsAdapter.setNewData(matches);
                                            } else {
                                                new DeleteShopPopupWindow(MainActivity.this, getString(R.string.product_not_found_in_inventory), true).show();
                                            }
                                        }
                                    } else if (x.getTag().toString().equals("Del")) {
                                        if (!TextUtils.isEmpty(mPluEt.getText().toString())) {
                                            mPluEt.setText(mPluEt.getText().toString().substring(0, mPluEt.getText().toString().length() - 1));
                                        }
                                    }
                                }
                            });
                        } else {
                            linearLayout.getChildAt(j).setOnClickListener((x) -> {
                                mPluEt.setText(mPluEt.getText().toString() + x.getTag().toString());
                            });
                        }

                    }
                }

            }
        } catch (Exception e) {
            Log.i("错误返回", e.getMessage() + "");
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop the worker pool, unregister the model receiver if it was
        // registered, release the recognizer, cancel the scale scan, stop its executor and
        // disconnect the scale. The camera service is stopped last.
        super.onDestroy();
        this.worker.shutdownNow();
        if (reloadFeatureListener != null) {
            unregisterReceiver(reloadFeatureListener);
        }
        if (freshManager != null) {
            freshManager.release();
        }
        cancelScaleScan();
        scaleExecutor.shutdownNow();
        if (m_scaler != null) {
            m_scaler.AclasDisconnect();
        }
        stopService(new Intent(this, SFCameraService.class));
        // The process is killed after teardown, so the next launch starts with no leftover static
        // state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private Animation animation;
    private LoginStatusController loginStatusController;
    private SFAiFreshManager freshManager;
    private SFRecognizedResult recognizedResult;

    /**
     * Message codes for `handler`. MSG_Weight refreshes the display and MSG_RECOGNIZE_DELAY starts
     * a recognition thread.
     */
    private final int MSG_Weight = 5;
    private final int MSG_RECOGNIZE_DELAY = 6;
    private AclasScaler m_scaler = null;
    private AclasScaler.WeightInfoNew m_weight = null;
    /**
     * Main-thread handler for scale connect steps, probe timeouts and reconnect attempts.
     * cancelScaleScan clears all of its callbacks at once.
     */
    private final Handler scaleHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread that runs the root chmod step. Connect steps are therefore serialized and
     * never block the main thread or keep the process alive.
     */
    private final ExecutorService scaleExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "aiweight-scale");
        thread.setDaemon(true);
        return thread;
    });
    private boolean isScaleConnected = false;
    private boolean isScaleScanning = false;
    /**
     * True while the saved port is being probed. It selects the longer timeout, and on timeout it
     * makes the scan restart from index 0.
     */
    private boolean scaleProbeCachedPort = false;
    // Incremented on every new scan so stale callbacks of older scans are ignored
    private int scaleConnectGeneration = 0;
    /**
     * Next position in buildScanPortList to try. startScaleConnection resets it to 0, and
     * scanToNextAvailablePort advances it by one per attempt.
     */
    private int scaleScanIndex = 0;
    /**
     * Port of the latest connect attempt. onConnected saves it as the working port, and probe
     * timeouts for any other port are ignored.
     */
    private String lastAttemptPort = "";
    private Runnable scalePortProbeRunnable;
    /**
     * Throttle state for showWeight. It stores the time and text of the last weight write and the
     * last tare text written.
     */
    private long lastWeightUiMs = 0L;
    private String pendingWeightText;
    private String pendingTareText;

    /**
     * Disconnects any connected scaler, then builds a new one with this activity's listener and a
     * fresh weight holder bound to it. Logging and multi-tare are switched off.
     */
    private void InitDevice(int nReconnect) {
        if ((m_scaler != null) && (m_scaler.AclasIsConnect())) {
            m_scaler.AclasDisconnect();
        }
        m_scaler = new AclasScaler(nReconnect, MainActivity.this, m_listener);
        m_weight = m_scaler.new WeightInfoNew();
        m_scaler.setLog(false);
        m_scaler.AclasSetMulTare(false);
    }

    private void cancelScaleScan() {
        // Bumping the generation makes every pending connect step and probe return early. Removing
        // all handler callbacks also drops a delayed reconnect queued by onDisConnected.
        scaleConnectGeneration++;
        isScaleScanning = false;
        scaleProbeCachedPort = false;
        scaleHandler.removeCallbacksAndMessages(null);
        scalePortProbeRunnable = null;
    }

    private void updateScaleUiConnecting() {
        if (weight_id != null) {
            weight_id.setText(getString(R.string.scale_connecting));
        }
    }

    private void updateScaleUiNotFound() {
        if (weight_id != null) {
            weight_id.setText(getString(R.string.scale_not_found));
        }
    }

    // Makes the serial device readable and writable through a root shell
    private void prepareSerialPortPermission(String port) {
        // Runs on scaleExecutor because it waits for the root shell to exit. Any failure,
        // including a missing su, is ignored and the connect attempt goes ahead anyway.
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("chmod 666 " + port + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception ignored) {
        }
    }

    private void startScaleConnection(boolean manualRefresh) {
        // Does nothing without a scaler or when a scale is connected. A second call during a scan
        // only shows a toast when it was manual.
        if (m_scaler == null || isScaleConnected) {
            return;
        }
        if (isScaleScanning) {
            if (manualRefresh) {
                Toast.makeText(this, getString(R.string.scale_searching), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        scaleConnectGeneration++;
        isScaleScanning = true;
        isScaleConnected = false;
        scaleScanIndex = 0;
        // The generation is captured so every step of this scan can tell whether a newer scan or a
        // cancel has superseded it.
        final int generation = scaleConnectGeneration;

        updateScaleUiConnecting();
        if (manualRefresh) {
            Toast.makeText(this, getString(R.string.scale_searching), Toast.LENGTH_SHORT).show();
        }

        // A saved port is tried alone first with the long timeout. With none saved, the candidate
        // list is walked from index 0.
        String savedPort = UserUtils.getInstance().getSerialPortName();
        if (!TextUtils.isEmpty(savedPort)) {
            scaleProbeCachedPort = true;
            startConnectStep(savedPort, generation);
        } else {
            scaleProbeCachedPort = false;
            scanToNextAvailablePort(generation);
        }
    }

    /**
     * The permission step runs on the executor and the connect call is posted back to the main
     * thread. The generation is checked on both sides of that hop.
     */
    private void startConnectStep(String port, int generation) {
        if (generation != scaleConnectGeneration || m_scaler == null) {
            return;
        }
        lastAttemptPort = port;
        scaleExecutor.execute(() -> {
            if (generation != scaleConnectGeneration) {
                return;
            }
            prepareSerialPortPermission(port);
            scaleHandler.post(() -> performConnectOnMain(port, generation));
        });
    }

    private void performConnectOnMain(String port, int generation) {
        if (generation != scaleConnectGeneration || m_scaler == null) {
            return;
        }
        // Any earlier connection is dropped and the weight holder reset before the new port is
        // opened at 9600 baud with a 500 ms timeout.
        if (m_scaler.AclasIsConnect()) {
            m_scaler.AclasDisconnect();
        }
        m_weight.init();
        Log.i("ScaleScan", "AclasConnect " + port);
        m_scaler.AclasConnect(port, 9600, 500);

        // Only one probe timeout is pending at a time; the one from the previous port is removed
        // first.
        if (scalePortProbeRunnable != null) {
            scaleHandler.removeCallbacks(scalePortProbeRunnable);
        }
        // If the port does not report a connection in time, move on to the next candidate
        int probeTimeout = scaleProbeCachedPort ? SCALE_CACHED_PORT_TIMEOUT_MS : SCALE_PORT_PROBE_TIMEOUT_MS;
        // The probe advances only if no connection came, the scan is current and this is still the
        // latest port. Example: saved port silent for 2500 ms, index reset to 0, and since the
        // list starts with the saved port it is retried once with the 700 ms timeout.
        scalePortProbeRunnable = () -> {
            scalePortProbeRunnable = null;
            if (generation != scaleConnectGeneration || isScaleConnected) {
                return;
            }
            if (!port.equals(lastAttemptPort)) {
                return;
            }
            Log.i("ScaleScan", port + " 无响应，继续扫描");
            if (scaleProbeCachedPort) {
                scaleProbeCachedPort = false;
                scaleScanIndex = 0;
            }
            scanToNextAvailablePort(generation);
        };
        scaleHandler.postDelayed(scalePortProbeRunnable, probeTimeout);
    }

    /**
     * Order is saved port, then fixed paths, then discovered ports. LinkedHashSet drops repeats
     * and keeps first positions, so the saved port is never probed twice in one pass.
     */
    private List<String> buildScanPortList() {
        LinkedHashSet<String> ports = new LinkedHashSet<>();
        String cached = UserUtils.getInstance().getSerialPortName();
        if (!TextUtils.isEmpty(cached)) {
            ports.add(cached);
        }
        for (String port : SCAN_PORTS) {
            ports.add(port);
        }
        for (String port : Utilis.getSerialPort()) {
            ports.add(port);
        }
        return new ArrayList<>(ports);
    }

    /**
     * The list is rebuilt on every step. Example: 17 fixed paths, a saved port not among them and
     * nothing discovered gives 18 candidates; once the index reaches 18 the scan ends with "not
     * found".
     */
    private void scanToNextAvailablePort(int generation) {
        if (generation != scaleConnectGeneration || isScaleConnected) {
            finishScaleScanning();
            return;
        }
        List<String> candidates = buildScanPortList();
        if (scaleScanIndex >= candidates.size()) {
            finishScaleScanning();
            scaleScanIndex = 0;
            runOnUiThread(() -> {
                updateScaleUiNotFound();
                Toast.makeText(this, getString(R.string.scale_not_found), Toast.LENGTH_SHORT).show();
            });
            return;
        }
        startConnectStep(candidates.get(scaleScanIndex++), generation);
    }

    /**
     * Clears scan state and any pending probe but leaves the generation unchanged, so connect
     * steps already queued for this scan can still run.
     */
    private void finishScaleScanning() {
        isScaleScanning = false;
        scaleProbeCachedPort = false;
        if (scalePortProbeRunnable != null) {
            scaleHandler.removeCallbacks(scalePortProbeRunnable);
            scalePortProbeRunnable = null;
        }
    }

    /**
     * The working port is saved so the next start probes it first with the longer timeout.
     */
    private void onScaleConnected(String port) {
        isScaleConnected = true;
        finishScaleScanning();
        if (!TextUtils.isEmpty(port)) {
            UserUtils.getInstance().setSerialPortName(this, port);
        }
        runOnUiThread(() -> Toast.makeText(
                this,
                getString(R.string.scale_port_saved, port),
                Toast.LENGTH_SHORT).show());
    }
    /**
     * Callbacks from the scaler. Connection state updates the scan flags, and readings go through
     * setWeightInfo and `handler`.
     */
    private AclasScaler.AclasScalerListener m_listener = new AclasScaler.AclasScalerListener() {

        @Override
        public void onError(int code, String error) {
            Log.e("ScaleScan", "onError " + code + " " + error + " port=" + lastAttemptPort);
        }

        @Override
        public void onDisConnected() {
            // Marks the scale as disconnected and schedules a new search after 1500 ms unless the
            // activity is finishing. That search is skipped if a scan is already running.
            isScaleConnected = false;
            if (!isFinishing()) {
                scaleHandler.postDelayed(() -> startScaleConnection(false), 1500);
            }
        }

        @Override
        public void onConnected() {
            Log.i("ScaleScan", "onConnected port=" + lastAttemptPort);
            onScaleConnected(lastAttemptPort);
        }

        @Override
        public void onRcvData(AclasScaler.WeightInfoNew win) {
            // The display update is sent only when setData on the shared weight holder returns
            // true.
            if (setWeightInfo(win))
                handler.sendEmptyMessage(MSG_Weight);
        }

        @Override
        public void onUpdateProcess(int nStep, int nTotal) {

        }

    };

    /**
     * Overweight readings leave the display unchanged. Changed weight text is written at once,
     * while identical text is rewritten only after 120 ms. Example: the same "0.250" at 0 ms and
     * 50 ms is written once; at 130 ms it is written again.
     */
    private void showWeight(AclasScaler.WeightInfoNew info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!info.isOverWeight) {
                    // Throttle identical weight text updates to one per 120 ms
                    long now = System.currentTimeMillis();
                    String weightText = info.toString();
                    if (!weightText.equals(pendingWeightText) || now - lastWeightUiMs > 120) {
                        pendingWeightText = weightText;
                        lastWeightUiMs = now;
                        weight_id.setText(weightText);
                    }
                    String tareText = info.tareWeight + " kg";
                    if (!tareText.equals(pendingTareText)) {
                        pendingTareText = tareText;
                        tv_tareWeight.setText(tareText);
                    }
                    // Outside pre-pack, a stable positive reading with the recognizer ready
                    // schedules one recognition 500 ms later, unless one is already pending. Any
                    // other reading cancels the pending one, and an empty pan also clears the
                    // result line and the manual-interaction block.
                    if (!UserUtils.getInstance().isPrePackMode()) {
                        if (isAiOk && info.isStable && info.netWeight > 0) {
                            if (!handler.hasMessages(MSG_RECOGNIZE_DELAY)) {
                                handler.sendEmptyMessageDelayed(MSG_RECOGNIZE_DELAY, 500);
                            }
                        } else {
                            handler.removeMessages(MSG_RECOGNIZE_DELAY);
                            if (info.netWeight <= 0) {
                                lastManualInteractionTime = 0;
                                updateResultTips("", false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so it runs on the main looper. Each delayed
     * recognition starts its own thread; recognize is synchronized, so those threads run one at a
     * time.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_Weight:
                    showWeight(getWeightInfo());
                    break;
                case MSG_RECOGNIZE_DELAY:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            recognize();
                        }
                    }).start();


                    break;
            }
        }
    };

    /**
     * The printer handle starts as Pointer.NULL. It is opened over USB on the first product tap
     * and shared with the print thread and the SN print popup.
     */
    private Pointer printerHandle = Pointer.NULL;
    private boolean is_tongbu = false;
    private int grouponGoods_page = 1;
    private String goods_sn = "";
    private final Object weightLock = new Object();

    /**
     * Locked on weightLock because the scaler listener writes m_weight while the main thread and
     * the print thread read it; the activity's own lock is held by a running recognition.
     */
    private boolean setWeightInfo(AclasScaler.WeightInfoNew win) {
        // Returns setData's result, which decides whether onRcvData posts a display update.
        synchronized (weightLock) {
            return m_weight.setData(win);
        }
    }

    /**
     * Returns the shared m_weight object itself. A caller that needs a fixed reading copies it, as
     * the product-tap print path does.
     */
    private AclasScaler.WeightInfoNew getWeightInfo() {
        synchronized (weightLock) {
            return m_weight;
        }
    }


    /**
     * Number of candidates requested from the recognizer on each run.
     */
    private final int ShowResultCount = 5;


    private UpdateModelReceiver reloadFeatureListener;
    private SFCameraPointCropView sfCameraPointCropView;
    private SFCameraServicePreviewView sfCameraView;


    private SFCameraViewListener sfCameraViewListener = new SFCameraViewListener() {

        // On open, the crop view is locked and a default crop frame is applied. The frame is set
        // only once the recognizer exists.
        @Override
        public void onOpenSuccess() {
            if (sfCameraPointCropView != null) {
                sfCameraPointCropView.setEnable(false);
            }
            applyDefaultCropPointsIfNeeded();
            updateTips("相机打开成功");
        }

        @Override
        public void onCloseSuccess() {
            sfCameraPointCropView.setEnable(false);
            updateTips("相机关闭成功");
        }

        @Override
        public void onOpenFailed(String errorMsg) {
            updateTips("相机打开失败:" + errorMsg);
        }

        @Override
        public void onCameraError(String errorMsg) {
            updateTips("相机出错:" + errorMsg);
        }

        @Override
        public void onCropRectError(String errorMsg) {
            updateTips("检测框出错:" + errorMsg);
        }

        @Override
        public void onCropRectUpdate(Rect rect) {
            Log.i("sf_test", "检测框更新:" + SFCameraMethods.convertToAlgoRect(rect));
        }

        @Override
        public void onCropRectUpdate(SFCameraCropPoint point) {
            Log.i("sf_test", "检测框更新-Point:" + point);
            CropPoints cropPoints = new CropPoints();
            cropPoints.leftTopPoint = new SFPointF(point.leftTopPoint.x, point.leftTopPoint.y);
            cropPoints.leftBottomPoint = new SFPointF(point.leftBottomPoint.x, point.leftBottomPoint.y);
            cropPoints.rightTopPoint = new SFPointF(point.rightTopPoint.x, point.rightTopPoint.y);
            cropPoints.rightBottomPoint = new SFPointF(point.rightBottomPoint.x, point.rightBottomPoint.y);
            SFErrorCode sfErrorCode = freshManager.setCropPoints(cropPoints);
            if (sfErrorCode.isOk()) {
                updateTips("设置秤盘标定框成功:" + cropPoints);
            } else {
                updateTips("设置秤盘标定框失败:" + sfErrorCode.getMessage());
            }
        }
    };

    // Sets a crop frame inset by 8% of the shorter side of the camera view
    private void applyDefaultCropPointsIfNeeded() {
        if (freshManager == null) {
            return;
        }
        CropPoints cropPoints = new CropPoints();
        // Example with no laid-out size: the fallback 635 x 480 gives an inset of 480 * 0.08 =
        // 38.4, so the frame runs from (38.4, 38.4) to (596.6, 441.6).
        float width = sfCameraView != null ? sfCameraView.getWidth() : 0;
        float height = sfCameraView != null ? sfCameraView.getHeight() : 0;
        if (width <= 0) {
            width = 635;
        }
        if (height <= 0) {
            height = 480;
        }
        float inset = Math.min(width, height) * 0.08f;
        cropPoints.leftTopPoint = new SFPointF(inset, inset);
        cropPoints.rightTopPoint = new SFPointF(width - inset, inset);
        cropPoints.leftBottomPoint = new SFPointF(inset, height - inset);
        cropPoints.rightBottomPoint = new SFPointF(width - inset, height - inset);
        SFErrorCode result = freshManager.setCropPoints(cropPoints);
        Log.i("ScaleScan", "default crop " + result.getMessage());
    }

    /**
     * A two-state controller, unauthorized then authorized. work() runs the current state on a new
     * thread. An exception hides the progress and shows its message, and the finally block clears
     * aiInitializing so activation can be retried.
     */
    private class LoginStatusController implements LoginStatus {
        private final LoginStatusUnAuth loginStatusUnAuth = new LoginStatusUnAuth();
        private final LoginStatusAuthSuccess loginStatusAuthSuccess = new LoginStatusAuthSuccess();

        private LoginStatus mCurrentStatus = loginStatusUnAuth;

        public LoginStatusController setStatus(LoginStatus status) {
            mCurrentStatus = status;
            return this;
        }

        public LoginStatusController unAuth() {
            setStatus(loginStatusUnAuth);
            return this;
        }

        public LoginStatusController authSuccess() {
            setStatus(loginStatusAuthSuccess);
            return this;
        }

        @Override
        public void work() {
            new Thread() {

                @Override
                public void run() {
                    try {
                        mCurrentStatus.work();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.hideProgress();
                        updateTips("Exception:" + ex.getMessage());
                    } finally {
                        aiInitializing = false;
                    }
                }
            }.start();
        }
    }

    private interface LoginStatus {
        void work();
    }

    private class LoginStatusUnAuth implements LoginStatus {
        @Override
        public void work() {
            // A valid license goes straight to the authorized state. Otherwise, with a license
            // available, the device is activated with an empty store number; on failure the
            // activation panel and a popup are shown.
            SFErrorCode checkresult = freshManager.checkLicense();
            updateTips("work checkresult:" + SFErrorCode.getI18NMessage(MainActivity.this, checkresult));
            if (!checkresult.isOk()) {
                Utils.hideProgress();
                String licenseNo = resolveLicenseNo();
                if (TextUtils.isEmpty(licenseNo)) {
                    updateTips(getString(R.string.login_activate_input_license) + "(" + SFErrorCode.getI18NMessage(MainActivity.this, checkresult) + ")");
                    return;
                }
                try {
                    updateTips(getString(R.string.login_activate_start));
                    SFActiveInfo activeInfo = new SFActiveInfo();
                    activeInfo.storeNo = "";
                    activeInfo.licenseNo = licenseNo;
                    SFErrorCode activeResult = freshManager.activeDevice(activeInfo);
                    if (!activeResult.isOk()) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activation_ai_view.setVisibility(View.VISIBLE);
                                String msg = activeResult.getMessage();
                                new DeleteShopPopupWindow(MainActivity.this, msg, true).show();
                            }
                        });

                        updateTips(getString(R.string.login_activate_failed_msg) + SFErrorCode.getI18NMessage(MainActivity.this, activeResult));
                        return;
                    }

                    // Switches to the authorized state and runs it on this same thread, so
                    // initialization follows activation without another thread.
                    loginStatusController.authSuccess().mCurrentStatus.work();
                } catch (Exception e) {
                    updateTips(getString(R.string.login_activate_failed_dev_msg) + e.getMessage());
                    e.printStackTrace();
                }
                return;
            }

            loginStatusController.authSuccess().mCurrentStatus.work();
        }
    }

    private class LoginStatusAuthSuccess implements LoginStatus {
        @Override
        public void work() {
            updateTips(getString(R.string.login_algo_init));
            Utils.showProgress(MainActivity.this, getString(R.string.login_algo_init));
            initAlgoManager();
        }

        /**
         * Initializes the recognizer with both thresholds at 0.05. On success the UI thread marks
         * AI ready, saves the typed license if none is saved, wires the camera views, and then
         * registers the model receiver and loads base info. hideProgress runs right after posting,
         * whatever the outcome.
         */
        private void initAlgoManager() {
            SFAiFreshParam sfAiFreshParam = new SFAiFreshParam();
            sfAiFreshParam.compareThreshold = 0.05f;
            sfAiFreshParam.baseThreshold = 0.05f;
            SFErrorCode initResult = freshManager.init(sfAiFreshParam);
            if (initResult.isOk()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTips(getString(R.string.login_algo_init_success));
                        isAiOk = true;
                        applyWorkModeUi();
                        if (TextUtils.isEmpty(UserUtils.getInstance().getLicenseNo())) {
                            Log.i("ttt", ">>>>>>>license_no_et>>>>>>");
                            // The license is saved only after a successful initialization, and
                            // only when none was saved before.
                            UserUtils.getInstance().setLicenseNo(MainActivity.this, license_no_et.getText().toString());
                        }
                        sfCameraPointCropView = findViewById(R.id.am_civ_view);
                        sfCameraView = findViewById(R.id.am_sv_camera);
                        sfCameraPointCropView.attachSharedPreferenceKey("camera_service_view");
                        sfCameraPointCropView.setEnable(false);
                        sfCameraView.setAppAuth(appAuth);
                        sfCameraView.attachCameraCropView(sfCameraPointCropView);
                        sfCameraView.setCameraStatusListener(sfCameraViewListener);
                        sfCameraView.setRestartOnError(true, -1);

                        initRecognizerData();
                    }
                });
            } else {
                updateTips(getString(R.string.login_algo_init_failed) + "，Code：" + SFErrorCode.getI18NMessage(MainActivity.this, initResult));
            }
            Utils.hideProgress();
        }
    }


    /**
     * Runs on a recognition thread. It needs pre-pack off, the recognizer ready and a camera view,
     * then takes one algorithm image and asks for the top ShowResultCount matches.
     */
    private synchronized void recognize() {
        if (UserUtils.getInstance().isPrePackMode()) {
            return;
        }
        if (!isAiOk || sfCameraView == null || freshManager == null) {
            return;
        }
        // When Utils.isFastClick(1000) reports true, this run is skipped and the user is asked to
        // place the item again.
        if (Utils.isFastClick(1000)) {
            updateResultTips("请重新放入秤盘", false);
            return;
        }

        updateResultTips("", false);
        Bitmap bitmap = sfCameraView.generateAlgoImage();
        if (bitmap == null) {
            updateResultTips(getString(R.string.main_recog_image_null), false);
            return;
        }

        try {
            SFRecognizedResult recognition = new SFRecognizedResult();
            long startTs = System.currentTimeMillis();
            SFErrorCode rst = freshManager.recognize(bitmap, ShowResultCount, recognition);
            long mRunTime = System.currentTimeMillis() - startTs;
            Log.i("mitator_test", "MainActivity run time:" + mRunTime + ", thread:" + Thread.currentThread().getName());

            if (rst.isOk()) {
                processRecognizedResult(recognition, mRunTime);
            } else {
                updateResultTips(getString(R.string.main_recognize_error) + SFErrorCode.getI18NMessage(MainActivity.this, rst), true);
            }

        } catch (Throwable e) {
            updateResultTips(getString(R.string.main_recognize_exception) + e.getMessage(), true);
            e.printStackTrace();
        }
    }

    private void processRecognizedResult(SFRecognizedResult result, long mRunTime) {
        if (result == null) return;

        // Results are dropped while the user has touched the grid within the last 5000 ms.
        // Example: a tap at t and a result at t plus 3 s is discarded, so the tapped choice stays
        // on screen.
        if (System.currentTimeMillis() - lastManualInteractionTime < 5000) {
            Log.i("ttt", "检测到用户正在手动操作，本次 AI 识别结果已屏蔽，防止打断人工纠错");
            return;
        }

        // Stored so a later product tap can send it back as feedback.
        recognizedResult = result;
        List<MatchResult> matchResults = recognizedResult.getMatchResults();

        ArrayList<GrouponGoodsBean.GrouponGoodsModel> matchedGoods = new ArrayList<>();

        // With no match, or no catalog to match against, the grid is emptied and a "not
        // recognized" hint is shown.
        if (matchResults.isEmpty() || productCatalog == null) {
            shop_rv.post(new Runnable() {
                @Override
                public void run() {
                    updateResultTips(getString(R.string.wsbdsp), false);
                    grouponGoodsAdapter.setNewData(new ArrayList<>());
                    view_shop.setVisibility(View.VISIBLE);
                }
            });
            return;
        }

        // Codes keep the recognizer's order. The grid is replaced with paging off and the AI tab
        // is highlighted.
        ArrayList<String> codes = new ArrayList<>();
        for (MatchResult mr : matchResults) {
            codes.add(mr.code);
        }
        matchedGoods.addAll(productCatalog.matchAiCodes(codes));
        shop_rv.post(new Runnable() {
            @Override
            public void run() {
                grouponGoodsAdapter.hasMore = false;
                grouponGoodsAdapter.setNewData(matchedGoods);
                shopTypeAdapter.setIndex(0);
                view_shop.setVisibility(View.VISIBLE);
                updateResultTips("", false);
            }
        });
    }


    /**
     * Creates a controller that starts in the unauthorized state. tryStartAiFromSavedLicense calls
     * this before every login attempt.
     */
    protected void initData() {
        loginStatusController = new LoginStatusController();
    }

    /**
     * Credential passed to the recognizer in login and to the camera view in initAlgoManager.
     */
    String appAuth = "ZjFDOVFlZmdER0ZXekRrRG5EZ01MNzB6cDVmNTlYcGQ6Y2xhUEQ5cWplZkRGWTZTMndaaU1LZG42MktuYkxsSHg=";

    /**
     * isAiOk is set on the main thread after a successful initialization. aiInitializing is
     * volatile because the login thread clears it in its finally block.
     */
    private boolean isAiOk = false;
    private volatile boolean aiInitializing = false;

    /**
     * Listens for four recognizer feature-model actions through UpdateModelReceiver, which
     * onDestroy unregisters, and then loads product base info.
     */
    private void initRecognizerData() {
        reloadFeatureListener = new UpdateModelReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mitator.action.FinishFeature");
        intentFilter.addAction("com.mitator.action.StartExtract");
        intentFilter.addAction("com.mitator.action.ProcessFeature");
        intentFilter.addAction("com.mitator.action.ExceptionExtract");
        registerReceiver(reloadFeatureListener, intentFilter);


        setMatchBaseInfo();
    }

    /**
     * Prefers the server's product list for the recognizer. A non-1 code, parse error, empty or
     * null list, or network failure falls back to the local weighed list. An empty response does
     * neither. The token and shop chains must be present, since they are read here without checks.
     */
    private void setMatchBaseInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken());
        params.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "weigh/ai-products", params,this, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i("ttt","基础数据"+response);
                if (!response.isEmpty()) {
                    Gson gson = new Gson();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            List<SFProductInfo> products = gson.fromJson(
                                    jsonObject.getString("data"),
                                    new TypeToken<List<SFProductInfo>>(){}.getType()
                            );
                            if (products == null || products.isEmpty() || freshManager == null) {
                                runOnUiThread(() -> setMatchBaseInfoFromLocal());
                                return;
                            }
                            freshManager.matchProductNameWithBasicModel(products);

                        } else {
                            runOnUiThread(() -> setMatchBaseInfoFromLocal());
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> setMatchBaseInfoFromLocal());
                    }
                }
            }
            @Override
            public void onFailure(IOException e) {
                runOnUiThread(() -> setMatchBaseInfoFromLocal());
            }
        });

    }


    /**
     * Returns while an initialization runs. Otherwise it sets the flag, shows progress, configures
     * the shared recognizer with the credential and the first shop's name, and starts the
     * unauthorized check.
     */
    private void login() {
        if (aiInitializing) {
            return;
        }
        aiInitializing = true;
        Utils.showProgress(MainActivity.this, getString(R.string.login_loading));

        freshManager = SFAiFreshManager.getInstance(this);
        freshManager.setAppAuth(appAuth);
        freshManager.setAppInfo(new SFAppInfo(UserUtils.getInstance().getShopDataBean().getData().get(0).getName(), "1.0"));
        loginStatusController.unAuth().work();
    }
    private void updateTips(String msg) {
        updateResultTips(msg, false);
    }

    /**
     * Every tip is posted to the UI thread, so it can be called from recognition, login or network
     * threads. needShowToast also shows a long toast.
     */
    private void updateResultTips(String msg, boolean needShowToast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_result.setText(msg);
                Log.i("识别物品",msg);
                if (needShowToast) {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied before any resources are loaded, which is what makes the
        // relaunch after a language change take effect.
        String language = UserUtils.getInstance().getLanguage();
        super.attachBaseContext(updateBaseContext(newBase, language));
    }

    static Context updateBaseContext(Context context, String language) {
        Configuration configuration = context.getResources().getConfiguration();

        Locale locale = new Locale(language);

        // Also sets the JVM default locale, so formatting that relies on Locale.getDefault follows
        // the chosen language.
        Locale.setDefault(locale);

        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

}
