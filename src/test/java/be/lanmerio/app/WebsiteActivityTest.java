package be.lanmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebsiteActivityTest {
    static final String ROOT = "https://www.studiealtelier.be/";

    /** Started the way the launcher starts it. */
    static ActivityController<WebsiteActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("be.lanmerio.app");
        assertEquals(WebsiteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebsiteActivity.class, intent);
    }
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
    static AlertDialog menu(Activity a, int item) {
        Screen.button(a, "Menu").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        return d;
    }

    @Test public void opensTheSiteShowsProgressAndKeepsAMainFrameError() {
        Activity a = launch().setup().get();
        WebView web = Screen.first(a, WebView.class);
        assertEquals(ROOT, shadowOf(web).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient(); WebViewClient client = shadowOf(web).getWebViewClient();
        chrome.onProgressChanged(web, 40);
        assertEquals("Website laden… 40%", Screen.status(a));
        chrome.onProgressChanged(web, 100);
        assertTrue(Screen.status(a).startsWith("Website · online inhoud"));
        client.onReceivedError(web, request(ROOT + "logo.png", false), null);
        assertTrue(Screen.status(a).startsWith("Website · online inhoud"));
        client.onReceivedError(web, request(ROOT, true), null);
        chrome.onProgressChanged(web, 70);
        assertTrue(Screen.status(a).startsWith("Website niet bereikbaar"));
        client.onPageStarted(web, ROOT, null);
        chrome.onProgressChanged(web, 10);
        assertEquals("Website laden… 10%", Screen.status(a));
    }

    @Test public void menuLoadsSectionsGoesBackReloadsAndOpensInTheBrowser() {
        Activity a = launch().setup().get();
        WebView web = Screen.first(a, WebView.class);
        shadowOf(web).pushEntryToHistory(ROOT);
        assertEquals(15, shadowOf(menu(a, 1)).getItems().length);
        assertEquals(ROOT + "index.html?view=leerstof", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(ROOT + "index.html?view=leerstof");
        menu(a, 11);
        assertEquals(ROOT + "index.html?view=tools", shadowOf(web).getLastLoadedUrl());
        menu(a, 12);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        menu(a, 13);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu(a, 14);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(web.getUrl(), view.getDataString());
    }

    @Test public void ownPagesStayOtherLinksGoToAnotherAppOtherSchemesAreIgnored() {
        Activity a = launch().setup().get();
        WebView web = Screen.first(a, WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(a);
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://studiealtelier.be/wiki.html", true)));
        assertNull(shadow.getNextStartedActivity());
        for (String url : Arrays.asList(ROOT + "docs/Gids.PDF", "https://example.org/", "http://example.org/", "mailto:info@example.org", "tel:012345678")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            assertEquals(url, shadow.getNextStartedActivity().getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("https://example.org/", true));
        assertEquals("Geen app beschikbaar voor deze link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void fileChooserOpensThePickerAndHandsThePickedFilesToThePage() {
        Activity a = launch().setup().get();
        WebView web = Screen.first(a, WebView.class);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] first = {{Uri.EMPTY}}, second = {null};
        ValueCallback<Uri[]> firstCallback = value -> first[0] = value;
        assertTrue(chrome.onShowFileChooser(web, firstCallback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN)));
        ShadowActivity.IntentForResult single = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, single.intent.getAction());
        assertFalse(single.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        chrome.onShowFileChooser(web, value -> second[0] = value, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        assertNull(first[0]);
        ShadowActivity.IntentForResult multiple = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(81, multiple.requestCode);
        assertTrue(multiple.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The WebView provider parses the picker's result; Robolectric has none, so this one
        // reads the picked document from the result as the platform does.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        Uri picked = Uri.parse("content://documents/college.pdf");
        shadowOf(a).receiveResult(multiple.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), Arrays.asList(second[0]));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    @Test public void httpsDownloadAsksAndGoesToTheDownloadManagerOthersAreNot() {
        Activity a = launch().setup().get();
        WebView web = Screen.first(a, WebView.class);
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + ROOT + "123", "ua", "", "text/plain", 3);
        shadowOf(web).getDownloadListener().onDownloadStart("http://example.org/gids.pdf", "ua", "", "application/pdf", 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(web).getDownloadListener().onDownloadStart(ROOT + "docs/gids.pdf", "ua", "attachment; filename=gids.pdf", "application/pdf", 3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dit bestand downloaden?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(ROOT + "docs/gids.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/gids.pdf"));
    }

    @Test public void exportAsksOpensTheCreatePickerAndWritesTheBytes() throws Exception {
        Activity a = launch().setup().get();
        WebView web = Screen.first(a, WebView.class);
        WebsiteActivity.ExportReceiver export = (WebsiteActivity.ExportReceiver) shadowOf(web).getJavascriptInterface("StudieExport");
        String hallo = Base64.encodeToString("hallo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        export.save("les.txt", "text/plain", "abcde");
        char[] tooLarge = new char[16777220]; Arrays.fill(tooLarge, 'A');
        export.save("les.txt", "text/plain", new String(tooLarge));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        export.save("map/les\u0007.txt", "text/plain; charset=utf-8", hallo);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Website-export bewaren: map_les_.txt?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("application/octet-stream", create.intent.getType());
        assertEquals("map_les_.txt", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        export.save("tweede.txt", "text/plain", hallo);
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        Uri target = Uri.parse("content://documents/les.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(target, written);
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("hallo", written.toString("UTF-8"));
        assertEquals("Export bewaard.", ShadowToast.getTextOfLatestToast());
        web.loadUrl("https://example.org/");
        export.save("vreemd.txt", "text/plain", hallo);
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void backGoesBackInTheWebViewAndSavedStateRestoresThePage() {
        ActivityController<WebsiteActivity> controller = launch().setup();
        WebView web = Screen.first(controller.get(), WebView.class);
        // The pages that the user opened, as the WebView's history holds them.
        for (String page : Arrays.asList(ROOT, ROOT + "wiki.html", ROOT + "bronnen.html")) shadowOf(web).pushEntryToHistory(page);
        controller.get().onBackPressed();
        assertEquals(ROOT + "wiki.html", web.getUrl());
        assertFalse(controller.get().isFinishing());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Activity restored = launch().setup(saved).get();
        WebView again = Screen.first(restored, WebView.class);
        assertEquals(ROOT + "wiki.html", again.getUrl());
        assertEquals(ROOT + "wiki.html", shadowOf(again).getLastLoadedUrl());
        restored.onBackPressed(); restored.onBackPressed();
        assertTrue(restored.isFinishing());
    }

    @Test public void opnameatelierOpensTheRecordingStudio() {
        Activity a = launch().setup().get();
        Screen.button(a, "Opnameatelier").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
