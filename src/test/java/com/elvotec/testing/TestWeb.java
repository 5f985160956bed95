package com.elvotec.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvotec.mobilesdk.engageweb.AuthenticationManager;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.IAuthenticationManagerCallback;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import stubserver.EngageApiServer;

/** The stand-in web API, started once per test JVM, and a wait that runs the main looper. */
public final class TestWeb {

    private static EngageApiServer server;

    private TestWeb() { }

    /** Starts the server (once), forgets its state and points the app at it. */
    public static synchronized EngageApiServer server() {
        if (server == null) {
            server = EngageApiServer.start(0);
        }
        server.reset();
        EngageWebClient.setApiServerUrl("localhost:" + server.getPort());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Creates an account with this first name on the server and waits until the app is logged in to it. */
    public static String login(Context context, String firstName) throws Exception {
        AuthenticationManager.setUserInfo(null);
        IAuthenticationManagerCallback ignored = (IAuthenticationManagerCallback) Proxy.newProxyInstance(
                TestWeb.class.getClassLoader(), new Class<?>[] { IAuthenticationManagerCallback.class }, (p, m, a) -> null);
        AuthenticationManager.createEngageAccount(context, ignored, "id", "secret", firstName, "Lee",
                "hud@example.com", "secret1", null);
        await(AuthenticationManager::isLoggedIn);
        return AuthenticationManager.getUserInfo().getAccessToken();
    }
}
