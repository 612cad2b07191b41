package com.melvirix.vkgames;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvotor.common_lib.database.DbHelper;
import com.melvirix.vkgames.comment.CommentUtils;
import com.melvirix.vkgames.post.PostUtils;
import com.melvirix.vkgames.stub.StubServer;
import com.melvirix.vkgames.utils.ApiHelper;
import com.melvirix.vkgames.utils.VkHelper;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs each test against a fresh stand-in server (port and data file from the pom's settings) and
 * clears the app's static state that outlives one test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Only the port of the endpoint is used. Both system properties must be set, or every test
        // fails here.
        int port = URI.create(System.getProperty("vkgames.api.endpoint")).getPort();
        server = StubServer.start(port, new File(System.getProperty("stub.data")));
        installProviders();
    }

    /** Android creates the manifest's providers before the app runs; Robolectric waits for their first use. */
    public static void installProviders() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.melvirix.vkgames.model.DbProvider").release();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Statics outlive one test's application. Clearing the helper makes the next test open its
        // database anew.
        setStatic(DbHelper.class, "databaseOpenHelper", null);
        ((List<?>) getStatic(PostUtils.class, "mPostListeners")).clear();
        ((List<?>) getStatic(CommentUtils.class, "mCommentListeners")).clear();
        ((List<?>) getStatic(VkHelper.class, "mVkAuthListeners")).clear();
        // Ends the VK session so the next test starts signed out.
        VKSdk.logout();
    }

    /** Signs in to VK the way the app does (VkHelper.init) and waits for the own server's token. */
    protected static void login() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        VkHelper.init(app, null);
        // An empty string means no token yet, so getToken must not return null here.
        waitFor(() -> !ApiHelper.getToken(app).isEmpty());
    }

    /** Waits for the server to receive a request whose printed line holds every part, and answers the line. */
    protected String waitForRequest(final String... parts) throws Exception {
        final String[] found = new String[1];
        // The assignment inside the condition keeps the matching line for the caller.
        waitFor(() -> (found[0] = findRequest(parts)) != null);
        return found[0];
    }

    protected String findRequest(String... parts) {
        // Iteration holds the list's lock, so additions made under the same lock cannot interleave
        // with it.
        synchronized (server.requests) {
            for (String request : server.requests) {
                boolean all = true;
                for (String part : parts) {
                    // A request matches only when it holds every part. With no parts, the first
                    // request matches; with no requests, null is returned.
                    all &= request.contains(part);
                }
                if (all) {
                    return request;
                }
            }
        }
        return null;
    }

    /** Runs the main looper and lets background work go on until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock limit of 20000 ms. Each round advances the looper 100 ms and sleeps 20 ms
        // so other threads can run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The condition is checked first, so one that already holds never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        // Needed for private fields. The name must match exactly, or getDeclaredField throws.
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
