/*
 * Runs a web site inside a WebView and lets its pages call native features. A page navigates to a
 * device:action:handler:data URL, WebClient.shouldOverrideUrlLoading passes it to isCustomUrl and
 * processCustomUrl, and igvJsCallback sends the result back by calling igvNative.execute with the
 * handler name. Actions that finish later (location, Facebook, permission prompts) park the
 * handler in a request*Callback field and return CONSTANT_STOP_CALLBACK_RESULT, so the reply waits
 * for the real result. A second WebView overlays splash, payment-loading and payment-error pages,
 * and images from the media and resource servers are cached in a SQLite table. onCreate must read
 * DOMAIN before any URL helper runs.
 */
package com.gv.igv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.gv.igv.events.MyFirebaseMessagingService;
import com.gv.igv.events.PushNotificationListener;
import com.gv.igv.model.BookingResult;
import com.gv.igv.model.DeviceDetails;
import com.gv.igv.model.IgvLocationNotification;
import com.gv.igv.model.IgvSettings;
import com.gv.igv.model.Image;
import com.gv.igv.util.AlarmUtil;
import com.gv.igv.util.Device;
import com.gv.igv.util.WebViewUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with MyFirebaseMessagingService in onStart and removed in onStop, so
 * onMessageReceived only reaches the activity while it is started.
 */
public class MainActivity extends Activity implements PushNotificationListener {
    public static final String TAG = "MainActivity";

    /**
     * Application context set in onCreate and used by the download receivers and useFileProvider.
     * It is not an activity context, so intents started through it need FLAG_ACTIVITY_NEW_TASK.
     */
    public static Context context;
    public static WindowManager winManager;

    /**
     * Sentinel that processCustomUrl returns when the reply will come later. igvJsCallback
     * compares it by reference, which matches because processCustomUrl returns this very constant
     * object.
     */
    private static final String CONSTANT_STOP_CALLBACK_RESULT = "CONSTANT_STOP_CALLBACK_RESULT";

    /**
     * Request codes passed to ActivityCompat.requestPermissions and switched on in
     * onRequestPermissionsResult. LOCATION_WITH_CB (200) also answers the parked JS handler with
     * the settings JSON, while plain LOCATION (100) only starts updates.
     */
    private static final int IGV_PERMISSION_REQUEST_CODE_LOCATION = 100;
    private static final int IGV_PERMISSION_REQUEST_CODE_CAMERA = 120;
    private static final int IGV_PERMISSION_REQUEST_CODE_READ_EXT_STORE = 130;
    private static final int IGV_PERMISSION_REQUEST_CODE_WRITE_EXT_STORE = 131;
    private static final int IGV_PERMISSION_REQUEST_CODE_LOCATION_WITH_CB = 200;

    /**
     * Both location providers are asked for updates with a minimum interval of 5000 ms (MINTIME)
     * and a minimum movement of 10 m (MINDISTANCE).
     */
    private static final int LOCATIONMANAGER_MINDISTANCE = 10;
    private static final int LOCATIONMANAGER_MINTIME = 5000;

    /**
     * Both codes are 1, so a result from the legacy openFileChooser path also arrives in
     * onActivityResult under INPUT_FILE_REQUEST_CODE. It is only handled there when
     * mFilePathCallback is set.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE   = 1;
    private final String MEDIA_SERVER = "https://media.cinema.example";
    /**
     * Age limit of cached images in milliseconds. 604800000 ms is 7 × 24 × 60 × 60 × 1000, which
     * is seven days. deleteExpiredImage drops rows older than now minus this value.
     */
    private static final long CACHE_DURATION = 604800000;
    /**
     * Host fragments matched with contains() against lower-cased URLs. Pages on these hosts bring
     * up the payment-loading overlay and the timed error page. URLs with the passbook path are
     * excluded, so ticket downloads do not show payment screens.
     */
    private static final String CYBERSOURCE = "secureacceptance.cybersource.com";
    private static final String CYBERSOURCE_SILENT = CYBERSOURCE + "/silent";
    private static final String CYBERSOURCE_PASSBOOK = "do/passbook";
    private static final String UPAYMENT = "upayment.cinema.example";

    /**
     * Prefixes checked by the popup WebView's client. Account pages load inside the popup, and the
     * pay page loads there as well when the popup has just come from an account page.
     */
    private final String ENDPOINT_GOOGLE_PAY = "https://pay.google.com";
    private final String ENDPOINT_GOOGLE_ACC = "https://accounts.google.com";
    private final String ENDPOINT_YOUTUBE_ACC = "https://accounts.youtube.com";

    private final String ENDPOINT_APPLE_LOGIN = "https://appleid.apple.com/auth/authorize";
    /**
     * Asset pages for the overlay WebView. WebClient1 lets only these three load there and
     * forwards any other URL to the main WebView.
     */
    private final String URL_PAYMENT_LOADING = "file:///android_asset/www/html/payment_loading.html";
    private final String URL_PAYMENT_ERROR = "file:///android_asset/www/html/payment_error.html";
    private final String URL_SPLASH = "file:///android_asset/www/html/splash.html";
    /**
     * Path fragments that route a download to the pkpass or ics branch of doDownloadStart,
     * together with the passbook and do/calendar paths.
     */
    private final String downloadTicketPasskitURL = "/downloadTicketPasskit?";
    private final String downloadTicketCalendarURL = "/downloadTicketCalendar?";

    private WebView webView;
    private WebView webView1;
    /**
     * URLs that count as internal. GetData.onPostExecute fills it from the accepted-links
     * response, and DOMAIN is added at the end of onCreate. Lookups are exact string matches
     * through indexOf, so a URL with an extra path or query does not match.
     */
    private ArrayList<String> internalUrlAry = new ArrayList<String>();

    /**
     * Read permissions set on the hidden Facebook login button before it is clicked in code.
     */
    private final List<String> permissionNeeds = Arrays.asList("email", "user_photos", "public_profile");
    private CallbackManager callbackManager;
    private LoginButton loginButton;

    private Dao dao = null;

    /**
     * The latest prefetch task and device-registration task. Their doInBackground loops poll these
     * static fields for cancellation, and onPause cancels whatever they point to.
     */
    static AsyncTask<?, ?, ?> asyncTask;
    static AsyncTask<?, ?, ?> asyncRegDeviceTask;

    /**
     * One background thread for the image downloads started in shouldInterceptRequest, so the
     * fetches and their SQLite inserts run one after another rather than in parallel.
     */
    static ExecutorService esThread = Executors.newSingleThreadExecutor();

    private String APP_SCHEME = "";
    private String DOMAIN = "";
    // Made from DOMAIN once onCreate has read it.
    private String HOME_URL;
    private String BACK_HOME_URL;
    private String SP_SERVER;
    private String RESOURCE_IMAGES;

    private String getAcceptedExternalLinksUrl = "";
    private boolean isDevBuild = false;

    private  Uri downloadPkpassFileUri = null;
    private  Uri downloadIcsFileUri = null;

    /**
     * Pending file-chooser callbacks: mUploadMessage serves the legacy openFileChooser path and
     * mFilePathCallback serves onShowFileChooser, which onActivityResult answers. mCameraPhotoPath
     * holds the file: URI the camera was asked to write, returned when the result intent has no
     * data.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    /**
     * Last WebView permission request. The camera dialog's buttons grant or deny whatever this
     * field holds at the moment they are tapped.
     */
    private PermissionRequest mPermissionRequest;

