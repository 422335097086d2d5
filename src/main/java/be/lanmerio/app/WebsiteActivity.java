/*
 * Hosts the study website in a WebView under a button bar and a status line, keeping navigation on
 * the site's own https host and sending other links to outside apps. Pages from that host get an
 * injected script that turns blob-link exports into base64 calls on the StudieExport bridge.
 * ExportReceiver decodes that data and, after the user confirms, holds it in pendingExport until a
 * create-document picker returns. File inputs on the page go through a document picker whose
 * callback is parked in upload. Both pickers end in onActivityResult, told apart by request codes
 * 81 and 82, and non-blob https downloads are queued with DownloadManager after a confirm dialog.
 */
package be.lanmerio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

public class WebsiteActivity extends Activity {
    private static final String ROOT = "https://www.studiealtelier.be/";
    private WebView web;
    private TextView status;
    /**
     * Callback from the page's current file input, held until the picker result arrives; the
     * WebView expects each one answered, with null when cancelled or replaced, before it is
     * dropped.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * Set when the main frame fails to load, so progress updates don't overwrite the error text
     * and no export script is injected; cleared at each page start.
     */
    private boolean mainFailed;
    /**
     * Decoded export bytes waiting for the save picker (request 82); while non-null, new exports
     * are ignored.
     */
    private byte[] pendingExport;

