/*
 * Static helpers for an Android client: a shared toast for messages, dp/px and screen-size
 * lookups, keyboard hiding, and collection of device identifiers for activation. All toast methods
 * share currentToast. They create it on first use, then update its text and duration in place, and
 * controlShow(false) silences every one of them. Calls that attach a custom view or image clear
 * currentToast after showing it. getActiveDeviceJson drives the identifier path: it gathers the
 * Wi-Fi MAC, Bluetooth and IP addresses, gets a serial through getSerial's fallback chain, and
 * checks it with isSerialValid. It returns the data as a twice Base64-encoded JSON string inside
 * an AuthActiveDeviceResponse.
 */
package com.mitator.auth.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitator.auth.bean.AuthActiveDeviceResponse;
import com.mitator.check.imageproc.R;
import com.mitator.check.jni.ImageProc;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class MobileUtils
{
    private MobileUtils()
    {
        // Throws even when reached through reflection, so the class stays a holder of static
        // members only.
        throw new UnsupportedOperationException("不能被实例化");
    }

    /**
     * Gate checked by every toast method and by cancelToast. While it is false they do nothing,
     * and cancelToast then leaves a showing toast in place.
     */
    private static boolean toastEnabled = true;
    /**
     * Reused by the text-only show methods so a new message replaces the one on screen instead of
     * queuing behind it. Null means the next call builds a fresh toast with makeText.
     */
    private static Toast currentToast;
    public static final String UNKNOWN = "unknown";
    
    /**
     * Reads a property through the hidden SystemProperties.get(key, default) by reflection. It
     * returns "default" when the property is unset or reflection fails, and isSerialValid rejects
     * that value.
     */
    private static String getSystemProperty(String tag) {
        String ret = "default";
        
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class, String.class);
            // get is static, so the receiver passed to invoke is ignored.
            ret = (String)method.invoke(cls, tag, "default");
        } catch (Exception e) {
            Log.v("mitator", "mobile get property exception:" + e.getMessage());
        }
        
        return ret;
    }    

    public static void cancelToast()
    {
        if (toastEnabled)
        {
            if (currentToast !=null)
            {
                currentToast.cancel();
                // Clearing the field makes the next show call build a new toast rather than reuse
                // the cancelled one.
                currentToast = null;
            }
        }
    }

    public static void controlShow(boolean on)
    {
        toastEnabled = on;
    }

    /**
     * Applies only the settings flagged by a non-null view, withMargin and withGravity on top of
     * the shared toast. When no view is given, margin and gravity stay on the reused toast for
     * later plain show calls.
     */
    public static void customToastAll(Context context, CharSequence text, int duration, View view,
        boolean withGravity, int gravity, int xOffset, int yOffset, boolean withMargin, float horizontalMargin, float verticalMargin)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, duration);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(duration);
            }
            if (view != null)
            {
                currentToast.setView(view);
            }
            if(withMargin)
            {
                currentToast.setMargin(horizontalMargin, verticalMargin);
            }
            if(withGravity)
            {
                currentToast.setGravity(gravity, xOffset, yOffset);
            }
            currentToast.show();
            // a toast showing its own view takes no setText, so the next call makes a new one
            if (view != null)
                currentToast = null;
        }
    }    

    /**
     * Gravity set here stays on the shared toast, so later show, showShort or showLong calls that
     * reuse it appear at the same position.
     */
    public static void customToastGravity(Context context, CharSequence text,
            int duration, int gravity, int xOffset, int yOffset)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, duration);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(duration);
            }

            currentToast.setGravity(gravity, xOffset, yOffset);
            currentToast.show();
        }
    }

    public static void customToastView(Context context, CharSequence text,
            int duration, View view)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, duration);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(duration);
            }

            if (view != null)
            {
                currentToast.setView(view);
            }
            currentToast.show();
            // a toast showing its own view takes no setText, so the next call makes a new one
            if (view != null)
                currentToast = null;
        }
    }

    /**
     * Rounds by adding 0.5 before truncating. For example, 10dp at density 2.75 gives 27.5 + 0.5 =
     * 28.
     */
    public static int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Gives the same result as dip2px; applyDimension does the multiplication by display density.
     */
    public static int dp2px(Context context, float dp)
    {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Builds the activation payload. It fails with code -6202 and a message ending in the rejected
     * serial when getSerial finds nothing usable. Otherwise it returns code 0 with the encoded
     * JSON in data.
     */
    public static AuthActiveDeviceResponse getActiveDeviceJson(Context context, String account, String password)
    {
        AuthActiveDeviceResponse response = new AuthActiveDeviceResponse();

        // These lookups run before the serial check, so they happen even when the call ends in
        // failure.
        String macAddress = getLocalMac(context);
        String bluetoothAddress = getBtAddressByReflection();
        String netAddress = getIPAddress();

        String serialNumber = getSerial(context);

        String cpSerial = MobileUtils.getCPUSerial();
        // getCPUSerial reports failure as "unknown", and a fixed placeholder takes its place in
        // the JSON.
        if ("unknown".equals(cpSerial))
        {
            cpSerial = "SF-BUILD-ID";
        }

        // Catches the case where every source in getSerial failed and it returned "invalid".
        if (!isSerialValid(serialNumber))
        {
            response.code = -6202;
            response.message = context.getString(R.string.sf_sdk_msg_invalid_serial) + ":" + serialNumber;
            response.data = null;
            return response;
        }

        String model;
        // Model names containing Chinese characters are sent as a fixed placeholder instead.
        if (!SFUtils.containsChinese(Build.MODEL))
        {
            model = Build.MODEL;
        } else
        {
            model = "SF-MODEL-NAME";
        }

        // Key names do not all match their values: Build.ID is a constant and Secure.ANDROID_ID
        // carries the CPU serial or its placeholder. A null MAC or Bluetooth address appears as
        // the text null, and account and password are inserted as given.
        String jsonStr = "{\"Build.MODEL\":\""
            + model + "\","
            + "\"Build.CPU_ABI\":\"" + Build.SUPPORTED_ABIS[0] + "\","
            + "\"Build.ID\":\"SF-BUILD-ID\","
            + "\"Build.VERSION.RELEASE\":\"" + Build.VERSION.RELEASE + "\","
            + "\"Build.VERSION.SDK\":\"" + Build.VERSION.SDK + "\","
            + "\"Build.SERIAL\":\"" + serialNumber + "\","
            + "\"Secure.ANDROID_ID\":\"" + cpSerial + "\","
            + "\"macAddress\":\"" + macAddress + "\","
            + "\"bluetoothAddress\":\"" + bluetoothAddress + "\","
            + "\"netAddress\":\"" + netAddress + "\","
            + "\"account\":\"" + account + "\","
            + "\"password\":\"" + password + "\"}";

        // Base64.DEFAULT wraps output with a newline every 76 characters and at the end, so those
        // newlines are part of the text rotated below.
        String base64 = Base64.encodeToString(jsonStr.getBytes(), Base64.DEFAULT);
        StringBuilder sb = new StringBuilder(base64);
        // move the last 19 characters to the front
        String base64New = sb.substring(base64.length() - 19) + sb.substring(0, base64.length() - 19);

        // The rotated text is encoded a second time, again with line wrapping, and this becomes
        // the response data.
        String text = Base64.encodeToString(base64New.getBytes(), Base64.DEFAULT);

        response.code = 0;
        response.message = "";
        response.data = text;

        return response;
    }

    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the adapter's private mService field and calls getAddress on it by reflection. It
     * returns null when there is no default adapter (field.get then throws), when the service or
     * the address is null, or when any step throws.
     */
    public static String getBtAddressByReflection()
    {
        try
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Field field = BluetoothAdapter.class.getDeclaredField("mService");
            if (field != null)
            {
                field.setAccessible(true);
                Object bluetoothManagerService = field.get(bluetoothAdapter);
                if (bluetoothManagerService == null)
                {
                    return null;
                }
                Method method = bluetoothManagerService.getClass().getMethod("getAddress");
                if (method != null)
                {
                    Object obj = method.invoke(bluetoothManagerService);
                    if (obj != null)
                    {
                        return obj.toString();
                    }
                }
            }
        } catch (Exception e)
        {
           Log.v("mitator", "mobile get bt addr exception:" + e.getMessage());
        }

        return null;
    }

    /**
     * Runs cat on /proc/cpuinfo and scans at most 99 lines for the first line whose lowercased
     * text contains "serial". It returns the trimmed text after that line's first colon. It
     * returns "unknown" when no such line exists, the value is empty, or the command fails.
     */
    public static String getCPUSerial()
    {
        String regex = "";
        String retVal = "unknown";
        String cpuSN = "";
    
        try
        {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
    
            // 获取命令执行后的结果
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            int lineCount = 1;
            String line = "";
            do
            {
                line = input.readLine();
                if (null != line)
                {
                    if (line.toLowerCase().contains("serial"))
                    {
                        // Without a colon, indexOf gives -1, so the whole trimmed line is taken.
                        // For example, "Serial\t\t: 00ab" yields "00ab".
                        regex = line.substring(line.indexOf(":") + 1).trim();
                        break;
                    }
                } else
                    break;
    
                lineCount++;
            }
            while (lineCount < 100);
    
        } catch (Exception ex)
        {
           Log.v("mitator", "mobile get cp id exception:" + ex.getMessage());
        }
    
        if (!TextUtils.isEmpty(regex))
            cpuSN = regex;
        else
            cpuSN = retVal;
    
        return cpuSN;
    }

    /**
     * Follows the same order as the first part of getSerial: Build.SERIAL, Build.getSerial on API
     * 26 to 29, then three system properties. It stops there and returns "--" when none is valid
     * or an exception escapes.
     */
    public static String getDeviceSn(Context context)
    {
      String serial = "--";
      try
      {
        serial = Build.SERIAL;
        if(isSerialValid(serial))
        {
          Log.v("info", "getSerial 1 serial:" + serial);
          return serial;
        }

        //android 8.0 ~ 10
        if((Build.VERSION.SDK_INT >= 26) && (Build.VERSION.SDK_INT <= 29))
        {
          try
          {
            // Build.getSerial can throw SecurityException when the app lacks permission; the
            // Throwable catch turns that into a fall-through to the property lookups.
            serial = Build.getSerial();
            if(isSerialValid(serial))
            {
              Log.v("info", "getSerial 2 serial:" + serial);
              return serial;
            }
          }catch (Throwable th)
          {
            Log.v("info", "getSerial 2 serial exception:" + th.getMessage());
          }
        }

        // Property keys are tried in this order. An unset key comes back as "default", which
        // isSerialValid rejects, so the next key is tried.
        serial = getSystemProperty("ro.boot.serialno");
        if(isSerialValid(serial))
        {
          Log.v("info", "getSerial 3 serial:" + serial);
          return serial;
        }

        serial = getSystemProperty("ro.serialno");
        if(isSerialValid(serial))
        {
          Log.v("info", "getSerial 4 serial:" + serial);
          return serial;
        }

        serial = getSystemProperty("sys.serialno");
        if(isSerialValid(serial))
        {
          Log.v("info", "getSerial 4-2 serial:" + serial);
          return serial;
        }

        return "--";
      }catch(Exception e)
      {
        e.printStackTrace();
      }
      
      return "--";
    }    

    // ------------------------
    // getIPAddress
    // ------------------------
    public static String getIPAddress()
    {
        // Returns the first non-loopback address whose text contains a colon, so only IPv6
        // addresses qualify and IPv4 ones are skipped. It cuts any %scope suffix and uppercases
        // the result: fe80::1a2b%wlan0 becomes FE80::1A2B. It returns an empty string when nothing
        // qualifies or enumeration throws.
        String addStr = "";
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        String ipAddress = inetAddress.getHostAddress();
                        if (ipAddress.indexOf(':') < 0)
                        {
                            continue;
                        }
                        int pos = ipAddress.indexOf('%');
                        if (pos < 0)
                        {
                            return ipAddress.toUpperCase();
                        } else
                        {
                            return ipAddress.substring(0, pos).toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Log.v("mitator", "mobile get ip exception:" + e.getMessage());
        }
        return addStr;
    }

    // ------------------------
    // getLocalMac
    // ------------------------
    public static String getLocalMac(Context context)
    {
        // Any failure lands in the catch and returns a fixed placeholder address, including a null
        // WifiManager or null connection info. Otherwise the value is whatever getMacAddress
        // reports, which may be null.
        try
        {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String mac = info.getMacAddress();
            return mac;
        } catch (Throwable e)
        {
            Log.v("mitator", "mobile get mac exception:" + e.getMessage());
            return "02:00:00:00:00:00";
        }
    }

    public static int getScreenHeight(Context context)
    {
        // Uses the current display metrics, so height and width swap when the orientation changes.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns the first value that passes isSerialValid, trying Build.SERIAL, Build.getSerial on
     * API 26 to 29, three system properties, the CPU serial, then the native ImageProc lookup. The
     * native call has no catch here, so an exception it throws reaches the caller.
     */
    public static String getSerial(Context context)
    {
      String serial;
      serial = Build.SERIAL;
      if(isSerialValid(serial))
      {
        Log.v("info", "getSerial 1 serial:" + serial);
        return serial;
      }

      //android 8.0 ~ 10
      if((Build.VERSION.SDK_INT >= 26) && (Build.VERSION.SDK_INT <= 29))
      {
        try
        {
          serial = Build.getSerial();
          if(isSerialValid(serial))
          {
            Log.v("info", "getSerial 2 serial:" + serial);
            return serial;
          }
        }catch (Throwable th)
        {
          Log.v("info", "getSerial 2 serial exception:" + th.getMessage());
        }
      }      

      serial = getSystemProperty("ro.boot.serialno");
      if(isSerialValid(serial))
      {
        Log.v("info", "getSerial 3 serial:" + serial);
        return serial;
      }

      serial = getSystemProperty("ro.serialno");
      if(isSerialValid(serial))
      {
        Log.v("info", "getSerial 4 serial:" + serial);
        return serial;
      }

      serial = getSystemProperty("sys.serialno");
      if(isSerialValid(serial))
      {
        Log.v("info", "getSerial 4-2 serial:" + serial);
        return serial;
      }

      //尝试通过CPU号获取SN
      serial = getCPUSerial();
      // getCPUSerial's "unknown" failure value is rejected here, so the native lookup is tried
      // next.
      if(isSerialValid(serial))
      {
        Log.v("info", "getSerial 5 serial:" + serial);
        return serial;
      }

      //尝试从native层读取串号
      serial = ImageProc.getNativeSerial(context);
      if(isSerialValid(serial))
      {
        Log.v("info", "getSerial 6 serial:" + serial);
        return serial;
      }
      
      // "invalid" is one of the words isSerialValid rejects, so callers that check the result
      // treat this as no serial.
      return "invalid";        
    }

    public static String getUUID()
    {
        // Returns a new random UUID on every call, so the value does not stay the same for a
        // device.
        return UUID.randomUUID().toString();
    }

    public static void hideSystemKeyBoard(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token. It must be attached to a window, or the token
        // is null and nothing is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Rejects null, blank, the words unknown, null, invalid and default (any case, whole string
     * only) and anything containing 12345. So "unknown" and "ABC123456" fail, while " unknown "
     * passes because only the blank test trims.
     */
    public static boolean isSerialValid(String serialNumber){
        //如果sn号合法，需要符合所有条件
        if (null == serialNumber || TextUtils.isEmpty(serialNumber.trim())
            || "unknown".equalsIgnoreCase(serialNumber)
            || "null".equalsIgnoreCase(serialNumber)
            || "invalid".equalsIgnoreCase(serialNumber)
            || "default".equalsIgnoreCase(serialNumber)
            || serialNumber.contains("12345"))
            return false;

      return true;
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 300px at density 2.0 gives 150 + 0.5, which truncates to 150.
        return (int) (pxValue / scale + 0.5f);
    }

    public static void show(Context context, CharSequence text, int duration)
    {
        // A reused toast keeps any gravity or margin an earlier call set on it; only text and
        // duration change here.
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, duration);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(duration);
            }
            currentToast.show();
        }
    }

    public static void showLong(Context context, CharSequence text)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(Toast.LENGTH_LONG);
            }
            currentToast.show();
        }
    }

    public static void showShort(Context context, CharSequence text)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(Toast.LENGTH_SHORT);
            }
            currentToast.show();
        }
    }

    /**
     * Adds an image in front of the text of a toast shown at the given gravity. The cast assumes
     * the toast's view is a LinearLayout. When getView returns null, a LinearLayout holding a
     * TextView with the text is built instead.
     */
    public static void showToastWithImageAndText(Context context, CharSequence text,
                                        int imageResourceId, int duration,
                                        int gravity, int xOffset, int yOffset)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, text, duration);
            else
            {
                currentToast.setText(text);
                currentToast.setDuration(duration);
            }
            currentToast.setGravity(gravity, xOffset, yOffset);

            LinearLayout toastView = (LinearLayout) currentToast.getView();
            if (toastView == null)
            {
                // from Android 11 a text toast has no view, so the text gets one of its own
                toastView = new LinearLayout(context);
                TextView textView = new TextView(context);
                textView.setText(text);
                toastView.addView(textView);
                currentToast.setView(toastView);
            }
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imageResourceId);
            // Index 0 puts the image before the text in the layout.
            toastView.addView(imageView, 0);
            currentToast.show();
            // the image stays in this toast's view, so the next call makes a new toast
            currentToast = null;
        }
    }

    public static void show(Context context, int resId, int duration)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, resId, duration);
            else
            {
                // On a reused toast, the resource id is resolved with the context the toast was
                // created with, not the one passed to this call.
                currentToast.setText(resId);
                currentToast.setDuration(duration);
            }
            currentToast.show();
        }
    }

    public static void showLong(Context context, int resId)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
            else
            {
                currentToast.setText(resId);
                currentToast.setDuration(Toast.LENGTH_LONG);
            }
            currentToast.show();
        }
    }

    public static void showShort(Context context, int resId)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
            else
            {
                currentToast.setText(resId);
                currentToast.setDuration(Toast.LENGTH_SHORT);
            }
            currentToast.show();
        }
    }    

    /**
     * Same steps as the CharSequence overload, with the text given as a string resource id.
     */
    public static void customToastAll(Context context, int resId, int duration, View view,
        boolean withGravity, int gravity, int xOffset, int yOffset, boolean withMargin, float horizontalMargin, float verticalMargin)
    {
        if (toastEnabled)
        {
            if (currentToast == null)
                currentToast = Toast.makeText(context, resId, duration);
            else
            {
                currentToast.setText(resId);
                currentToast.setDuration(duration);
            }
            if (view != null)
            {
                currentToast.setView(view);
            }
            if(withMargin)
            {
                currentToast.setMargin(horizontalMargin, verticalMargin);
            }
            if(withGravity)
            {
                currentToast.setGravity(gravity, xOffset, yOffset);
            }
            currentToast.show();
            // a toast showing its own view takes no setText, so the next call makes a new one
            if (view != null)
                currentToast = null;
        }
    }    
}
