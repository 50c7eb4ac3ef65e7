/*
 * Shows a full-screen popup with an on-screen keypad for typing a product number, an optional
 * quantity and an optional discount percentage, then prints a price label for the matching item.
 * Three text fields share one keypad, and the field a key edits is chosen by input_type, which
 * tapping a field sets. On submit the typed number is looked up in the goods list passed to the
 * constructor. A matching item that is not sold by weight is drawn as a label with a barcode and
 * printed through the native printer handle on a background thread. The context must be an
 * Activity, because positioning, showing and error messages all cast it.
 */
package com.lanvavia.sas.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;
import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.GrouponGoodsBean;
import com.lanvavia.sas.utils.LabelPrintHelper;
import com.lanvavia.sas.utils.UserUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.stream.Collectors;

public class PrintSnPopupWindow  {
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Native printer port handle. The submit path replaces it with a newly opened USB port when
     * the current one is not open, so it can change after construction.
     */
    private Pointer h;

    /**
     * Selects which field the keypad edits: 1 for the product number, 2 for quantity, 3 for
     * discount. It starts at 1, so keys fill the product number until another field is tapped.
     */
    private int input_type=1;

    private TextView zhekou_tv;
    private TextView shuliang_tv;
    private TextView sn_tv;
    private Context context;

    private GrouponGoodsBean grouponGoodsBean;

    /**
     * Builds the whole view and wires every listener at once; nothing is on screen until show() is
     * called.
     */
    public PrintSnPopupWindow(Context context, Pointer h, GrouponGoodsBean grouponGoodsBean)  {
        this.context=context;
        this.h=h;
        this.grouponGoodsBean=grouponGoodsBean;
        initPopup();
    }

