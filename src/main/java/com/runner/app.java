/*
 * Hosts one WebView that loads the bundled page www/index.html and exposes a Bridge object to its
 * scripts. Native features started from the page report back by posting JavaScript calls into that
 * WebView, mostly execFuncOnTarget with a {winTarget, funName, funArgs} object. Settings read from
 * www/config.properties in onCreate switch optional behaviour on or off: a started background
 * service and notification, WebView debugging, screen-on, status bar colour, full screen and a
 * bound GPS service. Static fields carry state between a request and its answer: the context, the
 * WebView, the Extra JSON holding the pending callback, and the form and callback names that
 * onActivityResult and onRequestPermissionsResult read back. Each such field holds a single value,
 * so a later request that sets it replaces the earlier one's callback. Lifecycle methods keep
 * status in step with foreground state, and the GPS service binding follows onStart and onStop.
 */
package com.runner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import io.card.payment.CreditCard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many members are static so they can be reached through the class from outside the instance.
 * contexto and appView are only set in onCreate, so any static method here that uses them needs
 * onCreate to have run first.
 */
public class app extends Activity {
    // Variáveis públicas //
    public static Context contexto;

    /**
     * Every script sent to the page goes through this view; executeJsOnWebView posts to it rather
     * than calling it directly.
     */
    public static WebView appView;
    public static String reqId;
    /**
     * Holds the pending JavaScript callback; it starts from getDefaultJSONExtra with empty
     * winTarget, onSuccess and onError and empty param arrays. Keys read here that are not in
     * those defaults, such as service, acaoPermission, parametrosdoFluxoPermission,
     * fluxodeerroPermission, action and args, make getString throw JSONException until something
     * has put them.
     */
    public static JSONObject Extra;

    /**
     * True after onPause, onStop or onDestroy, and false after onStart; onResume reads it before
     * resetting it, which is how a return from the background is told apart from a plain pause.
     */
    public static boolean status;
    /**
     * On API 23 and later FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT; on older versions
     * only FLAG_UPDATE_CURRENT is set.
     */
    static final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Filled from assets in onCreate; if the file can't be opened it stays empty, and each
     * getProperty call with a default then returns that default.
     */
    public static Properties properties;
    static Uri initialURI;
    //PARA INTENT
    public static String valor = "";
    /**
     * Callback names used by the camera and image results; CameraImage gets them together with
     * FormReference and the file path, joined by commas in one string.
     */
    public static String Camfail ;
    public static String Camsucess;
    /**
     * Quality passed to FileUtils.compressImage for each captured or picked image.
     */
    public static int imageQuality = 100;
    /**
     * Fragment shown inside the frame container by fragmentCreator; a new MLUtils replaces it each
     * time the back stack is empty.
     */
    public static Fragment mlUtils;
    //PARA BARCODE
    public static String BarcodeFuncSucess;
    public static String BarcodeFuncError;
    public static String BarcodeFormGUID;
    //PARA CORPORAL
    public static String FormReference;
    public static String Imagereference;
    /**
     * Target window and callbacks for field, file and image picks; results write slot 0 of the
     * args arrays, so any later arguments the caller set are kept.
     */
    public static String IntentFormGuid;
    public static String IntentOnSuccess;
    public static String IntentOnFail;
    /**
     * Passed as the target window by executeshowalert.
     */
    public static String currentForm = "{00000000-0000-0000-0000-000000000001}";
    /**
     * Slot 0 receives the result path or paths; some result cases replace the whole array with a
     * new one instead.
     */
    public static JSONArray IntentOnSuccessArgs;
    public static JSONArray IntentOnFailArgs;
    public static InputMethodManager imm;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    public static Handler mHandler;
    /**
     * Set to true just before the location action is re-run after a permission answer.
     */
    public static boolean checkingPermission;

