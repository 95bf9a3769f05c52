package cn.melneria.r.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Selector;
import cn.melneria.r.route.SimpleRoute;
import cn.melneria.r.route.UriUtils;

import com.danga.MemCached.MemCachedClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.whalin.MemCached.SockIOPool;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RClient against the memcached on 127.0.0.1:11211 and loopback R servers, one per status.
 */
public class RClientTest {

    /**
     * Request count per server host, read before and after a call to tell a cache hit from a
     * fetch.
     */
    static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<String, AtomicInteger>();
    static final List<HttpServer> SERVERS = new ArrayList<HttpServer>();
    /**
     * Host:port strings of the shared servers; refused names a port with nothing listening.
     */
    static String ok, s502, s504, s500, slow, refused;

    SimpleRoute route = new SimpleRoute();
    MemCachedClient mc = new MemCachedClient();
    MapHelper helper = new MapHelper();
    RClient client = new RClient();
    String run = "/" + System.nanoTime(); // memcached outlives the test, so each test has its own uris

    @BeforeClass
    public static void startServers() throws Exception {
        SockIOPool pool = SockIOPool.getInstance();
        // The SockIOPool is a singleton shared with other test classes, so it is only initialized
        // once.
        if (!pool.isInitialized()) {
            pool.setServers(new String[] { "127.0.0.1:11211" });
            pool.initialize();
        }
        ok = startServer(200, 0);
        s502 = startServer(502, 0);
        s504 = startServer(504, 0);
        s500 = startServer(500, 0);
        slow = startServer(200, 1500);
        // Binding port 0 and closing the socket at once leaves a free port that refuses
        // connections.
        ServerSocket socket = new ServerSocket(0);
        refused = "127.0.0.1:" + socket.getLocalPort();
        socket.close();
    }

    static String startServer(final int status, final long sleepMillis) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String host = "127.0.0.1:" + server.getAddress().getPort();
        HITS.put(host, new AtomicInteger());
        server.createContext("/", exchange -> {
            HITS.get(host).incrementAndGet();
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ex) {
            }
            Headers headers = exchange.getRequestHeaders();
            // The body echoes Host, Referer and User-Agent in GBK, so tests can check the headers
            // RClient sends.
            byte[] body = (headers.getFirst("Host") + ' ' + headers.getFirst("Referer") + ' '
                    + headers.getFirst("User-Agent") + " 内容").getBytes("GBK");
            // max-age=600 is why cached entries carry a cache time of 600 seconds or 600000 ms.
            exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SERVERS.add(server);
        return host;
    }

    @AfterClass
    public static void stopServers() {
        for (HttpServer server : SERVERS) {
            server.stop(0);
        }
    }

    @Before
    public void init() {
        client.setMemCachedClient(mc);
        client.setRoute(route);
        client.setClientUri("http://client.test");
        client.setSoTimeout(1000);
        client.setHttpThreads(2);
        client.setHelper(helper);
        // Settings must be applied before init; shutdown in the @After method pairs with this for
        // each test.
        client.init();
    }

    @After
    public void shutdown() {
        client.shutdown();
    }

    String uri(String domain, String... rHosts) {
        // Each call adds a domain mapping on the shared SimpleRoute and returns a uri under this
        // test's run path.
        route.setDomainRServers(domain, rHosts);
        return "http://" + domain + run + "/page.html";
    }

