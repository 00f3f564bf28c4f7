/*
 * Tests RNStartupFetchModule end to end against a local HTTP server. Each test starts from a fresh
 * activity, React context and start-up wave, registers configs and reads results through the
 * module's callbacks. Callbacks run on the main looper, so waitFor pumps it while polling, and
 * call turns a callback into a return value. The server's hit counts are static and shared by all
 * tests, so each test uses its own paths. Fetch failures come back as strings that begin with
 * "@@ERROR:".
 */
package com.ixlario;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixlario.stubs.ShadowArguments;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class RNStartupFetchModuleTest {
    /**
     * Mixes integers, a decimal, booleans, nulls, a nested object and a number too big for int.
     * This checks how each JSON type comes back through getResult.
     */
    private static final String NESTED =
            "{\"n\":{\"list\":[1,2.5,true,null,\"s\",{\"x\":\"y\"},4102444800000]},\"d\":0.5,\"b\":false,\"z\":null,"
                    + "\"l\":4102444800000}";
    /**
     * Concurrent because the server updates it off the test thread. It is never cleared, so counts
     * build up across the whole class.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;

    private Activity activity;
    private RNStartupFetchModule module;

    /**
     * /status/N answers N with the body "boom", /nested a fixed nested object, and any other path
     * echoes the request's path, method, query, body and X-Token header.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base records for the tests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the reply is sent, so the hit is already recorded by the time the
            // client has its result.
            hits.merge(path, 1, Integer::sum);
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // substring(8) drops "/status/", so /status/500 answers with status 500.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // String.valueOf turns a missing query or X-Token header into the text "null", which
            // is what echo expects in those slots.
            String out = path.startsWith("/status/") ? "boom" : path.equals("/nested") ? NESTED
                    : new JSONObject(Map.of("path", path, "method", exchange.getRequestMethod(),
                            "query", String.valueOf(exchange.getRequestURI().getRawQuery()), "body", body,
                            "token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")))).toString();
            byte[] bytes = out.getBytes(UTF_8);
            // The length is a byte count, so non-ASCII text in the body is framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Plays the app's start: the host activity, React Native's context and the start-up wave. */
    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        reactContext.onHostResume(activity);
        List<NativeModule> modules = new RNStartupFetchPackage().createNativeModules(reactContext);
        module = (RNStartupFetchModule) modules.get(0);
        // Runs the start-up wave; registerConfig fails if this has not happened yet.
        RNStartupFetchModule.makeAllRequests(activity);
    }

    /**
     * Idles the main looper between polls so that posted callbacks run. It returns the final
     * check, so a timeout yields false instead of throwing.
     */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    private static Object[] call(Consumer<Callback> method) throws InterruptedException {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // Only null means still waiting, so an empty argument array counts as called.
        method.accept(got::set);
        assertTrue("callback not called", waitFor(() -> got.get() != null, 10000));
        return got.get();
    }

    private Object[] register(String key, JavaOnlyMap config) throws InterruptedException {
        return call(onDone -> module.registerConfig(key, config, onDone));
    }

    private Object result(String key) throws InterruptedException {
        // The first argument is the result: a map for a parsed response, or an "@@ERROR:" string.
        return call(onResult -> module.getResult(key, onResult))[0];
    }

    private static int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    private static JavaOnlyMap echo(String path, String method, String query, String body, String token) {
        return JavaOnlyMap.of("path", path, "method", method, "query", query, "body", body, "token", token);
    }

    @Test
    public void packageRegistersTheModule() {
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        RNStartupFetchPackage reactPackage = new RNStartupFetchPackage();
        assertEquals("RNStartupFetch", reactPackage.createNativeModules(reactContext).get(0).getName());
        assertTrue(reactPackage.createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void registerConfigFetchesNowAndGetResultWaitsForIt() throws Exception {
        // Success is reported with no arguments. The fetch starts at registration, and getResult
        // waits for it to finish.
        assertEquals(0, register("reg", JavaOnlyMap.of("url", base + "/echo/reg")).length);
        // With no query and no X-Token, those fields echo as "null", and the body is empty.
        assertEquals(echo("/echo/reg", "GET", "null", "", "null"), result("reg"));
        register("reg2", JavaOnlyMap.of("url", base + "/echo/reg2"));
        result("reg2");
        // All requests share one queue, so only its four network dispatchers are alive.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void registerConfigErrors() throws Exception {
        assertEquals("tried to register a null fetch config", register("regNull", null)[0]);

        // A fresh process: makeAllRequests has not run yet.
        Field lastSession = RNStartupFetchModule.class.getDeclaredField("lastSessionFetchKeys");
        lastSession.setAccessible(true);
        // Clearing this static field through reflection makes the module act as if makeAllRequests
        // had never run.
        lastSession.set(null, null);
        assertEquals("makeAllRequests is not called in time",
                register("regEarly", JavaOnlyMap.of("url", base + "/echo/regEarly"))[0]);
        // Running the wave late still lets the earlier config be fetched.
        RNStartupFetchModule.makeAllRequests(activity);
        assertEquals(echo("/echo/regEarly", "GET", "null", "", "null"), result("regEarly"));
    }

    @Test
    public void startupWaveFetchesSavedConfigs() throws Exception {
        register("wave", JavaOnlyMap.of("url", base + "/echo/wave"));
        // Registration fetches once; the saved config is fetched again by the next wave, which
        // brings the count to 2.
        assertTrue(waitFor(() -> hits("/echo/wave") == 1, 10000));
        RNStartupFetchModule.makeAllRequests(activity);
        assertTrue(waitFor(() -> hits("/echo/wave") == 2, 10000));
    }

    @Test
    public void startupWaveGivesMissingAndUnreadableConfigsAnError() throws Exception {
        // Writes saved state by hand under the same preference file and key names the module
        // reads. The key set names two configs: one with no stored entry, and one whose text is
        // not JSON.
        activity.getSharedPreferences("react-native", Context.MODE_PRIVATE).edit()
                .putStringSet("com.ixlario.FETCH_KEYS_PREFERENCE_KEY", Set.of("waveGone", "waveBad"))
                .putString("com.ixlario.TOKEN_PREFERENCE_KEY$$waveBad", "{not json")
                .commit();
        // The wave turns each broken config into an error result instead of failing outright.
        RNStartupFetchModule.makeAllRequests(activity);
        assertEquals("@@ERROR:Found null config on disk", result("waveGone"));
        assertEquals("@@ERROR:Could not deserialize fetch config from disk", result("waveBad"));
    }

    @Test
    public void getResultConvertsNestedValues() throws Exception {
        register("nested", JavaOnlyMap.of("url", base + "/nested"));
        // The first call waits for the fetch. The assertion below then checks that a second call
        // returns the same value.
        result("nested");
        // Every JSON number comes back as a double, so 1 becomes 1.0 and 4102444800000 becomes
        // 4102444800000.0, while JSON null stays null.
        assertEquals(JavaOnlyMap.of(
                "n", JavaOnlyMap.of("list", JavaOnlyArray.of(1.0, 2.5, true, null, "s", JavaOnlyMap.of("x", "y"), 4102444800000.0)),
                "d", 0.5, "b", false, "z", null, "l", 4102444800000.0), result("nested"));
    }

    @Test
    public void getPutsParamsInTheQuery() throws Exception {
        register("get", JavaOnlyMap.of("url", base + "/echo/get", "params", JavaOnlyMap.of("a", "1 &\u00e9")));
        // For GET, params are form-encoded into the query: a space becomes "+", "&" becomes %26
        // and é becomes its UTF-8 bytes %C3%A9.
        assertEquals(echo("/echo/get", "GET", "a=1+%26%C3%A9", "", "null"), result("get"));
    }

    @Test
    public void postSendsJsonBodyAndHeadersAndDisabledIsNotSent() throws Exception {
        register("post", JavaOnlyMap.of("url", base + "/echo/post", "method", "post",
                "params", JavaOnlyMap.of("a", "1"), "headers", JavaOnlyMap.of("X-Token", "t")));
        // For POST, params go into the body as a JSON object rather than into the query, and
        // headers are sent as given.
        assertEquals(echo("/echo/post", "POST", "null", "{\"a\":\"1\"}", "t"), result("post"));

        register("off", JavaOnlyMap.of("url", base + "/echo/off", "disabled", true));
        // A disabled config never reaches the server, but it still gets a result: the "request not
        // made" error.
        assertEquals("@@ERROR:request not made", result("off"));
        assertEquals(0, hits("/echo/off"));
    }

    @Test
    public void serverErrorGivesItsBody() throws Exception {
        register("err500", JavaOnlyMap.of("url", base + "/status/500"));
        // For an HTTP error status, the error text is the response body.
        assertEquals("@@ERROR:boom", result("err500"));
    }

    @Test
    public void otherErrorsAreNamed() throws Exception {
        int closedPort;
        // Binds a free port and closes it straight away, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        register("errConn", JavaOnlyMap.of("url", "http://127.0.0.1:" + closedPort + "/"));
        assertEquals("@@ERROR:no connection", result("errConn"));
        register("err401", JavaOnlyMap.of("url", base + "/status/401"));
        // 401 is reported as an auth failure, not with the body "boom".
        assertEquals("@@ERROR:auth failure", result("err401"));
        register("errParse", JavaOnlyMap.of("url", base + "/status/200"));
        // Status 200 with the non-JSON body "boom" fails as a parse error.
        assertEquals("@@ERROR:JSON parsing error", result("errParse"));
    }

    @Test
    public void editConfigChangesTheNextStart() throws Exception {
        register("edit", JavaOnlyMap.of("url", base + "/echo/editOld"));
        // Like registerConfig, editConfig reports success with no arguments.
        assertEquals(0, call(onDone -> module.editConfig("edit", JavaOnlyMap.of("url", base + "/echo/editNew"), onDone)).length);
        RNStartupFetchModule.makeAllRequests(activity);
        // The edit takes effect at the next wave, which fetches the new URL.
        assertTrue(waitFor(() -> hits("/echo/editNew") == 1, 10000));
    }

    @Test
    public void editingAnUnknownKeyIsAnError() throws Exception {
        assertEquals("Tried to edit non-existent config editNone",
                call(onDone -> module.editConfig("editNone", JavaOnlyMap.of("url", base), onDone))[0]);
    }

    @Test
    public void clearConfigsAndFlushAllRequestsForgetSavedConfigs() throws Exception {
        register("clear", JavaOnlyMap.of("url", base + "/echo/clear"));
        // clearConfigs on the module and the static flushAllRequests both drop saved configs, so a
        // later wave does not fetch those paths again.
        module.clearConfigs();
        RNStartupFetchModule.makeAllRequests(activity);
        register("flush", JavaOnlyMap.of("url", base + "/echo/flush"));
        RNStartupFetchModule.flushAllRequests(activity);
        RNStartupFetchModule.makeAllRequests(activity);
        // Gives any extra hit one second to appear; false means none came.
        assertFalse(waitFor(() -> hits("/echo/clear") > 1 || hits("/echo/flush") > 1, 1000));
        assertEquals(1, hits("/echo/clear"));
        assertEquals(1, hits("/echo/flush"));
    }

    @Test
    public void dependentCallWaitsForTheFirstAndIsShapedByIt() throws Exception {
        // The callback receives the first call's parsed response and the dependent config, whose
        // params it may change before that config is sent.
        RNStartupFetchModule.addDependency("depFirst", "depSecond",
                (response, config) -> config.getParams().put("from", response.optString("path")));
        // The dependent key is registered first, yet its request waits for depFirst and carries
        // depFirst's path as a param.
        register("depSecond", JavaOnlyMap.of("url", base + "/echo/depSecond"));
        register("depFirst", JavaOnlyMap.of("url", base + "/echo/depFirst"));
        assertEquals(echo("/echo/depSecond", "GET", "from=%2Fecho%2FdepFirst", "", "null"), result("depSecond"));
    }

    @Test
    public void failedFirstCallCancelsTheSecond() throws Exception {
        RNStartupFetchModule.addDependency("depFail", "depCancelled", (response, config) -> { });
        register("depCancelled", JavaOnlyMap.of("url", base + "/echo/depCancelled"));
        register("depFail", JavaOnlyMap.of("url", base + "/status/500"));
        // When the first call fails, the dependent call is never sent and reports "request not
        // made".
        assertEquals("@@ERROR:request not made", result("depCancelled"));
        assertEquals(0, hits("/echo/depCancelled"));
    }
}