    /**
     * File name handed to CameraUtils.getOutputMediaFile when a capture result arrives; it has to
     * match the name used when the capture was started, or the file is not found.
     */
    static String nomeImagem = "";
    // Variáveis para códigos de retorno //
    public static final int WazeCodeReturn = 1;
    /**
     * Has the same value, 1, as WazeCodeReturn; the switch in onActivityResult only has this
     * label, so request code 1 is handled as the location-settings result.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;

    //PARA GPS
    public static int GPS_FLAGS;

    private UtilsBroadcastReceiver broadcastReceiver;

    //PERMISSION GPS
    private static final int MAX_REQUESTS = 2;


    //VERIFICAR FORM EM EXECUÇÃO
    public static String mainForm = "{00000000-0000-0000-0000-000000000000}";

    /**
     * Set when the location service binding connects and cleared on disconnect; the
     * service-location permission answer calls into it.
     */
    private LocationUpdatesService mService = null;
    public static Bridge bridge;
    /**
     * Tells onStop whether an unbindService call is needed.
     */
    private boolean mBound = false;
    /**
     * Read from ServicoGPS at the end of onCreate, before onStart checks it to decide whether to
     * bind.
     */
    private boolean isGPSServiceEnabled = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // contexto and properties are set first because everything below reads them, including
        // getResource, which needs contexto.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        contexto = this;
        //////////// CARREGAR ARQUIVO config.properties //////////////
        properties = new Properties();
        AssetManager assetManager = contexto.getAssets();
        // try-with-resources closes the asset stream; a missing or unreadable file only prints the
        // trace.
        try (InputStream inputStream = assetManager.open("www/config.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //INICIAR SERVIÇO SEM JANELA APENAS SE PARAMETRIZADO NO CONFIG
        if (properties.getProperty("ManterEmExecucao", "false").equals("true")) {
            // Starts CloseNotification as a service when ManterEmExecucao is true; onStop and
            // onResume test the same setting to post and cancel the background notification.
            startService(new Intent(getBaseContext(), CloseNotification.class));
        }

        ////////////////////////////////////////////////////////////////////////////
        //SETAR CONFIGURAÇÕES INICIAIS
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This switch is global to the process: it applies to every WebView, not just appView.
        if (properties.getProperty("ModoDebug", "false").equals("true")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Layout and view ids are found by name through getResource; requestWindowFeature above
        // must come before setContentView, or Android throws.
        setContentView(getResource("layout", "main"));

        appView = findViewById(getResource("id", "webview1"));
        // Replaces the page's alert and confirm with native dialogs that back or outside taps
        // can't dismiss, so the script stays blocked until a button is pressed; returning true
        // tells the WebView the dialog is handled here.
        appView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(contexto).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For an alert either cancel or confirm releases the waiting script.
                        result.cancel();
                    }
                }).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK calls confirm(), so the page's confirm() returns true; Cancelar calls
                // cancel(), so it returns false.
                new AlertDialog.Builder(contexto).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).show();
                return true;
            }
        });

        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        appView.getSettings().setBuiltInZoomControls(true);
        appView.getSettings().setDatabaseEnabled(true);
        appView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        appView.getSettings().setDisplayZoomControls(false);

        // With a WebViewClient set, links load inside this WebView instead of being handed to
        // another app.
        appView.setWebViewClient(new WebViewClient());
        appView.getSettings().setJavaScriptEnabled(true);
        appView.getSettings().setAllowFileAccessFromFileURLs(true);
        appView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        appView.getSettings().setAllowFileAccess(true);
        appView.getSettings().setAllowContentAccess(true);

        //DESCARTAR ESTADO SALVO
        try {
            // The bundle is emptied before super.onCreate sees it, so fragments and view state
            // from a previous instance are not restored; the page is loaded fresh below in either
            // case.
            if (savedInstanceState != null) {
                savedInstanceState.clear();
            }
            mHandler = new Handler();
        } catch (Exception e) {
        }

        // super.onCreate runs only after the bundle has been cleared and the layout set.
        super.onCreate(savedInstanceState);

        // BUSCAR SERVIÇO DO TECLADO
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The same Bridge instance is kept statically; the result and permission handlers call its
        // exec to re-run a pending action, and the page sees it as the global Bridge.
        bridge = new Bridge();
        appView.addJavascriptInterface(app.bridge, "Bridge");

        try {
            // Seeds Extra with the default callback shape.
            Extra = new JSONObject(getDefaultJSONExtra());
        } catch (JSONException e) {
            Log.d("MakerMobile", "Erro ao inicializar o JSON\n" + e.getMessage());
        }

        // Manter a tela ativa
        if (properties.getProperty("ManterTelaAtiva", "false").equals("true")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //trocar a cor da barra de status
        if (!properties.getProperty("CorBarraDeStatus", "").equals("")) {
            // Needs API 21; the value must be a colour string Color.parseColor accepts, such as
            // #RRGGBB, or it throws IllegalArgumentException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.parseColor(properties.getProperty("CorBarraDeStatus")));

            }

        }
        // Runs after the status bar colour step, so when both settings are on the transparent
        // colour set here replaces CorBarraDeStatus.
        if (properties.getProperty("TelaCheia", "false").equals("true")) {
            //Tela Cheia
            transparentStatusAndNavigation();
            // With the layout flags set by transparentStatusAndNavigation, this helper resizes the
            // content itself when the soft keyboard opens or closes.
            AndroidBug5497Workaround.assistActivity(this);
        }


        //APLICAÇÃO INICIA  ################################################################
        appView.loadUrl("file:///android_asset/www/index.html");
        // Read here, before onStart, which binds the GPS service only when this is true.
        isGPSServiceEnabled = properties.getProperty("ServicoGPS", "false").equals("true");
    }

    /**
     * When a fragment is on the back stack, pops it and resets the frame; otherwise the page's
     * backbutton() decides. The activity is not finished from here in either case.
     */
    @Override
    public void onBackPressed(){

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        FrameLayout flRoot = findViewById(getResource("id", "frame"));
                        // Undoes the fixed height fragmentCreator gave the frame, so it wraps its
                        // content again.
                        flRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                });
        } else {

            appView.loadUrl("javascript:backbutton();");
        }
    }

    /**
     * Posted to the WebView so it can be called from any thread; goes back in WebView history, or
     * asks the page to closeApp() when there is no history left.
     */
    public static void goBack(){
        appView.post(new Runnable() {
            @Override
            public void run() {
                if(appView.canGoBack()){
                    appView.goBack();
                }else{
                    appView.loadUrl("javascript:closeApp();");
                }
            }
        });
    }

    /**
     * Clears the WebView's cache, history and page. When the GPS service is on, it also stops that
     * service and ends the whole process.
     */
    @Override
    public void onDestroy(){
        status = true;
        appView.clearCache(true);
        appView.clearHistory();
        appView.loadUrl("about:blank");
        if (isGPSServiceEnabled) {
            stopService(new Intent(this, LocationUpdatesService.class));
            //Kill all process
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; location updates start in onServiceConnected
     * once the binding is up.
     */
    @Override
    protected void onStart() {
        status = false;
        super.onStart();
        if (isGPSServiceEnabled) {
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Posts the background notification when ManterEmExecucao is true; onResume cancels it by
     * Utils.NOTIFICATION_ID. Unbinding happens only while bound, and mBound is cleared so a second
     * stop skips it.
     */
    @Override
    protected void onStop() {
        status = true;
        if (properties.getProperty("ManterEmExecucao", "false").equals("true")) {
            Utils.createNotificationforBackground();
        }

        if (mBound && isGPSServiceEnabled) {
            // Unbind from the service.
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    public void onPause(){
        status = true;
        super.onPause();
    }

    /**
     * Intents delivered to the running activity are handled here directly; getIntent is not
     * updated by this, so onResume still sees the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null && intent.getExtras().size()>0) {
            onNewMessage(intent);
        }
    }

    /**
     * Steps run in order: dynamic link check, onBecomeActive, notification rule, cancelling the
     * background notification, then the launch intent's extras; status is cleared last.
     */
    @Override
    public void onResume(){
        // Get deep link from result (may be null if no link is found)
        getDynamicLink();

        // After a pause without a stop, status is still true, so onBecomeActive only fires after
        // onStart has cleared it: on first launch and on return from the background.
        try{
            if(!status){
                executeJsOnWebView("javascript:top.onBecomeActive()");
            }
        // getBoolean throws when this key is absent, as it is in the defaults; the empty catch
        // turns that into no action.
        if(Extra.getBoolean("MakerMobileNotification")){
            Utils.returnNotificationRule();
        }
        }catch(JSONException f){}
        // Cancel notify
        if (properties.getProperty("ManterEmExecucao", "false").equals("true")) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(Utils.NOTIFICATION_ID);
        }
        Intent intent = null;

        // Extras on the launch intent, such as those of a tapped push, go to onNewMessage.
        if ( getIntent().getExtras() != null ) {
            intent = getIntent();
            onNewMessage(intent);
            // Handled once: a later resume must not show the same push again.
            intent.replaceExtras((Bundle) null);
        }
        status = false;
        super.onResume();
    }
    // Retorna dados usados principalmente saindo da tela de captura de imagens
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            // Takes the first recognised text and calls onSuccess on winTarget with it added to
            // onSuccessParams; a JSON error falls back to onError. A result that is not OK sends
            // nothing.
            case Consts.REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> result = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    try
                    {
                        // put appends to the array stored inside Extra itself, so with
                        // onSuccessParams [] the call receives [text], and the stored array keeps
                        // that value afterwards.
                        aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"),Extra.getString("onSuccess"),Extra.getJSONArray("onSuccessParams").put( result.get(0)) ));
                    }
                    catch(JSONException f)
                    {
                        try
                        {
                            aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"),Extra.getString("onError"),Extra.getJSONArray("onErrorParams")));
                        }
                        catch(JSONException g){g.printStackTrace();}
                    }
                }
            }
            break;

            // After the user returns from the app's settings page, re-runs the pending CameraUtils
            // action with its saved parameters, so a permission granted there takes effect without
            // a new request from the page.
            case Consts.REQUEST_APP_SETTINGS:
                try
                {
                    if(Extra.getString("service").equals("CameraUtils"))
                    {
                        bridge.exec(Extra.getString("service"),Extra.getString("acaoPermission"),Extra.getString("parametrosdoFluxoPermission"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            break;

            case Consts.CAPTURE_IMAGE_CAPTURE_CODE:
                // Shows the Cancelado toast whatever resultCode is.
                Toast.makeText(this,"Cancelado",Toast.LENGTH_LONG).show();
                break;

            // resultado do click - clique - click antigo
            case Consts.CAMERA_IMAGEM_FROM_FIELD:
                super.onActivityResult(requestCode, resultCode, intent);
                // Success is judged by whether the expected file exists, not by resultCode; slot 0
                // then becomes its absolute path.
                File photo = CameraUtils.getOutputMediaFile(nomeImagem);

                if (photo.exists()){

                try
                {
                    IntentOnSuccessArgs.put(0, photo.getAbsolutePath());
                    aSyncReturn(getJSONTargetReturn(IntentFormGuid,IntentOnSuccess,IntentOnSuccessArgs));
                }
                catch(Exception e)
                {Log.d("MakerMobile","Erro ao obter executar a operação imagem from field. " + e.getMessage());}
            }
            break;

            // resultado selecionar imagem - caminho do arquivo
            case Consts.CAMERA_IMAGEM_FROM_FIELD_GALERY: {
                // Resolves the picked content URI to the MediaStore DATA column path;
                // loadInBackground called directly runs on this thread.
                if (resultCode != RESULT_OK || intent == null) break;
                Uri dataUri = intent.getData();
                String[] dataProj = { MediaStore.Images.Media.DATA };
                Cursor dataCursor = new CursorLoader(this, dataUri, dataProj, null, null, null).loadInBackground();
                int dataColumn = dataCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                dataCursor.moveToFirst();
                String dataPath = dataCursor.getString(dataColumn);
                dataCursor.close();
                try
                {
                    IntentOnSuccessArgs.put(0, dataPath);
                    aSyncReturn(getJSONTargetReturn(IntentFormGuid,IntentOnSuccess,IntentOnSuccessArgs));
                }
                catch(Exception e)
                {Log.d("MakerMobile","Erro ao obter executar a operação imagem from field. " + e.getMessage());}
            }
            break;

            // resultado tirar foto - foto - foto original
            case Consts.CAMERA_CAPTURE:
                // The captured file is compressed in place at imageQuality, then CameraImage gets
                // one string argument, e.g. CameraImage("ok,fail,form,/path/img.jpg").
                File outputFile = CameraUtils.getOutputMediaFile(nomeImagem);
                if (outputFile.exists()) {
                    FileUtils.compressImage(outputFile, outputFile, imageQuality);
                    executeJsOnWebView("javascript:CameraImage(\"" + Camsucess + "," + Camfail + "," + FormReference + "," + outputFile.getAbsolutePath() + "\")");
                }
                break;
            // SCAN_RESULT holds the scanned text; a null intent throws inside the try and is
            // reported to BarcodeFuncError as Operação cancelada.
            case Consts.BARCODE:
                try
                {
                    JSONArray barcode = new JSONArray();
                    barcode.put(intent.getStringExtra("SCAN_RESULT"));
                    aSyncReturn(getJSONTargetReturn(FormReference, BarcodeFuncSucess, barcode));
                }
                catch(Exception e)
                {
                    try {
                        aSyncReturn(getJSONTargetReturn(FormReference, BarcodeFuncError, new JSONArray().put("Operação cancelada")));
                    } catch (JSONException f) { f.printStackTrace(); }
                }

            break;
            // resultado selecionar foto da galeria ou editar foto
            case Consts.FILE_SELECT_IMAGE_CODE:
                // Takes the DATA column path; when the provider gives none, FileUtils.from
                // supplies a File for the URI. The image is re-encoded at imageQuality into a new
                // MKR_-prefixed file, so the source is left as it was.
                if (intent != null) {
                    try {
                        Uri mImageCaptureUri = intent.getData();
                        String res = null;
                        String[] proj = { MediaStore.Images.Media.DATA };
                        CursorLoader loader = new CursorLoader(this, mImageCaptureUri, proj, null, null, null);
                        Cursor cursor = loader.loadInBackground();
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        res = cursor.getString(column_index);
                        cursor.close();
                        File outFile;
                        // An image with no file path (from any provider) is copied first.
                        if (res == null) {
                            outFile = FileUtils.from(this, mImageCaptureUri);
                        }else{
                            outFile = new File(res);
                        }

                        if(outFile.exists()) {
                            // outputFile is the local declared in the CAMERA_CAPTURE case; all
                            // cases of a switch share one scope, so it can be assigned here.
                            outputFile = CameraUtils.getOutputMediaFile("/MKR_" + outFile.getName());
                            FileUtils.compressImage(outFile,outputFile, imageQuality);
                            appView.loadUrl("javascript:CameraImage(\"" + Camsucess + "," + Camfail + "," + FormReference + "," + outputFile.getAbsolutePath() + "\")");
                        }
                    }catch(IOException e){Log.d("MakerMobile","Erro na seleção da imagem" + e.getMessage());}
                }
            break;
                // When the user accepts the location-settings dialog, asks LocationUtils for the
                // current location, passing the form and callback names as a JSON array string,
                // then calls Utils.systemExit if FecharAppAoObterGPS is true. A cancel sends -303
                // to the error callback.
                case REQUEST_CHECK_SETTINGS:

                    if (resultCode == RESULT_OK) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(FormReference);
                            jsonArray.put(BarcodeFuncSucess);
                            jsonArray.put(BarcodeFuncError);
                            bridge.exec("LocationUtils", "currentLocation", jsonArray.toString());
                            if(properties.getProperty("FecharAppAoObterGPS").equals("true")) {
                                new Utils().systemExit();
                            }
                        }
                        catch (Exception e) {
                            Log.d("MakerMobile GPS Erro", e.getMessage());
                        }

                    } else if (resultCode == RESULT_CANCELED) {
                        //Cancelled
                        try {
                            JSONArray msg = new JSONArray();
                            msg.put(0, "-303");
                            aSyncReturn(getJSONTargetReturn(app.FormReference, app.BarcodeFuncError, msg));
                        } catch (Exception e) {
                            Log.d("MakerMobile GPS Erro", e.getMessage());
                        }
                    }
                break;

            // Returns the path nested as [[path]], e.g. [["/dir/img.jpg"]], the same shape the
            // multi-image picker gives for one image.
            case Consts.CAMERA_CAPTURE_MULTIPLE:
                try {
                    // photo is the local declared in the CAMERA_IMAGEM_FROM_FIELD case, reused
                    // through the shared switch scope.
                    photo = CameraUtils.getOutputMediaFile(nomeImagem);

                    if (photo.exists()) {
                        FileUtils.compressImage(photo, photo, imageQuality);
                        IntentOnSuccessArgs = new JSONArray();
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(0, photo.getAbsolutePath());
                        IntentOnSuccessArgs.put(jsonArray);
                        aSyncReturn(getJSONTargetReturn(FormReference, Camsucess, IntentOnSuccessArgs));
                    }
                }
                catch(JSONException e)
                {
                    Log.d("MakerMobile",e.getMessage());
                }
            break;

            // Google sign-in result: the account goes to AuthUtils.firebaseAuthWithGoogle; when
            // getResult throws, that call is still made with account left null, and the failure is
            // logged.
            case 9001:

                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                GoogleSignInAccount account = null;
                try {
                    account = task.getResult(ApiException.class);
                    AuthUtils.firebaseAuthWithGoogle(account);
                } catch (ApiException e) {
                    AuthUtils.firebaseAuthWithGoogle(account);
                    Log.w("SIGN_IN_GOOGLE", "Google sign in failed", e);
                }
                break;
            // Builds a JSON text from the card.io result fields and puts it in slot 0 of
            // onSuccessParams; an absent result puts {} in slot 0 of onErrorParams. Each callback
            // is skipped while its name is empty, as it is in the defaults.
            case Consts.SCAN_REQUEST:
                if (intent != null && intent.hasExtra("io.card.payment.scanResult")) {
                    CreditCard scanResult = intent.getParcelableExtra("io.card.payment.scanResult");

                    String strReturn = "{\"number\" : \"" + scanResult.cardNumber + "\"";
                    strReturn += ", \"numberMask\": \"" + scanResult.getRedactedCardNumber() + "\"";
                    strReturn += ", \"name\": \"" + scanResult.cardholderName + "\"";
                    strReturn += ", \"expiryDate\": \"" + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\"";
                    strReturn += ", \"cvv\": \"" + scanResult.cvv + "\"";
                    strReturn += "}";

                    try
                    {
                        if(!Extra.getString("onSuccess").equals("")){
                            Extra.getJSONArray("onSuccessParams").put(0, strReturn);
                            aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onSuccess"), Extra.getJSONArray("onSuccessParams")));
                        }
                    }catch(JSONException e){e.printStackTrace();}

                } else {
                    // handle cancel here
                            try
                            {
                                if(!Extra.getString("onError").equals(""))
                                {
                                    Extra.getJSONArray("onErrorParams").put(0,"{}");
                                    aSyncReturn(getJSONTargetReturn(Extra.getString("winTarget"),Extra.getString("onError"),Extra.getJSONArray("onErrorParams")));
                                }
                            }
                            catch(JSONException e){e.printStackTrace();}
                }
            break;
            // FileUtils.from gives a File for the picked URI, and its path goes in slot 0; any
            // exception, including a null intent, is only logged.
            case Consts.FILE_SELECT_CODE:

                try
                {

                    switch (resultCode)
                    {
                        case Activity.RESULT_OK:
                            Uri uri = intent.getData();
                            String nomeArquivo = FileUtils.from(this,uri).getPath();

                            IntentOnSuccessArgs.put(0, nomeArquivo);
                            aSyncReturn(getJSONTargetReturn(IntentFormGuid,IntentOnSuccess,IntentOnSuccessArgs));

                            break;
                        case Activity.RESULT_CANCELED:
                            IntentOnFailArgs.put(0, "Operação cancelada");
                            aSyncReturn(getJSONTargetReturn(IntentFormGuid,IntentOnFail,IntentOnFailArgs));
                            break;
                    }

                }
                catch(Exception e)
                {
                    Log.d("MakerMobile","Erro na seleção do arquivo" + e.getMessage());
                }
            break;
            // With several picks, ClipData holds them and slot 0 becomes an array of paths, e.g.
            // [["/a","/b"]]; with one pick only getData is set and slot 0 is a single string, so
            // the page must accept both shapes.
            case Consts.FILE_SELECT_MULTIPLE_CODE:

                try
                {
                    switch (resultCode){
                        case Activity.RESULT_OK:
                            ClipData clipdata = intent.getClipData();
                            if (clipdata != null) {
                                JSONArray arquivos = new JSONArray();

                                for (int i = 0; i < clipdata.getItemCount(); i++) {
                                    Uri uri = clipdata.getItemAt(i).getUri();
                                    String nomeArquivo = FileUtils.getPath(contexto,uri);
                                    arquivos.put(nomeArquivo);
                                }
                                IntentOnSuccessArgs.put(0,arquivos);
                            }
                            else {
                                Uri uri = intent.getData();
                                String nomeArquivo = FileUtils.getPath(contexto,uri);
                                IntentOnSuccessArgs.put(0, nomeArquivo);
                            }

                            aSyncReturn(getJSONTargetReturn(IntentFormGuid,IntentOnSuccess,IntentOnSuccessArgs));
                            break;
                        case Activity.RESULT_CANCELED:
                            IntentOnFailArgs.put(0, "Operação Cancelada");
                            aSyncReturn(getJSONTargetReturn(IntentFormGuid,IntentOnFail,IntentOnFailArgs));
                        break;

                    }
                }
                catch(Exception e)
                {
                    Log.d("MakerMobile","Erro na seleção do arquivo" + e.getMessage());
                }
            break;
            // Each picked image is recompressed into an MKR_ copy, and picks whose file doesn't
            // exist are skipped, e.g. three picks with one missing give two paths. Both branches
            // end with the path list in slot 0 of a fresh array: [[p1,p2]] for several, [[p]] for
            // one.
            case Consts.FILE_SELECT_MULTIPLE_IMAGE_CODE:
                try
                {
                    switch (resultCode)
                    {
                        case Activity.RESULT_OK:
                            IntentOnSuccessArgs = new JSONArray();
                            JSONArray jsonArray = new JSONArray();

                            ClipData clipdata = intent.getClipData();
                            if (clipdata != null) {

                                for (int i = 0; i < clipdata.getItemCount(); i++) {
                                    Uri uri = clipdata.getItemAt(i).getUri();
                                    String res = FileUtils.getPath(contexto,uri);
                                    File outFile;
                                    if (res == null) {
                                        outFile = FileUtils.from(this, uri);
                                    }else{
                                        outFile = new File(res);
                                    }

                                    if(outFile.exists()) {
                                        outputFile = CameraUtils.getOutputMediaFile("/MKR_" + outFile.getName());
                                        FileUtils.compressImage(outFile,outputFile, imageQuality);
                                        jsonArray.put(outputFile.getAbsolutePath());
                                    }
                                }

                                IntentOnSuccessArgs.put(0,jsonArray);
                            }
                            else {
                                Uri uri = intent.getData();
                                String res = FileUtils.getPath(contexto,uri);
                                File outFile = res == null ? FileUtils.from(this, uri) : new File(res);
                                if(outFile.exists()) {
                                    outputFile = CameraUtils.getOutputMediaFile("/MKR_" + outFile.getName());
                                    FileUtils.compressImage(outFile,outputFile, imageQuality);
                                    jsonArray.put(outputFile.getAbsolutePath());
                                    IntentOnSuccessArgs.put(jsonArray);
                                }
                            }
                            aSyncReturn(getJSONTargetReturn(FormReference, Camsucess, IntentOnSuccessArgs));

                            break;
                        case Activity.RESULT_CANCELED:
                            // A fresh array holds only the message, so arguments from an earlier
                            // call are not sent along.
                            IntentOnFailArgs = new JSONArray();
                            IntentOnFailArgs.put(0, "Operação Cancelada");
                            aSyncReturn(getJSONTargetReturn(FormReference, Camfail, IntentOnFailArgs));
                            break;

                    }
                }
                catch(Exception e)
                {
                    Log.d("MakerMobile", "Erro na seleção da imagem" + e.getMessage());
                }
            break;

        }
    }

    /**
     * Sends every entry of params, in order, as the arguments of the function targetForm in window
     * currentForm; for example params {"a","b"} becomes funArgs ["a","b"].
     */
    public static void executeshowalert (String targetForm,String[] params, String idAlert)
    {

        final JSONArray jsonArray = new JSONArray();
        for(int count = 0; count < params.length ; count++)
        {
            jsonArray.put(params[count]);
        }

        try
        {
            aSyncReturn(getJSONTargetReturn(currentForm,targetForm,jsonArray));
        }
        catch(JSONException e){e.printStackTrace();}
    }

    /**
     * Builds one comma-joined string argument: a null or empty guid becomes -1, nothing is sent
     * without a function name, and the arguments part is left out when empty. For example (null,
     * "f", "x") gives javascript:executeRequestReturn("-1,f,x").
     */
    @Deprecated
    public static void executeReturnToWeb(String guid,String function, String arguments)
    {
        if (function != null && !function.isEmpty())
        {
            String stringExecute = "javascript:executeRequestReturn(\"" + ((guid == null) || guid.isEmpty() ? "-1" : guid);
            stringExecute += "," + function;
            if (arguments != null && !arguments.isEmpty())
            {
                stringExecute += "," + arguments;
            }
            stringExecute += "\")";

            executeJsOnWebView(stringExecute);
        }
    }

    /**
     * The object's toString is placed as a JS object literal, e.g.
     * execFuncOnTarget({"winTarget":"w","funName":"f","funArgs":["a"]}).
     */
    public static void aSyncReturn(JSONObject jsonV){
       executeJsOnWebView("javascript:execFuncOnTarget(" + jsonV + ")");
    }

    /**
     * loadUrl has to run on the WebView's thread, so the call is posted; scripts run in the order
     * they were posted.
     */
    public static void executeJsOnWebView(final String Script){
        appView.post(new Runnable() {
            @Override
            public void run() {
                appView.loadUrl(Script);
            }
        });
    }

    /**
     * Shape read by execFuncOnTarget. A null winTarget or funName leaves that key out, since
     * JSONObject.put with a null value removes the mapping.
     */
    public static JSONObject getJSONTargetReturn(String winTarget, String funName, JSONArray funArgs) throws JSONException
    {
        JSONObject jsonRetorno = new JSONObject();

        jsonRetorno.put("winTarget",winTarget);
        jsonRetorno.put("funName",funName);
        jsonRetorno.put("funArgs", funArgs);
        return jsonRetorno;
    }

    /**
     * Broadcast aimed at UtilsBroadcastReceiver with request code 0; the action is set only when
     * ServicoGPS is true. With FLAG_UPDATE_CURRENT, repeated calls with the same action resolve to
     * one PendingIntent rather than new ones.
     */
    public static PendingIntent getPendingIntent(){

        Intent intent = new Intent(contexto, UtilsBroadcastReceiver.class);
        if (properties.getProperty("ServicoGPS", "false").equals("true")) {
            intent.setAction(contexto.getPackageName() + Consts.ACTION_LOCATION_UPDATES);
        }
        return PendingIntent.getBroadcast(contexto, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]  grantResults) {
        // permissionDenied is true when any requested permission was refused; storage and camera
        // need every permission granted, while the two location cases look only at the first
        // result.
        boolean permissionDenied = false;
        for (int permissionGranted : grantResults) {
            if (permissionGranted == PackageManager.PERMISSION_DENIED) {
                permissionDenied = true;
                break;
            }
        }

        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case Consts.PERMISSIONS_REQUEST_STORAGE: {
                // On grant, re-runs the pending Bridge action stored in Extra; on refusal, calls
                // fluxodeerroPermission on FormReference with no arguments.
                if (grantResults.length > 0 && !permissionDenied && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        bridge.exec(Extra.getString("service"), Extra.getString("acaoPermission"), Extra.getString("parametrosdoFluxoPermission"));
                    }catch (JSONException e){e.printStackTrace();}
                } else {
                    JSONArray msg = new JSONArray();
                    try {
                        aSyncReturn(getJSONTargetReturn(FormReference, Extra.getString("fluxodeerroPermission"), msg));
                    }catch (JSONException e){e.printStackTrace();}
                }
                return;
            }
            case Consts.PERMISSIONS_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && !permissionDenied && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        bridge.exec(Extra.getString("service"), Extra.getString("acaoPermission"), Extra.getString("parametrosdoFluxoPermission"));
                    }catch (JSONException e){e.printStackTrace();}
                } else {
                    JSONArray msg = new JSONArray();
                    try {
                        aSyncReturn(getJSONTargetReturn(FormReference, Extra.getString("fluxodeerroPermission"), msg));
                    }catch (JSONException e){e.printStackTrace();}
                }
                return;
            case Consts.PERMISSIONS_REQUEST_LOCATION_FOR_SERVICE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // mService is set only while the service is bound, and this starts its
                    // location updates.
                    mService.requestLocationUpdates();
                }
                return;
            // Both branches re-run the same pending action with checkingPermission set; on refusal
            // Consts.isBox is cleared first.
            case Consts.PERMISSIONS_REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        checkingPermission = true;
                        bridge.exec(Extra.getString("service"), Extra.getString("action"), Extra.getString("args"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONArray msg = new JSONArray();
                    msg.put("Erro ao obter o GPS.");
                    try {
                        Consts.isBox = false;
                        checkingPermission = true;
                        bridge.exec(Extra.getString("service"), Extra.getString("action"), Extra.getString("args"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
        }
    }

    /**
     * Acts only on an intent with a package set. Extras carrying the notification key, or whose
     * Bundle text starts with the Firebase dynamic-link prefix, are ignored. Otherwise, 10 seconds
     * later, title, message and params go to showPushMessage; e.g. title Hi, message Body and
     * params {"id":1} give showPushMessage({"titulo":"Hi","mensagem":"Body","extras":{"id":1}}).
     */
    public static void onNewMessage(Intent intent) {

        if ( intent != null && intent.getPackage() != null) {

            final Bundle extras = intent.getExtras();

            if(extras.containsKey("MakerMobileNotification") || extras.toString().startsWith("Bundle[{com.google.firebase.dynamiclinks")){
                //NÃO EXECUTAR CÓDIGO
            }else{
                // new Handler() binds to the calling thread's Looper; both callers here, onResume
                // and onNewIntent, run on the main thread.
                Handler mainHandler = new Handler();
                Runnable command = new Runnable() {
                    public void run()
                    {
                       try{
                            JSONObject jsonValue = new JSONObject();

                            jsonValue.put("titulo", extras.getString("title", ""));
                            jsonValue.put("mensagem", extras.getString("message", ""));
                            // A params value that is not valid JSON throws, and the whole message
                            // is dropped with a log line.
                            jsonValue.put("extras", new JSONObject(extras.getString("params", "{}")));

                            app.executeJsOnWebView("javascript:showPushMessage(" + jsonValue.toString() + ")");
                        }
                        catch(Exception e){
                            Log.d("MakerMobile", "Erro ao processar mensagem do push. " + e.getMessage());
                        }
                    }

                };
                mainHandler.postDelayed(command, 10000);
            }
        }
    }


    /**
     * Switches WebView debugging at run time on the UI thread, like the ModoDebug setting does at
     * startup.
     */
    public void enableDebugMode(final boolean enable) {
        runOnUiThread(new Runnable() {
            public void run() {
                WebView.setWebContentsDebuggingEnabled(enable);
            }
        });
    }

    /**
     * Finds a resource id by type and name at run time; getIdentifier returns 0 when no such
     * resource exists.
     */
    public static int getResource(String folder, String arquivo){
        return contexto.getResources().getIdentifier(arquivo, folder, contexto.getPackageName());
    }

    // Quantidade da Tela que apareça o Fragment
    public static void fragmentCreator(Context context, int percentuaTela){

        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        final int height_fragment = Math.round((height * percentuaTela) / 100);

        FragmentManager mFragmentManager = activity.getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        if(mFragmentManager.getBackStackEntryCount() <= 0) {

            mlUtils = new MLUtils();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    FrameLayout flRoot = activity.findViewById(getResource("id", "frame"));
                    flRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height_fragment));
                }
            });

            // The back stack entry is what lets onBackPressed pop the panel and reset the frame's
            // height.
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.replace(getResource("id", "frame"), mlUtils).commit();
        }
    }

    /**
     * Asks Firebase Dynamic Links about the current intent; on a link, takes its last path
     * segment, URL-decodes it and runs the flow stored under dynamicLinkFlow with it as the only
     * argument. For example, a link ending /item/a%20b with flow F gives ebfFlowExecute("F", ["a
     * b"]). Listeners tied to the activity are dropped when it stops.
     */
    public void getDynamicLink(){

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)

                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            // String.split drops trailing empty strings, so a link ending in /a/
                            // still yields a as the last segment.
                            String[] parans = deepLink.toString().split("/");
                            String valor = parans[parans.length - 1];

                            Utils u = new Utils();
                            String fluxo = u.getallpreferences("dynamicLinkFlow");
                            // Nothing runs when the stored flow name is empty.
                            if(!"".equals(fluxo)){
                                executeJsOnWebView("javascript:top.ebfFlowExecute(\"" + fluxo + "\", [" + toJsStringLiteral(Uri.decode(valor)) + "])");
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("AppLink", "getDynamicLink:onFailure", e);
                    }
                });
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Estabelecer configuração dos Services
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The local binder hands back the service instance directly, and updates are requested
            // as soon as it connects.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the service's process goes away, not on unbindService, which is why
            // onStop clears mBound itself.
            mService = null;
            mBound = false;
        }
    };

    /**
     * Lays the content out behind the status and navigation bars. Below API 21 it sets the
     * translucent flags; on 21 and later it clears them and makes both bar colours transparent
     * instead.
     */
    private void transparentStatusAndNavigation() {
        //make full transparent statusBar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    true);
        }
        // The LAYOUT_ flags extend the layout under the bars without hiding them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

        }
    }

    /**
     * Sets or clears only the given bits; e.g. on=false with
     * TRANSLUCENT_STATUS|TRANSLUCENT_NAVIGATION removes both and keeps every other flag.
     * setAttributes applies the change.
     */
    private void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Watches layout passes of the content view's first child and sets its height from the visible
     * window area, so it shrinks when the soft keyboard covers more than a quarter of the root and
     * grows back after.
     */
    public static class AndroidBug5497Workaround {
        public static void assistActivity(Activity activity) {
            // The instance is kept alive only by the layout listener it registers.
            new AndroidBug5497Workaround(activity);
        }

        private View mChildOfContent;
        /**
         * Starts at 0, so the first layout pass always sets a height.
         */
        private int usableHeightPrevious;
        private FrameLayout.LayoutParams frameLayoutParams;

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // Example: root 2000 px and visible bottom 1200 give a difference of 800, more
                // than 500, so height becomes 1200; a bottom of 1900 gives 100, so height returns
                // to 2000.
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // keyboard probably just became hidden
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                mChildOfContent.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        }

        /**
         * Uses the bottom edge rather than the frame's height, so space under a transparent status
         * bar still counts as usable.
         */
        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom);
        }
    }

    /**
     * Opens this app's system details page; its result comes back as REQUEST_APP_SETTINGS in
     * onActivityResult, which re-runs a pending CameraUtils action. contexto must be an Activity.
     */
    private static void goToSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + contexto.getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        ((Activity) contexto).startActivityForResult(i, Consts.REQUEST_APP_SETTINGS);
    }

    /**
     * Shown instead of the system prompt once the request count is used up; Abrir Configurações
     * opens the app settings, and Cancelar only closes the dialog.
     */
    private static void createDialogForOpenSetting() {

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle("Permissões Necessárias");
        builder.setMessage("O aplicativo precisa da(s) permissão(ões) solicitada(s) para funcionar corretamente. Deseja abrir as configurações do aplicativo para conceder permissão?");
        builder.setPositiveButton("Abrir Configurações", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSettings();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Se permissão não foi concedida
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Counts requests per formRef in a SharedPreferences file named after it. Once the count
     * reaches MAX_REQUESTS, 2, the system prompt is no longer used and the settings dialog is
     * offered; e.g. the first and second calls request and store 1 then 2, and the third shows the
     * dialog. The count goes up whatever the user answers.
     */
    public static void requestPermissions(String[] permissionsToRequest, String formRef, int requestCode) {
        SharedPreferences sharedPreferences = contexto.getSharedPreferences(formRef, Context.MODE_PRIVATE);
        int requestCount = sharedPreferences.getInt("requestCount", 0);
        if (requestCount >= MAX_REQUESTS) {
            createDialogForOpenSetting();
        } else {
            ActivityCompat.requestPermissions(((Activity) contexto), permissionsToRequest, requestCode);
            SharedPreferences.Editor editor = contexto.getSharedPreferences(formRef, Context.MODE_PRIVATE).edit();
            editor.putInt("requestCount", requestCount + 1).apply();
        }
    }

    // Variavel com valores Padroes
    private static String getDefaultJSONExtra() {
        // With these empty callback names the card-scan cases send nothing, while reads of any key
        // missing here throw JSONException.
        return "{" +
                "\"winTarget\"        : \"\"," +
                " \"onSuccess\"        : \"\"," +
                " \"onSuccessParams\"  :   []," +
                " \"onError\"          : \"\"," +
                " \"onErrorParams\"    :   []" +
                "  }";
    }

}
