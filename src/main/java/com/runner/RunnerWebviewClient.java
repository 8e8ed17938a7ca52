/*
 * Activity that shows one WebView and loads the URL passed in the launching intent's "url" extra.
 * Page alert() and confirm() calls are answered by native dialogs that cannot be dismissed with
 * back or an outside tap, so each one ends only through its buttons. JavaScript and DOM database
 * storage are on, pinch zoom works without on-screen controls, and file URLs may not read other
 * files or origins. When the activity is destroyed, it clears the WebView's history and loads a
 * blank page.
 */
package com.runner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.redevendafacilmobile.android.R;

public class RunnerWebviewClient extends Activity {

    /**
     * This instance and its WebView. The dialogs below use context as their Activity.
     */
    private Context context;
    private WebView appView;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;

        // This static setting applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);

        setContentView(R.layout.main);

        appView = findViewById(R.id.webview1);
        appView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // The page's alert() stays blocked until the JsResult is answered, so the only way
                // out is the OK button.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // alert() has no return value, so cancel() simply releases the
                                // waiting page.
                                result.cancel();
                            }
                        })
                        .show();
                // Returning true tells the WebView that this dialog handles the alert, so its
                // default dialog is not shown.
                return true;
            };

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The page's confirm() returns true.
                                result.confirm();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The page's confirm() returns false.
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }
        });

        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        appView.getSettings().setBuiltInZoomControls(true);
        appView.getSettings().setDatabaseEnabled(true);
        appView.getSettings().setDisplayZoomControls(false);


        // Having any WebViewClient makes links open inside this WebView instead of being handed to
        // an external browser.
        appView.setWebViewClient(new WebViewClient(){});
        appView.getSettings().setJavaScriptEnabled(true);

        // Pages loaded from file URLs cannot read other file URLs or make requests to any other
        // origin.
        appView.getSettings().setAllowFileAccessFromFileURLs(false);
        appView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        String nextURL = getIntent().getStringExtra("url");
        appView.loadUrl( nextURL);
    }
    @Override
    public void onDestroy() {
        // Loading about:blank before super.onDestroy unloads the current page, so its content
        // stops running while the activity is torn down.
        appView.clearHistory();
        appView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onPause() {

        super.onPause();
    }
}
