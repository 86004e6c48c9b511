/*
 * Robolectric tests that start MainActivity from the package's launch intent and check what it
 * does through the shadow of its WebView: bar colours, the app-info script and the JalroliaApp
 * interface at start-up, back handling that asks the page first, clipboard copy, update downloads
 * and page-started downloads. The setup runs before every test, so each test gets a fresh activity
 * with no queued downloads. Page-facing methods are reached only through callPage, and back
 * presses only through pressBack, which answers the script the activity evaluates.
 */
package app.jalrolia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void startFromLauncher() {
        // Checking the component makes the test fail if the launcher entry points at any class
        // other than MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.jalrolia.news");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The shadow records evaluated JavaScript, added interfaces, goBack calls and the download
        // listener, which the tests read back.
        webView = shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void startUpSetsBarColoursAndExposesAppInfo() {
        assertEquals(activity.getColor(R.color.colorSystemBar), activity.getWindow().getStatusBarColor());
        assertEquals(activity.getColor(R.color.colorNavigationBar), activity.getWindow().getNavigationBarColor());
        assertNotNull(webView.getJavascriptInterface("JalroliaApp"));
        // Right after setup the last evaluated script must be this assignment, so nothing may be
        // evaluated after it during start-up.
        assertEquals("window.__jalroliaAppInfo={versionCode:1,versionName:'1.0'}", webView.getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesToThePageThenHistoryThenCloses() {
        // A page answer of "true" means the page handled back itself, so goBack must not run even
        // though history is not checked.
        pressBack("true");
        assertEquals(0, webView.getGoBackInvocations());
        webView.setCanGoBack(true);
        // A "false" answer with history available leads to exactly one goBack, and the activity
        // stays open.
        pressBack("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        // "null" is what the script yields when the page has no handler; with no history the
        // activity must finish.
        pressBack("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyTextPutsTextOnTheClipboard() throws Exception {
        assertEquals(true, callPage("copyText", "https://jalrolia.app/a"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://jalrolia.app/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The (Object) cast passes one null argument instead of a null varargs array, and copyText
        // must answer false for it.
        assertEquals(false, callPage("copyText", (Object) null));
    }

    @Test
    public void downloadApkQueuesTheUpdateOrOpensItOutside() throws Exception {
        assertEquals(true, callPage("downloadApk", "https://jalrolia.app/update"));
        DownloadManager.Request request = onlyRequest();
        assertEquals("jalrolia-debug.apk", shadowOf(request).getTitle());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/jalrolia-debug.apk"));
        assertEquals("已开始下载更新包", ShadowToast.getTextOfLatestToast());

        // An empty URL is refused, while the ftp URL is not queued (the count stays 1) but handed
        // to a view activity.
        assertEquals(false, callPage("downloadApk", ""));
        assertEquals(true, callPage("downloadApk", "ftp://jalrolia.app/update.apk"));
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse("ftp://jalrolia.app/update.apk"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void openExternalUrlStartsAViewActivity() throws Exception {
        assertEquals(true, callPage("openExternalUrl", "https://jalrolia.app/news"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://jalrolia.app/news"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pageDownloadsKeepTheirFileNameAndType() {
        // The filename from the Content-Disposition header and the given MIME type must reach the
        // queued request.
        webView.getDownloadListener().onDownloadStart("https://jalrolia.app/get?id=7", "agent",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager.Request request = onlyRequest();
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
    }

    private void pressBack(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Boolean(window.__interNewsHandleAndroidBack && window.__interNewsHandleAndroidBack())",
            webView.getLastEvaluatedJavascript());
        // Calling the captured callback stands in for the page's reply, as a JSON-style string.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    private DownloadManager.Request onlyRequest() {
        // Exactly one request must exist, so a second or missing enqueue fails here.
        assertEquals(1, downloads().getRequestCount());
        return downloads().getRequest(0);
    }

    /** Calls a method of the JalroliaApp object as the page does: only those marked @JavascriptInterface. */
    private Object callPage(String name, Object... args) throws Exception {
        Object bridge = webView.getJavascriptInterface("JalroliaApp");
        for (Method method : bridge.getClass().getMethods()) {
            // Only annotated methods match, so an unannotated public method gives
            // NoSuchMethodException; the first method with that name wins and overloads are not
            // told apart.
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
