/*
 * Tests MainActivity under Robolectric by calling the WebView clients, download listener and
 * activity-result path it registers, then checking what the page or the user would get. Before
 * each test, Launch.launch starts the activity, and the controller, activity and web fields hold
 * it for the helpers. serve feeds URLs to the request interceptor. choose opens the file chooser
 * and appends each answer to uploads. answer returns the pending picker result. save and
 * pickTarget run a download into a captured stream and wait on activity.work. HTTPS downloads go
 * to MockWebServer instances signed with CERT, which the test trusts by swapping the JVM-wide
 * default socket factory.
 */
package mm.futurecode.runtime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The local origin that bundled assets are served from; tests append asset paths to it, so the
     * trailing slash is part of every URL built here.
     */
    static final String ORIGIN = "https://mm.futurecode.runtime.local/";
    /**
     * These texts are compared verbatim with toasts and the fallback TextView, so they must match
     * the activity's strings character for character.
     */
    static final String SAVED = "ဖိုင်သိမ်းပြီးပါပြီ";
    static final String FAILED = "Download မအောင်မြင်ပါ။ ချိတ်ဆက်မှုနဲ့ storage စစ်ပါ။";
    static final String NOT_LOADED = "App content could not be loaded.";
    /**
     * The document URI returned by every simulated create-document pick; bytes written to it are
     * captured and its deletion is checked after failed downloads.
     */
    static final Uri TARGET = Uri.parse("content://docs/saved");
    /**
     * One localhost certificate shared by both mock servers and by the trust store installed in
     * the HTTPS test, so either server passes the handshake.
     */
    static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    /**
     * Holds the config zips built by shownWith; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    /**
     * Each value the page's file chooser callback receives, in order; a null entry means the page
     * was answered with no files.
     */
    final List<Uri[]> uploads = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // Unchecked cast: Launch.launch starts whatever activity the manifest's launcher entry
        // names, so this holds only while that is MainActivity.
        controller = (ActivityController<MainActivity>) Launch.launch();
        activity = controller.get();
        web = activity.web;
    }

    /** Answers the size query as the documents provider would: the size is the URI's last segment. */
    public static class Sizes extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{Long.parseLong(u.getLastPathSegment())});
            return c;
        }
        /**
         * The other provider operations are not needed here, so they return null or zero.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds the request through a dynamic proxy: getUrl returns the parsed URL, and every other
     * method returns the mainFrame flag, which is what makes isForMainFrame report it.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /**
     * Always passes the request as a subresource; a null result means the client leaves the load
     * to the WebView.
     */
    WebResourceResponse serve(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, false));
    }

    /**
     * Reads the whole stream as UTF-8; r must be non-null and have data.
     */
    static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), UTF_8);
    }

    /**
     * Builds a fresh activity whose assets are altered before setup and returns the first content
     * child, which is a WebView or the fallback TextView. A null config narrows the asset manager
     * to the first shipped asset set. Otherwise the JSON is zipped as
     * assets/fc-runtime-config.json and added as an extra asset path.
     */
    View shownWith(String config) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        AssetManager assets = c.get().getAssets();
        ApkAssets[] shipped = assets.getApkAssets();
        if (config == null) {
            assets.setApkAssets(new ApkAssets[]{shipped[0]}, false);
        } else {
            File zip = tmp.newFile();
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                z.putNextEntry(new ZipEntry("assets/fc-runtime-config.json"));
                z.write(config.getBytes(UTF_8));
            }
            assets.addAssetPath(zip.getPath());
        }
        // Restoring the shipped sets in finally, even if setup throws, lets later calls in the
        // same test start from the shipped assets again.
        try {
            return ((ViewGroup) c.setup().get().findViewById(android.R.id.content)).getChildAt(0);
        } finally {
            assets.setApkAssets(shipped, false);
        }
    }

    /**
     * The activity's chrome client gets uploads::add as its callback. Only mode and accept types
     * carry data; the other FileChooserParams members answer null or false.
     */
    void choose(int mode, String... types) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uploads::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    /**
     * getNextStartedActivityForResult removes the pending intent, so each answer matches one
     * started picker; tests use peek when they only inspect an intent and leave it for this call.
     */
    void answer(int result, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
    }

    /**
     * Starts a download with an empty user agent and content disposition, text/plain and length 0,
     * then completes the save-target pick.
     */
    ByteArrayOutputStream save(String url) throws Exception {
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 0);
        return pickTarget();
    }

    /**
     * The output stream must be registered before answering, or the activity's writes to TARGET
     * would not land in saved.
     */
    ByteArrayOutputStream pickTarget() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(TARGET, saved);
        answer(Activity.RESULT_OK, new Intent().setData(TARGET));
        // Waiting up to 30 seconds on a no-op submitted after the result lets the background
        // download move ahead before assertions; idling the main looper then runs what it posted,
        // such as the toast.
        activity.work.submit(() -> {}).get(30, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return saved;
    }

    /**
     * false means HTTPS without proxy tunnelling; CERT is the certificate each server presents.
     */
    static MockWebServer server() {
        MockWebServer s = new MockWebServer();
        s.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        return s;
    }

    @Test
    public void launchLoadsBundledIndexFromLocalOrigin() throws Exception {
        assertEquals(ORIGIN + "index.html", shadowOf(web).getLastLoadedUrl());
        // The path is relative to the working directory, which is the module root under Maven.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), UTF_8),
                body(serve(ORIGIN + "index.html")));
    }

    @Test
    public void localOriginServesIndexAndRefusesUnsafeOrPrivatePaths() throws Exception {
        // The bare origin must serve the same bytes as index.html.
        assertEquals(body(serve(ORIGIN + "index.html")), body(serve(ORIGIN)));
        // Parent and dot segments, an encoded backslash, the runtime config itself and an absent
        // file each get a 404 with the same body.
        for (String path : new String[]{"a/../index.html", "./index.html", "%5Cindex.html", "fc-runtime-config.json", "missing.html"}) {
            WebResourceResponse r = serve(ORIGIN + path);
            assertEquals(path, 404, r.getStatusCode());
            assertEquals("Asset not found", body(r));
        }
    }

    @Test
    public void configuredSiteLoadsOnlyAsHttpsWithHost() throws Exception {
        assertEquals("https://example.org/", shadowOf((WebView) shownWith("{\"url\": \"https://example.org/\"}")).getLastLoadedUrl());
        // Plain http, https without a host, malformed JSON and no config file each show the
        // NOT_LOADED text instead of a WebView.
        for (String config : new String[]{"{\"url\": \"http://example.org/\"}", "{\"url\": \"https:/app\"}", "{url", null})
            assertEquals(NOT_LOADED, ((TextView) shownWith(config)).getText().toString());
    }

    @Test
    public void onlyHttpsIsFetchedOrNavigated() throws Exception {
        assertEquals("", body(serve("http://example.org/a.js")));
        assertNull(serve("https://example.org/a.js"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true blocks the navigation; only the http main-frame load is refused.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/", true)));
        for (String url : new String[]{"https://example.org/", "about:blank", "blob:https://example.org/1"})
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
    }

    @Test
    public void onlyMainFrameLoadErrorShowsToast() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error argument is null because the client is expected to decide from the request
        // alone; a subresource failure must stay silent.
        client.onReceivedError(web, request(ORIGIN + "a.png", false), null);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(web, request(ORIGIN, true), null);
        assertEquals("စာမျက်နှာ မဖွင့်နိုင်ပါ။ ချိတ်ဆက်မှု စစ်ပါ။", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadHandsAtMostFivePickedDocumentsToPage() {
        choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "text/plain");
        IntentForResult open = shadowOf(activity).peekNextStartedActivityForResult();
        // Upload pickers use request code 6001 and downloads use 6002, which is how results are
        // routed.
        assertEquals(6001, open.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("*/*", open.intent.getType());
        assertArrayEquals(new String[]{"image/*", "text/plain"}, open.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(open.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://docs/0"));
        // Six more items plus the first make seven picked URIs, of which only five reach the page.
        for (int i = 1; i < 7; i++) picked.addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
        Intent result = new Intent();
        result.setClipData(picked);
        answer(Activity.RESULT_OK, result);
        assertEquals(5, uploads.get(0).length);
        // Starting a second chooser while the first intent is still unanswered also checks that
        // the .pdf extension is mapped to application/pdf.
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf", "image/png");
        assertArrayEquals(new String[]{"application/pdf", "image/png"},
                shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void uploadAnswersNullWhenTooLargeNotContentCancelledOrReplaced() {
        Robolectric.setupContentProvider(Sizes.class, "sizes");
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", open.getType());
        assertFalse(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // This second chooser replaces the first, which is answered null; that is the first of the
        // four nulls.
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // 20 * 1024 * 1024 + 1 = 20971521 bytes is one byte over the limit.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sizes/" + (20 * 1024 * 1024 + 1))));
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(null, null, null, null), uploads);
        // Two toasts were shown, the latest being the size message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("ဖိုင်တစ်ခု 20 MB အောက် ရွေးပါ။", ShadowToast.getTextOfLatestToast());
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // Exactly 20971520 bytes is accepted, so the limit is inclusive; the single URI is the
        // fifth entry.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sizes/" + 20 * 1024 * 1024)));
        assertEquals(1, uploads.get(4).length);
    }

    @Test
    public void dataDownloadSavesDecodedBytesOneAtATime() throws Exception {
        // The base64 payload decodes to the "hi" asserted at the end; with no disposition the
        // suggested title falls back to download.bin.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2);
        IntentForResult create = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(6002, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("download.bin", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A second download while the first still waits for a target is refused with a toast
        // rather than a new picker.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "", "", "text/plain", 2);
        assertEquals("လက်ရှိ download ကို အရင်ပြီးစီးပါ။", ShadowToast.getTextOfLatestToast());
        assertEquals("hi", pickTarget().toString());
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        // A data URL without base64 encoding is rejected.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain,hi", "", "", "text/plain", 2);
        assertEquals("Download မလုပ်နိုင်ပါ။", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadIsTakenOnlyFromThePagesOrigin() {
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + ORIGIN + "1", "", "", "text/plain", 0);
        // The blob is read by script run in the page, and the result comes back through a prompt.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("fetch(" + JSONObject.quote("blob:" + ORIGIN + "1") + ")"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String message = "FC_DOWNLOAD:{\"data\":\"data:;base64,aGk=\",\"name\":\"a/b:c.txt\"}";
        // The receiver is a no-op; getResult shows whether the prompt was confirmed.
        JsPromptResult foreign = new JsPromptResult(r -> {});
        // A prompt from a foreign origin is still consumed, but it is answered false with the
        // toast shown.
        assertTrue(chrome.onJsPrompt(web, "https://example.org/", message, "", foreign));
        assertFalse(foreign.getResult());
        assertEquals("Download ပမာဏ 5 MB အောက်ရှိရပါမည်။", ShadowToast.getTextOfLatestToast());
        JsPromptResult own = new JsPromptResult(r -> {});
        assertTrue(chrome.onJsPrompt(web, ORIGIN + "index.html", message, "", own));
        assertTrue(own.getResult());
        // Slashes and colons in the suggested name are replaced with underscores before it becomes
        // the document title.
        assertEquals("a_b_c.txt", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        // A prompt without the FC_DOWNLOAD: prefix returns false, so the WebView handles it as an
        // ordinary prompt.
        assertFalse(chrome.onJsPrompt(web, ORIGIN, "Name?", "", new JsPromptResult(r -> {})));
    }

    @Test
    public void httpsDownloadFollowsRedirectsAndSendsCookieOnlyToPageOrigin() throws Exception {
        // The default factory is JVM-wide, so it is saved here and restored in finally so later
        // tests are not affected.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        try (MockWebServer site = server(); MockWebServer other = server()) {
            // Four same-site redirects and one cross-site redirect make five hops, the most that
            // are followed.
            for (int i = 0; i < 4; i++) site.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
            site.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", other.url("/file")));
            other.enqueue(new MockResponse().setBody("payload"));
            // Loading the site makes it the page origin that the cookie rule compares against.
            web.loadUrl(site.url("/").toString());
            CookieManager.getInstance().setCookie(site.url("/").toString(), "s=1");
            assertEquals("payload", save(site.url("/file").toString()).toString());
            assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
            // All five requests to the site carry the cookie, and the cross-site request carries
            // none.
            for (int i = 0; i < 5; i++) assertEquals("s=1", site.takeRequest().getHeader("Cookie"));
            assertNull(other.takeRequest().getHeader("Cookie"));

            // A 206 partial response counts as a failure.
            site.enqueue(new MockResponse().setResponseCode(206).setBody("part"));
            // Six redirects in a row go one past the limit, so that save fails after six requests.
            for (int i = 0; i < 6; i++) site.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
            save(site.url("/partial").toString());
            save(site.url("/loop").toString());
            // 5 + 1 + 6 = 12: five from the first save, one for the partial, six for the loop; the
            // cross-site request is counted on the other server.
            assertEquals(5 + 1 + 6, site.getRequestCount());
            // Each failed save deletes its half-written document.
            assertEquals(Arrays.asList(TARGET, TARGET), shadowOf(activity.getContentResolver()).getDeletedUris());
            assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
        }
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        // Two history entries let one back press return to index.html before the next one finishes
        // the activity.
        shadowOf(web).pushEntryToHistory(ORIGIN + "index.html");
        shadowOf(web).pushEntryToHistory(ORIGIN + "b.html");
        activity.onBackPressed();
        assertEquals(ORIGIN + "index.html", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyAnswersWaitingUpload() {
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*");
        // Destroying with a chooser still open must answer the page with null so its callback is
        // not left waiting; the WebView is destroyed and the executor shut down too.
        controller.pause().stop().destroy();
        assertEquals(1, uploads.size());
        assertNull(uploads.get(0));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(activity.work.isShutdown());
    }
}