    /**
     * The true passed as the third PopupWindow argument makes the window focusable, so it takes
     * focus while it is shown.
     */
    private void initPopup(){

        // 初始化弹窗视图
        popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_print_sn, null);
        // 创建PopupWindow
        popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);

        // 设置弹窗背景
        popupView.setBackgroundColor(context.getColor(R.color.black60));

        // 设置弹窗外部可触摸
        popupWindow.setOutsideTouchable(true);

        // Posted so it runs after the view has been laid out, since getWidth and getHeight are 0
        // before that. It centers by halving the spare space: a 1080-pixel-wide screen and a
        // 600-pixel-wide view give x = 240.
        popupView.post(() -> {
            // 获取屏幕的宽和高
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // 计算居中显示的x和y坐标
            int xPos = (displayMetrics.widthPixels - popupView.getWidth()) / 2;
            int yPos = (displayMetrics.heightPixels - popupView.getHeight()) / 2;

            // 更新弹窗的位置
            popupWindow.update(xPos, yPos, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        });


        zhekou_tv=popupView.findViewById(R.id.zhekou_tv);
        shuliang_tv=popupView.findViewById(R.id.shuliang_tv);
        sn_tv=popupView.findViewById(R.id.sn_tv);

        popupView.findViewById(R.id.guanbi_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Keypad listeners are wired after the three field references above are set, because the
        // listeners write into those fields.
        initKey();

        popupView.findViewById(R.id.all_view).setOnClickListener(v -> popupWindow.dismiss());

        // Tapping a field only changes which one the keypad targets; its existing text is kept.
        zhekou_tv.setOnClickListener(v -> input_type=3);

        shuliang_tv.setOnClickListener(v -> input_type=2);

        sn_tv.setOnClickListener(v -> input_type=1);


    }

    /**
     * Shows the popup at the top-left of the activity's decor view with no gravity; the posted
     * update in initPopup then moves it.
     */
    public void show(){
        View rootView = ((Activity) context).getWindow().getDecorView();
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Expects llkeyArea to hold two LinearLayout children: index 0 is a column of rows of
     * character keys, and index 1 is a row of action keys. Each key's tag, not its label, decides
     * what it does. A layout that breaks these casts throws into the outer catch, and keys not yet
     * wired by then get no listener.
     */
    private void initKey() {
        try {
            LinearLayout parent = popupView.findViewById(R.id.llkeyArea);
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (i == 0) {
                    LinearLayout rows = (LinearLayout) parent.getChildAt(0);
                    for (int j = 0; j < rows.getChildCount(); j++) {
                        LinearLayout row = (LinearLayout) rows.getChildAt(j);
                        for (int k = 0; k < row.getChildCount(); k++) {
                            View key = row.getChildAt(k);
                            key.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("ttt", v.getTag().toString());
                                    // Keys tagged "-" or "." do nothing. Every other character key
                                    // appends its tag text to the selected field.
                                    if(v.getTag().equals("-")||v.getTag().equals("."))return;

                                   if(input_type==3){
                                        zhekou_tv.setText(zhekou_tv.getText().toString()+v.getTag().toString());
                                    }else  if(input_type==2){
                                       shuliang_tv.setText(shuliang_tv.getText().toString()+v.getTag().toString());
                                    }else if(input_type==1){
                                       sn_tv.setText(sn_tv.getText().toString()+v.getTag().toString());
                                    }
                                }
                            });
                        }
                    }
                }

                if (i == 1) {
                    LinearLayout actions = (LinearLayout) parent.getChildAt(1);
                    for (int j = 0; j < actions.getChildCount(); j++) {
                        View key = actions.getChildAt(j);
                        key.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Action tags: "c" clears the selected field, "d" removes its last
                                // character, and "submit" looks up the item and prints it.
                                if (v.getTag().toString().equals("c")) {
                                   if(input_type==3){
                                        zhekou_tv.setText("");
                                    }else  if(input_type==2){
                                       shuliang_tv.setText("");
                                    }else if(input_type==1){
                                       sn_tv.setText("");
                                    }
                                } else if (v.getTag().toString().equals("d")) {
                                    // The emptiness check keeps substring from getting an end
                                    // index of -1 on an empty field.
                                    if(input_type==1){
                                        if(!sn_tv.getText().toString().isEmpty()){
                                            sn_tv.setText(sn_tv.getText().toString().substring(0,sn_tv.getText().toString().length()-1));
                                        }

                                    }else  if(input_type==2){
                                        if(!shuliang_tv.getText().toString().isEmpty()){
                                            shuliang_tv.setText(shuliang_tv.getText().toString().substring(0,shuliang_tv.getText().toString().length()-1));
                                        }
                                    }else if(input_type==3){
                                        if(!zhekou_tv.getText().toString().isEmpty()){
                                            zhekou_tv.setText(zhekou_tv.getText().toString().substring(0,zhekou_tv.getText().toString().length()-1));
                                        }
                                    }

                                } else if (v.getTag().toString().equals("submit")) {
                                    // Nothing happens until a product number has been typed.
                                    if(TextUtils.isEmpty(sn_tv.getText().toString()))return;
                                    // Collects every goods entry whose sn is non-empty and equals
                                    // the typed text exactly, so entries with a null or empty sn
                                    // never match.
                                    ArrayList<GrouponGoodsBean.GrouponGoodsModel> matches = grouponGoodsBean.getData().stream().filter(model -> !TextUtils.isEmpty(model.getSn()) && model.getSn().equals(sn_tv.getText().toString())).collect(Collectors.toCollection(ArrayList::new));
                                    if(matches.isEmpty()){
                                        new DeleteShopPopupWindow(context,context.getString(R.string.product_not_found_in_inventory),true).show();
                                    }else {

                                        // If several entries share the sn, only the first in list
                                        // order is printed.
                                        GrouponGoodsBean.GrouponGoodsModel grouponGoodsModel=matches.get(0);
                                        // Entries whose online_type is "weight" get a message
                                        // popup instead of a label.
                                        if(grouponGoodsModel.getOnline_type().equals("weight")){
                                            new DeleteShopPopupWindow(context,context.getString(R.string.czsp),true).show();
                                        }else {
                                            // The port check and any reopen run on the UI thread
                                            // before the print thread starts, so the thread reads
                                            // the updated handle.
                                            if(!AutoReplyPrint.INSTANCE.CP_Port_IsOpened(h)){
                                                h=AutoReplyPrint.INSTANCE.CP_Port_OpenUsb("VID:0x4B43,PID:0x3830",1);
                                            }
                                            // Drawing and printing run off the UI thread; only the
                                            // failure toast is posted back to it.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        String curDateTime = LabelPrintHelper.formatLabelDateTime();
                                                        int fontSize = 24;

                                                        // Set before the page begins, so every text draw
                                                        // below uses multi-byte mode with encoding 1.
                                                        AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteMode(h);
                                                        AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteEncoding(h, 1);

                                                        // Opens a 400 by 235 label page at origin 0,0, and
                                                        // every draw below is placed inside it.
                                                        AutoReplyPrint.INSTANCE.CP_Label_PageBegin(h, 0, 0, 400, 235, 0);

                                                        // 创建一个 BigDecimal 对象表示单价
                                                        BigDecimal price = new BigDecimal(grouponGoodsModel.getPrice());
                                                        // 获取折扣值
                                                        String discountText = zhekou_tv.getText().toString();
                                                        // An empty discount counts as 100, which leaves the
                                                        // price unchanged.
                                                        if(TextUtils.isEmpty(discountText))discountText="100";
                                                        // 创建折扣的 BigDecimal 对象
                                                        BigDecimal discount = new BigDecimal(discountText);
                                                        // 获取数量值
                                                        String quantityText = shuliang_tv.getText().toString();
                                                        // An empty quantity counts as 1. The total is price
                                                        // times discount divided by 100, times quantity,
                                                        // truncated to two decimals. For price 9.99,
                                                        // discount 85 and quantity 1 the steps give 849.15,
                                                        // then 8.4915, then 8.49. Dividing by 100 always
                                                        // gives a terminating decimal, so the exact divide
                                                        // cannot throw.
                                                        if(TextUtils.isEmpty(quantityText))quantityText="1";
                                                        // 创建数量的 BigDecimal 对象
                                                        BigDecimal quantity = new BigDecimal(quantityText);

                                                        // 计算总价格
                                                        BigDecimal total = price.multiply(discount)
                                                                .divide(new BigDecimal("100"))
                                                                .multiply(quantity)
                                                                .setScale(2, RoundingMode.DOWN);
                                                        // Text lines start at y = 5 and each step down
                                                        // fontSize + 6 = 30: name at 5, PLU at 35, date at
                                                        // 65, quantity at 95, unit price at 125, total at
                                                        // 155.
                                                        int x = 0;
                                                        int y = 5;
                                                        // 打印名称
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize, 0, context.getString(R.string.name) + (TextUtils.isEmpty(grouponGoodsModel.getSubtitle()) ? grouponGoodsModel.getTitle() : grouponGoodsModel.getSubtitle()));
                                                        y += fontSize + 6;
                                                        // 打印PLU编号
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize, 0, context.getString(R.string.plu1) + grouponGoodsModel.getSn());
                                                        y += fontSize + 6;
                                                        // 打印日期时间
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize, 0, curDateTime);
                                                        y += fontSize + 6;
                                                        // 打印数量
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize, 0, "数量:" + (TextUtils.isEmpty(shuliang_tv.getText().toString()) ? "1":shuliang_tv.getText().toString()));
                                                        // The unit price line shows the raw price, and
                                                        // appends "x" + discount + "%" only when a discount
                                                        // was typed, e.g. 单价:9.99x85%.
                                                        y += fontSize + 6;
                                                        // 打印单价
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize, 0, "单价:" + grouponGoodsModel.getPrice() + (TextUtils.isEmpty(zhekou_tv.getText().toString()) ? "":"x"+ zhekou_tv.getText().toString()+"%" ));
                                                        y += fontSize + 6;
                                                        // 打印总价
                                                      AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize + 6, 0, context.getString(R.string.prices) + total);
                                                        // The total is drawn 6 units larger, so the gap
                                                        // after it is 45 instead of 30, which puts the shop
                                                        // name at y = 200. The shop name comes from the
                                                        // first entry of the current user's shop data.
                                                        y += 45;
                                                        // 打印店名
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawText(h, x, y, fontSize, 0, UserUtils.getInstance().getShopDataBean().getData().get(0).getName());
                                                        // 生成条形码内容
                                                        String barcodeContent = String.format("%05d%03d%s", new BigDecimal(TextUtils.isEmpty(shuliang_tv.getText().toString()) ? "1":shuliang_tv.getText().toString()).intValue(), Integer.parseInt(TextUtils.isEmpty(zhekou_tv.getText().toString()) ?"100":zhekou_tv.getText().toString()), grouponGoodsModel.getId());

                                                        // The barcode text built above is the quantity as a
                                                        // whole number padded to five digits, the discount
                                                        // padded to at least three, then the item id.
                                                        // Quantity 3, discount 80 and id 1234 give
                                                        // 000030801234, and with both fields empty the text
                                                        // starts 00001100. The barcode is placed at x = 360,
                                                        // y = 2.
                                                        AutoReplyPrint.INSTANCE.CP_Label_DrawBarcode(h, 360, 2, 8, 2, 80, 2, 1, barcodeContent);


                                                        // Print the page
                                                        AutoReplyPrint.INSTANCE.CP_Label_PagePrint(h, 1);

                                                        // The cut is the last command sent, after the page
                                                        // print call.
                                                        AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(h);
                                                    } catch (Throwable e) {
                                                        // Any failure ends the job here with a message and
                                                        // no cut. This includes an unparseable price, a
                                                        // discount outside int range, or a printer error.
                                                        e.printStackTrace();
                                                        ((Activity) context).runOnUiThread(() -> Toast.makeText(context, context.getString(R.string.print_failed) + e.getMessage(), Toast.LENGTH_SHORT).show());
                                                    }
                                                }
                                            }).start();

                                        }
                                    }

                                }
                            }
                        });
                    }

                }


            }
        } catch (Exception e) {
            // Only logs; no key after the failing one gets a listener.
            Log.i("错误返回", "" + e.getMessage());
        }

    }
}
