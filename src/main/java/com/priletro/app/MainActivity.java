/*
 * Hosts a web app in a WebView behind a privacy consent dialog, and bridges native features into
 * the page: WeChat Pay results, a sensor-driven compass with a staged calibration flow, and
 * routing of links to external apps. onCreate either calls setupWebView at once or first shows the
 * consent dialog; setupWebView builds the layout, configures the WebView and loads the home page.
 * Sensor callbacks feed filtered readings into handleRotationMatrix and updateCalibration, which
 * push JSON details to the page as window CustomEvents through evaluateJavascript. Lifecycle
 * methods pause or reset the sensors, flush cookies and tear the WebView down, and most state sits
 * in public fields on an activity that is passed to each helper it constructs.
 */
package com.priletro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.BackCallbackHelper;
import unnamed.SafeBrowsingHelper;
import unnamed.WindowInsetsListener;
import unnamed.LinkClickListener;
import unnamed.ExitClickListener;
import unnamed.ConsentClickListener;
import unnamed.DownloadStartListener;
import unnamed.BackNavigationCallback;
import unnamed.FullscreenChromeClient;
import unnamed.VersionCheckTask;
import unnamed.JsBridge;
import unnamed.AssetWebViewClient;
import unnamed.UpdateChecker;

/**
 * Implements SensorEventListener so that sensor callbacks arrive here directly; listeners are
 * registered only while the page path checked by isFengshuiPage is showing and the activity is
 * resumed.
 */
public final class MainActivity extends Activity implements SensorEventListener {
    public static final int DEFAULT_FLAGS = 0;
    public static final String PRIVACY_PREFERENCES = "privacy_preferences";
    private static final String PRIVACY_HASH = "20261113";
    /**
     * The consent key embeds PRIVACY_HASH, so changing that constant yields a new key, earlier
     * consent no longer matches, and the dialog is shown again.
     */
    public static final String PRIVACY_CONSENT_KEY = "privacy_consent_" + PRIVACY_HASH;
    private static final String FALLBACK_URL = "https://portal.example/";
    /**
     * Appended to the WebView's default user agent in setupWebView, which lets the loaded pages
     * tell they run inside this app.
     */
    private static final String USER_AGENT_SUFFIX = " JinguXianjiApp/2.10 JinguWechatPay/1";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /** 方向传感器采样速率。 */
    private static final int SENSOR_SAMPLE_DELAY = SensorManager.SENSOR_DELAY_GAME;
    public WebView webView;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public FrameLayout rootLayout;
    public ProgressBar progressBar;
    public LinearLayout errorLayout;
    public FullscreenChromeClient chromeClient;
    public BackNavigationCallback backCallback;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public UpdateChecker updateChecker;
    public IWXAPI wxApi;
    /**
     * JSON text of the latest WeChat Pay result, held until dispatchWechatPayResult can deliver
     * it; it is cleared on delivery, so each result reaches the page at most once.
     */
    public String pendingPayResult;
    /**
     * Must be true before onResume reloads the page or dispatchWechatPayResult delivers a pending
     * result.
     */
    public boolean pageLoaded;
    /**
     * Set by openExternal for weixin and intent links and consumed once in onResume, so the page
     * reloads after the user returns from the other app.
     */
    public boolean reloadOnResume;
    public boolean resumed;
    /**
     * Set by startSensors and cleared only by stopSensors(true); onResume uses it to restart the
     * compass after a pause.
     */
    public boolean compassRequested;
    public SensorManager sensorManager;
    public Sensor rotationSensor;
    public Sensor geomagneticSensor;
    public Sensor accelerometer;
    public Sensor magnetometer;
    /**
     * The rotation-vector sensor in use, or null in accelerometer plus magnetometer mode;
     * magnetometer events skip their own fusion when this is non-null.
     */
    public Sensor activeSensor;
    public boolean sensorsRegistered;
    public boolean accelerometerReady;
    public boolean magnetometerReady;
    public final float[] accelerometerValues = new float[3];
    public final float[] magneticValues = new float[3];
    /**
     * Starts as unreliable, so calibration cannot pass its accuracy stage until the magnetometer
     * reports SENSOR_STATUS_ACCURACY_HIGH.
     */
    public int magneticAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    /**
     * NaN means no reading yet: the first raw heading seeds the smoothing, and NaN readings are
     * sent to the page as JSON null.
     */
    public float smoothedHeading = Float.NaN;
    /**
     * Heading accuracy in degrees; -1 means the sensor gave none, which updateCalibration treats
     * as reliable and the page receives as null.
     */
    public float headingAccuracy = -1f;
    public float pitch = Float.NaN;
    public float roll = Float.NaN;
    public float fieldStrength = Float.NaN;
    public String sensorMode = "unavailable";
    /**
     * True from startCompass until the stability stage succeeds; it gates updateCalibration and
     * the heading stability tracking in handleRotationMatrix.
     */
    public boolean calibrating;