    String get(String uri, boolean persistence) {
        return client.get(uri, null, persistence, 3, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesOnceThenServesFromMemcached() {
        String uri = uri("a.test", ok);
        int hits = HITS.get(ok).get();
        // The Referer is clientUri plus "/ref", and the User-Agent is RClient's class name.
        String content = "a.test http://client.test/ref cn.melneria.r.client.RClient 内容";
        assertEquals(content, client.get(uri, "/ref", 3, TimeUnit.SECONDS));
        assertEquals(content, client.get(uri, "/ref", 3, TimeUnit.SECONDS));
        // Only the first call reaches HTTP.
        assertEquals(hits + 1, HITS.get(ok).get());
        String cached = (String) mc.get(UriUtils.buildKey(uri));
        // Matches mcContent: the second-level time, then "-600," from the 600000 ms cache time,
        // then the content.
        assertTrue(cached, cached.matches("\\d+-600,.*") && cached.endsWith(content));
    }

    @Test
    public void fetchingAndBlankMarkers() {
        String uri = uri("b.test", ok);
        String key = UriUtils.buildKey(uri);
        int hits = HITS.get(ok).get();
        // With the fetching marker present, get returns "" at once instead of starting a fetch.
        mc.add(key, RClient.CACHE_FETCHING, new Date(System.currentTimeMillis() + 60000));
        assertEquals("", get(uri, false));
        helper.store.put(key, new R("stale", 1000L, 1000L));
        // With persistence on, the helper's expired copy is served while the marker stands.
        assertEquals("stale", get(uri, true));
        mc.set(key, RClient.CACHE_BLANK, new Date(System.currentTimeMillis() + 60000));
        // The blank marker gives "" even with persistence on and stale helper data present.
        assertEquals("", get(uri, true));
        // None of the three calls reached the server.
        assertEquals(hits, HITS.get(ok).get());
    }

    @Test
    public void cacheControlUnder100SecondsGivesDefault() {
        client.setCacheMillis(123000);
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // With no Cache-Control header, the configured default is used.
        assertEquals(123000, client.calcCacheMillis(response));
        response.setHeader("Cache-Control", "max-age=99");
        // A max-age below 100 seconds falls back to the default, while exactly 100 gives 100000
        // ms.
        assertEquals(123000, client.calcCacheMillis(response));
        response.setHeader("Cache-Control", "max-age=100");
        assertEquals(100000, client.calcCacheMillis(response));
        response.setHeader("Cache-Control", "max-age=x");
        // An unparsable max-age also falls back to the default.
        assertEquals(123000, client.calcCacheMillis(response));
    }

    @Test
    public void retriesNextServerAndCountsEachStatus() {
        // The first server answers 502 and the second 504, so success only comes from the third.
        String uri = uri("c.test", s502, s504, ok);
        assertTrue(get(uri, false).startsWith("c.test "));
        Selector<RServer> selector = route.route(uri);
        // Each server has its own counter: rc after the 502, tc after the 504, c for the success,
        // and fc stays 0.
        assertEquals(1, selector.select(0).getRc());
        assertEquals(1, selector.select(1).getTc());
        assertEquals(1, selector.select(2).getC());
        assertEquals(0, selector.select(2).getFc());
    }

    @Test
    public void totalFailureWithinMaxRetryCachesBlank() {
        // With maxRetry 2 only s500 and refused are tried, so ok is never reached.
        client.setMaxRetry(2);
        String uri = uri("d.test", s500, refused, ok);
        assertEquals("", get(uri, false));
        // A total failure caches the blank marker so later gets skip HTTP.
        assertEquals(RClient.CACHE_BLANK, mc.get(UriUtils.buildKey(uri)));
        Selector<RServer> selector = route.route(uri);
        // The 500 counts under ec and the refused connection under fc.
        assertEquals(1, selector.select(0).getEc());
        assertEquals(1, selector.select(1).getFc());
        assertEquals(0, selector.select(2).getC());
    }

    @Test
    public void timeoutsGiveBlank() throws Exception {
        String uri = uri("e.test", slow);
        // The 200 ms wait ends long before the 1500 ms sleep, so the caller gets "".
        assertEquals("", client.get(uri, null, 200, TimeUnit.MILLISECONDS));
        // the fetch goes on and hits the 1 s soTimeout given before init(): counted nowhere, "0-1" cached
        Object cached = null;
        // Polls up to 40 times at 100 ms, about 4 s, for the background fetch to finish.
        for (int i = 0; i < 40 && !RClient.CACHE_BLANK.equals(cached); i++) {
            Thread.sleep(100);
            cached = mc.get(UriUtils.buildKey(uri));
        }
        assertEquals(RClient.CACHE_BLANK, cached);
        assertEquals(0, route.route(uri).select(0).getC());
    }

    @Test
    public void persistenceUpdatesHelperAndServesItsFreshData() {
        String uri = uri("g.test", ok);
        int hits = HITS.get(ok).get();
        String content = get(uri, true);
        R r = helper.store.get(UriUtils.buildKey(uri));
        assertEquals(content, r.content);
        // 600000 comes from max-age=600 in the response.
        assertEquals(600000L, r.cacheMillis);

        String fresh = "http://g.test" + run + "/fresh.html";
        // A time of now plus 600000 ms gives a positive lifeMillis, so this copy counts as fresh.
        helper.store.put(UriUtils.buildKey(fresh), new R("kept", System.currentTimeMillis(), 600000L));
        assertEquals("kept", get(fresh, true));
        // A fresh helper copy is served without a fetch and written to memcached in mcContent
        // form.
        assertTrue(((String) mc.get(UriUtils.buildKey(fresh))).endsWith("-600,kept"));
        // Only the first uri reached the server.
        assertEquals(hits + 1, HITS.get(ok).get());
    }

    @Test
    public void persistenceFallsBackToStaleData() {
        String uri = uri("h.test", s502);
        String key = UriUtils.buildKey(uri);
        // Time 1000 plus cache 1000 lies far in the past, so lifeMillis is negative and the copy
        // is stale.
        helper.store.put(key, new R("stale", 1000L, 1000L));
        assertEquals("stale", get(uri, true));
        // The stale copy is cached as mcContent: 1000/1000 gives "1", then "-1", then ",stale".
        assertEquals("1-1,stale", mc.get(key));
    }
}
