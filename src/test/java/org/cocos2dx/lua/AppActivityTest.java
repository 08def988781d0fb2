/*
 * Launches a fresh AppActivity for each test, calls MobilePlate's static methods the way Lua
 * would, then checks the started Intent, the activity's state or the last value sent to a Lua
 * function. Handler work is queued on the main looper, so tests idle it before asserting. Lua
 * calls are read back from log entries under the bridge's tag, where each one appears as "function
 * value". The update check is served by a local HTTP server, because it reads a real URL on a
 * worker thread.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.SkuDetails;
import com.facebook.FacebookActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The start, AppActivity's handler and the sign-in, share and billing results, driven through
 * MobilePlate's static calls as Lua makes them; what reaches Lua is read from the bridge's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private AppActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        // setup() drives the activity through onCreate to resumed, so MobilePlate already holds
        // this activity and its services when each test starts.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * Returns the value from the most recent call to the named function, or null if there was
     * none; the loop keeps overwriting last. For example, the entry "googlePayResult 0/token-7"
     * with function "googlePayResult" gives "0/token-7". The trailing space in the prefix stops
     * one name matching a longer one.
     */
    private static String lua(String function) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith(function + " ")) {
                last = item.msg.substring(function.length() + 1);
            }
        }
        return last;
    }

    private static void idle() {
        // Runs everything queued on the main looper, where mHandler's messages run and where
        // runOnGLThread posts work from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHandsMobilePlateTheActivityAndItsServices() {
        // assertSame requires MobilePlate to hold this exact instance, not just some activity.
        assertSame(activity, MobilePlate.mActivity);
        assertNotNull(MobilePlate.mHandler);
        assertNotNull(MobilePlate.requestDialog);
        assertNotNull(MobilePlate.mGoogleSignInClient);
        assertNotNull(MobilePlate.mBillingClient);
    }

    @Test
    public void exitGameFinishesTheActivity() {
        MobilePlate.exitGame();
        // finish only happens once the queued handler message runs.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewLoadsTheAddressOverTheGameAndBackClosesIt() {
        MobilePlate.showWebView("https://pay.example/order?id=3");
        idle();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the view set in onCreate; addContentView puts the WebView at index 1.
        WebView webView = (WebView) content.getChildAt(1);
        assertEquals("https://pay.example/order?id=3", shadowOf(webView).getLastLoadedUrl());

        // With a WebView open, back only detaches it and leaves the activity running.
        activity.onBackPressed();
        assertNull(webView.getParent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void browserAndPaymentPagesOpenWithActionView() throws Exception {
        MobilePlate.openBrowser("https://news.example/");
        assertOpened("https://news.example/");
        MobilePlate.recharge("https://pay.example/pay", "amount=6", "abc");
        // The expected values show how the address is built: recharge joins the base, "?", the
        // parameters and "&m=" plus the third argument.
        assertOpened("https://pay.example/pay?amount=6&m=abc");
        MobilePlate.hidepay("https://pay.example/go?to=", "https://shop.example/a b");
        // hidepay is expected to form-encode its second argument: ":" becomes %3A, "/" becomes %2F
        // and a space becomes "+".
        assertOpened("https://pay.example/go?to=https%3A%2F%2Fshop.example%2Fa+b");
    }

    private void assertOpened(String url) {
        // openUrl runs from the handler, so the Intent exists only after idling.
        idle();
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private String checkUpdate(String url) throws InterruptedException {
        // Clearing the log stops an earlier result from ending the wait at once.
        ShadowLog.clear();
        MobilePlate.setUpdateUrl(url);
        // Polls up to 200 times, 25 ms apart (about 5 s), idling each round so the result posted
        // back from the worker thread gets to run; returns null if nothing arrived.
        for (int i = 0; i < 200 && lua("updateResult") == null; i++) {
            idle();
            Thread.sleep(25);
        }
        return lua("updateResult");
    }

    @Test
    public void updateCheckReportsTheServersAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the address below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /forced serves version 2.0; every other path serves 1.0, which is the app's
            // version name.
            String answer = exchange.getRequestURI().getPath().equals("/forced")
                    ? "{\"version\":\"2.0\",\"url\":\"http://127.0.0.1/new.apk\",\"force\":true}"
                    : "{\"version\":\"1.0\",\"url\":\"http://127.0.0.1/new.apk\",\"force\":true}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // /missing gets the same body with a 404, so opening the stream fails and the check
            // falls back to "0/0/".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("1/1/http://127.0.0.1/new.apk", checkUpdate(address + "/forced"));
            // With equal versions, need is false, so must stays false even though the server says
            // force.
            assertEquals("0/0/http://127.0.0.1/new.apk", checkUpdate(address + "/current"));
            assertEquals("0/0/", checkUpdate(address + "/missing"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void facebookLoginCancelledReachesLua() {
        MobilePlate.onFaceBookLogin();
        ShadowActivity.IntentForResult login = shadowActivity.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        // A cancelled result travels through onActivityResult to the CallbackManager and onCancel,
        // giving "1" and six empty fields joined by "/".
        shadowActivity.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("1//////", lua("facebookLoginResult"));
    }

    @Test
    public void shareStartsEachTypeAndTheInviteResultReachesLua() {
        MobilePlate.shareApp("Play", "Join me", "https://game.example/", "whatsapp");
        // Each share type is expected to start a different Intent: whatsapp targets that package,
        // system opens a chooser and facebookShare opens FacebookActivity without waiting for a
        // result.
        assertEquals("com.whatsapp", shadowActivity.getNextStartedActivity().getPackage());
        MobilePlate.shareApp("Play", "Join me", "https://game.example/", "system");
        assertEquals(Intent.ACTION_CHOOSER, shadowActivity.getNextStartedActivity().getAction());
        MobilePlate.shareApp("Play", "Join me", "https://game.example/", "facebookShare");
        assertEquals(FacebookActivity.class.getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());

        MobilePlate.shareApp("Play", "Join me", "https://game.example/", "facebookInvite");
        // Only the invite is started for a result, so its cancellation can come back through
        // onActivityResult.
        ShadowActivity.IntentForResult invite = shadowActivity.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), invite.intent.getComponent().getClassName());
        shadowActivity.receiveResult(invite.intent, Activity.RESULT_CANCELED, invite.intent);
        assertEquals("1", lua("facebookInviteResult"));
    }

    @Test
    public void googleLoginFailedReachesLua() {
        MobilePlate.onGoogleLogin();
        ShadowActivity.IntentForResult login = shadowActivity.getNextStartedActivityForResult();
        // Code 1 is the code that onActivityResult checks for Google sign-in.
        assertEquals(1, login.requestCode);

        shadowActivity.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A cancel with null data lands in the ApiException branch, giving "1" and four empty
        // fields.
        assertEquals("1////", lua("googleLoginResult"));
    }

    private void deliverPurchases(int responseCode, String purchaseJson) {
        // Builds a purchases-updated broadcast with one purchase and one signature, then idles so
        // the receiver handles it before the test reads the log.
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        intent.putExtra("RESPONSE_CODE", responseCode);
        intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchaseJson)));
        intent.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature")));
        activity.sendBroadcast(intent);
        idle();
    }

    @Test
    public void googlePayAnswersUnpaidUntilAPurchaseIsDelivered() throws Exception {
        // Lets work queued during startup run before the purchase begins.
        idle();
        MobilePlate.googlePay(new SkuDetails("{\"productId\":\"gold_100\",\"type\":\"inapp\"}"));
        // Before any purchase arrives, the expected answer is "3/" with no token.
        assertEquals("3/", lua("googlePayResult"));

        deliverPurchases(0, "{\"purchaseToken\":\"token-7\",\"purchaseState\":0}");
        // Response 0 carries the purchase token through as "0/token-7".
        assertEquals("0/token-7", lua("googlePayResult"));
        deliverPurchases(1, "{}");
        // A nonzero response is expected to pass its code through with an empty token.
        assertEquals("1/", lua("googlePayResult"));
    }
}
