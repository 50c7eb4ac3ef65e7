/*
 * Lays out and prints a weighed-goods label through the AutoReplyPrint interface. printWeightLabel
 * derives the discounted unit price, the net weight in grams and the total amount. It builds a
 * barcode from weight, discount and goods id, then draws text rows and the barcode between a
 * page-begin call and a page-print call before cutting the paper. formatLabelDateTime and
 * buildBarcode are public and can also be used on their own.
 */
package com.lanvavia.sas.utils;

import android.text.TextUtils;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.example.scaler.AclasScaler;
import com.sun.jna.Pointer;
import com.lanvavia.sas.bean.GrouponGoodsBean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 称重标签排版（CP_Label）。
 */
public final class LabelPrintHelper {

    /**
     * Month and day without zero padding, followed by 24-hour hours and minutes.
     */
    private static final String LABEL_DATE_PATTERN = "M-d HH:mm";
    /**
     * Shared x offset for most rows; only the unit-price text is drawn further right, beside the
     * weight.
     */
    private static final int LABEL_MARGIN_LEFT = 5;

    private LabelPrintHelper() {
    }

    public static String formatLabelDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat(LABEL_DATE_PATTERN, Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * 条码：重量g(5) + 折扣(3) + PLU
     */
    public static String buildBarcode(String plu, int netWeightG, int rebatePercent) {
        // Fields are zero-padded but never truncated: plu "123", 356 g and 90 give "00356090123".
        // A weight of 100000 g or more produces a longer string, which shifts the discount and PLU
        // digits.
        return String.format("%05d%03d%s", netWeightG, rebatePercent, plu);
    }

    /**
     * 绘制标签并打印（当前 label mode）。
     *
     * @param handler 外设句柄
     */
    public static void printWeightLabel(Pointer handler,
                                        GrouponGoodsBean.GrouponGoodsModel selectGoods,
                                        AclasScaler.WeightInfoNew weightInfo,
                                        String discountPercent,
                                        String shopName) throws Throwable {
        // Missing goods or weight prints nothing and raises no error.
        if (selectGoods == null || weightInfo == null) {
            return;
        }
        // Defaults to 100, meaning no discount, when discountPercent is null or not an integer.
        int disCount = 100;
        try {
            disCount = Integer.parseInt(discountPercent);
        } catch (NumberFormatException ignored) {
        }
        String datetime = formatLabelDateTime();
        String scaleUnit = TextUtils.isEmpty(selectGoods.getUnit()) ? "kg" : selectGoods.getUnit();
        BigDecimal discount = new BigDecimal(disCount);
        BigDecimal price = new BigDecimal(selectGoods.getPrice());
        // Discounted unit price at scale 4: a price of 12.50 at 90 gives 12.50 × 90 / 100 =
        // 11.2500.
        BigDecimal realMoney = price.multiply(discount).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
        // String.valueOf keeps the short decimal form of the double instead of its binary
        // expansion. The value is multiplied by 1000 and truncated to whole grams, so 0.3567
        // becomes 356.
        BigDecimal weight = new BigDecimal(String.valueOf(weightInfo.netWeight))
                .multiply(new BigDecimal(1000))
                .setScale(0, RoundingMode.DOWN);
        BigDecimal money = WeightPriceUtils.calcAmount(
                realMoney.toPlainString(),
                weight.toPlainString(),
                scaleUnit);
        // The goods id, not the sn, forms the PLU part of the barcode, and the same string is
        // printed as text and as a barcode.
        String barcode = buildBarcode(selectGoods.getId(), weight.intValue(), disCount);
        // The subtitle is preferred as the label title; the title is used only when the subtitle
        // is blank.
        String titleShown = selectGoods.getSubtitle();
        if (TextUtils.isEmpty(titleShown)) {
            titleShown = selectGoods.getTitle();
        }
        String memoShown = TextUtils.isEmpty(shopName) ? "" : shopName;

        // Multi-byte mode and encoding are set before any text is drawn, so they apply to the
        // title and the Chinese captions.
        AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteMode(handler);
        AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteEncoding(handler, 1);
        // Every draw call from here on must lie between PageBegin and PagePrint; the rows sit at
        // increasing y offsets inside the 400 × 230 page.
        AutoReplyPrint.INSTANCE.CP_Label_PageBegin(handler, 0, 0, 400, 230, 0);
        AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, LABEL_MARGIN_LEFT, 0, 28, 0, titleShown);
        String pluLine = "PLU:" + selectGoods.getSn() + "  " + datetime;
        AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, LABEL_MARGIN_LEFT, 32, 24, 0, pluLine);
        AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, LABEL_MARGIN_LEFT, 56, 24, 0, "重量:" + weight + "g");
        // The "x90%" style suffix is added only when a discount other than 100 applies.
        String priceLine = "单价:" + selectGoods.getPrice() + WeightPriceUtils.formatUnitSuffix(scaleUnit)
                + (disCount != 100 ? "x" + disCount + "%" : "");
        AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, 150, 56, 24, 0, priceLine);
        AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, LABEL_MARGIN_LEFT, 80, 30, 0, "总价:" + money + " 元");
        // The shop-name row is skipped when it is blank, and the barcode rows keep their fixed
        // positions.
        if (!TextUtils.isEmpty(memoShown)) {
            AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, LABEL_MARGIN_LEFT, 110, 24, 0, memoShown);
        }
        AutoReplyPrint.INSTANCE.CP_Label_DrawText(handler, LABEL_MARGIN_LEFT, 130, 28, 0, barcode);
        AutoReplyPrint.INSTANCE.CP_Label_DrawBarcode(handler, LABEL_MARGIN_LEFT, 158, 8, 0, 70, 2, 0, barcode);
        // One copy is printed, and the paper is cut afterwards.
        AutoReplyPrint.INSTANCE.CP_Label_PagePrint(handler, 1);
        AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(handler);
    }
}