    public long lastHeadingTime;
    public long calibrationStart;
    /**
     * Time at which the heading last moved more than 2.5 degrees; 0 means tracking has not
     * started, which gives a stable duration of 0.
     */
    public long stableSince;

    public float lastStableHeading = Float.NaN;
    /**
     * Last progress value sent to the page; -1 guarantees the first calibration update is
     * dispatched.
     */
    public int lastProgress = -1;

    /**
     * Lower-cases the host, and a null host becomes empty, which matches nothing; accepts the
     * exact domain or any subdomain. For example "A.Portal.Example" passes, while
     * "xportal.example" fails because the suffix check requires the leading dot.
     */
    public static boolean isAllowedHost(String host) {
        final String normalized = host == null ? "" : host.toLowerCase(Locale.ROOT);
        return "portal.example".equals(normalized) || normalized.endsWith(".portal.example");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bars take the surface colour, and the light status bar flag switches the status icons to
        // dark so they stay visible on it.
        getWindow().setStatusBarColor(getColor(R.color.surface));
        getWindow().setNavigationBarColor(getColor(R.color.surface));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        final SharedPreferences preferences = getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE);
        // With consent stored the WebView starts at once; otherwise a placeholder and a consent
        // dialog are shown, and the positive button's listener is handed the saved state.
        if (preferences.getBoolean(PRIVACY_CONSENT_KEY, false)) {
            setupWebView(savedInstanceState);
            return;
        }

        final FrameLayout placeholder = new FrameLayout(this);
        placeholder.setBackgroundColor(getColor(R.color.surface));
        // Gives the window a surface-coloured background behind the dialog while no WebView exists
        // yet.
        setContentView(placeholder);

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(toPx(24), toPx(8), toPx(24), 0);

        final TextView message = new TextView(this);
        message.setText(R.string.privacy_consent_message);
        message.setTextColor(Color.DKGRAY);
        message.setTextSize(15);
        message.setLineSpacing(0, 1.2f);
        content.addView(message);

        final Button privacyButton = new Button(this);
        privacyButton.setText(R.string.view_privacy_policy);
        privacyButton.setOnClickListener(new LinkClickListener(this, 1));
        final LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        privacyParams.setMargins(0, toPx(12), 0, 0);
        content.addView(privacyButton, privacyParams);

