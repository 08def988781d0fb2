/*
 * Connects the Lua side, reached through MobilePlate's static setters and callbacks, to Android
 * services. onCreate first hands MobilePlate this activity and a main-looper handler, then a
 * Facebook game-request dialog and a Google sign-in client, and calls setGoogolePay. It also
 * registers Facebook login and invite callbacks that report "0" for success, "1" for cancel and
 * "2" for error. Results of started activities come back through onActivityResult, which feeds the
 * Facebook CallbackManager and treats request code 1 as Google sign-in. The handler turns message
 * codes into finishing, an in-app WebView, an external URL or a background update check. mWebView
 * is the state that showWebView and onBackPressed share.
 */
package org.cocos2dx.lua;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/**
 * The start class: hands itself and its handler to MobilePlate and joins the sign-in, invite and
 * billing results to it.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Created in onCreate and shared by the login and invite callbacks; it only learns of results
     * because onActivityResult passes each one to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Non-null only while a WebView opened by showWebView is attached; onBackPressed uses it to
     * choose between closing that view and normal back handling.
     */
    private WebView mWebView = null;

    // Interprets the message codes that MobilePlate sends.
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Bound to the main looper, so every case runs on the UI thread, which WebView and
            // startActivity need; codes 5, 6, 8 and 14 expect a String in msg.obj, codes 6 and 14
            // do the same thing, and unknown codes are ignored.
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                case 5:
                    showWebView((String) msg.obj);
                    break;
                case 6:
                case 14:
                    openUrl((String) msg.obj);
                    break;
                case 8:
                    checkUpdate((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the SDK setup below, so anything later in onCreate or called through
        // MobilePlate afterwards finds the activity and handler in place.
        MobilePlate.setActivity(this);
        MobilePlate.setHandler(mHandler);

        // Initialised before the CallbackManager and LoginManager below use the SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // object is null when the Graph request fails; using an empty JSONObject
                        // lets each optString return "" so a success report with empty fields
                        // still reaches MobilePlate.
                        JSONObject me = object == null ? new JSONObject() : object;
                        JSONObject picture = me.optJSONObject("picture");
                        // The picture URL sits at picture.data.url; if either level is missing, an
                        // empty string is sent instead.
                        JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
                        // Arguments in order: status, access token, app ID, user ID, name, picture
                        // URL, email.
                        MobilePlate.onFaceBookLoginResult("0", token.getToken(), token.getApplicationId(), token.getUserId(),
                                me.optString("name"), pictureData == null ? "" : pictureData.optString("url"), me.optString("email"));
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,email,picture");
                request.setParameters(parameters);
                // Runs asynchronously, so the success report reaches MobilePlate when the Graph
                // response arrives, not when onSuccess returns.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error send the same six empty fields as success would fill, so the
                // result always has seven parts.
                MobilePlate.onFaceBookLoginResult("1", "", "", "", "", "", "");
            }

            @Override
            public void onError(FacebookException error) {
                MobilePlate.onFaceBookLoginResult("2", "", "", "", "", "", "");
            }
        });

        GameRequestDialog requestDialog = new GameRequestDialog(this);
        // Registered on the same CallbackManager as login, so invite results also arrive through
        // onActivityResult.
        requestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                MobilePlate.onFaceBookInviteResult("0");
            }

            @Override
            public void onCancel() {
                MobilePlate.onFaceBookInviteResult("1");
            }

            @Override
            public void onError(FacebookException error) {
                MobilePlate.onFaceBookInviteResult("2");
            }
        });
        MobilePlate.setFbGameRequestDialog(requestDialog);

        // requestEmail is what makes account.getEmail return a value in onActivityResult.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        MobilePlate.setGoogleSignInClient(GoogleSignIn.getClient(this, gso));
        MobilePlate.setGoogolePay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must run for every result, before the Google check; without it the Facebook login and
        // invite callbacks never fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is MobilePlate.onGoogleLogin.
        if (requestCode == 1) {
            try {
                // getResult throws ApiException when sign-in fails or is cancelled, including a
                // result with no data Intent, and every such case reports "1" with four empty
                // fields.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                MobilePlate.onGoogleLoginResult("0", account.getDisplayName(), account.getEmail(), account.getIdToken(), account.getId());
            } catch (ApiException e) {
                MobilePlate.onGoogleLoginResult("1", "", "", "", "");
            }
        }
    }

    // Lua reads the clipboard from the GL thread, and Android allows it only while the app has focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // getPrimaryClip is null when the clipboard is empty, giving ""; coerceToText turns a
            // non-text first item into text. The value is refreshed on each focus gain.
            ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
            MobilePlate.setClipboardString(clip == null ? "" : clip.getItemAt(0).coerceToText(this).toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView = null;
        } else {
            super.onBackPressed();
        }
    }

    private void showWebView(String url) {
        mWebView = new WebView(this);
        // Added over the game view, filling the window.
        addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(url);
    }

    private void openUrl(String url) {
        try {
            // Failures such as no app handling the URL are logged and dropped, so the handler
            // keeps running.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Log.e("openUrl", "openUrl:" + ex);
        }
    }

    // Reads {"version", "url", "force"} off the main thread and reports need/must/url to Lua.
    private void checkUpdate(final String url) {
        // The fetch runs on its own thread because Android rejects network reads on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = new UpdateInfo();
                // Defaults are both flags false and an empty URL, so a failed fetch, HTTP error,
                // bad JSON or missing "version" key reports "0/0/".
                info.updateUrl = "";
                try {
                    // The "\\A" delimiter makes Scanner return the whole body as one token; an
                    // empty body throws and is caught below.
                    JSONObject json = new JSONObject(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
                    String version = json.getString("version");
                    info.updateUrl = json.getString("url");
                    // Any difference from the app's version counts, not only a newer one: app
                    // "1.0" with server "2.0" needs an update, and server "1.0" does not.
                    info.bNeedUpdate = !version.equals(MobilePlate.getVersionName());
                    // force only counts when an update is needed; a missing "force" key reads as
                    // false.
                    info.bMustUpdate = info.bNeedUpdate && json.optBoolean("force");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = (info.bNeedUpdate ? "1" : "0") + "/" + (info.bMustUpdate ? "1" : "0") + "/" + info.updateUrl;
                // Posted back through runOnGLThread so the Lua callback runs on the thread Lua
                // uses.
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        MobilePlate.onCheckUpdateResult(result);
                    }
                });
            }
        }).start();
    }
}
