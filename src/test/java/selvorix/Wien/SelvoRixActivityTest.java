/*
 * Robolectric tests that drive SelvoRixActivity through the clients it installs on its WebView,
 * and check the intents, dialogs, toasts and WebView calls that result. Each test starts from an
 * activity already taken through setup, with its private WebView read by reflection. The helpers
 * call the shadow's recorded WebViewClient and WebChromeClient directly, as the WebView would. A
 * local HttpServer serves fixed bodies for the download and directions cases. The `release` latch
 * lets a test hold a response back, and the main looper is idled by hand so that work posted from
 * background threads runs before the asserts.
 */
package selvorix.Wien;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelvoRixActivityTest {

    /**
     * Expected first URL of the activity; the tests also use it as a geolocation origin and as the
     * base of in-portal links.
     */
    private static final String PORTAL = "http://wien.stadtportal.example";

    private ActivityController<SelvoRixActivity> controller;
    private SelvoRixActivity activity;
    private WebView webview;
    private HttpServer server;
    /**
     * A count of zero lets every served handler answer at once; a test swaps in a count-one latch
     * to hold responses until countDown. It is volatile because the server's handler threads read
     * it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);

    @Before
    public void launch() throws Exception {
        // setup() takes the activity through create, start and resume, so every test begins with
        // the portal already requested.
        controller = Robolectric.buildActivity(SelvoRixActivity.class).setup();
        activity = controller.get();
        // The field is private, so reflection reads it; renaming the field in the activity breaks
        // every test here.
        Field field = SelvoRixActivity.class.getDeclaredField("webview");
        field.setAccessible(true);
        webview = (WebView) field.get(activity);
    }

    @After
    public void stopServer() {
        // The server is created only on the first serve call, so it stays null in tests that serve
        // nothing; stop(0) closes it without a grace delay.
        if (server != null) server.stop(0);
    }

    /** Serves body under path on 127.0.0.1 and gives the server's address. */
    private String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; later calls within the same test only add
            // contexts to this one server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            // With the default zero-count latch this returns at once; otherwise it waits up to 10
            // seconds, and an interrupt is swallowed so the response is still sent.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Only the scheme, host and port are returned; callers append the path they registered.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private WebViewClient client() {
        return shadowOf(webview).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webview).getWebChromeClient();
    }

    private boolean open(String url) {
        // True means the activity handled the URL itself; false lets the WebView load it.
        return client().shouldOverrideUrlLoading(webview, url);
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each started intent is seen
        // once, and null means nothing new was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the download thread has started a viewer or shown a toast. */
    private Intent awaitDownload() throws Exception {
        // Polls every 20 ms for up to 10 seconds. Any shown toast also ends the loop, and in that
        // case, or on timeout, the result is null.
        long end = System.currentTimeMillis() + 10000;
        Intent intent = null;
        while (intent == null && ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling runs whatever the download thread posted to the main thread, such as starting
            // the viewer.
            shadowOf(Looper.getMainLooper()).idle();
            intent = started();
        }
        return intent;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registering the package makes it visible to the activity's package manager, which is how
        // the directions test switches the app's behaviour.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void press(int keyCode) {
        // A down and an up event form a full press, and idling afterwards lets posted UI work
        // settle before the asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int which, String text) {
        // The label is checked before clicking, so buttons swapped in the dialog fail here rather
        // than in a later assert.
        assertEquals(text, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSplashThenPortal() throws Exception {
        ImageView logo = activity.findViewById(R.id.imageView1);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(PORTAL, shadowOf(webview).getLastLoadedUrl());

        // After the page finishes, the splash is replaced off the main thread. The loop idles the
        // looper every 50 ms, for at most 15 seconds, until the WebView gets a parent.
        client().onPageFinished(webview, PORTAL);
        long end = System.currentTimeMillis() + 15000;
        while (webview.getParent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webview, content.getChildAt(0));
        // Once the WebView is the content, the splash image is no longer in the hierarchy.
        assertNull(activity.findViewById(R.id.imageView1));
    }

    @Test
    public void spinnerShowsAfterSplashUntilLoadedOrBack() throws Exception {
        Thread.sleep(200); // the intro thread is waiting by now
        // Before webViewOn, progress below 100 must not show any dialog while the splash is up.
        chrome().onProgressChanged(webview, 40);
        assertNull(ShadowDialog.getLatestDialog());

        activity.webViewOn();
        // After webViewOn, progress 40 shows the spinner, 100 hides it, and a back press hides a
        // spinner shown again at 70.
        chrome().onProgressChanged(webview, 40);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        chrome().onProgressChanged(webview, 100);
        assertFalse(spinner.isShowing());

        chrome().onProgressChanged(webview, 70);
        assertTrue(spinner.isShowing());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(spinner.isShowing());
    }

    private boolean geolocationGranted(String origin) {
        boolean[] granted = new boolean[1];
        // The callback records the grant and asserts the origin is passed back unchanged and never
        // retained.
        chrome().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> {
            assertEquals(origin, o);
            assertFalse(retain);
            granted[0] = allow;
        });
        return granted[0];
    }

    @Test
    public void geolocationOnlyForPortalDomain() {
        // The host is matched without regard to case, and subdomains with a port are accepted. A
        // host that merely starts with the domain, or has extra letters glued in front of it, is
        // refused, as is the literal origin "null".
        assertTrue(geolocationGranted(PORTAL));
        assertTrue(geolocationGranted("https://STADTPORTAL.example"));
        assertTrue(geolocationGranted("https://karte.wien.stadtportal.example:8443"));
        assertFalse(geolocationGranted("http://stadtportal.example.evil.test"));
        assertFalse(geolocationGranted("http://evilstadtportal.example"));
        assertFalse(geolocationGranted("null"));
    }

    private void assertOpensView(String url) {
        assertTrue(open(url));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void linksStayInWebViewOrGoToApps() {
        // A portal page returns false and starts nothing, so the WebView loads it.
        assertFalse(open(PORTAL + "/Sehenswuerdigkeiten"));
        assertNull(started());

        // Unlike geolocation, even another subdomain of the portal domain is handed to an
        // ACTION_VIEW intent with the URL unchanged.
        assertOpensView("http://panorama.stadtportal.example/stephansdom");
        assertOpensView("http://www.example.org/");
        assertOpensView("https://play.google.com/store/apps/details?id=at.example");
        assertOpensView("https://www.facebook.com/wien");

        // tel links become ACTION_DIAL with the same URI; mailto links become ACTION_SEND whose
        // EXTRA_EMAIL holds the bare address without its scheme.
        assertTrue(open("tel:+4314000"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4314000", dial.getDataString());

        assertTrue(open("mailto:post@wien.example"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[] {"post@wien.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void pdfIsSavedAndOpenedByViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 Stadtplan".getBytes(StandardCharsets.US_ASCII);
        String base = serve("/plan.pdf", pdf);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "at.example.pdf";
        viewer.activityInfo.name = "Viewer";
        // Registering a resolver for ACTION_VIEW of type application/pdf makes a PDF viewer
        // available to the activity.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);

        // A link that only mentions .pdf in its query stays in the WebView.
        assertFalse(open("https://docs.google.com/viewer?url=plan.pdf"));
        assertNull(started());

        // the tap returns while the PDF is still on its way
        release = new CountDownLatch(1);
        // The held response proves open returns true before the body arrives and that nothing is
        // started synchronously.
        assertTrue(open(base + "/plan.pdf"));
        assertNull(started());
        release.countDown();
        Intent view = awaitDownload();
        // The download is written to Temp/tmp.pdf under external storage, and the viewer intent
        // points at that file with the PDF type.
        File saved = new File(Environment.getExternalStorageDirectory(), "Temp/tmp.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("application/pdf", view.getType());

        // a PDF that can't be fetched opens nothing
        assertTrue(open(base + "/fehlt.pdf"));
        // No context exists for this path on the server, so the fetch fails, and awaitDownload
        // finds no started intent.
        assertNull(awaitDownload());
    }

    @Test
    public void pdfWithoutViewerOffersDirectViewOrDownload() {
        // The upper-case extension is still treated as a PDF; no viewer is registered in this
        // test.
        String pdf = PORTAL + "/plan.PDF";
        assertTrue(open(pdf));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kein PDF Betrachter gefunden.", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE, "Direkt anzeigen");
        // "Direkt anzeigen" loads the document through the gview URL, with the whole link
        // URL-encoded into its url parameter.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fwien.stadtportal.example%2Fplan.PDF",
                shadowOf(webview).getLastLoadedUrl());
        assertNull(started());

        assertTrue(open(pdf));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Herunterladen");
        // "Herunterladen" starts a market search for PDF apps.
        assertEquals("market://search?q=pdf", started().getDataString());
    }

    @Test
    public void directionsStartNavigationWithGoogleMaps() throws Exception {
        // The address sits in the "Ziel" input value, with &#246; and &#223; entities, and ends at
        // &nbsp;; the data-mode attribute contains "driving".
        String page = "<input placeholder=\"Ziel\" value=\"Schloss Sch&#246;nbrunn, Schl&#246;&#223;lgasse 47, "
                + "1130 Wien&nbsp;\"><a data-mode=\"driving\">";
        // The path embeds the portal host, so the locally served URL still matches the directions
        // pattern.
        String path = "/wien.stadtportal.example/POI/Direction/";
        String base = serve(path + "1", page.getBytes(StandardCharsets.UTF_8));
        String direction = base + path + "1";

        // without Google Maps the page stays in the WebView
        assertFalse(open(direction));
        assertNull(started());

        install("com.google.android.apps.maps");
        assertTrue(open(direction));
        // Entities are decoded, the first comma-separated part is dropped and the rest are joined
        // with "+": "Schloss Schönbrunn, Schlößlgasse 47, 1130 Wien" becomes "Schlößlgasse 47+1130
        // Wien".
        assertEquals("google.navigation:q=Schl\u00f6\u00dflgasse 47+1130 Wien", started().getDataString());

        // a page without a whole address is shown as it is
        String[] broken = {"", "placeholder=\"Ziel\" value=\"A, B, C&nbsp;\"", // no "driving"
                "placeholder=\"Ziel\" value=\"A, B, C\" driving", // no &nbsp
                "placeholder=\"Ziel\" value=\"B, C&nbsp;\" driving"}; // two parts
        for (int i = 0; i < broken.length; i++) {
            String shown = base + path + "x" + i;
            // Each broken page gets its own path. Open still returns true, but the same URL is
            // loaded into the WebView and no intent is started.
            serve(path + "x" + i, broken[i].getBytes(StandardCharsets.UTF_8));
            assertTrue(open(shown));
            assertEquals(shown, shadowOf(webview).getLastLoadedUrl());
            assertNull(started());
        }
    }

    @Test
    public void offlineAlertFinishesOnOk() {
        // A null active network means no connection, so even a portal link is intercepted and the
        // offline alert is shown.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(open(PORTAL + "/Sehenswuerdigkeiten"));
        assertNull(started());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kein Datennetz vorhanden.", shadowOf(dialog).getTitle().toString());
        // Confirming the offline alert finishes the activity.
        click(dialog, DialogInterface.BUTTON_POSITIVE, "OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysGoBackHintOnceAndFinishOnHold() {
        activity.webViewOn();
        // With history available, each back press calls goBack, but the exit hint toast appears
        // only once across both presses.
        shadowOf(webview).setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(2, shadowOf(webview).getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Zum Beenden Taste l\u00e4nger dr\u00fccken.", ShadowToast.getTextOfLatestToast());

        // The search key is consumed without finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertFalse(activity.isFinishing());

        // Only a long press on back finishes the activity.
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sslErrorCancelsLoad() {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The error argument is null, so this passes only if the client cancels without reading
        // the error.
        client().onReceivedSslError(webview, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void lifecyclePausesWebViewAndTurningKeepsActivity() {
        // setup already resumed the WebView; pausing the controller must forward onPause to it.
        assertTrue(shadowOf(webview).wasOnResumeCalled());
        assertFalse(shadowOf(webview).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(webview).wasOnPauseCalled());

        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // Flips the orientation; assertSame holds only if the activity handles the change itself
        // instead of being recreated.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
    }
}
