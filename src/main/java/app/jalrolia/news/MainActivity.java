/*
 * Hosts the web app in the bridge activity's WebView and connects native services to it. onCreate
 * styles the system bars, registers the JalroliaApp JavaScript interface and a download listener,
 * pushes version info into window.__jalroliaAppInfo, and installs a back-press callback. A back
 * press is offered first to the page's own handler, then to WebView history, then to the default
 * dispatcher. WebView downloads and the interface's downloadApk both go through downloadFile,
 * which opens the URL in another app if DownloadManager throws.
 */
package app.jalrolia.news;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureSystemBars();
        exposeAppInfoToWebView();
        // Passing true enables the callback, so it intercepts every back press until
        // exitWithDefaultBack briefly disables it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleWebBackNavigation(this);
            }
        });
    }

    private void configureSystemBars() {
        getWindow().setStatusBarColor(getColor(R.color.colorSystemBar));
        getWindow().setNavigationBarColor(getColor(R.color.colorNavigationBar));

        // Keeping the decor fitted to system windows lays content out between the bars instead of
        // under them, and the light appearances give dark bar icons.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }

    private void exposeAppInfoToWebView() {
        // Without a bridge there is no WebView, so neither the interface nor the download listener
        // is registered.
        if (getBridge() == null) {
            return;
        }

        AppInfoBridge appInfo = new AppInfoBridge();
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(appInfo, "JalroliaApp");
        configureWebViewDownloads(webView);
        // versionCode is an int and goes in unquoted, while the name sits inside a single-quoted
        // JS literal and must be escaped first.
        webView.evaluateJavascript(
            "window.__jalroliaAppInfo={versionCode:" + appInfo.getVersionCode() + ",versionName:'" + escapeJavaScriptString(appInfo.getVersionName()) + "'}",
            null
        );
    }

    private void configureWebViewDownloads(WebView webView) {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            downloadFile(url, contentDisposition, mimeType);
        });
    }

    private boolean downloadFile(String url, String contentDisposition, String mimeType) {
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // A null or empty URL returns false without trying the external-app fallback.
            if (downloadManager == null || url == null || url.isEmpty()) {
                return false;
            }

            // guessFileName uses Content-Disposition, then the URL and MIME type, so the fixed
            // disposition from downloadApk supplies the name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setDescription("正在下载国米译报更新包");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }

            downloadManager.enqueue(request);
            // JavaScript interface calls arrive off the UI thread, so the toast is posted to it.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "已开始下载更新包", Toast.LENGTH_SHORT).show());
            return true;
        } catch (Exception error) {
            // On any exception, such as a URI that DownloadManager rejects, the URL is handed to
            // an ACTION_VIEW intent instead, and that result is returned.
            return openExternalUrl(url);
        }
    }

    private boolean openExternalUrl(String value) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private void handleWebBackNavigation(OnBackPressedCallback callback) {
        if (getBridge() == null) {
            exitWithDefaultBack(callback);
            return;
        }

        WebView webView = getBridge().getWebView();
        // Let the web app consume the back press first; fall back to WebView history, then default back.
        webView.evaluateJavascript("Boolean(window.__interNewsHandleAndroidBack && window.__interNewsHandleAndroidBack())", value -> {
            // The callback receives the script result as JSON, so only a literal true means the
            // page handled the press. The Boolean() wrapper turns a missing handler into "false".
            if ("true".equals(value)) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
            exitWithDefaultBack(callback);
        });
    }

    private void exitWithDefaultBack(OnBackPressedCallback callback) {
        // Disabling this callback lets the dispatcher skip it and reach the default handling.
        // Re-enabling it restores interception for later presses.
        callback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        callback.setEnabled(true);
    }

    private String escapeJavaScriptString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added to each quote
        // is not doubled again; for example, a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private class AppInfoBridge {
        @JavascriptInterface
        public int getVersionCode() {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The long version code is cast to int, which keeps only its low 32 bits.
                    return (int) packageInfo.getLongVersionCode();
                }
                return packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException error) {
                // If the package lookup fails, this returns 0, and getVersionName returns an empty
                // string.
                return 0;
            }
        }

        @JavascriptInterface
        public String getVersionName() {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return packageInfo.versionName == null ? "" : packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException error) {
                return "";
            }
        }

        @JavascriptInterface
        public boolean copyText(String value) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // A null value returns false; otherwise the text replaces the primary clip.
            if (clipboard == null || value == null) {
                return false;
            }
            ClipData clipData = ClipData.newPlainText("Jalrolia link", value);
            clipboard.setPrimaryClip(clipData);
            return true;
        }

        @JavascriptInterface
        public boolean downloadApk(String value) {
            // The disposition and MIME type are fixed, so the file is always named and typed as an
            // APK whatever the URL.
            return MainActivity.this.downloadFile(
                value,
                "attachment; filename=\"jalrolia-debug.apk\"",
                "application/vnd.android.package-archive"
            );
        }

        @JavascriptInterface
        public boolean openExternalUrl(String value) {
            // This qualified call reaches the outer method; an unqualified call would recurse into
            // this same method.
            return MainActivity.this.openExternalUrl(value);
        }
    }
}