    /**
     * True only for https URLs whose host is the site's bare or www host; other schemes, plain
     * http, other subdomains and null all give false.
     */
    private static boolean own(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        return "https".equals(u.getScheme()) && ("www.studiealtelier.be".equals(u.getHost()) || "studiealtelier.be".equals(u.getHost()));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(36, 95, 115));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        // Pads the whole column by the system-bar insets so the bar and page are not drawn under
        // the status or navigation bar; API 30 and later read typed insets, older versions the
        // system-window insets.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets s = in.getInsets(WindowInsets.Type.systemBars()); v.setPadding(s.left, s.top, s.right, s.bottom);
            } else v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in;
        });
        LinearLayout bar = new LinearLayout(this); root.addView(bar);
        button(bar, "Menu", this::menu);
        button(bar, "Opnameatelier", () -> startActivity(new Intent(this, MainActivity.class)));
        status = new TextView(this); status.setPadding(16, 4, 16, 4); status.setTextSize(13); root.addView(status);

        web = new WebView(this);
        // Height 0 with weight 1 lets the WebView take all the vertical space left after the
        // button bar and status line.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // Pages may run scripts and use DOM storage, but get no file or content-provider access
        // and no http resources inside https pages.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Exposes ExportReceiver to page scripts as StudieExport; the script injected in
        // onPageFinished calls its save method.
        web.addJavascriptInterface(new ExportReceiver(), "StudieExport");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // A new chooser request first answers any earlier pending one with null, so no
                // callback is left unanswered.
                if (upload != null) upload.onReceiveValue(null);
                upload = cb;
                Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Returning true claims the request; when no picker app exists, the callback is
                // answered with null at once so the page's file input is not left waiting.
                try { startActivityForResult(chooser, 81); } catch (Exception e) { upload.onReceiveValue(null); upload = null; message("Geen bestandskiezer beschikbaar."); }
                return true;
            }
            @Override
            public void onProgressChanged(WebView v, int p) {
                if (!mainFailed) status.setText(p < 100 ? "Website laden… " + p + "%" : "Website · online inhoud · voortgang op deze gsm");
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                String u = request.getUrl().toString();
                // Own-site pages stay in the WebView unless the path ends in .pdf in any case;
                // PDFs and all other URLs go to external, which drops schemes other than http,
                // https, mailto and tel.
                if (own(u) && !request.getUrl().getPath().toLowerCase().endsWith(".pdf")) return false;
                external(u); return true;
            }
            // Each new load clears the failure flag; onReceivedError sets it again only for
            // main-frame errors, so failing subresources don't mark the page as down.
            @Override public void onPageStarted(WebView v, String u, Bitmap favicon) { mainFailed = false; }
            @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) { mainFailed = true; status.setText("Website niet bereikbaar. Menu → Herladen. Opnameatelier werkt offline."); }
            }
            @Override public void onPageFinished(WebView v, String u) {
                if (!own(u) || mainFailed) return;
                // The script marks the window so a second injection does nothing, then catches
                // blob links from both programmatic anchor clicks and a capturing document click
                // listener. Each blob is fetched, refused above 12 MiB (12582912 bytes), read as a
                // data URL, and only the text after the comma, the base64 payload, is passed to
                // StudieExport.save with the link's download name or a default.
                v.evaluateJavascript("(()=>{if(window.__studieExports)return;window.__studieExports=true;const exportBlob=a=>{fetch(a.href).then(r=>r.blob()).then(b=>{if(b.size>12582912)throw Error('Export is te groot');const f=new FileReader();f.onload=()=>StudieExport.save(a.download||'Lanmerio-export.txt',b.type||'application/octet-stream',String(f.result).split(',')[1]);f.readAsDataURL(b)}).catch(()=>alert('Export mislukt. Probeer opnieuw.'))};const original=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(this.href.startsWith('blob:'))exportBlob(this);else original.call(this)};document.addEventListener('click',e=>{const a=e.target.closest&&e.target.closest('a');if(!a||!a.href.startsWith('blob:'))return;e.preventDefault();e.stopImmediatePropagation();exportBlob(a)},true)})()", null);
            }
        });
        web.setDownloadListener((url, ua, disposition, mime, length) -> {
            if (url.startsWith("blob:")) return; // blob exports go through the injected StudieExport script
            // Only https downloads are offered; other schemes are dropped without a message.
            if (!url.startsWith("https://")) return;
            new AlertDialog.Builder(this).setMessage("Dit bestand downloaden?")
                    .setPositiveButton("Download", (d, i) -> download(url, ua, disposition, mime)).setNegativeButton("Annuleren", null).show();
        });
        // Loads the start page on a fresh launch, or when the saved bundle has no WebView state to
        // restore.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(ROOT);
    }

    /**
     * Width 0 with weight 1 makes all buttons in the row share its width equally.
     */
    private void button(LinearLayout row, String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); b.setOnClickListener(v -> action.run());
    }
    private void message(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    private void external(String raw) {
        Uri u = Uri.parse(raw); String scheme = u.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme)) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { message("Geen app beschikbaar voor deze link."); }
    }
    /**
     * Saves into the public Downloads folder under the name guessed from URL, disposition and MIME
     * type, sending the page's user agent; if building or queuing the request throws, the URL goes
     * to external instead.
     */
    private void download(String url, String ua, String disposition, String mime) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String name = URLUtil.guessFileName(url, disposition, mime);
            request.setTitle(name).setMimeType(mime).addRequestHeader("User-Agent", ua)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            message("Download gestart. Bekijk Downloads op je gsm.");
        } catch (Exception e) { external(url); }
    }
    /**
     * Labels and targets match by index only for the first 12 entries, where index 0 is the empty
     * path, the site root; 12 goes back, 13 reloads and 14 opens the current URL outside the app.
     * For example, "Zoeken" at index 2 loads ROOT plus index.html?view=zoeken.
     */
    private void menu() {
        String[] labels = {"Start", "Leerstof en lessen", "Zoeken", "Oefenen", "Bibliotheek en podcasts", "Mijn studie en planning", "Begrippen", "Mindmaps", "Stappenbibliotheek", "Bronnen", "Extern onderzoek", "Tools", "Terug", "Herladen", "Open in browser"};
        String[] targets = {"", "index.html?view=leerstof", "index.html?view=zoeken", "index.html?view=oefenen", "index.html?view=bibliotheek", "index.html?view=mijn", "wiki.html", "mindmaps.html", "wikihow.html", "bronnen.html", "extern-onderzoek.html", "index.html?view=tools"};
        new AlertDialog.Builder(this).setTitle("Lanmerio").setItems(labels, (d, i) -> {
            if (i < 12) web.loadUrl(ROOT + targets[i]); else if (i == 12) { if (web.canGoBack()) web.goBack(); }
            else if (i == 13) web.reload(); else external(web.getUrl());
        }).show();
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Request 81 hands the picked URIs, or null on cancel, to the waiting file input and
        // clears the callback.
        if (code == 81 && upload != null) { upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); upload = null; }
        if (code == 82) {
            // The pending bytes are taken and cleared before the result is checked, so a cancelled
            // picker also frees them and unblocks the next export.
            byte[] bytes = pendingExport; pendingExport = null;
            if (result == RESULT_OK && data != null && bytes != null) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    // A null stream is turned into an exception so it shows the same failure toast
                    // as a write error.
                    if (out == null) throw new IOException(); out.write(bytes); message("Export bewaard.");
                } catch (Exception e) { message("Export kon niet worden bewaard."); }
            }
        }
    }
    /**
     * Stores the WebView's back/forward state so onCreate can restore it instead of loading the
     * root again.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Answers any waiting file input, removes the bridge and destroys the WebView before the
     * activity ends.
     */
    @Override protected void onDestroy() { if (upload != null) upload.onReceiveValue(null); web.removeJavascriptInterface("StudieExport"); web.destroy(); super.onDestroy(); }

    /**
     * Bridge called from page JavaScript off the UI thread, so dialogs and field updates are
     * posted with runOnUiThread.
     */
    public class ExportReceiver {
        @JavascriptInterface
        public void save(String suggested, String mime, String base64) {
            // Caps the encoded text at 16777216 characters before decoding; base64 of the script's
            // 12 MiB limit is exactly that length, so its largest exports still pass.
            if (base64 == null || base64.length() > 16777216) return;
            final byte[] bytes; try { bytes = Base64.decode(base64, Base64.DEFAULT); } catch (Exception e) { return; }
            // Replaces backslashes, slashes and control characters with underscores, e.g.
            // "a/b.txt" becomes "a_b.txt".
            final String name = (suggested == null ? "Lanmerio-export.txt" : suggested).replaceAll("[\\\\/\\p{Cntrl}]", "_");
            runOnUiThread(() -> {
                // Re-checks on the UI thread that the WebView still shows the own site, and drops
                // the export while another waits for its save picker.
                if (!own(web.getUrl()) || pendingExport != null) return;
                new AlertDialog.Builder(WebsiteActivity.this).setMessage("Website-export bewaren: " + name + "?")
                .setPositiveButton("Bewaren", (d, i) -> {
                    pendingExport = bytes;
                    // Uses the page's MIME type only if it is a plain type/subtype token pair,
                    // otherwise generic binary.
                    Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(mime != null && mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ? mime : "application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, name);
                    // If no app can create the document, the bytes are released right away.
                    try { startActivityForResult(request, 82); } catch (Exception e) { pendingExport = null; message("Export kon niet worden geopend."); }
                }).setNegativeButton("Annuleren", null).show();
            });
        }
    }
}