        final Button agreementButton = new Button(this);
        agreementButton.setText(R.string.view_user_agreement);
        agreementButton.setOnClickListener(new LinkClickListener(this, 2));
        // Reuses the same LayoutParams, so both buttons share the full width and the 12dp top
        // margin.
        content.addView(agreementButton, privacyParams);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_consent_title)
                .setView(content)
                .setNegativeButton(R.string.disagree_and_exit, new ExitClickListener(this))
                .setPositiveButton(R.string.agree_and_continue,
                        new ConsentClickListener(this, savedInstanceState, 0))
                .create();
        // Neither back nor an outside touch dismisses the dialog, so the user has to choose one of
        // its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void setupWebView(Bundle savedInstanceState) {
        // Builds a FrameLayout with three stacked children: the full-size WebView, a 3dp progress
        // bar at the top, and a hidden error panel. Later children draw above earlier ones, so the
        // visible error panel covers the WebView.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(getColor(R.color.surface));

        webView = new WebView(this);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the 0 to 100 progress scale that WebChromeClient reports for
        // page loading.
        progressBar.setMax(100);
        final FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toPx(3));
        progressParams.gravity = Gravity.TOP;
        rootLayout.addView(progressBar, progressParams);

        errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setPadding(toPx(32), toPx(32), toPx(32), toPx(32));
        errorLayout.setBackgroundColor(getColor(R.color.surface));
        // Hidden at first; loadHome hides it and showErrorState reveals it.
        errorLayout.setVisibility(View.GONE);

        final TextView errorTitle = new TextView(this);
        errorTitle.setText(R.string.network_error_title);
        errorTitle.setTextColor(getColor(R.color.brand_ink));
        errorTitle.setTextSize(22);
        errorTitle.setGravity(Gravity.CENTER);
        errorLayout.addView(errorTitle);

        final TextView errorMessage = new TextView(this);
        errorMessage.setText(R.string.network_error_message);
        errorMessage.setTextColor(Color.DKGRAY);
        errorMessage.setTextSize(15);
        errorMessage.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, toPx(16), 0, toPx(24));
        errorLayout.addView(errorMessage, messageParams);
        final Button retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        // The retry button's listener is built from this activity, like the consent dialog's link
        // buttons.
        retryButton.setOnClickListener(new LinkClickListener(this, 0));
        errorLayout.addView(retryButton);

        rootLayout.addView(errorLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
        // Requests an insets pass right after the listener is installed so current insets are
        // applied without waiting for another layout change.
        rootLayout.requestApplyInsets();

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        // File and content URLs, script-opened windows, multiple windows and mixed HTTP content on
        // HTTPS pages are all turned off for the hosted pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUserAgentString(settings.getUserAgentString() + USER_AGENT_SUFFIX);

        // Removes the interfaces that some older system WebViews inject, before exposing the
        // native bridge to page script as JinguNative.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.addJavascriptInterface(new JsBridge(this), "JinguNative");
        webView.setBackgroundColor(getColor(R.color.surface));

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView only, alongside first-party cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Remote inspection of web contents is enabled only when the app is built debuggable.
        final boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(isDebuggable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            SafeBrowsingHelper.enableSafeBrowsing(this);
        }

        webView.setWebViewClient(new AssetWebViewClient(this));
        chromeClient = new FullscreenChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadStartListener(this));
        // Creates the WeChat API with signature checking on and registers the app ID before any
        // payment callbacks are handled.
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
        wxApi.registerApp(WECHAT_APP_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the back gesture goes through this registered callback; older versions
            // reach onBackNavigation through onBackPressed.
            backCallback = new BackNavigationCallback(this);
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }

        updateChecker = new UpdateChecker(this);
        // Handles a pay result carried by the launching intent; it is stored in pendingPayResult
        // and only dispatched to the page once pageLoaded is set.
        handleWechatPayIntent(getIntent());
        // restoreState returns null when nothing was restored, so both a fresh start and a failed
        // restore fall back to loadHome.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            loadHome();
        }
        // Runs the version check on the checker's executor, which onDestroy shuts down.
        updateChecker.executor.execute(new VersionCheckTask(updateChecker, 1));
    }


    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current; while consent is pending there is no WebView, and setupWebView
        // later reads getIntent() and handles the result then.
        setIntent(intent);
        if (webView != null) {
            handleWechatPayIntent(intent);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Saves the WebView's history so setupWebView can restore it after recreation.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        // Persists cookies before the app may be killed in the background.
        CookieManager.getInstance().flush();
        resumed = false;
        // Unregisters listeners but keeps compassRequested, so onResume can start the compass
        // again.
        stopSensors(false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        if (compassRequested) startCompass();
        // One-shot reload after returning from an external app, done only once a page has loaded.
        if (webView != null && reloadOnResume && pageLoaded) {
            reloadOnResume = false;
            webView.reload();
        }
    }

    @Override
    public final void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        if (updateChecker != null) {
            // shutdownNow interrupts a running version check and drops queued ones.
            updateChecker.executor.shutdownNow();
        }
        // A full reset clears the compass request and all calibration state.
        stopSensors(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (webView != null) {
            // Stops loading and detaches both clients before destroy, so no further page callbacks
            // reach those clients.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Drops events that arrive after unregistering, while paused, or without an active compass
        // request.
        if (!sensorsRegistered || !resumed || !compassRequested) return;
        final int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            // 索引 4 为估计的航向精度（弧度），缺失或为负时不更新。
            if (event.values.length > 4 && event.values[4] >= 0f) {
                // Converts radians to degrees; for example, 0.1745 rad becomes about 10 degrees.
                headingAccuracy = (float) Math.toDegrees(event.values[4]);
            }
            final float[] rotation = new float[9];
            // The rotation vector yields the rotation matrix directly, so no accelerometer fusion
            // is needed in this mode.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            handleRotationMatrix(rotation);
            return;
        }
        if (type == Sensor.TYPE_ACCELEROMETER) {
            // The first sample seeds the filter; later samples are smoothed into the stored
            // vector.
            lowPassFilter(accelerometerValues, event.values, accelerometerReady);
            accelerometerReady = true;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = event.accuracy;
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];
            // Field magnitude in microtesla; for example, components (30, 0, 40) give 50.
            fieldStrength = (float) Math.sqrt(x * x + y * y + z * z);
            lowPassFilter(magneticValues, event.values, magnetometerReady);
            magnetometerReady = true;
            // Calibration is re-evaluated on every magnetometer sample, even in rotation-vector
            // mode, where the return below then skips the fallback fusion.
            updateCalibration();
            if (activeSensor != null) return; // 已有方向矢量传感器时不需要重复计算。
        } else {
            return;
        }
        // Fallback fusion needs both filtered vectors; getRotationMatrix returns false when it
        // cannot build a matrix, and that sample is skipped.
        if (accelerometerReady && magnetometerReady) {
            final float[] rotationMatrix = new float[9];
            if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)) {
                handleRotationMatrix(rotationMatrix);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!sensorsRegistered || !resumed || !compassRequested || sensor == null) return;
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Keeps the reported accuracy current even when no new field sample arrives.
            magneticAccuracy = accuracy;
            updateCalibration();
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public final void onBackPressed() {
        onBackNavigation();
    }

    /**
     * Exponential smoothing that keeps 82% of the old value and takes 18% of the new one; current
     * 10 and input 20 give 8.2 + 3.6 = 11.8. Without a previous value the input is copied. input
     * must be at least as long as current.
     */
    public static void lowPassFilter(float[] current, float[] input, boolean hasPrevious) {
        for (int i = 0; i < current.length; i++) {
            current[i] = hasPrevious ? current[i] * 0.82f + input[i] * 0.18f : input[i];
        }
    }

    public final void handleRotationMatrix(float[] rotationMatrix) {
        final long now = SystemClock.elapsedRealtime();
        // Limits heading updates to about 16 per second.
        if (now - lastHeadingTime < 60) return; // 两次航向计算至少间隔 60ms。
        final float[] deviceMatrix = new float[9];
        // Remaps the axes to the display rotation so the heading follows the top of the screen,
        // not the device's natural orientation.
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90 ->
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, deviceMatrix);
            case Surface.ROTATION_180 ->
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, deviceMatrix);
            case Surface.ROTATION_270 ->
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, deviceMatrix);
            default -> System.arraycopy(rotationMatrix, 0, deviceMatrix, 0, rotationMatrix.length);
        }
        final float[] orientation = new float[3];
        SensorManager.getOrientation(deviceMatrix, orientation);
        // Azimuth is in -180 to 180 degrees; adding 360 and taking the remainder maps -90 to 270.
        float raw = (float) ((Math.toDegrees(orientation[0]) + 360.0) % 360.0);
        pitch = (float) Math.toDegrees(orientation[1]);
        roll = (float) Math.toDegrees(orientation[2]);
        // 只用于判断方向稳定，不参与方位显示。
        if (calibrating) {
            if (Float.isNaN(lastStableHeading)) {
                lastStableHeading = raw;
                stableSince = now;
            } else {
                // Shortest angular distance: last 359 and raw 1 give (1 - 359 + 540) % 360 - 180 =
                // 2, which is within the 2.5 degree tolerance, so the stable timer keeps running.
                final float drift = Math.abs(((raw - lastStableHeading + 540f) % 360f) - 180f);
                if (drift > 2.5f) {
                    lastStableHeading = raw;
                    stableSince = now;
                }
            }
        }
        // 角度圆形平滑必须先求差再取模，否则 359° 到 1° 会反向旋转整圈。
        if (Float.isNaN(smoothedHeading)) {
            smoothedHeading = raw;
        } else {
            // Signed shortest turn: smoothed 359 and raw 1 give delta 2, so with weight 0.30 the
            // result is (359 + 0.6 + 360) % 360 = 359.6. Jumps over 45 degrees use 0.48 to catch
            // up faster.
            final float delta = ((raw - smoothedHeading + 540f) % 360f) - 180f;
            final float amount = Math.abs(delta) > 45f ? 0.48f : 0.30f;
            smoothedHeading = (smoothedHeading + delta * amount + 360f) % 360f;
        }
        lastHeadingTime = now;
        if (webView != null) {
            final JSONObject detail = new JSONObject();
            try {
                // Rounds to one decimal place: 123.456 becomes 1234.56, rounds to 1235, then
                // divides back to 123.5.
                detail.put("heading", Math.round(smoothedHeading * 10) / 10f);
                detail.put("accuracy", magneticAccuracy);
                detail.put("headingAccuracy", headingAccuracy < 0f
                        ? JSONObject.NULL : Math.round(headingAccuracy * 10) / 10f);
                detail.put("pitch", Float.isNaN(pitch) ? JSONObject.NULL : Math.round(pitch * 10) / 10f);
                detail.put("roll", Float.isNaN(roll) ? JSONObject.NULL : Math.round(roll * 10) / 10f);
                detail.put("fieldStrength", Float.isNaN(fieldStrength)
                        ? JSONObject.NULL : Math.round(fieldStrength * 10) / 10f);
                detail.put("sensorMode", sensorMode);
            } catch (Exception ignored) {
                updateCalibration();
                return;
            }
            // The JSONObject's text is embedded as an object literal in the dispatched
            // 'jingucompass' event.
            final String script = "window.dispatchEvent(new CustomEvent('jingucompass',{detail:"
                    + detail + "}));";
            webView.evaluateJavascript(script, null);
        }
        // Re-evaluates calibration with the pitch and roll just computed.
        updateCalibration();
    }

    /**
     * The current URL must be https on an allowed host; any exception while parsing yields false.
     */
    public final boolean isTrustedPage() {
        try {
            final Uri current = Uri.parse(webView.getUrl());
            final String scheme = current.getScheme() == null ? "" : current.getScheme().toLowerCase(Locale.ROOT);
            return "https".equals(scheme) && isAllowedHost(current.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Requires, in this order, a resumed activity, stored consent, a trusted page, and a path of
     * exactly /fengshui.html.
     */
    public final boolean isFengshuiPage() {
        return resumed
                && getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE).getBoolean(PRIVACY_CONSENT_KEY, false)
                && isTrustedPage()
                && "/fengshui.html".equals(Uri.parse(webView.getUrl()).getPath());
    }

    public final void startSensors() {
        // Looks sensors up only once, since sensorManager is cached; it prefers the rotation
        // vector, then the geomagnetic rotation vector, then the accelerometer, and always looks
        // up the magnetometer.
        if (!isFengshuiPage()) return;
        compassRequested = true;
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                geomagneticSensor = rotationSensor == null
                        ? sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
                        : null;
                accelerometer = rotationSensor == null && geomagneticSensor == null
                        ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }
        if (!hasRequiredSensors()) {
            dispatchCompassError("此手机缺少指南针传感器，暂时无法测向。");
            return;
        }
        // Already registered, so a repeated call leaves the current readings intact.
        if (sensorsRegistered) return;
        // Clears previous readings so the next samples seed the filters and the smoothing afresh.
        accelerometerReady = false;
        magnetometerReady = false;
        magneticAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        lastHeadingTime = 0;
        smoothedHeading = Float.NaN;
        headingAccuracy = -1f;
        pitch = Float.NaN;
        roll = Float.NaN;
        fieldStrength = Float.NaN;
        activeSensor = rotationSensor != null ? rotationSensor : geomagneticSensor;
        final boolean motionRegistered = activeSensor != null
                ? sensorManager.registerListener(this, activeSensor, SENSOR_SAMPLE_DELAY)
                : sensorManager.registerListener(this, accelerometer, SENSOR_SAMPLE_DELAY);
        // Mode string that is reported to the page with each heading.
        sensorMode = activeSensor == null ? "accelerometer_magnetometer"
                : activeSensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                    ? "rotation_vector" : "geomagnetic_rotation_vector";
        final boolean magneticRegistered = sensorManager.registerListener(this, magnetometer, SENSOR_SAMPLE_DELAY);
        // Both registrations must succeed; otherwise every listener is removed and the page
        // receives a compass error.
        sensorsRegistered = motionRegistered && magneticRegistered;
        if (!sensorsRegistered) {
            sensorManager.unregisterListener(this);
            sensorMode = "unavailable";
            dispatchCompassError("方向传感器启动失败，请重新进入罗盘。");
        }
    }

    /**
     * reset false, used on pause, keeps the request and calibration fields; reset true, used on
     * destroy, clears them.
     */
    public final void stopSensors(boolean reset) {
        if (reset) compassRequested = false;
        if (sensorsRegistered && sensorManager != null) sensorManager.unregisterListener(this);
        sensorsRegistered = false;
        activeSensor = null;
        if (reset) {
            calibrating = false;
            calibrationStart = 0L;
            stableSince = 0;
            lastStableHeading = Float.NaN;
            lastProgress = -1;
        }
    }

    /**
     * The magnetometer is required in every mode because field strength and magnetic accuracy come
     * only from it.
     */
    public final boolean hasRequiredSensors() {
        return sensorManager != null && magnetometer != null
                && (rotationSensor != null || geomagneticSensor != null || accelerometer != null);
    }

    public final void startCompass() {
        // Proceeds only after startSensors has set compassRequested, for example when onResume
        // restarts a requested compass.
        if (!compassRequested || !isFengshuiPage()) return;
        if (!hasRequiredSensors()) {
            dispatchCalibration("unavailable", 0, "此手机缺少磁力计，无法进行指南针校准。");
            return;
        }
        calibrating = true;
        calibrationStart = SystemClock.elapsedRealtime();
        stableSince = 0L;
        lastStableHeading = Float.NaN;
        lastProgress = -1;
        startSensors();
        // Dispatches initial progress at once; with fresh readings, accuracy is below medium and
        // field strength is NaN, so this reports 24.
        updateCalibration();
    }

    /**
     * Checks stages in a fixed order, each with its own progress: abnormal field 18, accuracy 24
     * or 52, heading accuracy 62, level 74, then stability from 80 to 100.
     */
    public final void updateCalibration() {
        if (!calibrating) return;
        final long now = SystemClock.elapsedRealtime();
        final boolean accurate = magneticAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        // A negative value means unknown accuracy and passes this check.
        final boolean headingReliable = headingAccuracy < 0f || headingAccuracy <= 15f;
        // NaN passes until a field sample arrives; otherwise the magnitude must lie between 20 and
        // 100.
        final boolean fieldNormal = Float.isNaN(fieldStrength) || fieldStrength >= 20f && fieldStrength <= 100f;
        // Pitch and roll must each be within 10 degrees of flat.
        final boolean levelStable = !Float.isNaN(pitch) && !Float.isNaN(roll)
                && Math.abs(pitch) <= 10f && Math.abs(roll) <= 10f;
        final long directionStableFor = stableSince == 0L ? 0L : now - stableSince;
        final String message;
        final int progress;
        if (!fieldNormal) {
            progress = 18;
            message = "检测到周围磁场异常，请远离车辆、音响、磁吸手机壳和金属桌面。";
        } else if (!accurate) {
            progress = magneticAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ? 52 : 24;
            // After 20 seconds without high accuracy the message changes to a longer hint.
            message = now - calibrationStart > 20_000
                    ? "磁场精度仍不足，系统正在持续检测，请远离磁吸物件和金属桌面。"
                    : "正在自动检测磁场精度，请保持手机平放。";
        } else if (!headingReliable) {
            progress = 62;
            message = "磁场精度已提高，请继续远离干扰源。";
        } else if (!levelStable) {
            progress = 74;
            message = "磁场检测通过，请将手机屏幕朝上平放。";
        } else {
            // Progress grows from 80 to 100 over 1800 ms; 900 ms stable gives 80 + 900 * 20 / 1800
            // = 90.
            progress = Math.min(100, 80 + (int) (directionStableFor * 20 / 1800));
            if (directionStableFor >= 1800) {
                // Success ends calibrating, so later sensor updates no longer send progress.
                calibrating = false;
                dispatchCalibration("success", 100, "高精度校准完成，可以读取方位。");
                return;
            }
            message = "请保持手机平放不动，正在确认方向稳定性。";
        }
        // Only a change in progress triggers a dispatch.
        if (progress == lastProgress) return;
        lastProgress = progress;
        dispatchCalibration("calibrating", progress, message);
    }

    /**
     * Sends a 'jingucalibration' event with the state, progress and latest readings, sending NaN
     * readings as null.
     */
    public final void dispatchCalibration(String state, int progress, String message) {
        if (webView == null) return;
        final JSONObject detail = new JSONObject();
        try {
            detail.put("state", state);
            detail.put("progress", progress);
            detail.put("accuracy", magneticAccuracy);
            detail.put("pitch", Float.isNaN(pitch) ? JSONObject.NULL : Math.round(pitch * 10) / 10f);
            detail.put("roll", Float.isNaN(roll) ? JSONObject.NULL : Math.round(roll * 10) / 10f);
            detail.put("fieldStrength", Float.isNaN(fieldStrength)
                    ? JSONObject.NULL : Math.round(fieldStrength * 10) / 10f);
            detail.put("message", message);
        } catch (Exception ignored) {
            return;
        }
        final String script = "window.dispatchEvent(new CustomEvent('jingucalibration',{detail:"
                + detail + "}));";
        webView.evaluateJavascript(script, null);
    }

    public final void dispatchCompassError(String message) {
        if (webView == null) return;
        // JSONObject.quote escapes the message into a valid string literal inside the script.
        final String script = "window.dispatchEvent(new CustomEvent('jingucompasserror',{detail:{message:"
                + JSONObject.quote(message) + "}}));";
        webView.evaluateJavascript(script, null);
    }

    public final void handleWechatPayIntent(Intent intent) {
        // Acts only on intents flagged as carrying a pay result; a missing error code defaults to
        // ERR_COMM.
        if (intent == null || !intent.getBooleanExtra("jinguWechatPayResult", false)) return;
        onWechatPayResult(
                intent.getIntExtra("jinguWechatPayErrCode", BaseResp.ErrCode.ERR_COMM),
                intent.getStringExtra("jinguWechatPayErrStr"));
        // Removing the flag means the same intent is not handled twice, for example when getIntent
        // is read again.
        intent.removeExtra("jinguWechatPayResult");
    }

    public final void onWechatPayResult(int errorCode, String errorString) {
        try {
            final JSONObject payload = new JSONObject();
            payload.put("errCode", errorCode);
            final String message;
            // Picks the page message from the error code; other codes trim the error string and
            // use a generic text when it is empty.
            if (errorCode == BaseResp.ErrCode.ERR_OK) {
                message = "微信已返回支付结果，正在向服务器确认";
            } else if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                message = "你已取消支付";
            } else {
                final String safeError = errorString == null ? "" : errorString.trim();
                message = safeError.isEmpty() ? "微信支付未完成，请稍后重试" : "微信支付未完成：" + safeError;
            }
            payload.put("message", message);
            pendingPayResult = payload.toString();
        } catch (Exception ignored) {
            // Fallback payload, so the page still receives a result if building the JSON fails.
            pendingPayResult = "{\"errCode\":-1,\"message\":\"微信支付结果处理失败\"}";
        }
        // Tries delivery at once; if the page is not ready the result stays pending.
        dispatchWechatPayResult();
    }

    public final void dispatchWechatPayResult() {
        // Needs a loaded trusted page and a pending result; otherwise nothing is sent and the
        // result is kept.
        if (webView == null || !pageLoaded || !isTrustedPage() || pendingPayResult == null) return;
        final String result = pendingPayResult;
        pendingPayResult = null;
        // The result travels as a quoted string that JSON.parse turns back into an object in the
        // page.
        final String script = "window.dispatchEvent(new CustomEvent('jingu:wechat-pay-result',{detail:JSON.parse("
                + JSONObject.quote(result) + ")}));";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Back order: no WebView finishes; a fullscreen custom view is closed first; then WebView
     * history; otherwise the activity finishes.
     */
    public final void onBackNavigation() {
        if (webView == null) {
            finishAfterTransition();
        } else if (customView != null) {
            chromeClient.onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishAfterTransition();
        }
    }

    public final int toPx(int dp) {
        // Density scaling with rounding; at density 2.75, 24dp becomes 66px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the home page only when the active network reports the INTERNET capability; otherwise
     * the error panel is shown.
     */
    public final void loadHome() {
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final Network network = connectivityManager.getActiveNetwork();
            final NetworkCapabilities capabilities = network == null
                    ? null : connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                webView.loadUrl(FALLBACK_URL);
                return;
            }
        }
        showErrorState();
    }

    public final void showErrorState() {
        // The WebView is made INVISIBLE rather than GONE, so it keeps its place in the layout.
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns false to let the WebView load the URL and true when the URL is handled here: allowed
     * https hosts and the payment hosts load inline, http on allowed hosts is upgraded, weixin and
     * intent links go to other apps, other web, tel and mailto links open externally, and any
     * other scheme is blocked.
     */
    public final boolean shouldOverrideUrl(Uri uri) {
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme)) {
            if (isAllowedHost(uri.getHost())) return false;
            // 微信支付页面域名留在 WebView 内加载。
            final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (host.equals("wx.tenpay.com") || host.endsWith(".wx.tenpay.com")
                    || host.equals("payapp.weixin.qq.com")
                    || host.endsWith(".payapp.weixin.qq.com")) return false;
        }
        if ("http".equals(scheme) && isAllowedHost(uri.getHost())) {
            // Reloads the same URL with only the scheme changed to https.
            final Uri https = uri.buildUpon().scheme("https").build();
            webView.loadUrl(https.toString());
            return true;
        }
        if ("weixin".equals(scheme) || "intent".equals(scheme)) {
            openExternal(uri, true);
            return true;
        }
        if ("https".equals(scheme) || "http".equals(scheme)
                || "tel".equals(scheme) || "mailto".equals(scheme)) {
            openExternal(uri, false);
            return true;
        }
        return true;
    }

    /**
     * For intent URIs it clears the component and selector and adds BROWSABLE, so only browsable
     * activities matching the intent can be started. Any failure shows a toast instead.
     */
    public final void openExternal(Uri uri, boolean packageOnly) {
        try {
            final Intent intent;
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            startActivity(intent);
            // 从外部应用返回前台后重新加载页面。
            if (packageOnly) reloadOnResume = true;
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.external_app_unavailable, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            Toast.makeText(this, R.string.external_app_unavailable, Toast.LENGTH_LONG).show();
        }
    }

}
