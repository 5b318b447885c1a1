package com.bralazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.bralazo.util.AppPreferences;
import com.bralazo.util.DomainResolver;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the tests and the start (no app behaviour): the backend stand-in, the app's
 * host setting pointed at it, the JCE provider Android has, the main looper's clock, and screenshots.
 */
public final class Host {
    private Host() {
    }

    /**
     * The backend's port, kept for the whole run: some app classes fix their URLs once, on first use.
     */
    private static int port;

    /**
     * Starts the backend stand-in (freshly seeded, on the same port as the run's earlier ones) and writes its address into the app's API/web host setting. apply
     * also hands it to DomainResolver.initSdks, as LoadingActivity does on start, for tests that
     * open a screen without passing through LoadingActivity. Moves BouncyCastle (which Robolectric
     * appends behind the JVM's own providers) right after the first one, Conscrypt, as Android has it:
     * "DES" is then BouncyCastle's, which takes the IvParameterSpec that DesUtils passes.
     */
    public static BackendServer startBackend(boolean apply) throws Exception {
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 2);
        BackendServer server = BackendServer.start(port);
        port = server.port();
        AppPreferences.setApiHost(RuntimeEnvironment.getApplication(), server.url());
        AppPreferences.setWebHost(RuntimeEnvironment.getApplication(), server.url());
        if (apply) {
            DomainResolver.initSdks(server.url(), server.url());
        }
        return server;
    }

    /**
     * Runs the main looper for the given time of its clock, then until the background tasks the app
     * has started by then are done and have posted back (on a slow machine they take longer).
     */
    public static void idle(long millis) {
        try {
            for (long t = 0; t < millis; t += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }
            // the app's AsyncTasks run one after another: one queued now ends after them (the clock
            // stands while they run)
            AtomicBoolean done = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            for (long end = System.currentTimeMillis() + 30_000; !done.get() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds (at most 30 s of real time); returns it. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Saves what the activity shows as target/screenshots/name.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
