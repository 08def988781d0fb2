/*
 * Static bridge that the Lua game layer calls for device facts, clipboard, preferences, sharing,
 * social logins and in-app purchases. setActivity and setHandler must run first: nearly every
 * method reads mActivity, and the navigation methods only post Message codes (1, 5, 6, 8, 14) to
 * mHandler, which handles them. Asynchronous results from Facebook, Google sign-in and billing
 * return through the on...Result methods. Each packs its fields into one '/'-joined string in a
 * static field, then posts a runnable to the GL thread that passes the string to a named Lua
 * global function and clears the field. Billing needs setGoogolePay before getSkuList, which then
 * calls googlePay.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.JavaUtil.deviceInfo.IDeviceInfo;
import com.JavaUtil.util.ChannelUtil;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MobilePlate {
    /**
     * Created in setActivity from the activity's telephony service; getIMEI reads it, so it is
     * null until setActivity runs.
     */
    static public TelephonyManager mTelManager = null;
    static public AppActivity mActivity = null;
    static public Handler mHandler = null;
    static public int luaFuncCallback = 0; //lua回调函数id
    /**
     * Process-wide guard so copyStrToShearPlate calls Looper.prepare at most once; preparing a
     * thread that already has a Looper throws.
     */
    static public Boolean isLooper = false;
    public static GoogleSignInClient mGoogleSignInClient = null;
    public static String facebookLogonResult = "";
    public static String facebookInviteResult = "";
    public static String googleLogonResult = "";
    public static GameRequestDialog requestDialog = null;
    /**
     * Written only by the billing connection listener in setGoogolePay: true after a successful
     * setup, false on failure or disconnect; googlePay checks it before launching a flow.
     */
    public static Boolean isConnectGooglePay = false;

    public final static String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Must be called before any method that touches mActivity or mTelManager; both would otherwise
     * throw NullPointerException.
     */
    public static void setActivity(AppActivity activity) {
        mActivity = activity;
        mTelManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void setHandler(Handler handler) {
        mHandler = handler;
    }

    public static String mClipboardString = "";

    public static void setClipboardString(String str) {
        mClipboardString = str;
    }

    public static String getMachineID() {
        return IDeviceInfo.getUniqueDeviceID(mActivity);
    }

    /**
     * Hashes the platform-default-charset bytes of str with MD5 and returns 16 of the 32 hex
     * characters. It returns null if anything throws, including a null str.
     */
    public static String getMd5(String str) {
        String substr = null;
        try {
            //生成实现指定摘要算法的 MessageDigest 对象。
            MessageDigest md = MessageDigest.getInstance("MD5");

            //使用指定的字节数组更新摘要。
            md.update(str.getBytes());

            //通过执行诸如填充之类的最终操作完成哈希计算。
            byte[] b = md.digest();
            int i;

            //生成具体的md5密码到buf数组
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so adding 256 maps -1 to 255, which becomes "ff"; the
                // zero pad makes 10 "0a", so each byte yields exactly two characters.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

            //16位的加密
            substr = buf.toString().substring(8, 24);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return substr;
    }

    public static String getMobileType() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    // 获得IMEI
    public static String getIMEI() {    //IMEI（International Mobile Equipment Identity）是国际移动设备身份码的缩写
        return mTelManager.getDeviceId();
    }

    // 获得操作系统版本
    public static String getOS() {
        return "Android" + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Falls back to "02:00:00:00:00:00" when no wlan0 interface exists or enumeration throws, and
     * returns "" when wlan0 exists but reports no hardware address.
     */
    public static String getMacAddr() {
        String WifiAddress = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X on a byte prints its unsigned value in two uppercase digits, so -1
                        // gives "FF:"; the trailing colon is removed after the loop.
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    WifiAddress = res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        return WifiAddress;
    }

    /**
     * Looper.prepare is run once because the clipboard service may need a Looper on the calling
     * thread when Lua calls this off the main thread.
     */
    public static void copyStrToShearPlate(String mess) {
        System.out.println(mess);
        if (!isLooper) {
            Looper.prepare();
            isLooper = true;
        }
        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("text", mess));
    }

    // 得到剪切板的字符串
    public static String getStrFromShearPlate() {
        return mClipboardString;
    }

    @SuppressLint("DefaultLocale")
    public static String getScreenRes() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        // Float widths make the result look like "1080.0X1920.0", with the ".0" kept.
        float fWidth = displayMetrics.widthPixels;
        float fHeight = displayMetrics.heightPixels;
        return fWidth + "X" + fHeight;
    }

    public static String getOsVersion() {
        return IDeviceInfo.getUniqueDeviceID(mActivity);
    }

    /**
     * Reads the channel code stored under "cztchannel" in the APK and uses "117" when none is
     * found. A non-numeric code makes Integer.parseInt throw NumberFormatException.
     */
    public static int getDefaultChannelName() {
        String channelName = ChannelUtil.getChannelFromApk(mActivity, "cztchannel");    //channelName是联运渠道的代码
        if (channelName == null || "".equals(channelName)) {                                //如果联运渠道代码为空
            channelName = "117";                                                                //自己渠道的代码117
        }
        return Integer.parseInt(channelName);
    }

    public static String getAppSpreadInfo() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return sp.getString("spreadInfo", "");
    }

    public static void saveAppSpreadInfo(String strInfo) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("spreadInfo", strInfo);
        // commit writes synchronously, so a following getAppSpreadInfo sees the new value.
        editor.commit();
    }

    public static String getVersionName() {

        String appVersion = "";
        PackageManager manager = mActivity.getPackageManager();
        try {
            // Returns "" if the package lookup fails.
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            appVersion = info.versionName; //版本名

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }


    public static String getMasterID() {
        // Returns "" when the "openinstall" preferences hold no "openInstallData" entry.
        return mActivity.getSharedPreferences("openinstall", Context.MODE_PRIVATE).getString("openInstallData", "");
    }

    private static String buildTransaction(final String type) {
        // A null type gives just the millisecond timestamp; "img" gives "img" followed by the
        // timestamp.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling is safe here because compress has already copied the pixels into output.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This and the methods below only enqueue a message; mHandler must already be set, and its
     * handler decides what each what-code does.
     */
    public static void exitGame() {
        Message msg = new Message();
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    public static void showWebView(String url) {
        Message msg = new Message();
        msg.what = 5;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }

    public static void recharge(String urlStr, String param, String sign) {
        String url = urlStr + "?" + param + "&m=" + sign;
        Message msg = new Message();
        msg.what = 6;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }

    public static void hidepay(String prefix, String urlStr) throws UnsupportedEncodingException {
        // UTF-8 form encoding turns "a b&c" into "a+b%26c" before prefix is prepended.
        String encodeUrl = URLEncoder.encode(urlStr, "utf-8");
        Message msg = new Message();
        msg.what = 14;
        msg.obj = prefix + encodeUrl;
        mHandler.sendMessage(msg);
    }

    public static void openBrowser(String url) {
        Message msg = new Message();
        msg.what = 6;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }

    public static void setUpdateUrl(String url) {
        Message msg = new Message();
        msg.what = 8;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }

    public static void onCheckUpdateResult(String result) {
        // Passes the update check result straight to the Lua global "updateResult" on the calling
        // thread.
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("updateResult", result);
    }

    public static void onFaceBookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("email", "public_profile"));
    }

    public static void onFaceBookLoginResult(String state, String token, String appid, String userid, String name, String picture, String email) {
        // Seven fields joined in this fixed order, so Lua splits on "/"; a "/" inside any field
        // would shift the later fields.
        facebookLogonResult = state + "/" +
                token + "/" +
                appid + "/" +
                userid + "/" +
                name + "/" +
                picture + "/" +
                email;
        // The runnable reads the static field when it runs, so the Lua call and the clearing
        // happen on the GL thread after posting.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("facebookLoginResult", facebookLogonResult);
                facebookLogonResult = "";
            }
        });
    }

    public static void setFbGameRequestDialog(GameRequestDialog nowRequestDialog) {
        requestDialog = nowRequestDialog;
    }

    /**
     * Dispatches on appType; any other value does nothing, and title is used only by the system
     * share.
     */
    public static void shareApp(String title, String des, String url, String appType) {
        if ("facebookInvite".equals(appType)) {
            onFaceBookInvite(des);
        } else if ("whatsapp".equals(appType)) {
            onWhatsappShare(des, url);
        } else if ("system".equals(appType)) {
            onSystemShare(title, des, url);
        } else if ("facebookShare".equals(appType)) {
            onFaceBookShare(des, url);
        }
    }

    public static void onFaceBookShare(String des, String shareUrl){
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setQuote(des)
                .setContentUrl(Uri.parse(shareUrl))
                .build();
        ShareDialog.show(mActivity, content);
    }

    public static void onFaceBookInvite(String des) {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(des)
                .build();
        // A new dialog is built on every invite, replacing any dialog stored through
        // setFbGameRequestDialog.
        requestDialog = new GameRequestDialog(mActivity);
        requestDialog.show(content);
    }

    public static void onFaceBookInviteResult(String state) {
        facebookInviteResult = state;
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("facebookInviteResult", facebookInviteResult);
                facebookInviteResult = "";
            }
        });
    }

    public static void onWhatsappShare(String text, String referral) {
        try {
            Intent vIt = new Intent(Intent.ACTION_SEND);
            // Setting the package aims the intent only at com.whatsapp; if it is not installed,
            // startActivity throws and the exception is only logged.
            vIt.setPackage("com.whatsapp");
            vIt.setType("text/plain");
            vIt.putExtra(Intent.EXTRA_TEXT, text + " " + referral);
            mActivity.startActivity(vIt);
        } catch (Exception ex) {
            Log.e("whatsAppShare", "whatsAppShare:" + ex);
        }
    }

    public static void onSystemShare(String title, String des, String url) {
        try {
            Intent vIt = new Intent(Intent.ACTION_SEND);
            vIt.setType("text/plain");
            vIt.putExtra(Intent.EXTRA_TEXT, des + " " + url);
            // The chooser lets the user pick any app that accepts text/plain.
            mActivity.startActivity(Intent.createChooser(vIt, "分享"));
        } catch (Exception ex) {
            Log.e("onSystemShare", "onSystemShare:" + ex);
        }
    }

    public static void setGoogleSignInClient(GoogleSignInClient nowGoogleSignInClient) {
        mGoogleSignInClient = nowGoogleSignInClient;
    }

    /**
     * setGoogleSignInClient must run first; the result comes back to the activity under request
     * code 1.
     */
    public static void onGoogleLogin() {
        Intent intent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(intent, 1);
    }

    public static void onGoogleLoginResult(String state, String name, String email, String token, String id) {
        // Five fields in the order state, name, email, token, id, joined by "/".
        googleLogonResult = state + "/" +
                name + "/" +
                email + "/" +
                token + "/" +
                id;
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("googleLoginResult", googleLogonResult);
                googleLogonResult = "";
            }
        });
    }

    public static void vibrate(float time) {
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The float is truncated to whole milliseconds, so 12.7 gives 12.
        v.vibrate((long) time);
    }

    public static BillingClient mBillingClient;
    public static List<String> skuList = new ArrayList<>();
    public static String mGooglePayResult = "";
    /**
     * Runs after each consumeAsync; it ignores the outcome, so consumption failures are not
     * reported.
     */
    private static ConsumeResponseListener acknowledgePurchaseResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
        }
    };

    // 启动支付
    public static void setGoogolePay() {
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // 处理消耗掉的商品
                    for (Purchase purchase : purchases) {
                        // Only PURCHASED items are consumed and reported with state "0" and their
                        // token; pending purchases produce no callback.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // 结束支付 本地记录
                            if (!purchase.isAcknowledged()) {
                                // Consuming lets the same in-app product be bought again.
                                ConsumeParams acknowledgePurchaseParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                                mBillingClient.consumeAsync(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }
                            String PurchaseToken = purchase.getPurchaseToken();
                            onGooglePayResult("0", PurchaseToken);
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // 结束支付 用户取消支付
                    onGooglePayResult("1","");
                } else {
                    // 结束支付 支付失败
                    onGooglePayResult("1","");
                }
            }
        }).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // 连接成功
                    isConnectGooglePay = true;
                }else{
                    // 连接失败
                    isConnectGooglePay = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isConnectGooglePay = false;
            }
        });
    }

    // 查找SKU
    public static void getSkuList(String goodsId) {
        skuList.clear();
        skuList.add(goodsId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList!=null && skuDetailsList.size()>0){
                    // 获取商品信息
                    SkuDetails skuDetail = skuDetailsList.get(0);
                    googlePay(skuDetail);
                }
            }
        });
    }

    // 开启应用内结算
    public static void googlePay(SkuDetails skuDetail) {
        // State "3" means the billing connection is not up, "2" means the purchase screen could
        // not be launched; a null skuDetail reports nothing.
        if(isConnectGooglePay) {
            if (skuDetail != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
                BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams);
                if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // 调起付款失败
                    onGooglePayResult("2", "");
                }
            }
        }else{
                // 尚未连接
            onGooglePayResult("3", "");
        }
    }

    // 获取到支付结果
    public static void onGooglePayResult(String state, String PurchaseToken) {
        // Result codes: "0" purchased with token, "1" cancelled or failed, "2" launch failed, "3"
        // not connected.
        mGooglePayResult = state + "/" + PurchaseToken;
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("googlePayResult", mGooglePayResult);
                mGooglePayResult = "";
            }
        });
    }
    public enum SHARE_TYPE {
        Type_WXSceneSession,
        Type_WXSceneTimeline,
    }

    public static int getScreenSize(String sType) {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int w_or_h = 0;
        // Any sType other than "width" or "height" leaves w_or_h at 0, so the method returns 0.
        switch (sType) {
            case ("width"):
                w_or_h = mActivity.getGLSurfaceView().getMeasuredWidth();
                break;
            case ("height"):
                w_or_h = mActivity.getGLSurfaceView().getMeasuredHeight();
                break;
            default:
                break;
        }
        // Pixels over density, cut to int: 1080 pixels at density 3.0 gives 360, and at 2.75 gives 392.
        return (int) (w_or_h / dm.density);
    }
}
