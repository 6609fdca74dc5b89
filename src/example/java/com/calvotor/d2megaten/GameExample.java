/*
 * Plays one session against the plug-ins on a Robolectric activity. It reads the app's version
 * data, sets up purchasing, loads product details, buys twice and consumes. It then serves a
 * widget's files from a local HTTP server, shows the widget until it reports a result, and clicks
 * it. Every call that posts work is followed by runLooper, because the paused Robolectric looper
 * runs nothing by itself and the statuses printed next would still show the earlier state. Widget
 * results reach a listener that only appends to a list, and the waiting loop polls that list.
 */
package com.calvotor.d2megaten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.calvotor.sgn.sgnfw.common.BundleVersion;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.synotia.sdk.Noah;

/**
 * The start: Robolectric hosts Android, and this class does the Unity game's part, calling the
 * plug-ins as the game's scripts would and showing the widget as the app would. Run it with
 * mvn -P example test. The game's messages show in the log as "I/Unity: observer.method(message)".
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /** Lets the main looper run what the plug-ins posted, animations included. */
    private static void runLooper() {
        // idleFor moves the looper's clock ahead one second and runs every task due in that
        // second, so delayed posts such as animation frames run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Searches depth first, each parent before its children and children in index order, for the
     * first view with a click listener; it returns null when the tree has none.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before BundleVersion or PurchaseManager is built, in the same order
        // BundleVersionTest and PurchaseManagerTest use.
        UnityPlayer.currentActivity = activity;
        // Robolectric's device has no Android ID of its own: give it one, as a real device has.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c2b9d0f3e48");

        BundleVersion version = new BundleVersion();
        print("version code " + version.getVersionCode() + ", version name " + version.getVersionName()
                + ", package " + version.getPackageName() + ", Android ID " + version.getAndroidID());

        PurchaseManager purchase = new PurchaseManager(new ActivityPluginHook(activity));
        // The first string names the receiving game object and the next eight its methods, in the
        // order IAPCallbackUnity.setRecieverClass takes its parameters.
        purchase.Initialize("IAPObserver", "OnSetupFinished", "OnSetupFailed", "OnUpdatedProductList",
                "OnPurchaseSuccess", "OnPurchaseFailure", "OnPurchaseRestore", "OnPurchaseDeferred",
                "OnPurchaseDetected", true);
        runLooper();
        print("initialize status " + purchase.getInitializeStatus() + ", connection " + purchase.getServiceConnectionStatus()
                + ", can make payments " + purchase.canMakePayments());

        purchase.clearRequestProductInfo();
        purchase.addRequestInAppProductInfo("gem_pack_small");
        purchase.addRequestInAppProductInfo("gem_pack_large");
        purchase.addRequestSubsProductInfo("premium_pass", 1, 1);
        // In-app and subscription details are separate requests, each run to completion before the
        // next; PurchaseManagerTest counts one product-list message per request.
        purchase.requestInAppProductInfo();
        runLooper();
        purchase.requestSubsProductInfo();
        runLooper();
        print("product info status " + purchase.getRequestProductInfoStatus() + "; gem_pack_small: "
                + purchase.getTitle("gem_pack_small") + ", " + purchase.getPrice("gem_pack_small")
                + " (" + purchase.getPriceAmount("gem_pack_small") + " " + purchase.getPriceCurrencyCode("gem_pack_small") + ")");

        purchase.buy("gem_pack_small", "player-0001", "profile-0001", "", "");
        runLooper();
        print("purchase status " + purchase.getPurchaseStatus() + ", pending " + purchase.hasPendingPurchase()
                + ", transactions " + purchase.getTransactionNum() + " (the store answers unpaid)");
        purchase.buy("gem_pack_small", "player-0001", "profile-0001", "", "");
        runLooper();
        print("second purchase status " + purchase.getPurchaseStatus() + ", error " + purchase.isError()
                + " code " + purchase.getErrorCode());
        // Without this, the error flag and code from the second buy would still read as set;
        // clearError puts them back to false and 0.
        purchase.clearError();

        String transactionId = purchase.getTransactionId(0);
        purchase.consumePurchase(transactionId);
        runLooper();
        print("consume of transaction " + transactionId + ": status " + purchase.getConsumeStatus());

        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path after the slash is looked up next to this class on the classpath, so a
            // request for /widget.html reads the resource widget.html in this class's package.
            byte[] body = GameExample.class.getResourceAsStream(exchange.getRequestURI().getPath().substring(1)).readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        List<Integer> results = new ArrayList<>();
        // Registered before showWidget because NoahResultHandler drops any result that arrives
        // while no listener is set.
        Noah.getInstance().setOnResultListener((result, link) -> {
            results.add(result);
            print("widget result " + result);
        });
        Bundle widget = new Bundle();
        widget.putInt("orientation", 0);
        widget.putString("background_color", "#000000");
        widget.putString("widget_url", base + "widget.html");
        widget.putString("back_image_url", base + "back.png");
        widget.putString("close_image_url", base + "close.png");
        Noah.getInstance().showWidget(activity, widget);
        // The HTTP handler runs on the server's own thread, so real time must pass as well as
        // looper time; this waits at most 500 rounds of 10 ms and stops at the first result.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            runLooper();
        }
        runLooper();
        clickable(activity.getWindow().getDecorView()).performClick();
        runLooper();
        server.stop(0);
        print("widget results " + results);
    }
}
