/*
 * Hosts one WebView that shows either a configured HTTPS site or bundled assets served under a
 * made-up https origin, and connects the page's file uploads and downloads to the system document
 * pickers. The WebViewClient serves and filters requests. The WebChromeClient opens the upload
 * picker and receives blob payloads sent through prompt(). The download listener routes blob, data
 * and https URLs into startSave. startSave keeps one pending download in fields and launches a
 * create-document picker; onActivityResult drains those fields and writes the bytes or streams the
 * URL on a single background thread. Request codes 6001 and 6002 pair each picker with its result
 * branch.
 */
package mm.futurecode.runtime;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    WebView web;
    String origin;
    /**
     * Together with downloadBytes this marks a pending save: an empty URL and null bytes mean
     * nothing is pending, and startSave refuses new saves otherwise.
     */
    String downloadUrl = "";
    /**
     * Cookie header captured when the save starts, so the later background request can send it
     * without touching the page.
     */
    String downloadCookie = "";
    byte[] downloadBytes;
    /**
     * Pending upload callback from the WebView; each one handed over here is answered once, either
     * with URIs or with null.
     */
    ValueCallback<Uri[]> chooser;
    /**
     * A single thread runs saves one at a time, off the UI thread, in submission order.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        try {
            origin = "https://" + getPackageName() + ".local/";
            web = new WebView(this);
            // Pads the WebView by the system window insets so content stays clear of the status
            // and navigation bars; the insets are returned unconsumed.
            web.setOnApplyWindowInsetsListener((v, i) -> {
                v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                        i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
                return i;
            });
            setContentView(web);
            WebSettings st = web.getSettings();
            st.setJavaScriptEnabled(true);
            st.setDomStorageEnabled(true);
            st.setAllowFileAccess(false);
            st.setAllowContentAccess(true);
            st.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            st.setSupportMultipleWindows(false);
            // A missing "url" key yields "", which selects the bundled index.html below; a missing
            // asset or bad JSON throws into the fallback view.
            String configured = new JSONObject(asset("fc-runtime-config.json")).optString("url", "");
            web.setWebViewClient(new WebViewClient() {
                public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                    Uri u = r.getUrl();
                    // Requests to the local origin are served from the bundled assets
                    if (u.toString().startsWith(origin)) {
                        try {
                            String path = u.getPath();
                            if (path == null || path.equals("/")) path = "/index.html";
                            // Drops the leading slash because AssetManager paths are relative to
                            // the assets root.
                            String requested = path.substring(1);
                            // Reject path traversal and the private config file
                            for (String part : requested.split("/"))
                                if (part.equals("..") || part.equals(".")) throw new IOException();
                            if (requested.contains("\\") || requested.equals("fc-runtime-config.json"))
                                throw new IOException();
                            InputStream in = getAssets().open(requested);
                            String ext = MimeTypeMap.getFileExtensionFromUrl(requested);
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            // Forces the JavaScript type for .js, whatever MimeTypeMap returns for
                            // that extension.
                            if (requested.endsWith(".js")) mime = "application/javascript";
                            if (mime == null) mime = "application/octet-stream";
                            return new WebResourceResponse(mime, "UTF-8", in);
                        } catch (Exception ignored) {
                            // Rejected paths and assets that fail to open both end here as a 404,
                            // so the page sees a missing file instead of a crash.
                            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                                    Collections.emptyMap(),
                                    new ByteArrayInputStream("Asset not found".getBytes()));
                        }
                    }
                    // Block everything that is not HTTPS with an empty response
                    if (!"https".equals(u.getScheme())) {
                        return new WebResourceResponse("text/plain", "UTF-8",
                                new ByteArrayInputStream(new byte[0]));
                    }
                    // Null lets the WebView fetch https requests itself.
                    return null;
                }

                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    String scheme = r.getUrl().getScheme();
                    // Returning true cancels the navigation, so only https, about and blob URLs
                    // ever load in the frame.
                    return !"https".equals(scheme) && !"about".equals(scheme) && !"blob".equals(scheme);
                }

                public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                    // Only main-frame failures show a toast; failed images or scripts stay silent.
                    if (r.isForMainFrame()) {
                        Toast.makeText(MainActivity.this,
                                "စာမျက်နှာ မဖွင့်နိုင်ပါ။ ချိတ်ဆက်မှု စစ်ပါ။",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                    // Any earlier callback still waiting is answered with null first, because the
                    // WebView expects each callback to be answered.
                    if (chooser != null) chooser.onReceiveValue(null);
                    chooser = cb;
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*");
                    String[] a = p.getAcceptTypes();
                    if (a != null && a.length > 0 && !a[0].isEmpty()) {
                        // The page may accept by extension (".pdf"); the picker filters by MIME type.
                        for (int k = 0; k < a.length; k++) {
                            if (!a[k].startsWith(".")) continue;
                            String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(a[k].substring(1));
                            a[k] = t != null ? t : "*/*";
                        }
                        i.setType(a.length == 1 ? a[0] : "*/*");
                        i.putExtra(Intent.EXTRA_MIME_TYPES, a);
                    }
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    try {
                        startActivityForResult(i, 6001);
                    } catch (Exception e) {
                        // With no app to handle the intent, the page is answered with null at
                        // once, so it can open the picker again later.
                        chooser.onReceiveValue(null);
                        chooser = null;
                    }
                    return true;
                }

                // Receives blob downloads as data URLs sent by the injected script through prompt()
                public boolean onJsPrompt(WebView v, String u, String m, String d, JsPromptResult r) {
                    if (m != null && m.startsWith("FC_DOWNLOAD:")) {
                        try {
                            // The prompt must come from an https page with the same host and port
                            // as the page now shown.
                            if (!sameOrigin(u, v.getUrl())) throw new IOException();
                            // Skips the 12 characters of "FC_DOWNLOAD:" to reach the JSON body.
                            JSONObject o = new JSONObject(m.substring(12));
                            byte[] b = data(o.getString("data"));
                            // An empty URL with non-null bytes makes the later save write these
                            // bytes instead of fetching.
                            startSave("", b, o.optString("name", "download.bin"), "application/octet-stream");
                            r.confirm("ok");
                        } catch (Exception e) {
                            r.cancel();
                            toast("Download ပမာဏ 5 MB အောက်ရှိရပါမည်။");
                        }
                        // Returning true consumes the prompt so no dialog appears; other prompts
                        // return false and keep the default behaviour.
                        return true;
                    }
                    return false;
                }
            });
            web.setDownloadListener((u, ua, cd, mime, len) -> {
                try {
                    if (u.startsWith("blob:")) {
                        // Blob URLs can only be read inside the page, so injected script fetches
                        // the blob, rejects anything over 5242880 bytes (5 MiB), and sends it back
                        // as a data URL through prompt(), where onJsPrompt picks it up.
                        String js = "fetch(" + JSONObject.quote(u) + ").then(r=>r.blob()).then(b=>{"
                                + "if(b.size>5242880)throw Error('size');const f=new FileReader();f.onload=()=>prompt('FC_DOWNLOAD:'+JSON.stringify({data:f.result,name:" + JSONObject.quote(URLUtil.guessFileName(u, cd, mime)) + "}));f.readAsDataURL(b)}).catch(()=>alert('Download failed or exceeds 5 MB'))";
                        web.evaluateJavascript(js, null);
                    } else if (u.startsWith("data:")) {
                        startSave("", data(u), "download.bin", mime);
                    } else if (u.startsWith("https://")) {
                        // HTTPS downloads are only recorded here; the fetch happens after the user
                        // picks a target in onActivityResult. Other schemes are ignored.
                        startSave(u, null, URLUtil.guessFileName(u, cd, mime), mime);
                    }
                } catch (Exception e) {
                    toast("Download မလုပ်နိုင်ပါ။");
                }
            });
            if (!configured.isEmpty()) {
                Uri u = Uri.parse(configured);
                // A configured URL without https or a host throws, which lands in the fallback
                // text view.
                if (!"https".equals(u.getScheme()) || u.getHost() == null) throw new IOException("HTTPS website required");
                web.loadUrl(configured);
            } else {
                web.loadUrl(origin + "index.html");
            }
        } catch (Exception e) {
            // Any setup failure replaces the WebView with a plain message.
            TextView t = new TextView(this);
            t.setText("App content could not be loaded.");
            setContentView(t);
        }
    }

    boolean sameOrigin(String a, String b) {
        try {
            Uri x = Uri.parse(a), y = Uri.parse(b);
            return "https".equals(x.getScheme()) && Objects.equals(x.getScheme(), y.getScheme())
                    && Objects.equals(x.getHost(), y.getHost()) && x.getPort() == y.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    byte[] data(String value) throws Exception {
        // The character cap comes before decoding; 5 MiB of base64 is 6,990,508 characters, so
        // 7,100,000 leaves room for the header. A value without a comma throws from substring,
        // which callers treat as failure.
        if (value.length() > 7_100_000 || !value.startsWith("data:") || !value.substring(0, value.indexOf(',')).endsWith(";base64"))
            throw new IOException();
        byte[] b = Base64.decode(value.substring(value.indexOf(',') + 1), Base64.DEFAULT);
        // The decoded size is checked again, so no more than 5 MiB is ever handed to startSave.
        if (b.length > 5 * 1024 * 1024) throw new IOException();
        return b;
    }

    void startSave(String u, byte[] b, String name, String mime) {
        if (!downloadUrl.isEmpty() || downloadBytes != null) {
            toast("လက်ရှိ download ကို အရင်ပြီးစီးပါ။");
            return;
        }
        downloadUrl = u;
        downloadBytes = b;
        // The cookie is captured only when the URL shares the page's origin; byte saves pass "",
        // so they never carry one. getCookie may return null, which the save thread checks.
        downloadCookie = sameOrigin(u, web.getUrl()) ? CookieManager.getInstance().getCookie(u) : "";
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime != null ? mime : "application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
        try {
            startActivityForResult(i, 6002);
        } catch (Exception e) {
            // Clears the pending state so a failed launch does not block later downloads.
            downloadUrl = "";
            downloadBytes = null;
            toast("Files app မတွေ့ပါ။");
        }
    }

    @Override
    protected void onActivityResult(int q, int r, Intent d) {
        super.onActivityResult(q, r, d);
        if (q == 6001) {
            // The callback is taken and cleared before it is answered, so onDestroy or a new
            // picker cannot answer it a second time.
            ValueCallback<Uri[]> cb = chooser;
            chooser = null;
            if (cb == null) return;
            ArrayList<Uri> uris = new ArrayList<>();
            if (r == RESULT_OK && d != null) {
                if (d.getClipData() != null)
                    for (int i = 0; i < Math.min(5, d.getClipData().getItemCount()); i++)
                        uris.add(d.getClipData().getItemAt(i).getUri());
                else if (d.getData() != null) uris.add(d.getData());
            }
            try {
                for (Uri u : uris) {
                    // Only content URIs pass; any other scheme rejects the whole selection.
                    if (!"content".equals(u.getScheme())) throw new IOException();
                    try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                        // One file over 20 MiB rejects the whole selection; a provider that
                        // reports no size lets the file through.
                        if (c != null && c.moveToFirst() && !c.isNull(0) && c.getLong(0) > 20L * 1024 * 1024)
                            throw new IOException();
                    }
                }
                // An empty selection is answered with null, which the WebView treats as a cancel.
                cb.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            } catch (Exception e) {
                cb.onReceiveValue(null);
                toast("ဖိုင်တစ်ခု 20 MB အောက် ရွေးပါ။");
            }
        }
        if (q == 6002) {
            // The fields are copied into locals and cleared before the background work, so a new
            // download can start while this one is still running.
            String u = downloadUrl, cookie = downloadCookie;
            byte[] b = downloadBytes;
            downloadUrl = "";
            downloadBytes = null;
            // A cancelled picker drops the pending save without writing anything.
            if (r == RESULT_OK && d != null && d.getData() != null) {
                Uri target = d.getData();
                work.execute(() -> {
                    HttpURLConnection c = null;
                    // "wt" truncates the target, so an existing document is overwritten instead of
                    // being partly kept.
                    try (OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                        if (out == null) throw new IOException();
                        if (b != null) {
                            out.write(b);
                        } else {
                            URL current = new URL(u);
                            int redirects = 0;
                            boolean done = false;
                            // Follow up to five HTTPS-only redirects manually
                            while ("https".equals(current.getProtocol()) && redirects <= 5) {
                                c = (HttpURLConnection) current.openConnection();
                                c.setConnectTimeout(15000);
                                c.setReadTimeout(30000);
                                c.setInstanceFollowRedirects(false);
                                // The cookie is sent only while the current URL keeps the original
                                // origin, never to a redirect target on another host.
                                if (cookie != null && sameOrigin(current.toString(), u))
                                    c.setRequestProperty("Cookie", cookie);
                                int code = c.getResponseCode();
                                if (code >= 300 && code < 400) {
                                    String loc = c.getHeaderField("Location");
                                    if (loc == null) throw new IOException();
                                    // Resolves relative Location values against the current URL.
                                    current = new URL(current, loc);
                                    c.disconnect();
                                    redirects++;
                                    continue;
                                }
                                if (code != 200) throw new IOException("HTTP " + code);
                                try (InputStream in = c.getInputStream()) {
                                    byte[] buf = new byte[8192];
                                    int total = 0, n;
                                    while ((n = in.read(buf)) != -1) {
                                        total += n;
                                        // The byte count is checked before each write, so the
                                        // output stops at 50 MiB.
                                        if (total > 50 * 1024 * 1024) throw new IOException("50 MB limit");
                                        out.write(buf, 0, n);
                                    }
                                }
                                done = true;
                                break;
                            }
                            if (!done)
                                throw new IOException("Redirect rejected");
                        }
                        toast("ဖိုင်သိမ်းပြီးပါပြီ");
                    } catch (Exception e) {
                        try {
                            // Deletes the partly written document; errors from the delete itself
                            // are ignored.
                            getContentResolver().delete(target, null, null);
                        } catch (Exception ignored) {
                        }
                        toast("Download မအောင်မြင်ပါ။ ချိတ်ဆက်မှုနဲ့ storage စစ်ပါ။");
                    } finally {
                        // Closes the last connection, which the redirect branch does not
                        // disconnect when a loop ends by success or exception.
                        if (c != null) c.disconnect();
                    }
                });
            }
        }
    }

    void toast(String s) {
        // Posts to the UI thread because the save worker also calls this.
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    private String asset(String n) throws Exception {
        // Reads the whole asset into memory and decodes it as UTF-8.
        try (InputStream in = getAssets().open(n);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) != -1) out.write(b, 0, r);
            return out.toString("UTF-8");
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history before letting the activity close.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Answers any upload still waiting, so the WebView is not left holding an unanswered
        // callback.
        if (chooser != null) chooser.onReceiveValue(null);
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        // shutdown lets a save that is already queued finish, but no new task can be submitted.
        work.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Keeps the WebView's own pause and resume in step with the activity lifecycle.
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }
}
