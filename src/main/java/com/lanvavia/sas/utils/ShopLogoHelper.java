/*
 * Resolves and loads the shop's logo, which UserUtils stores as a raw URL, falling back to the
 * bundled posvox_logo_color drawable. resolveUrl turns a relative path into an absolute URL on
 * POS_ROOT_URL. loadInto shows the logo in an ImageView through Glide, and loadBitmap fetches it
 * synchronously as a Bitmap. Both use the local drawable for an empty URL, a default-logo URL or
 * an SVG, and whenever loading fails.
 */
package com.lanvavia.sas.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lanvavia.sas.R;
import com.lanvavia.sas.http.POSApiSerview;

/**
 * 门店 Logo 加载工具。
 */
public final class ShopLogoHelper {

    private ShopLogoHelper() {
    }

    /**
     * Absolute http or https URLs are returned trimmed. A relative path is joined to the root URL
     * with exactly one slash, so a root ending in "/" plus "img/a.png" gives the root without its
     * trailing slash followed by "/img/a.png".
     */
    public static String resolveUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }
        String trimmed = rawUrl.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        String base = POSApiSerview.POS_ROOT_URL;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        return base + trimmed;
    }

    public static String getCachedUrl(Context context) {
        return resolveUrl(UserUtils.getInstance().getShopLogoUrl());
    }

    /**
     * A blank value is ignored, so the previous logo stays. The raw value is stored trimmed, and
     * resolution happens only when it is read back.
     */
    public static void cacheUrl(Context context, String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return;
        }
        UserUtils.getInstance().setShopLogoUrl(context, rawUrl.trim());
    }

    /**
     * 空地址、默认 logo 图或 svg 时用本地 logo；其它图片走网络。
     */
    public static boolean shouldUseLocalDefault(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        // The check ignores case and does not request the URL over the network.
        String lower = url.toLowerCase();
        return lower.contains("posvox-color")
                || lower.contains("posvox-white")
                || lower.endsWith(".svg");
    }

    public static void loadInto(Context context, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        String url = getCachedUrl(context);
        if (TextUtils.isEmpty(url) || shouldUseLocalDefault(url)) {
            imageView.setImageResource(R.drawable.posvox_logo_color);
            return;
        }
        // Placeholder and error images are the bundled logo, so the view always ends up showing
        // something.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.posvox_logo_color)
                .error(R.drawable.posvox_logo_color)
                .into(imageView);
    }

    /** 同步加载 Bitmap，需在后台线程调用 */
    public static Bitmap loadBitmap(Context context) {
        if (context == null) {
            return null;
        }
        String url = getCachedUrl(context);
        if (TextUtils.isEmpty(url) || shouldUseLocalDefault(url)) {
            return drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.posvox_logo_color));
        }
        try {
            // submit().get() blocks until Glide finishes, which is why this must stay off the main
            // thread.
            Bitmap bitmap = Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get();
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception ignored) {
        }
        // Any exception or null result falls back to the bundled logo. The method returns null
        // only when the context or the drawable is missing.
        return drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.posvox_logo_color));
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Drawables without an intrinsic size report -1, so each side is clamped to at least 1
        // pixel and createBitmap gets a valid size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
