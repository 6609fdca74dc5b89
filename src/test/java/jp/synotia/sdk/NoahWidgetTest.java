/*
 * Robolectric tests that drive Noah.showWidget with a Bundle and check what follows: the
 * full-screen widget view added over the content, the result codes the listener gets, the
 * orientation lock, and how the web view handles links, the back key, touches and pausing. setUp
 * starts a local HttpServer that serves the back and close images and registers a listener that
 * records each result code. Each show waits for either a result or an error dialog, then runs the
 * animation to its end. Helpers find views by walking the decor view tree, so they rely on the
 * widget's view nesting.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NoahWidgetTest {
    private static final String WIDGET_URL = "http://127.0.0.1/widget/index.html";
    private HttpServer server;
    private String base;
    private Activity activity;
    /**
     * Filled by the listener in the order reports arrive; tests compare whole lists, so an extra
     * or a missing report fails them.
     */
    private final List<Integer> results = new ArrayList<>();

    /** Serves the PNG files beside this class; "broken.png" is not an image, any other name is 404. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // "/back.png" becomes "back.png", which getResourceAsStream resolves beside this class
            // in its package.
            String name = exchange.getRequestURI().getPath().substring(1);
            InputStream in = getClass().getResourceAsStream(name);
            // broken.png is tested first, so it is always served as plain text, even if a resource
            // of that name exists.
            byte[] body = name.equals("broken.png") ? "not an image".getBytes() : in == null ? null : in.readAllBytes();
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Noah.getInstance().setOnResultListener((result, link) -> results.add(result));
        NoahApiClient.getInstance(activity).setDisplayMode(0);
    }

    @After
    public void tearDown() {
        // The view is a per-context singleton, so it is reset here to keep a widget from one test
        // out of the next.
        NoahWidgetFullScreenView.getInstance(activity).reset();
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 200 ms opening or closing animation run to its end. */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The hardware back key, as the focused web view's key listener gets it. */
    private void pressBack() {
        // View has no public getter for its key listener, so it is read from View's private fields
        // by reflection.
        Object listenerInfo = ReflectionHelpers.getField(webView(), "mListenerInfo");
        View.OnKeyListener keys = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        keys.onKey(webView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        animate();
    }

    /** Runs the main looper until the condition holds, while the download runs on its thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; a condition that never holds just ends the loop,
        // and the test's own asserts then fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Runs whatever the last change posted to the main looper.
        idle();
    }

    private void show(int orientation, String closeImage) throws InterruptedException {
        Bundle widget = new Bundle();
        widget.putInt("orientation", orientation);
        widget.putString("background_color", "#123456");
        widget.putString("widget_url", WIDGET_URL);
        // With a null closeImage both images fail: the back URL ends in "missing.png" and the
        // close URL ends in "null", and both give 404.
        widget.putString("back_image_url", base + (closeImage == null ? "missing.png" : "back.png"));
        widget.putString("close_image_url", base + closeImage);
        Noah.getInstance().showWidget(activity, widget);
        // A result means the widget opened; the dialog means loading failed, and in that case no
        // result is reported yet.
        waitFor(() -> !results.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
        animate();
    }

    /**
     * Depth first in child order; returns the first match, or null if no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View root() {
        return find(activity.getWindow().getDecorView(), NoahWidgetFullScreenView.class).getChildAt(0);
    }

    private WebView webView() {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    private ImageView closeButton() {
        // Relies on the nesting: the web view's grandparent holds the close button as the first
        // child of its third child.
        ViewGroup translateFrame = (ViewGroup) webView().getParent().getParent();
        return (ImageView) ((ViewGroup) translateFrame.getChildAt(2)).getChildAt(0);
    }

    private void assertClosedWith903() {
        assertEquals(List.of(900, 903), results);
        assertNull(find(activity.getWindow().getDecorView(), NoahWidgetFullScreenView.class));
        // SENSOR after closing shows that the orientation locked during show was released.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showsTheWidgetOverTheContent() throws Exception {
        show(0, "close.png");
        assertEquals(List.of(900), results);
        View root = root();
        View content = activity.findViewById(android.R.id.content);
        assertEquals(content.getWidth(), root.getLayoutParams().width);
        assertEquals(activity.getWindow().getDecorView().getHeight() - content.getTop(), root.getLayoutParams().height);
        // Alpha 204 of 255 means the "#123456" background is drawn 80% opaque.
        assertEquals(Color.argb(204, 0x12, 0x34, 0x56), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(WIDGET_URL, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
        // 32 dp at xhdpi (density 2.0) gives 64 px, so the close bitmap is scaled to 64 by 64.
        int side = (int) (32 * activity.getResources().getDisplayMetrics().density);
        assertEquals(side, ((BitmapDrawable) closeButton().getDrawable()).getBitmap().getWidth());
        assertEquals(side, ((BitmapDrawable) closeButton().getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void rotatesByOrientationAndLocksOnlyInDisplayModeZero() throws Exception {
        NoahApiClient.getInstance(activity).setDisplayMode(1);
        show(1, "close.png");
        // Orientation 1 rotates the root by 90 degrees, so its width takes the content's height.
        assertEquals(90f, root().getRotation(), 0);
        View content = activity.findViewById(android.R.id.content);
        assertEquals(content.getHeight(), root().getLayoutParams().width);
        // In display mode 1 nothing is locked, so the requested orientation stays UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        closeButton().performClick();
        animate();

        results.clear();
        NoahApiClient.getInstance(activity).setDisplayMode(0);
        // With the display turned 180 degrees, orientation 6 locks REVERSE_PORTRAIT and leaves the
        // root unrotated.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        show(6, "close.png");
        assertEquals(0f, root().getRotation(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void closeButtonAndBackKeyWithoutHistoryClose() throws Exception {
        show(0, "close.png");
        closeButton().performClick();
        animate();
        assertClosedWith903();

        results.clear();
        show(0, "close.png");
        pressBack();
        assertClosedWith903();
    }

    @Test
    public void backKeyWithHistoryGoesBack() throws Exception {
        show(0, "close.png");
        // Two history entries let the web view go back, so back calls goBack once and closes
        // nothing; results stays [900].
        shadowOf(webView()).pushEntryToHistory(WIDGET_URL);
        shadowOf(webView()).pushEntryToHistory("http://127.0.0.1/widget/page2.html");
        pressBack();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(List.of(900), results);
    }

    @Test
    public void outsideLinksOpenAnotherAppAndWebLinksLoadInside() throws Exception {
        show(0, "close.png");
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        View.OnTouchListener touch = shadowOf(webView()).getOnTouchListener();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // A non-web scheme is handled outside: true is returned, an ACTION_VIEW intent starts, and
        // the widget URL stays loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "market://details?id=com.example.game"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.game", started.getDataString());
        assertEquals(WIDGET_URL, shadowOf(webView()).getLastLoadedUrl());
        // False means the touch still reaches the web view.
        assertFalse(touch.onTouch(webView(), down));

        assertFalse(client.shouldOverrideUrlLoading(webView(), "https://example.com/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // While a web page is loading, touches are consumed; onPageFinished releases them again.
        assertTrue(touch.onTouch(webView(), down));
        client.onPageStarted(webView(), "https://example.com/news", null);
        client.onPageFinished(webView(), "https://example.com/news");
        assertFalse(touch.onTouch(webView(), down));

        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // A second pointer going down (pointer index 1 shifted into the action) is consumed even
        // when no page is loading.
        MotionEvent second = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        assertTrue(touch.onTouch(webView(), second));
    }

    private void assertErrorDialogThen901() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // The message is looked up by its resource name through getIdentifier.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "jp_synotia_sdk_widget_err_message", "string", activity.getPackageName())), shadowOf(dialog).getMessage().toString());
        assertNull(find(activity.getWindow().getDecorView(), NoahWidgetFullScreenView.class));
        // The wait in show ended on the dialog, so 901 is reported only when OK is clicked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(901), results);
    }

    @Test
    public void aMissingImageShowsTheErrorDialog() throws Exception {
        show(0, null);
        assertErrorDialogThen901();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageThatDoesNotDecodeShowsTheErrorDialog() throws Exception {
        show(0, "broken.png");
        assertErrorDialogThen901();
    }

    @Test
    public void aLoadErrorOutsideAnActivityReports901AndFreesTheWidget() throws Exception {
        Bundle widget = new Bundle();
        widget.putString("back_image_url", base + "missing.png");
        // The application context is not an activity, so no dialog is shown and 901 is reported at
        // once; the later show reports 900, so the singleton was freed.
        NoahWidgetFullScreenView.getInstance(activity.getApplication()).initialize(widget);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(901), results);

        results.clear();
        show(0, "close.png");
        assertEquals(List.of(900), results);
    }

    @Test
    public void pauseStopsTheWebViewUntilTheNextLayout() throws Exception {
        show(0, "close.png");
        Noah.getInstance().onPause();
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        assertFalse(shadowOf(webView()).wasOnResumeCalled());
        // The next global layout resumes the paused web view.
        webView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
    }

    @Test
    public void widgetViewsDialogReports901() {
        // The fragment's dialog also reports 901 when OK is clicked.
        new NoahWidgetView.WidgetErrDialogFragment().show(activity.getFragmentManager(), "error");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(901), results);
    }
}