    private File downloadPkpassFile = null;
    /**
     * Registered in doDownloadStart. On a DOWNLOAD_COMPLETE broadcast it opens whatever file
     * downloadPkpassFile names; the broadcast's download id is not read.
     */
    BroadcastReceiver onCompletePkpassDownload = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            Intent launch = new Intent(Intent.ACTION_VIEW);
            launch.setDataAndType(downloadPkpassFileUri, ".pkpass");
            // setFlags replaces all flags with the read grant, so the viewer can read the
            // FileProvider URI. addFlags then adds NEW_TASK, which starting through the
            // application context requires.
            launch.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(launch.resolveActivity(getPackageManager()) != null){
                launch = useFileProvider(launch, downloadPkpassFile, ".pkpass");
                context.startActivity(launch);
            }else{
                Log.e(TAG, "Unable to open pkpass file, opening it as all type.");
                launch = useFileProvider(launch, downloadPkpassFile, "*/*");
                if(launch.resolveActivity(getPackageManager()) != null){
                    context.startActivity(launch);
                }else{
                    runOnUiThread(
                        () -> Toast.makeText(getApplicationContext(), "Unable to open Pass Wallet file.", Toast.LENGTH_LONG).show()
                    );
                }
            }
        }
    };

    private File downloadIcsFile = null;
    BroadcastReceiver onCompleteIcsDownload = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            runOnUiThread(
                () -> {
                    Intent launch = new Intent(Intent.ACTION_VIEW);
                    launch.setDataAndType(downloadIcsFileUri, ".ics");
                    launch.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(launch.resolveActivity(getPackageManager()) != null){
                        launch = useFileProvider(launch, downloadIcsFile, ".ics");
                        context.startActivity(launch);
                    }else{
                        Log.e(TAG, "Unable to open ICS file, opening it as all type.");
                        launch = useFileProvider(launch, downloadIcsFile, "*/*");
                        if(launch.resolveActivity(getPackageManager()) != null) {
                            context.startActivity(launch);
                        }else{
                            Toast.makeText(getApplicationContext(), "Unable to open Calendar file.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            );
        }
    };

    /**
     * Set to 1 once a payment-page error has shown the error overlay. While it is 1,
     * shouldInterceptRequest skips caching for every URL except the home URLs. onPageStarted
     * resets it to 0 on the next navigation.
     */
    private int errorFlag=0;
    /**
     * Names of JS handlers waiting for a later result: a location fix, a permission answer or a
     * Facebook callback. Each is called once through igvJsCallback and then set back to null, so a
     * second result finds null and is dropped.
     */
    private String requestLocationCallback = null;
    private String requestFacebookLoginCallback = null;
    private String requestFacebookGetProfileCallback = null;
    private String requestFacebookLogoutCallback = null;
    /**
     * URL of the download that waits for storage permission. doDownloadStart reads it and sets it
     * to the empty string when done, so a repeated call returns early.
     */
    private String requestStorageUri = null;
    /**
     * JS queued by checkIntentForLaunchToken while the page has not finished loading.
     * onPageFinished runs globalActionData and globalActionDebug and then clears all three fields.
     */
    private String globalAction = "";
    private String globalActionData = "";
    private String globalActionDebug = "";
    /**
     * Set to true by the first onPageFinished. From then on, launch tokens run at once instead of
     * being queued.
     */
    private boolean isWebViewFinishedLoad = false;

    /**
     * Copy of the stored push setting. onCreate reads it from the Dao and the settings actions
     * change it. set_local_notification refuses to schedule while it is false, and onStart uses it
     * to add or delete the notification channel.
     */
    private boolean currentPushNotificationsSettings = true;
    private boolean currentLocationSettings = false;
    /**
     * Limits the location-denied toast to one per prompt cycle. update_settings_location clears it
     * before asking again.
     */
    private boolean hadPromptedLocationMessage = false;

    private LocationListener locationListener = null;

    private Timer myTimer;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int currentNotificationID = 0;

    private AlertDialog modalDialog;
    /**
     * Window brightness captured in each onResume and restored in onPause and when the qrcode
     * action is turned off. isQRCode makes onResume set full brightness again after the app
     * returns.
     */
    private Float originalBrightness;
    private boolean isQRCode;

    private Uri mCapturedImageURI = null;

    /**
     * True once location updates have been requested. onPause removes the updates, and onResume
     * requests them again while this stays true.
     */
    private boolean locationManagerIsSet = false;

    //Facebook
    private AccessToken accessToken = null;

    /**
     * Logs the message and then the full stack trace under TAG.
     */
    public static void LogError(Throwable tr){
        Log.e(TAG, tr.getMessage());
        Log.e(TAG, Log.getStackTraceString(tr));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The default locale is forced to English so that SimpleDateFormat instances built without
        // a locale use ASCII digits and English names whatever the device language is. This covers
        // image file names, Facebook dates and notification times.
        Locale.setDefault(Locale.ENGLISH);
        context = getApplicationContext();
        winManager = getWindowManager();

        AlarmUtil.inject(this);

        // DOMAIN and every URL built from it must be set here, before the WebViews, the intent
        // handling or the network tasks use them.
        APP_SCHEME = context.getString(R.string.igv_app);
        DOMAIN = context.getString(R.string.domain);
        HOME_URL = DOMAIN;
        BACK_HOME_URL = DOMAIN;
        SP_SERVER = BACK_HOME_URL.concat("/.gv-api/");
        RESOURCE_IMAGES = DOMAIN.concat("/resources/templating-kit/themes/igv/images/");
        getAcceptedExternalLinksUrl = context.getString(R.string.get_accepted_external_links_url);
        isDevBuild = context.getString(R.string.is_dev_build).equalsIgnoreCase("true");

        // Fetches the accepted-links list in the background. Its entries join internalUrlAry
        // whenever the response arrives, so early navigations see only what has been added so far.
        GetData getData = new GetData();
        getData.execute();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CAMERA;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        // WEBVIEW 1
        webView1 = findViewById(R.id.webView1);
        // webView1 is the overlay. It first shows the splash drawable, gets file-URL access
        // because it loads asset pages, and stays hidden until a launch URL makes it visible.
        webView1.setBackgroundColor(Color.TRANSPARENT);
        webView1.setBackgroundResource(R.drawable.splash);
        WebClient1 client1 = new WebClient1();
        webView1.setWebViewClient(client1);
        webView1.getSettings().setAllowFileAccessFromFileURLs(true);
        webView1.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView1.getSettings().setJavaScriptEnabled(true);
        webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView1.setHorizontalScrollBarEnabled(false);
        webView1.setHorizontalScrollbarOverlay(false);
        webView1.setVerticalScrollBarEnabled(false);
        webView1.setVerticalScrollbarOverlay(false);
        webView1.setVisibility(View.GONE);

        // WEBVIEW 2
        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.BLACK);
        WebClient webClient = new WebClient();
        webView.setWebViewClient(webClient);
        // clear history, form data and cache
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple windows must be enabled for onCreateWindow to be called for window.open and
        // target=_blank links.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);


        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if(view instanceof FrameLayout){
                    FrameLayout frame = (FrameLayout) view;
                    if(frame.getFocusedChild() instanceof VideoView){
                        VideoView video = (VideoView) frame.getFocusedChild();
                        frame.removeView(video);
                        video.start();
                    }
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                newWebView.getSettings().setSupportMultipleWindows(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setAllowFileAccess(true);
                newWebView.getSettings().setAllowContentAccess(true);
                newWebView.getSettings().setAllowFileAccessFromFileURLs(true);
                newWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                newWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        // Popup navigations are decided in order. Site pages load in place. The
                        // pay page also stays when WebViewUtil reports an account page as the
                        // previous URL. Apple login and other pay URLs are loaded and wrapped in a
                        // modal by showModal. Anything else opens in the external browser, and the
                        // popup keeps its current page.
                        if(url.contains(DOMAIN)) {
                            return false;
                        }
                        // Google and YouTube account pages load inside the popup
                        if(url.contains(ENDPOINT_GOOGLE_ACC) || url.contains(ENDPOINT_YOUTUBE_ACC)) {
                            return false;
                        }
                        String backUrl = WebViewUtil.getPreviousUrl(v);
                        if(url.contains(ENDPOINT_GOOGLE_PAY) && (backUrl.contains(ENDPOINT_GOOGLE_ACC) || backUrl.contains(ENDPOINT_YOUTUBE_ACC))){
                            return false;
                        }
                        if(url.contains(ENDPOINT_APPLE_LOGIN) || url.contains(ENDPOINT_GOOGLE_PAY)){
                            v.loadUrl(url);
                            showModal(v);
                        }else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return true;
                        }
                        return true;
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning false tells the WebView that no chooser was shown.
                // isStoragePermissionGranted may also start a permission prompt, or a pending
                // download, as a side effect.
                if(!isStoragePermissionGranted()){
                    Toast.makeText(getApplicationContext(), "Please allow iGV to access your device Storage.", Toast.LENGTH_LONG).show();
                    return false;
                }
                // A still-pending callback is answered with null first, so the earlier request is
                // finished before the new callback replaces it.
                if(mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // The camera option is added only when a camera app exists and a temp file could
                // be created in the public Pictures folder. The photo's file: path is kept so
                // onActivityResult can return it when the camera sends back no data.
                Intent takePictureIntent =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The gallery picker is the chooser's main intent and the camera is an extra
                // initial intent, so both appear in one list. The result comes back under
                // INPUT_FILE_REQUEST_CODE.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if(takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                return true;
            }

            // Legacy file chooser callbacks, not part of the public API
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            // Builds the same chooser for the single-URI callback. The camera writes to a
            // timestamped IMG_ file in a subfolder of Pictures, created on demand, and
            // mCapturedImageURI keeps that file's URI.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if(!isStoragePermissionGranted()){
                    Toast.makeText(getApplicationContext(), "Please allow iGV to access your device Storage.", Toast.LENGTH_LONG).show();
                    return;
                }
                mUploadMessage = uploadMsg;
                File imageStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                        , "AndroidExampleFolder");

                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                File file = new File(
                        imageStorageDir + File.separator + "IMG_"
                                + String.valueOf(System.currentTimeMillis())
                                + ".jpg");

                mCapturedImageURI = Uri.fromFile(file);

                final Intent captureIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                openFileChooser(uploadMsg, acceptType);
            }


            //**** Webcam ****//
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only the first video-capture resource brings up the dialog, and the loop stops
                // there. A request without video capture gets neither a grant nor a deny here.
                mPermissionRequest = request;
                final String[] requestedResources = request.getResources();
                for (String r : requestedResources) {
                    if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        // Only video capture requests are handled.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Allow Permission to camera")
                                .setPositiveButton("Allow", (dialog, which) -> {
                                    // User enable the permission
                                    dialog.dismiss();
                                    mPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                                })
                                .setNegativeButton("Deny", (dialog, which) -> {
                                    // User cancel or denied the permission
                                    dialog.dismiss();
                                    mPermissionRequest.deny();
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                super.onPermissionRequestCanceled(request);
                Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        });

        // On ACTION_UP of the back key, the app asks before leaving. Yes wipes history, form data
        // and cache and then finishes the activity. Every other key event goes to onKeyDown.
        webView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Do you want to exit iGV application?")
                            .setPositiveButton("Yes", (dialog, which) -> {
                                webView.clearHistory();
                                webView.clearFormData();
                                webView.clearCache(true);
                                dialog.dismiss();
                                finish();
                            })
                            .setNegativeButton("No", (dialog, which) -> dialog.dismiss());
                    AlertDialog dialog = builder.create();
                    dialog.show(); // To show the dialog when back button is pressed
                });
                return true;
            }
            return onKeyDown(keyCode, event);
        });

        // Register callback for storage downloads
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The URL must be stored before the permission check. The download may start right
            // away or later from onRequestPermissionsResult, and both paths read
            // requestStorageUri.
            requestStorageUri = url;
            isStoragePermissionGranted();
        });

        // The push setting is loaded from the Dao, with "1" meaning on. onStart, which runs after
        // this, adds or deletes the channel based on it.
        currentPushNotificationsSettings = getDao().getIgvSettings().getPush_notifications().equals("1");

        try
        {
            // Only String extras named action and actionData count; keys are compared
            // case-insensitively and null values are skipped. browser opens actionData in the
            // external browser, goto loads it through openGotoUrl, and js runs it in the page. An
            // empty actionData does nothing.
            if (getIntent().getExtras() != null) {
                Iterator<String> extrasIter = getIntent().getExtras().keySet().iterator();
                String action = "";
                String actionData = "";

                while (extrasIter.hasNext()) {
                    String key = extrasIter.next();
                    if(getIntent().getExtras().get(key) == null){
                        continue;
                    }
                    Class<?> aClass = getIntent().getExtras().get(key).getClass();
                    if(aClass.equals(String.class)) {
                        String val = getIntent().getExtras().getString(key);
                        if(key.equalsIgnoreCase("action")) {
                            action = val;
                        } else if(key.equalsIgnoreCase("actionData")){
                            actionData = val;
                        }
                    }
                }

                if(action.equalsIgnoreCase("browser") && actionData.length() > 0){
                    openExternalUrl(actionData);
                } else if(action.equalsIgnoreCase("goto") && actionData.length() > 0){
                    openGotoUrl(actionData);
                } else if(action.equalsIgnoreCase("js") && actionData.length() > 0){
                    jsCallbackNew(actionData);
                }
            }
        }catch(Exception ex){
            Log.e("error",ex.getMessage(), ex);
        }
        // When online, a launch token is applied first, then the share-redirect URL or DOMAIN
        // loads while the overlay shows until the first page finishes. When offline, the bundled
        // offline page loads instead.
        if(isNetworkConnected()) {
            checkIntentForLaunchToken(getIntent());
            String shareRedirectUrl = checkIntentForShareRedirect(getIntent());
            if(shareRedirectUrl == null){
                shareRedirectUrl = DOMAIN;
            }
            runOnUiThread(() -> webView1.setVisibility(View.VISIBLE));
            webView.loadUrl(shareRedirectUrl);
            // allow third party cookie by default
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            // allow mixed http content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            Log.e(TAG,"Success setting MIXED_CONTENT_COMPATIBILITY_MODE.");
        } else {
            webView.loadUrl("file:///android_asset/www/offline-home.html");
        }


        // The login button stays invisible. facebook_login and facebook_getuser click it in code,
        // and its result returns through callbackManager in onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        loginButton = findViewById(R.id.loginbutton);
        loginButton.setPermissions(permissionNeeds);
        loginButton.setVisibility(View.INVISIBLE);

        facebookLoginButtonRegisterCallback();
        // onPostExecute cannot run on the main thread before onCreate returns, so DOMAIN enters
        // the list before any fetched entry.
        internalUrlAry.add(DOMAIN);
    }
    //END onCreate()


    public void facebookLoginButtonRegisterCallback() {
        // On success the token is kept and a Graph me request fetches the profile fields. Its
        // callback answers a pending login handler first, and otherwise a pending profile handler.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
                        if (requestFacebookLoginCallback != null) {
                            getFacebookLoginResponse();
                        } else if (requestFacebookGetProfileCallback != null) {
                            getFacebookGetProfileResponse(object);
                        }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("FACEBOOK", "FB Login Canceled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("FACEBOOK", "FB Login Error");
            }
        });
    }

    public boolean isFacebookLoggedIn() {
        // Falls back to the SDK's current token when no token was kept from a login. A token
        // counts only while it has not expired.
        if(accessToken == null){
            accessToken = AccessToken.getCurrentAccessToken();
        }
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Builds the login reply {status: connected, authResponse: {accessToken,
     * reauthorize_required_in, data_access_expiration_time}} with both dates as dd-MM-yyyy, sends
     * it to the waiting handler and then clears the handler.
     */
    private void getFacebookLoginResponse() {
        if(isFacebookLoggedIn() == false){
            Log.e(TAG,"AccessToken is null.");
        }

        if (requestFacebookLoginCallback != null) {
            String token = "";
            if(accessToken != null){
                token = accessToken.getToken();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            String authResponse = "{";
            authResponse += "\"accessToken\":\"" + token + "\",";
            authResponse += "\"reauthorize_required_in\":\"" + sdf.format(accessToken.getExpires()) + "\",";
            authResponse += "\"data_access_expiration_time\":\"" + sdf.format(accessToken.getDataAccessExpirationTime()) + "\"";
            authResponse += "}";

            String json = "{";
            json += "\"status\":\"" + "connected" + "\",";
            json += "\"authResponse\":" + authResponse + "";
            json += "}";

            igvJsCallback(requestFacebookLoginCallback, json);
            requestFacebookLoginCallback = null;
        }
    }

    /**
     * Profile path for a user who is already logged in. It uses the same me request and fields as
     * after a login and answers through getFacebookGetProfileResponse.
     */
    private void getFacebookProfile() {
        // use graph api pulling json object back to app
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                (object, response) -> getFacebookGetProfileResponse(object));

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Each field missing from the Graph object becomes an empty string. When no handler is
     * waiting, the fields stay null and igvJsCallback returns at once on the null handler.
     */
    private void getFacebookGetProfileResponse(JSONObject me) {
        String username = null;
        String name = null;
        String firstName = null;
        String lastName = null;
        String email = null;
        if (requestFacebookGetProfileCallback != null){
            try { username = me.getString("id"); } catch(JSONException jse) { username = ""; Log.e(TAG,"jse="+jse); }
            try { name = me.getString("name"); } catch(JSONException jse) { name = ""; Log.e(TAG,"jse="+jse); }
            try { firstName = me.getString("first_name"); } catch(JSONException jse) { firstName = ""; Log.e(TAG,"jse="+jse); }
            try { lastName = me.getString("last_name"); } catch(JSONException jse) { lastName = ""; Log.e(TAG,"jse="+jse); }
            try { email = me.getString("email"); } catch(JSONException jse) { email = ""; Log.e(TAG,"jse="+jse); }
        }

        String json = "{";
        json += "\"id\":\"" + username + "\",";
        json += "\"name\":\"" + name + "\",";
        json += "\"first_name\":\"" + firstName + "\",";
        json += "\"last_name\":\"" + lastName + "\",";
        json += "\"email\":\"" + email + "\"";
        json += "}";

        igvJsCallback(requestFacebookGetProfileCallback, json);
        requestFacebookGetProfileCallback = null;
    }

    /**
     * Logout reply: the token, expiry date and userID come from the token still held,
     * signedRequest and status are empty. The kept token is cleared before the handler is called.
     */
    private void getFacebookLogoutResponse() {
        if(isFacebookLoggedIn() == false){
            Log.e(TAG,"AccessToken is null.");
        }
        if (requestFacebookLogoutCallback != null) {
            String token = "";
            if(accessToken != null){
                token = accessToken.getToken();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            String authResponse = "{";
            authResponse += "\"accessToken\":\"" + token + "\",";
            authResponse += "\"expiresIn\":\"" + (accessToken != null ? sdf.format(accessToken.getExpires()) : "") + "\",";
            authResponse += "\"signedRequest\":\"" + "" + "\",";
            authResponse += "\"userID\":\"" + (accessToken != null ? accessToken.getUserId() : "") + "\"";
            authResponse += "}";

            String json = "{";
            json += "\"status\":\"" + "" + "\",";
            json += "\"authResponse\":" + authResponse + "";
            json += "}";

            accessToken = null;

            igvJsCallback(requestFacebookLogoutCallback, json);
            requestFacebookLogoutCallback = null;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkIntentForLaunchToken(intent);
        String shareRedirectUrl = checkIntentForShareRedirect(intent);
        if(shareRedirectUrl != null){
            runOnUiThread(() -> webView1.setVisibility(View.VISIBLE));
            webView.loadUrl(shareRedirectUrl);
        }
    }

    /**
     * Turns a share deep link into a site URL. With n the length of the app_custom_url string, the
     * first n+2 characters are dropped and the rest is appended to DOMAIN, with /#! placed in
     * front unless the link already contains it. With n = 6, the link must be longer than 9
     * characters and everything from index 8 on is kept. Returns null when there is no data URI or
     * no shareRedirect text in any case.
     */
    private String checkIntentForShareRedirect(Intent intent){
        if(intent.getData() != null) {
            String url = intent.getData().toString();
            int appNamePosition = context.getString(R.string.app_custom_url).length();
            if(url.toLowerCase().contains("shareRedirect".toLowerCase()) && url.length() > appNamePosition+3){
                if(url.contains("/#!")){
                    return DOMAIN + url.substring(appNamePosition+2);
                }
                else {
                    return DOMAIN + "/#!" + url.substring(appNamePosition+2);
                }
            }
        }
        return null;
    }

    /**
     * Reads a token from a launchToken deep link. The data URI is split on every '=', and the
     * piece after the first '=' is the token, so ...launchToken=T yields T. A fourth piece equal
     * to 1 also queues a debug line that prepends the JS text to #mainView.
     */
    private void checkIntentForLaunchToken(Intent intent){
        if(intent != null && intent.getData() != null) {
            String url = intent.getData().toString();
            if(url.toLowerCase().contains("launchToken".toLowerCase())) {
                String[] urlAry = url.split("=");
                if(urlAry.length >= 2) {
                    // escape the token for use inside JS string literals
                    String token = urlAry[1].replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
                    // The backslash replacement runs first. In the other order, the backslashes
                    // added for quotes would themselves be doubled.
                    globalActionData = "igvNative.launchUsingToken('" + token + "');";
                    if (urlAry.length >= 4) {
                        if (urlAry[3].equals("1")) {
                            globalActionDebug = "$(\"#mainView\").prepend($(\"<p>\").text(\"" + globalActionData + "\"))";
                        }
                    }

                    String actionConsoleMsg = "console.log(\"Test Message running JS:" + globalActionData + "\");";
                    // Before the first page has finished, the JS stays in the global fields and
                    // onPageFinished runs it. After that it runs at once and the fields are
                    // cleared.
                    if (isWebViewFinishedLoad == true) {
                        jsCallbackNew(globalActionData);
                        jsCallbackNew(globalActionDebug);
                        jsCallbackNew(actionConsoleMsg);
                        globalAction = "";
                        globalActionData = "";
                        globalActionDebug = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a DownloadManager download of requestStorageUri into the public Downloads folder.
     * URLs with the passkit or passbook path become a .pkpass file, URLs with the calendar paths a
     * .ics file, and any other URL only shows an error toast. The file name is iGV_ followed by
     * day, month, year, hour, minute and second with no separators.
     */
    private void doDownloadStart() {
        String url = requestStorageUri;
        Log.e(TAG, "onDownloadStart, url: " + url);
        if(url == null) {
            return;
        }
        if(url.isEmpty()){
            return;
        }
        if (url.contains(downloadTicketPasskitURL) || url.contains(CYBERSOURCE_PASSBOOK)) {
            Date date = new Date();
            String pkpassFileName = "iGV_" + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH).format(date) + ".pkpass";

            File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pkpassFileName);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("iGV QUICK TIX Passbook");
            request.setDescription("iGV QUICK TIX Passbook");
            // The WebView's cookies for the URL are forwarded because DownloadManager makes its
            // own request outside the WebView session.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            request.addRequestHeader("Cookie", cookie);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(dest));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadPkpassFileUri = Uri.fromFile(dest);
            downloadPkpassFile = dest;
            // The completion receiver is registered here, once for each queued download, as not
            // exported, so other apps cannot send it broadcasts.
            ContextCompat.registerReceiver(this, onCompletePkpassDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_NOT_EXPORTED);
            dm.enqueue(request);
            runOnUiThread(
                () -> Toast.makeText(getApplicationContext(), "Downloading iGV QUICK TIX Passbook", Toast.LENGTH_LONG).show()
            );

        }else if (url.contains(downloadTicketCalendarURL) || url.contains("do/calendar")) {

            Date date = new Date();
            String icsFileName = "iGV_" + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH).format(date) + ".ics";
            File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), icsFileName);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("iGV QUICK TIX Calendar");
            request.setDescription("iGV QUICK TIX Calendar");
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            request.addRequestHeader("Cookie", cookie);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(dest));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadIcsFileUri = Uri.fromFile(dest);
            downloadIcsFile = dest;
            ContextCompat.registerReceiver(this, onCompleteIcsDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_NOT_EXPORTED);
            dm.enqueue(request);
            runOnUiThread(
                () -> Toast.makeText(getApplicationContext(), "Downloading iGV QUICK TIX Calendar", Toast.LENGTH_LONG).show()
            );

        }else{
            runOnUiThread(
                () -> Toast.makeText(getApplicationContext(), "Error. Unknown file download.", Toast.LENGTH_LONG).show()
            );
        }
        // Cleared on every branch, including the unknown-file one, so a later call finds nothing
        // to download.
        requestStorageUri = "";
    }

    /**
     * Despite the name, this also starts the pending download. On R (Android 11) and up no storage
     * permission is checked. Below that, WRITE_EXTERNAL_STORAGE must be granted; otherwise a
     * prompt is shown and onRequestPermissionsResult resumes the download. The return value only
     * tells whether the permission was already usable.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            doDownloadStart();
            return true;
        } else {

            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                doDownloadStart();
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, IGV_PERMISSION_REQUEST_CODE_WRITE_EXT_STORE);
                return false;
            }
        }
    }

    /**
     * Replaces the data URI with a content URI from the FileProvider whose authority is the
     * package name plus .provider, keeping the given type. getUriForFile throws if the provider's
     * configured paths do not cover the file.
     */
    private Intent useFileProvider(Intent intent, File file, String ext) {
        Uri intentUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider",
                file);
        intent.setDataAndType(intentUri, ext);
        return intent;
    }

    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * File.createTempFile puts random digits between prefix and suffix, so two photos taken in the
     * same second still get distinct names, such as JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg in the
     * public Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return imageFile;
    }

    /**
     * Every result goes to the Facebook callbackManager first, so a login started by performClick
     * can complete. Only INPUT_FILE_REQUEST_CODE with a waiting mFilePathCallback goes further. OK
     * with no intent returns the camera photo path, OK with data returns its URI, and anything
     * else returns null. The callback is always answered and cleared, even with null, so the page
     * can ask again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == MainActivity.RESULT_OK) {
            if (intent == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * Navigation policy, request interception, error handling and page-finish hooks for the main
     * WebView.
     */
    public class WebClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Bridge and payment-app schemes are handled by isCustomUrl, then isExternal decides
            // whether the link leaves the app. Only URLs that both decline load in the WebView.
            if(isCustomUrl(url)){
                return true;
            }
            else if(isExternal(url)){
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Disable loading images
            webView.getSettings().setBlockNetworkImage(true);
            // Each navigation clears the error state. Pages on the payment hosts, except the
            // passbook path, load the payment-loading page into the overlay.
            errorFlag = 0;
            if (myTimer != null) {
                myTimer.cancel();
            }
            if (url.toLowerCase(Locale.ENGLISH).contains(UPAYMENT) || url.toLowerCase(Locale.ENGLISH).contains(CYBERSOURCE_SILENT)) {
                if(!url.toLowerCase(Locale.ENGLISH).contains(CYBERSOURCE_PASSBOOK)) {
                    runOnUiThread(() -> webView1.loadUrl(URL_PAYMENT_LOADING));
                }
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // this runs on the web view's background thread, the web view is only touched on the UI thread
            if(url.toLowerCase(Locale.ENGLISH).contains("cardinalcommerce.com")){
                // A request to the host named in the check turns the background white, and any
                // other request turns it back to black, so the color follows the latest request.
                runOnUiThread(() -> view.setBackgroundColor(Color.WHITE));
            }else {
                runOnUiThread(() -> view.setBackgroundColor(Color.BLACK));
            }
            // After a payment error, only the home URLs go on to the offline check and the image
            // cache. Every other request returns null, which lets the WebView load it normally.
            if (errorFlag==1 && !url.equals(HOME_URL)&& !url.equalsIgnoreCase(BACK_HOME_URL)) {
                return null;
            }
            // Going offline during any request replaces the page with the bundled offline page.
            if(!isNetworkConnected()) {
                runOnUiThread(() -> webView.loadUrl("file:///android_asset/www/offline-home.html"));
            }
            // A stored copy is served for .jpg/.jpeg and .png URLs. On a miss, or for a stored
            // image with another extension, this request loads from the network and the image is
            // fetched again on esThread and inserted with the current timestamp, ready for next
            // time.
            if (url.toLowerCase(Locale.ENGLISH).contains(MEDIA_SERVER) || url.toLowerCase(Locale.ENGLISH).contains(RESOURCE_IMAGES)) {
                Image myImage = loadImage(url);
                if (myImage != null) {
                    if(url.toLowerCase(Locale.ENGLISH).contains(".jpg") || url.toLowerCase(Locale.ENGLISH).contains(".jpeg")){
                        return new WebResourceResponse("image/jpeg","UTF-8", new ByteArrayInputStream(myImage.data));
                    }else if(url.toLowerCase(Locale.ENGLISH).contains(".png")){
                        return new WebResourceResponse("image/png","UTF-8", new ByteArrayInputStream(myImage.data));
                    }
                }
                esThread.submit(() -> {
                    byte[] data = getImage(url);
                    if (data != null) {
                        Date date = new Date();
                        insertImage(url, data, (new java.sql.Timestamp(date.getTime())).toString());
                    }
                });
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // A failure on a payment host, passbook excluded, shows the payment error page in the
            // overlay after about five seconds (5010 ms in total with a 5000 ms tick) and sets
            // errorFlag to 1. While errorFlag is 1, no new timer is started.
            if((failingUrl.toLowerCase(Locale.ENGLISH).contains(UPAYMENT) || failingUrl.toLowerCase(Locale.ENGLISH).contains(CYBERSOURCE)) && !failingUrl.toLowerCase(Locale.ENGLISH).contains(CYBERSOURCE_PASSBOOK)) {
                if (errorFlag == 0) {
                    new CountDownTimer(5010, 5000) {
                        @Override
                        public void onTick(long l) {
                        }
                        @Override
                        public void onFinish() {
                            try{
                                errorFlag = 1;
                                runOnUiThread(() -> {
                                    webView1.loadUrl(URL_PAYMENT_ERROR);
                                    webView1.setVisibility(View.VISIBLE);
                                });
                            } catch (Exception ex){ ex.printStackTrace(); }
                        }
                    }.start();
                }
            }
            // Unknown schemes and failed host lookups show a toast, then reload DOMAIN when online
            // or the offline page when not.
            if(errorCode==ERROR_UNSUPPORTED_SCHEME){
                Toast.makeText(MainActivity.this,"Error opening unknown link.",Toast.LENGTH_LONG).show();
                runOnUiThread(() -> {
                    if (isNetworkConnected()) {
                        webView.loadUrl(DOMAIN);
                    } else {
                        webView.loadUrl("file:///android_asset/www/offline-home.html");
                    }
                });
            }
            if(errorCode==ERROR_HOST_LOOKUP){
                Toast.makeText(MainActivity.this,"Error with internet connectivity. Please check your network and try again.",Toast.LENGTH_LONG).show();
                runOnUiThread(() -> {
                    if (isNetworkConnected()) {
                        webView.loadUrl(DOMAIN);
                    } else {
                        webView.loadUrl("file:///android_asset/www/offline-home.html");
                    }
                });
            }
            super.onReceivedError(view,errorCode,description,failingUrl);
        }

        /**
         * When a page is done, images are unblocked and the overlay is hidden and reset to the
         * payment-loading page on black, which also drops the splash image after the first load.
         * On the silent payment page the overlay stays as it is.
         */
        public void onPageFinished(WebView view, String url)
        {
            // Enable loading images
            webView.getSettings().setBlockNetworkImage(false);
            if(!url.toLowerCase(Locale.ENGLISH).contains(CYBERSOURCE_SILENT)) {
                runOnUiThread(() -> {
                    webView1.setVisibility(View.GONE);
                    webView1.loadUrl(URL_PAYMENT_LOADING);
                    webView1.setBackgroundColor(Color.BLACK);
                    webView1.setBackgroundResource(0);
                });
            }
            // On the login page the app version is cut to major.minor and injected into the
            // Angular root scope after 100 ms. A version such as 8.1.2 becomes 8.1, which is above
            // 6.4, so appVersion=8.1. A lower value, a missing version or non-numeric text all
            // become 6.4. The %s is inserted without quotes, so the page sees a number.
            if(url.toLowerCase(Locale.ENGLISH).contains("/#!/login")){
                String callingAppVersion = Device.getAppVersion();
                if(callingAppVersion == null){
                    callingAppVersion = "6.4";
                }
                else if(callingAppVersion.contains(".")){
                    String[] parts = callingAppVersion.split("\\.");
                    if(parts.length == 1)
                        callingAppVersion = parts[0];
                    else if(parts.length >= 2)
                        callingAppVersion = parts[0] + "." + parts[1];
                }
                try {
                    float currentAppVersion = Float.parseFloat(callingAppVersion);
                    if(currentAppVersion <= 6.4f){
                        callingAppVersion = "6.4";
                    }
                }catch(Exception ex){
                    callingAppVersion = "6.4";
                }
                String js = String.format("javascript:(" +
                                "function(){" +

                                    "setTimeout(" +
                                        "function(){" +
                                            "angular.element(document.body).injector().get('$rootScope').isApp=true;" +
                                            "angular.element(document.body).injector().get('$rootScope').appVersion=%s;" +

                                "}, 100)" +

                                "})();", callingAppVersion);
                jsCallbackNew(js);
            }

            // On igvweb pages the page's getDeviceDetailsAndroid function is called after one
            // second.
            if(url.toLowerCase(Locale.ENGLISH).contains("igvweb#/")||url.toLowerCase(Locale.ENGLISH).contains("igvweb/#")) {
                String js = "javascript:(function(){setTimeout(function(){iGV.getDeviceDetailsAndroid();}, 1000)})();";
                jsCallbackNew(js);
            }

            // Runs JS queued by a launch token that arrived before the first load finished, then
            // clears it.
            if(globalActionData != null && globalActionData.length() > 0) {
                String actionConsoleMsg = "console.log(\"Test Message running JS:" + globalActionData + "\");";
                jsCallbackNew(globalActionData);
                jsCallbackNew(globalActionDebug);
                jsCallbackNew(actionConsoleMsg);
                globalAction = "";
                globalActionData = "";
                globalActionDebug = "";
            }
            isWebViewFinishedLoad = true;
            super.onPageFinished(view, url);
        }
    }

    /**
     * Keeps the overlay on its three asset pages. Any other URL that starts loading there hides
     * the overlay, resets it and loads in the main WebView instead. The offline page replaces the
     * home URL when there is no network.
     */
    public class WebClient1 extends WebViewClient
    {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            if (!url.equalsIgnoreCase(URL_PAYMENT_LOADING) && !url.equalsIgnoreCase(URL_PAYMENT_ERROR) && !url.equalsIgnoreCase(URL_SPLASH)) {
                webView1.setVisibility(View.GONE);
                webView1.loadUrl(URL_PAYMENT_LOADING);
                webView.loadUrl(url);

                // Home page without internet connection
                if (url.equalsIgnoreCase(HOME_URL) || url.equalsIgnoreCase(BACK_HOME_URL)) {
                    if (!isNetworkConnected())
                    {
                        webView.loadUrl("file:///android_asset/www/offline-home.html");
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Messages with only a data payload are ignored. action and actionData default to empty
     * strings, and the dialog is built on the UI thread.
     */
    @Override
    public synchronized void onMessageReceived(RemoteMessage data) {
        if(data.getNotification() == null) return;

        Map<String, String> messageData = data.getData();
        String action=messageData.containsKey("action") ? messageData.get("action") : "";
        String actionData=messageData.containsKey("actionData") ? messageData.get("actionData") : "";

        showPushNotification(data.getNotification().getTitle(), data.getNotification().getBody(), action, actionData);
    }

    /**
     * Handles the same three actions as launch extras, each behind a button. browser and goto
     * offer Open and Cancel, and js runs its code on OK. Other actions, or an empty actionData,
     * just show the message.
     */
    private void showPushNotification(String title, String msg, String action, String actionData) {
        try {
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(title)
                        .setMessage(msg);

                if (action.equalsIgnoreCase("browser") && actionData.length() > 0) {
                    builder.setPositiveButton("Open", (dialog, which) -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(actionData));
                        startActivity(browserIntent);
                        dialog.dismiss();
                    }).setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });
                } else if (action.equalsIgnoreCase("goto") && actionData.length() > 0) {
                    builder.setPositiveButton("Open", (dialog, which) -> {
                        openGotoUrl(actionData);
                        dialog.dismiss();
                    }).setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });
                } else if (action.equalsIgnoreCase("js") && actionData.length() > 0) {
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        jsCallbackNew(actionData);
                        dialog.dismiss();
                    });
                } else {
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                    });
                }

                AlertDialog dialog = builder.create();
                dialog.show();
            });
        } catch (Exception ex){
            Log.e("error",ex.getMessage(), ex);
        }
    }

    /**
     * Each start checks that the page is still on the site, adds or deletes the notification
     * channel according to the stored push setting (Android O and up), registers for push
     * callbacks and turns on FCM auto-init. onStop undoes the last two steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        redirectBackToDomainIfCurrentUrlExternal();

        // Notification Channels only needed on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (currentPushNotificationsSettings) {
                addNotificationChannel();
            } else {
                deleteNotificationChannel();
            }
        }

        MyFirebaseMessagingService.addListener(this);

        enableFCM();
    }

    /**
     * Creates the channel only when it does not exist yet, with high importance, vibration and
     * public lock-screen visibility.
     */
    private void addNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            String channelDescription = getString(R.string.default_notification_channel_description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager.getNotificationChannel(channelId) == null)
            {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelDescription);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void deleteNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Remove the notification channel.
            String channelId  = getString(R.string.default_notification_channel_id);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        redirectBackToDomainIfCurrentUrlExternal();

        // Brightness is captured before the QR override, so onPause can restore the value the
        // window had.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        originalBrightness = layoutParams.screenBrightness;
        if(isQRCode) {
            layoutParams.screenBrightness = 1f;
            getWindow().setAttributes(layoutParams);
        }

        // Topic subscriptions are repeated on every resume.
        FirebaseMessaging.getInstance().subscribeToTopic("igv-android");
        FirebaseMessaging.getInstance().subscribeToTopic("igv-android-testing");
        FirebaseMessaging.getInstance().subscribeToTopic("igv-notification");

        if (!isNetworkConnected()) {
            webView.loadUrl("file:///android_asset/www/offline-home.html");
        } else {
            // An online resume starts the prefetch of listing images from four API endpoints.
            try {
                CacheAPIImageTask task = new CacheAPIImageTask();
                asyncTask = task;
                task.execute(new URL(SP_SERVER + "nowshowing"), new URL(SP_SERVER + "comingsoon"),
                        new URL(SP_SERVER + "getcmspromotion"), new URL(SP_SERVER + "getcmshighlights"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            if (getIntent().getExtras() != null) {
                Iterator<String> extrasIter = getIntent().getExtras().keySet().iterator();
                String action = "";
                String actionData = "";

                while (extrasIter.hasNext()) {
                    String key = extrasIter.next();
                    if(getIntent().getExtras().get(key) == null){
                        continue;
                    }
                    Class<?> aClass = getIntent().getExtras().get(key).getClass();
                    if(aClass.equals(String.class)) {
                        String val = getIntent().getExtras().getString(key);
                        if(key.equalsIgnoreCase("action")) {
                            action = val;
                        } else if(key.equalsIgnoreCase("actionData")){
                            actionData = val;
                        }
                    }
                }

                if(action.equalsIgnoreCase("browser") && actionData.length() > 0){
                    openExternalUrl(actionData);
                } else if(action.equalsIgnoreCase("goto") && actionData.length() > 0){
                    openGotoUrl(actionData);
                } else if(action.equalsIgnoreCase("js") && actionData.length() > 0){
                    jsCallbackNew(actionData);
                }

                // Removing the action extra stops the next onResume, which reads the same intent,
                // from running it again.
                if(action.length() > 0) {
                    getIntent().removeExtra("action");
                }
            }
        }catch(Exception ex){
            Log.e("error",ex.getMessage(), ex);
        }

        // Location updates removed in onPause are requested again.
        if(locationManagerIsSet){
            getGpsLocationLatLong();
        }
    }

    /**
     * Reloads DOMAIN if the main WebView has moved to a page that neither contains DOMAIN nor is
     * in the accepted list.
     */
    private void redirectBackToDomainIfCurrentUrlExternal() {
        String url = webView.getUrl();
        if(!url.toLowerCase(Locale.ENGLISH).contains(DOMAIN) && !isInternalUrl(url)){
            webView.loadUrl(DOMAIN);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Each topic change also sends the device registration again.
     */
    private void subscribeToTopic(final String topicStr) {
        registerDevice();
        FirebaseMessaging.getInstance().subscribeToTopic(topicStr);
    }

    private void unsubscribeFromTopic(final String topicStr){
        registerDevice();
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicStr);
    }

    /**
     * commit writes the token synchronously before registerDevice starts the task that reads it
     * from the same preferences.
     */
    public void saveToken(String token) {
        SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("token", token);
        editor.commit();
        registerDevice();
    }

    public void enableFCM(){
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public void disableFCM(){
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    private void registerDevice(){
        try {
            URL regDeviceURL = new URL(SP_SERVER + "registerdevice");
            RegDeviceTask task = new RegDeviceTask();
            asyncRegDeviceTask = task;
            task.execute(regDeviceURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts {deviceToken, platformType: ANDROID, appVersion} to each given URL. Without a saved
     * token nothing is sent. Only the first line of the response is parsed, and failures are
     * printed and ignored.
     */
    private class RegDeviceTask extends AsyncTask<URL, Integer, Void> {

        public RegDeviceTask(){ }

        @Override
        protected Void doInBackground(URL... urls) {
            for (int i = 0; i < urls.length; i++) {
                if (asyncRegDeviceTask.isCancelled()) break;
                SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
                String token = settings.getString("token", "");
                if(token == null || token.length() == 0){
                    return null;
                }
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(urls[i].toString());
                    post.addHeader("Content-Type", "application/json");
                    post.addHeader("X_Developer", "EXAMPLEDEV");

                    JSONObject deviceData = new JSONObject();
                    deviceData.put("deviceToken", token);
                    deviceData.put("platformType", "ANDROID");
                    deviceData.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

                    post.setEntity(new StringEntity(deviceData.toString()));
                    HttpResponse response = httpClient.execute(post);

                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(),StandardCharsets.UTF_8));
                    String line = rd.readLine();

                    JSONObject jsonResponse  = new JSONObject(line);
                    boolean isSuccess = jsonResponse.getBoolean("success");

                } catch (PackageManager.NameNotFoundException | JSONException | IOException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //didn't use progress
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * The first fix after a request answers the parked handler with [{"latitude":…,"longitude":…}]
     * and clears it. Later fixes are only logged until a new request parks another handler.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            String longitude = "" + location.getLongitude();
            Log.v(TAG, longitude);
            String latitude = "" + location.getLatitude();
            Log.v(TAG, latitude);

            String locationJson = "[{";
            locationJson += "\"latitude\":" + latitude + ",";
            locationJson += "\"longitude\":" + longitude;
            locationJson += "}]";

            if(requestLocationCallback != null){
                igvJsCallback(requestLocationCallback, locationJson);
                requestLocationCallback = null;
            }
        }

        public void onProviderDisabled(String provider) { }

        public void onProviderEnabled(String provider) { }

        public void onStatusChanged(String provider, int status, Bundle extras) { }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is absent or not visible to
     * this app, and that case maps to false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posts an empty form with JSON headers to the accepted-links URL and reads the whole body. A
     * success value of "true" adds every string in data to internalUrlAry on the UI thread. A null
     * result, from an I/O or JSON failure, shows a Network Problem toast.
     */
    private class GetData extends AsyncTask<String,Void,JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            HttpClient httpClient = HttpClients.createDefault();

            HttpPost post = new HttpPost(getAcceptedExternalLinksUrl);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                post.setHeader("Accept","application/json");
                post.setHeader("Content-type", "application/json");
                post.setHeader("Origin", "Android");
                post.setHeader("X_Developer", "EXAMPLEDEV");
                post.setHeader("Cache-Control","no-cache");
                post.setHeader("GV","iGV");

                HttpResponse response = httpClient.execute(post);
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                StringBuilder output= new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    output.append(line);
                }
                return new JSONObject(output.toString());
            } catch (IOException ie) {
                Log.e(TAG, "ioe exception " + ie.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "je exception " + je.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if(result != null) {
                try {
                    String success = result.getString("success");
                    if(success.equals("true")){
                        JSONArray resArray = result.getJSONArray("data");
                        for (int i = 0; i < resArray.length(); i++) {
                            internalUrlAry.add(resArray.getString(i));
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                Toast.makeText(MainActivity.this, "Network Problem", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes the FCM token in the background while holding the activity only weakly.
     */
    private static class DeleteFCMAsyncTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        DeleteFCMAsyncTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... voids) {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.deleteToken();
            return null;
        }

        @Override
        protected void onPostExecute(String resultMsg) {
            super.onPostExecute(resultMsg);
        }
    }

    /**
     * Image cache database iGVCacheDB with one table, Images (url, data blob, downloadTimestamp
     * text). Rows are only inserted and aged out, never updated.
     */
    public class DBHelper extends SQLiteOpenHelper {
        private static final int DB_VERSION = 2;
        private static final String DB_NAME = "iGVCacheDB";

        public DBHelper(Context context){
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if(!db.isOpen()){
                SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creation drops any old Images table first, so a new database always starts empty.
            try {
                String DATABASE_DROP = "DROP TABLE IF EXISTS Images";
                db.execSQL(DATABASE_DROP);

                String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS Images (id integer primary key autoincrement,url text,data blob,downloadTimestamp text);";
                db.execSQL(DATABASE_CREATE);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }


    }

    /**
     * Each call opens and closes its own connection. The insert does not look for an existing row,
     * so a URL fetched twice gets two rows, and loadImage takes whichever row its query lists
     * first.
     */
    private void insertImage(String url, byte[] data, String downloadTimestamp) {
        DBHelper db = new DBHelper(this);
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        try {
            String sql = "INSERT INTO Images (url, data, downloadTimestamp) VALUES(?,?,?)";
            SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
            statement.clearBindings();
            statement.bindString(1, url);
            statement.bindBlob(2, data);
            statement.bindString(3, downloadTimestamp);
            statement.executeInsert();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            sqLiteDatabase.close();
        }
    }

    /**
     * Timestamps are stored as java.sql.Timestamp text (yyyy-mm-dd hh:mm:ss.f…), whose string
     * order matches time order. A text < comparison against now minus CACHE_DURATION therefore
     * removes rows older than seven days.
     */
    private void deleteExpiredImage() {
        DBHelper db = new DBHelper(this);
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        java.sql.Timestamp timestamp = new java.sql.Timestamp((new Date()).getTime()-CACHE_DURATION);
        String sql = "DELETE FROM Images WHERE downloadTimestamp < '"+timestamp+"'";
        try {
            SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
            statement.execute();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            sqLiteDatabase.close();
        }
    }

    /**
     * Returns the stored row for an exact URL match, or null when there is none or the query
     * fails. The connection and cursor are closed on every path.
     */
    private Image loadImage(String url) {
        Image myImage = new Image();
        boolean exist = false;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            DBHelper db = new DBHelper(this);
            sqLiteDatabase = db.getReadableDatabase();
            cursor = sqLiteDatabase.rawQuery("SELECT url, data, downloadTimestamp FROM Images WHERE url = ?", new String[]{url});
            int recordCount = cursor.getCount();
            if (recordCount > 0) {
                if (cursor.moveToFirst()) {
                    myImage.url = cursor.getString(0);
                    myImage.data = cursor.getBlob(1);
                    myImage.downloadTimestamp = cursor.getString(2);
                    exist = true;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if (cursor != null) {
                cursor.close();
            }

            if(sqLiteDatabase != null){
                sqLiteDatabase.close();
            }
        }

        if(exist) {
            return myImage;
        }else{
            return null;
        }
    }

    /**
     * Runs on each online resume. It first ages out old images, then posts to each endpoint
     * (nowshowing with {cinemaId: ""}, the others with no body) and reads only the first line of
     * the response, skipping HTML error pages and empty answers. For each entry in data it
     * downloads and stores the image named by imageLink, or by image for highlights, unless that
     * image is already cached or the value is empty or the text null. Cancellation is polled
     * through the static asyncTask field.
     */
    private class CacheAPIImageTask extends AsyncTask<URL, Integer, Void> {

        @Override
        protected Void doInBackground(URL... urls) {
            deleteExpiredImage();
            for (int i = 0; i < urls.length; i++) {
                if (asyncTask.isCancelled()) break;
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(urls[i].toString());
                    post.addHeader("Content-Type", "application/json; charset=utf-8");
                    post.addHeader("Accept", "application/json");
                    post.addHeader("X_Developer", "EXAMPLEDEV");

                    if(urls[i].toString().toLowerCase(Locale.ENGLISH).contains("nowshowing")) {
                        JSONObject params = new JSONObject();
                        params.put("cinemaId", "");
                        post.setEntity(new StringEntity(params.toString()));
                    }

                    HttpResponse response = httpClient.execute(post);
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(),StandardCharsets.UTF_8));
                    String line = rd.readLine();
                    if(line != null) {
                        if (line.startsWith("<!DOCTYPE html PUBLIC")) {
                            // this is a error page
                            continue;
                        }
                    } else {
                        // an empty answer holds no list
                        continue;
                    }

                    JSONObject jsonResponse  = new JSONObject(line);
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");

                    for(int r=0; r < jsonArray.length(); r++) {
                        if (asyncTask.isCancelled()) break;
                        JSONObject dataRow = jsonArray.getJSONObject(r);
                        String imageUrl = "";
                        if (urls[i].toString().toLowerCase(Locale.ENGLISH).contains("nowshowing") ||
                                urls[i].toString().toLowerCase(Locale.ENGLISH).contains("getcmspromotion") ||
                                urls[i].toString().toLowerCase(Locale.ENGLISH).contains("comingsoon")) {
                            imageUrl = dataRow.getString("imageLink");
                        } else if (urls[i].toString().toLowerCase(Locale.ENGLISH).contains("getcmshighlights")) {
                            imageUrl = dataRow.getString("image");
                        }
                        boolean cacheable = true;
                        if(imageUrl.equals("") || imageUrl.equals("null")){
                            cacheable = false;
                        }
                        if(cacheable) {
                            Image myImage = loadImage(imageUrl);
                            if (myImage == null) {
                                byte[] data = getImage(imageUrl);
                                if (data != null) {
                                    // insert into db
                                    Date date = new Date();
                                    insertImage(imageUrl, data, (new java.sql.Timestamp(date.getTime())).toString());
                                }
                            }
                        }
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //didn't use progress
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    /**
     * Reads the whole response one byte at a time into a buffer that starts at 500 bytes and
     * grows. Any failure, including a bad URL or an HTTP error status, returns null, so callers
     * skip the insert.
     */
    private byte[] getImage(String url) {
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(500);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            bis.close();

            return baf.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Undoes onResume: brightness goes back to the captured value, both background tasks are
     * cancelled and location updates are removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = originalBrightness;
            getWindow().setAttributes(layoutParams);
            if(asyncTask != null) {
                asyncTask.cancel(true);
            }
            if (asyncRegDeviceTask != null) {
                asyncRegDeviceTask.cancel(true);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(locationManagerIsSet) {
            LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            mlocManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyFirebaseMessagingService.removeListener();
        disableFCM();
    }

    /**
     * Only checks that an active network exists, not that it reaches the internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }

    private void openGotoUrl(final String url){
        // only the site's own pages and accepted links load in the app, any other url opens once in the browser
        Uri page = Uri.parse(url);
        // A URL counts as the site when its scheme and authority joined by :// equal DOMAIN,
        // ignoring case. Otherwise only an exact accepted-list entry keeps it in the app.
        if(!DOMAIN.equalsIgnoreCase(page.getScheme() + "://" + page.getEncodedAuthority()) && !isInternalUrl(url)){
            openExternalUrl(url);
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Always posts to the UI thread, so it can be called from WebView callbacks and from
     * background threads.
     */
    private void openExternalUrl(final String url){
        runOnUiThread(() -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        });
    }

    /**
     * Returns true when it has opened the URL outside the app. YouTube, ad-server, mailto: and
     * tel: links always leave. An http(s) link followed while the main page is on DOMAIN stays
     * only when it exactly matches an accepted-list entry; otherwise it opens in the browser. Any
     * other URL, with no http or while the current page is off the site, returns false and loads
     * in the WebView.
     */
    private boolean isExternal(String url){
        if(url.toLowerCase(Locale.ENGLISH).contains("youtube")) {
            openExternalUrl(url);
            return true;
        }else if(url.toLowerCase(Locale.ENGLISH).contains("adserver.adtech.de") || url.toLowerCase(Locale.ENGLISH).contains("adserver.adtech")) {
            openExternalUrl(url);
            return true;
        }else if(url.toLowerCase(Locale.ENGLISH).contains("mailto:") || url.toLowerCase(Locale.ENGLISH).contains("tel:")) {
            openExternalUrl(url);
            return true;
        }else if((url.toLowerCase(Locale.ENGLISH).contains("http") || url.toLowerCase(Locale.ENGLISH).contains("https")) && webView.getUrl().contains(DOMAIN)){ // we are on iGV web
            // links in the accepted list stay in the app, any other opens in the external browser
            if(internalUrlAry.size() > 0){
                int idx = internalUrlAry.indexOf(url);
                if(idx >= 0) return false;
            }
        }
        else{
            return false;
        }
        openExternalUrl(url);
        return true;
    }

    /**
     * Only the URL is lower-cased, so an entry matches only when it is stored in lower case.
     */
    private boolean isInternalUrl(String url){
        String temp_url = url.toLowerCase(Locale.ENGLISH);
        // a url is internal when the accepted list holds it
        if(internalUrlAry.size() > 0){
            int idx = internalUrlAry.indexOf(temp_url);
            return idx >= 0;
        }
        return false;
    }

    /**
     * Bridge URLs have the form device:action:handler[:data] and are split on ':'. Fewer than
     * three parts means no bridge call, so the URL falls through. The action is lower-cased and
     * the data URI-decoded, so a ':' inside data must be percent-encoded. For device:popup:<url>,
     * the handler is rebuilt from everything after the prefix, keeping the colons of the URL.
     */
    private boolean isCustomUrl(String url){
        if(url.toLowerCase(Locale.ENGLISH).startsWith("device:")) {
            Log.d(TAG, "Found CustomUrl: " + url);

            String[] split = url.split(":");
            if(split.length < 3){
                return false;
            }

            String action = split[1];
            if(action != null){
                action = action.toLowerCase(Locale.ENGLISH);
            }
            String actionHandler = split[2];

            String actionData = null;
            if(split.length > 3){
                actionData = split[3];
            }

            if(actionData != null){
                actionData = Uri.decode(actionData);
            }

            if(action.equals("popup")){
                actionHandler = url.replace("device:popup:","");
            }

            String result = processCustomUrl(action, actionHandler, actionData);
            if(!action.equals("popup")) {
                igvJsCallback(actionHandler, result);
            }
            return true;
        }else if(url.toLowerCase(Locale.ENGLISH).startsWith("dbspaylah:")){
            // let PayLah open the link
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can open the scheme, a toast is shown instead. Either way the WebView
            // does not load the URL.
            if(intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.dbspaylah_activity_found, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return false;
    }

    /**
     * Runs one bridge action and returns the text for the JS handler: mostly JSON or "", or
     * CONSTANT_STOP_CALLBACK_RESULT when the answer comes later. invalidActionData is true for
     * null or data of one character or less, so "1" is rejected by the actions that check it.
     * qrcode does not check it and reads "1" as on.
     */
    private String processCustomUrl(final String action, final String actionHandler, final String actionData){
        boolean invalidActionData = (actionData == null || actionData.equals("") || actionData.length() <= 1);
        String result = "";

        // popup opens the handler URL externally, then falls through every branch to return "".
        // isCustomUrl sends no reply for it.
        if(action.equals("popup")) {
            runOnUiThread( () -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(actionHandler));
                startActivity(browserIntent);
            });
        }

        if(action.equals("devicedetails")) {
            try {
                DeviceDetails details = Device.getFullDetails();
                result = new Gson().toJson(details);
            }catch(Exception ex){
                LogError(ex);
            }
            return result;
        }

        if(action.equals("querybookings")) {
            try {
                result = getDao().getAllBookingsJson();
            }catch(Exception ex){
                LogError(ex);
            }
            return result;
        }

        if(action.equals("savebookings")) {
            if(invalidActionData){
                return result;
            }

            try {
                BookingResult bookingResult = new Gson().fromJson(actionData, BookingResult.class);
                getDao().addBookings(bookingResult.getBookings());
            }catch(Exception ex){
                LogError(ex);
            }
            return result;
        }

        // "1" sets full brightness and records the mode for onResume; any other value restores the
        // captured brightness. Like loveigv and test_local_notification, this branch ends at the
        // final return with "".
        if (action.equals("qrcode")) {
            try{
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

                if ("1".equals(actionData)) {
                    layoutParams.screenBrightness = 1f;
                    isQRCode = true;
                } else {
                    layoutParams.screenBrightness = originalBrightness;
                    isQRCode = false;
                }

                getWindow().setAttributes(layoutParams);
            }catch(Exception e){
                LogError(e);
            }
        }
        else if (action.equals("loveigv")) {
            try {
                Log.e(TAG, "loveigv");
                launchMarket();
            }catch(Exception e){
                LogError(e);
            }
        }
        else if (action.equals("display_settings_data")) {
            // Refreshes both stored flags from the Dao and returns [{push_notifications, location,
            // touch_id: "0"}]. A failure falls through to "".
            try {
                String json = "";
                IgvSettings igvSettings = getDao().getIgvSettings();
                currentPushNotificationsSettings = igvSettings.getPush_notifications().equals("1");
                currentLocationSettings = igvSettings.getLocation().equals("1");
                // touch_id is always disabled
                json = "[{\"push_notifications\" : \"" + (currentPushNotificationsSettings ? "1" : "0") +
                        "\", \"location\" : \"" + (currentLocationSettings ? "1" : "0") +
                        "\", \"touch_id\" : \"0\"}]";
                return json;
            }catch(Exception e){
                LogError(e);
            }
        }
        else if (action.equals("update_settings_data")) {
            // Stores both values from the page's JSON and updates the fields that mirror them,
            // without touching the notification channel or the location permission.
            if(invalidActionData){
                return result;
            }

            try {
                IgvSettings newSettings = new Gson().fromJson(actionData, IgvSettings.class);
                currentPushNotificationsSettings = newSettings.getPush_notifications().equals("1");
                currentLocationSettings = newSettings.getLocation().equals("1");
                IgvSettings igvSettings = getDao().getIgvSettings();
                igvSettings.setPush_notifications(newSettings.getPush_notifications());
                igvSettings.setLocation(newSettings.getLocation());
                getDao().addIgvSettings(igvSettings);
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }
        else if (action.equals("update_settings_push")) {
            // Turning push on sets the field from whether the system allows notifications for the
            // app, so it stays false while they are blocked, and adds the channel. Turning it off
            // deletes the channel. The page's value is stored either way.
            if(invalidActionData){
                return result;
            }
            try {
                IgvSettings newSettings = new Gson().fromJson(actionData, IgvSettings.class);
                if(newSettings.getPush_notifications().equals("1")){
                    checkAndSetPushPermission();
                    addNotificationChannel();
                }else{
                    // deactivated
                    currentPushNotificationsSettings = false;
                    deleteNotificationChannel();
                }
                IgvSettings igvSettings = getDao().getIgvSettings();
                igvSettings.setPush_notifications(newSettings.getPush_notifications());
                getDao().addIgvSettings(igvSettings);
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }
        else if (action.equals("update_settings_location")) {
            // Turning location on without permission starts the prompt, parks the handler and
            // replies later from onRequestPermissionsResult with the settings JSON. When
            // permission is already given, or when turning it off, the new value is stored and the
            // settings JSON is returned at once.
            if(invalidActionData){
                return result;
            }
            try {
                IgvSettings igvSettings = new Gson().fromJson(actionData, IgvSettings.class);
                if(igvSettings.getLocation().equals("1")){
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        hadPromptedLocationMessage = false;
                        // define callback and make sure to save this callback and call to js later
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                IGV_PERMISSION_REQUEST_CODE_LOCATION_WITH_CB);

                        if(actionHandler != null) {
                            requestLocationCallback = actionHandler;
                            result = CONSTANT_STOP_CALLBACK_RESULT;
                        }
                        return result;
                    } else {
                        igvSettings = getDao().getIgvSettings();
                        igvSettings.setLocation("1");
                        getDao().addIgvSettings(igvSettings);
                        result = "[{\"push_notifications\" : \"" + igvSettings.getPush_notifications() +
                                "\", \"location\" : \"1\", \"touch_id\" : \"0\"}]";
                    }
                }else{
                    //deactivated
                    igvSettings = getDao().getIgvSettings();
                    igvSettings.setLocation("0");
                    getDao().addIgvSettings(igvSettings);
                    result = "[{\"push_notifications\" : \"" + igvSettings.getPush_notifications() +
                            "\", \"location\" : \"0\", \"touch_id\" : \"0\"}]";
                }
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }
        else if (action.equals("check_booking")) {
            try {
                result = getDao().getAllBookingsJson();
            }catch(Exception ex){
                LogError(ex);
            }
            return result;
        }
        else if (action.equals("save_booking")) {
            if(invalidActionData){
                return result;
            }

            try {
                BookingResult bookingResult = new Gson().fromJson(actionData, BookingResult.class);
                getDao().addBookings(bookingResult.getBookings());
            }catch(Exception ex){
                LogError(ex);
            }
            return result;
        }
        else if (action.equals("text_sharing")) {
            if(invalidActionData){
                return result;
            }
            try {
                share("iGV Share", actionData);
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }
        else if (action.equals("get_current_gps_location")) {
            // Parks the handler and starts updates or a permission prompt. MyLocationListener
            // sends the fix later.
            if(actionHandler != null) {
                try {
                    requestLocationCallback = actionHandler;
                    getGpsLocationLatLong();
                    result = CONSTANT_STOP_CALLBACK_RESULT;
                    return result;
                }catch(Exception e){
                    LogError(e);
                }
            }
            return result;
        }
        else if (action.equals("set_local_notification")) {
            if(invalidActionData){
                return result;
            }

            try {
                // Scheduling is refused with a toast while the push field is false. Otherwise
                // actionData is read as an IgvLocationNotification.
                if(currentPushNotificationsSettings) {
                    IgvLocationNotification igvLocationNotification = new Gson().fromJson(actionData, IgvLocationNotification.class);
                    setLocalNotification(igvLocationNotification);
                }else{
                    Toast.makeText(this, "Unable to set notification. Please turn it on in the Settings page.", Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                try {
                    LogError(e);
                }
                catch(Exception e2){
                    LogError(e2);
                }
            }
            return result;
        }
        else if (action.equals("test_local_notification")) {
            try {
                testLocalNotification();
            } catch (Exception e) {
                LogError(e);
            }
        }
        else if (action.equals("subscribe_to_topic")) {
            // actionData must be JSON with a topicStr field.
            if(invalidActionData){
                return result;
            }
            try {
                JSONObject jsonObject = new JSONObject(actionData);
                String topicStr = jsonObject.getString("topicStr");
                subscribeToTopic(topicStr);
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }
        else if (action.equals("unsubscribe_from_topic")) {
            if(invalidActionData){
                return result;
            }
            try {
                JSONObject jsonObject = new JSONObject(actionData);
                String topicStr = jsonObject.getString("topicStr");
                unsubscribeFromTopic(topicStr);
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }
        else if (action.equals("ispaylahappinstalled")) {
            try {
                if(isPackageInstalled("com.dbs.dbspaylah", context.getPackageManager())){
                    result = "1";
                }else{
                    result = "0";
                }
            }catch(Exception e){
                LogError(e);
            }
            return result;
        }

        // facebook login
        else if (action.equals("facebook_login")) {
            // An existing valid token answers at once. Otherwise the SDK session is logged out,
            // the callback is registered again and the hidden button is clicked, and the reply
            // then comes from the Graph callback.
            try{
                requestFacebookLoginCallback = actionHandler;

                if (isFacebookLoggedIn()) {
                    getFacebookLoginResponse();
                } else {
                    LoginManager.getInstance().logOut();
                    facebookLoginButtonRegisterCallback();
                    loginButton.performClick();
                }

                result = CONSTANT_STOP_CALLBACK_RESULT;
                return result;
            }catch(Exception e){
                LogError(e);
            }
        }

        else if (action.equals("facebook_getuser")) {
            // Same flow as login, but the login callback is not registered again.
            try {
                requestFacebookGetProfileCallback = actionHandler;

                if (isFacebookLoggedIn()) {
                    getFacebookProfile();
                } else {
                    LoginManager.getInstance().logOut();
                    loginButton.performClick();
                }

                result = CONSTANT_STOP_CALLBACK_RESULT;
                return result;
            } catch(Exception e){
                LogError(e);
            }
        }

        else if (action.equals("facebook_logout")) {
            // With no current token, the handler is parked but never answered. Otherwise the app's
            // permissions are revoked with a DELETE on /me/permissions/, after which the SDK logs
            // out and the reply is sent.
            try {
                requestFacebookLogoutCallback = actionHandler;
                if (AccessToken.getCurrentAccessToken() == null) {
                    result = CONSTANT_STOP_CALLBACK_RESULT;
                    return result; // already logged out
                }
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/permissions/",
                        null,
                        HttpMethod.DELETE,
                        response -> {
                            LoginManager.getInstance().logOut();
                            getFacebookLogoutResponse();
                        }
                ).executeAsync();

                result = CONSTANT_STOP_CALLBACK_RESULT;
                return result;

            } catch(Exception e){
                LogError(e);
            }
        }

        // close the payment modal
        else if (action.equals("onPaymentSuccess".toLowerCase(Locale.ENGLISH))) {
            // The action was lower-cased in isCustomUrl, so it is compared with the lower-cased
            // name. Dismissing the dialog lets its dismiss listener destroy the popup WebView.
            hideModal();
            result = CONSTANT_STOP_CALLBACK_RESULT;
            return result;
        }

        return result;
    }

    /**
     * Opens the store page for this package, or shows a toast when no store app is present.
     */
    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    // share activity to social share grid
    private void share(String shareSubject, String toShare){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Creates the shared listener once, then either asks for fine location or starts updates.
     */
    private void getGpsLocationLatLong() {
        LocationManager mlocManager =
                (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(locationListener == null) {
            locationListener = new MyLocationListener();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, IGV_PERMISSION_REQUEST_CODE_LOCATION);
        } else {
            requestLocationUpdating(mlocManager);
        }
    }

    /**
     * Updates come from both the network and GPS providers with the same interval and distance and
     * go to the same listener, so whichever provider fixes first answers the handler.
     */
    private void requestLocationUpdating(LocationManager mlocManager){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // request updates from the network and gps providers
            mlocManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATIONMANAGER_MINTIME, LOCATIONMANAGER_MINDISTANCE, locationListener );
            mlocManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATIONMANAGER_MINTIME, LOCATIONMANAGER_MINDISTANCE, locationListener );
            locationManagerIsSet = true;
        }
    }

    private void checkAndSetPushPermission() {
        currentPushNotificationsSettings = NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private void checkAndSetLocationPermission() {
        currentLocationSettings = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Location answers store the outcome in the Dao and, when granted, start updates; for the
     * WITH_CB code the parked handler also receives the settings JSON. An empty result array, as
     * on a cancelled prompt, counts as denied. Storage answers resume the pending download or show
     * a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case IGV_PERMISSION_REQUEST_CODE_LOCATION:
            case IGV_PERMISSION_REQUEST_CODE_LOCATION_WITH_CB:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Save current location that is allowed by user
                    // so when next time it launches, it will not run prompt again
                    currentLocationSettings = true;
                    getGpsLocationLatLong();
                } else {
                    // Permission denied.
                    currentLocationSettings = false;
                    // only show the message once
                    if(!hadPromptedLocationMessage) {
                        Toast.makeText(this, "Unable to turn on location, please check your Privacy Permission for iGV.", Toast.LENGTH_LONG).show();
                        hadPromptedLocationMessage = true;
                    }
                }
                IgvSettings igvSettings = getDao().getIgvSettings();
                igvSettings.setLocation(currentLocationSettings ? "1" : "0");
                getDao().addIgvSettings(igvSettings);

                if (requestCode == IGV_PERMISSION_REQUEST_CODE_LOCATION_WITH_CB) {
                    // Fetch back all the latest settings
                    String json = "[{\"push_notifications\" : \"" + igvSettings.getPush_notifications() +
                            "\", \"location\" : \"" + (currentLocationSettings ? "1" : "0") +
                            "\", \"touch_id\" : \"0\"}]";

                    igvJsCallback(requestLocationCallback, json);
                    requestLocationCallback = null;
                }
                break;

            case IGV_PERMISSION_REQUEST_CODE_WRITE_EXT_STORE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    doDownloadStart();
                }else{
                    runOnUiThread(
                        () -> Toast.makeText(getApplicationContext(), "Permission not given to download file to external storage.", Toast.LENGTH_LONG).show()
                    );
                }
        }
    }

    /**
     * Sets an alarm 5 seconds ahead that sends AlarmReceiver a fixed title and message.
     */
    private void testLocalNotification(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String notification_title = "iGV title";
        String notification_message = "iGV body.";

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(this, AlarmReceiver.class);
        intent1.putExtra("title",notification_title);
        intent1.putExtra("msg",notification_message);

        int flag = 0;
        // Android 12 (S) and up require a mutability flag on every PendingIntent, so IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }else{
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Both local-notification paths use request code 100 with intents that differ only in
        // extras, so they share one PendingIntent, and FLAG_UPDATE_CURRENT writes the latest title
        // and message into it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, intent1, flag);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 5);
        AlarmUtil.setExactAlarm(alarmManager, pendingIntent, calendar);
    }

    /**
     * notification_datetime is read as yyyyMMddHHmmss: a four-digit year, then two digits each for
     * month, day, hour, minute and second. If it fails to parse, the calendar keeps the current
     * time.
     */
    private void setLocalNotification(IgvLocationNotification igvLocationNotification) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String notification_title = igvLocationNotification.getNotification_title();
        String notification_message = igvLocationNotification.getNotification_message();
        Calendar calendar = Calendar.getInstance();
        String notification_datetime = igvLocationNotification.getNotification_datetime();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = sdf.parse(notification_datetime);
            Log.d(TAG, sdf.format(date));
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent1 = new Intent(this, AlarmReceiver.class);
        intent1.putExtra("title",notification_title);
        intent1.putExtra("msg",notification_message);

        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }else{
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, intent1, flag);
        AlarmUtil.setExactAlarm(alarmManager, pendingIntent, calendar);
    }

    /**
     * Posts notificationBuilder's notification with auto-cancel and default sound, opening
     * MainActivity on tap. IDs count up from 1. The call where the counter reaches
     * Integer.MAX_VALUE - 1 posts under ID 0 instead, and clearAllNotifications resets the
     * counter.
     */
    private void sendNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }else{
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;

        currentNotificationID += 1;
        int notificationID = currentNotificationID;
        if(currentNotificationID == Integer.MAX_VALUE - 1){
            notificationID = 0;
        }
        notificationManager.notify(notificationID, notification);
    }

    private void clearAllNotifications(){
        if(notificationManager != null) {
            currentNotificationID = 0;
            notificationManager.cancelAll();
        }
    }


    /**
     * Calls igvNative.execute(handler, data) in the page. A null handler or the stop sentinel
     * sends nothing. The data is escaped for a single-quoted JS string, backslashes first so the
     * added escapes are not doubled; for example it's becomes it\'s. A null result reaches JS as
     * the text null.
     */
    private void igvJsCallback(String callbackFunction, String callbackData) {
        if(callbackFunction == null){
            return;
        }
        if(callbackData == CONSTANT_STOP_CALLBACK_RESULT){
            return;
        }
        System.out.println(callbackFunction);
        // escape the data for a single-quoted JS string
        String safeData = callbackData == null ? null : callbackData.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        jsCallbackNew("javascript:(function(){igvNative.execute('" + callbackFunction + "', '" + safeData + "');})();");
    }


    /**
     * evaluateJavascript must run on the UI thread, and some callers run on background threads, so
     * every call is posted. A leading javascript: is read by the JS engine as a label, so strings
     * written as javascript: URLs run unchanged.
     */
    private void jsCallbackNew(String action) {
        runOnUiThread(() -> webView.evaluateJavascript(action, s -> {}));
    }

    private static final int CONSTANT_HEIGHT_DIVITION = 10;
    private static final int CONSTANT_HEIGHT_NUMERATOR = 6;
    /**
     * Shows a view, here a popup WebView, in a dialog 6/10 of the device height; 2000 px gives
     * 1200 px. AlertDialog only lets the soft keyboard appear when its content holds a text field,
     * so the hidden EditText lets pages in the popup take typed input. Dismissing the dialog
     * destroys the WebView, and modalDialog keeps the dialog for hideModal.
     */
    private void showModal(View view){
        int modalViewHeight = Device.getDeviceHeight()*CONSTANT_HEIGHT_NUMERATOR/CONSTANT_HEIGHT_DIVITION;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, modalViewHeight);
        view.setMinimumHeight(modalViewHeight);
        view.setLayoutParams(params);

        EditText dummy = new EditText(this);
        dummy.setVisibility(View.GONE);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(params);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(view);
        rootLayout.addView(dummy);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(rootLayout);
        builder.setNegativeButton("Close", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setOnDismissListener( dialog ->{
            if(view instanceof WebView){
                ((WebView)view).destroy();
            }
        });
        this.modalDialog = builder.show();
    }

    private void hideModal(){
        if(this.modalDialog != null && this.modalDialog.isShowing()) {
            this.modalDialog.dismiss();
        }
    }

    /**
     * Created on first use with the application context and reused after that. It is synchronized
     * so that concurrent first calls build only one instance.
     */
    private synchronized Dao getDao() {
        if (this.dao == null) {
            this.dao = new Dao(getApplicationContext());
        }

        return this.dao;
    }
}
