package cn.melneria.r.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routes against a loopback route-table server and the dnsmasq on 127.0.0.1:53
 * (r.example.test -> 127.0.0.1, multi.example.test -> 127.0.0.1 and 127.0.0.2).
 */
public class RouteTest {

    static final String TABLE = "127.0.0.1:80,127.0.0.1:8001\n127.0.0.2:80,127.0.0.1:8002";
    /**
     * Written by tests and read by the server's handler thread, hence volatile.
     */
    static volatile String table;
    /**
     * Counts only full table downloads, not md5 requests, so tests can tell a fresh download from
     * a file load.
     */
    static final AtomicInteger TABLE_HITS = new AtomicInteger();
    static HttpServer server;
    static String routeUri, downUri;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/route.txt", exchange -> {
            String text = table;
            // The md5 is computed from the current table text, so changing table also changes the
            // served digest.
            if (exchange.getRequestURI().getPath().endsWith(".md5")) {
                text = md5(text);
            } else {
                TABLE_HITS.incrementAndGet();
            }
            byte[] body = text.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        routeUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/route.txt";
        ServerSocket socket = new ServerSocket(0);
        // A port that was free a moment ago and now has no listener stands in as a route server
        // that is down.
        downUri = "http://127.0.0.1:" + socket.getLocalPort() + "/route.txt";
        socket.close();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clean() {
        table = TABLE;
        File dir = new File("pc_route");
        dir.mkdirs();
        // Removes the files PcRoute and DNS save, so tests do not depend on run order.
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    static String md5(String text) {
        try {
            // %032x left-pads with zeros to 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static List<RServer> servers(String... hosts) {
        List<RServer> list = new ArrayList<RServer>();
        for (String host : hosts) {
            list.add(new RServer(host));
        }
        return list;
    }

    static PcRoute pcRoute(String uri) {
        PcRoute route = new PcRoute();
        route.setRouteUri(uri);
        route.setDnsAddr("127.0.0.1");
        // init loads the table, from HTTP or the saved file, before the route is returned.
        route.init();
        return route;
    }

    @Test
    public void simpleRouteAndChains() {
        SimpleRoute simple = new SimpleRoute();
        simple.setDomainRServers("s.test", "h1:1", "h2:2");
        Selector<RServer> selector = simple.route("http://s.test/x");
        // Successive select calls go round robin over the servers in order.
        assertEquals("h1:1", selector.select().host);
        assertEquals("h2:2", selector.select().host);
        assertEquals("h1:1", selector.select().host);
        assertNull(simple.route("http://other.test/"));

        SimpleRoute second = new SimpleRoute();
        second.setDomainRServers("other.test", "h3:3");
        ChainsRoute chains = new ChainsRoute();
        chains.setChains(Arrays.<Route> asList(simple, second));
        // The chain returns the first non-null selector itself, the same object simple gave.
        assertSame(selector, chains.route("http://s.test/"));
        assertEquals(servers("h3:3"), chains.route("http://other.test/").getList());
        assertNull(chains.route("http://none.test/"));
    }

    @Test
    public void proxyRoutesPreferRoutesOverProxy() {
        ProxyRoute proxy = new ProxyRoute();
        // A line without "=" is skipped, and other routes still parse.
        proxy.setRoutes("a.test=h1:1,h2:2\nbad line\n");
        proxy.setProxy("p:1");
        ProxyRoute4 proxy4 = new ProxyRoute4();
        proxy4.setRoutes("a.test=h1:1,h2:2\nbad line\n");
        proxy4.setProxy("p:1");
        for (Route route : new Route[] { proxy, proxy4 }) {
            assertEquals(servers("h1:1", "h2:2"), route.route("http://a.test/x").getList());
            // A domain missing from routes goes to the proxy alone.
            assertEquals(servers("p:1"), route.route("http://b.test/").getList());
        }
    }

    @Test
    public void vServerParserSkipsCommentsAndBadLines() {
        Map<String, VServer> pool = VServerParser.parse("# vhost,rhost\n1.1.1.1:80,r1:1\r\n1.1.1.1:80, r2:2\n"
                + "#2.2.2.2:80,r3:3\nbad\n3.3.3.3:80,a,b\n\n4.4.4.4:80,r4:4");
        assertEquals(new HashSet<String>(Arrays.asList("1.1.1.1:80", "4.4.4.4:80")), pool.keySet());
        List<RServer> list = pool.get("1.1.1.1:80").getSelector().getList();
        assertEquals("r1:1", list.get(0).host);
        assertEquals("r2:2", list.get(1).host);
    }

    @Test
    public void buildKeyHashesLongUris() {
        // The scheme is dropped and the space becomes '+'.
        assertEquals("a.test/b+c?d", UriUtils.buildKey("http://a.test/b c?d"));
        String uri = "http://a.test/" + new String(new char[242]).replace('\0', 'x');
        assertEquals(uri.substring(7), UriUtils.buildKey(uri));
        uri += 'y';
        // One more character (250 in the key) switches to host plus the md5 of the whole uri.
        assertEquals("a.test/" + md5(uri), UriUtils.buildKey(uri));
    }

    @Test
    public void pcRouteLoadsTableAndRoutesByDns() {
        PcRoute route = pcRoute(routeUri);
        // init saves both the table and its md5 to files.
        assertEquals(TABLE, PcRoute.fileGet(PcRoute.POOL_FILE_NAME));
        assertEquals(md5(TABLE), PcRoute.fileGet(PcRoute.MD5_FILE_NAME));
        assertEquals(servers("127.0.0.1:8001"), route.route("http://r.example.test/a").getList());
        assertEquals(servers("127.0.0.1:8002"), route.route("http://127.0.0.2/a").getList());
        // A domain DNS cannot resolve yields null, not an exception.
        assertNull(route.route("http://nx.example.test/"));
        route.shutdown();
    }

    @Test
    public void pcRouteListsAndUsageDetail() {
        PcRoute route = pcRoute(routeUri);
        assertEquals(Arrays.asList("127.0.0.1:8002"), route.listRServersByVip("127.0.0.2:80"));
        List<String> hosts = route.listRServersByDomain("multi.example.test");
        Collections.sort(hosts);
        assertEquals(Arrays.asList("127.0.0.1:8001", "127.0.0.1:8002"), hosts);
        route.route("http://r.example.test/");
        // After a route call, toString lists the domain followed by its VServer.
        assertTrue(route.toString().contains("r.example.test\nVServer Object{vHost:127.0.0.1:80,"));
        route.shutdown();
    }

    @Test
    public void pcRouteTableSources() {
        pcRoute(routeUri).shutdown();
        int hits = TABLE_HITS.get();
        // md5 unchanged: the table comes from the file
        assertEquals(servers("127.0.0.1:8002"), pcRoute(routeUri).route("http://127.0.0.2/").getList());
        assertEquals(hits, TABLE_HITS.get());
        // HTTP down: the file
        assertEquals(servers("127.0.0.1:8002"), pcRoute(downUri).route("http://127.0.0.2/").getList());
        // neither
        new File(PcRoute.POOL_FILE_NAME).delete();
        try {
            pcRoute(downUri);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void pcRouteReloadsAfterClampedMillis() {
        PcRoute route = pcRoute(routeUri);
        route.setReloadMillis(1);
        // Values are clamped into the MIN to MAX reload range.
        assertEquals(PcRoute.MIN_RELOAD_MILLIS, route.reloadMillis);
        route.setReloadMillis(Integer.MAX_VALUE);
        assertEquals(PcRoute.MAX_RELOAD_MILLIS, route.reloadMillis);
        // The new table is not used until the reload interval has passed.
        table = "127.0.0.2:80,127.0.0.1:8003";
        assertEquals(servers("127.0.0.1:8002"), route.route("http://127.0.0.2/").getList());
        // Moving updateAt back by more than the maximum interval makes the next route call reload.
        route.updateAt.addAndGet(-PcRoute.MAX_RELOAD_MILLIS - 1);
        assertEquals(servers("127.0.0.1:8003"), route.route("http://127.0.0.2/").getList());
        route.shutdown();
    }

    @Test
    public void dnsResolvesSavesAndFallsBackToFile() {
        DNS dns = new DNS();
        dns.setDnsAddr("127.0.0.1");
        // A host already given as ip:port is returned unchanged.
        assertEquals("10.0.0.1:8080", dns.d2v("10.0.0.1:8080"));
        // The A record gets the default port 80.
        assertEquals("127.0.0.1:80", dns.d2v("r.example.test"));
        // The resolved address is saved under DOMAIN_PATH for later fallback.
        assertEquals("127.0.0.1", PcRoute.fileGet(DNS.DOMAIN_PATH + "r.example.test"));
        List<String> vips = dns.d2rs("multi.example.test:81");
        Collections.sort(vips);
        // Each A record keeps the given port 81.
        assertEquals(Arrays.asList("127.0.0.1:81", "127.0.0.2:81"), vips);
        // unknown to the DNS server: the saved file, else the bare name
        PcRoute.fileWrite(DNS.DOMAIN_PATH + "filed.example.test", "127.0.0.9\n");
        // The DNS server does not know this name, so the saved address is used with port 80.
        assertEquals("127.0.0.9:80", dns.d2v("filed.example.test"));
        // With neither a DNS answer nor a file, the bare name comes back.
        assertEquals("nx.example.test", dns.d2v("nx.example.test"));
        // refreshed after 10 minutes
        dns.getDnsMap().get("r.example.test").setList(Arrays.asList("127.0.0.5"), 0L);
        assertEquals("127.0.0.1:80", dns.d2v("r.example.test"));
    }

    @Test
    public void jndiRoutesOverwriteFirst() throws Exception {
        String overwrite = "r.example.test=127.0.0.1:9001,127.0.0.1:9002\n";
        PcRouteJNDI jndi = new PcRouteJNDI();
        jndi.setRouteUri(routeUri);
        jndi.setDnsAddr("127.0.0.1");
        jndi.setReloadMillis(120000);
        jndi.setRouteOverwrite(overwrite);
        jndi.start(null);
        // Overwrite entries win over the table for their domain.
        assertEquals(servers("127.0.0.1:9001", "127.0.0.1:9002"), jndi.route("http://r.example.test/").getList());
        // Domains without an overwrite still go through the table.
        assertEquals(servers("127.0.0.1:8002"), jndi.route("http://127.0.0.2/").getList());
        jndi.stop();

        PcRouteJNDI4 jndi4 = new PcRouteJNDI4();
        jndi4.setRouteUri(routeUri);
        jndi4.setDnsAddr("127.0.0.1");
        jndi4.setRouteOverwrite(overwrite);
        jndi4.init();
        assertEquals(servers("127.0.0.1:9001", "127.0.0.1:9002"), jndi4.route("http://r.example.test/").getList());
        assertEquals(servers("127.0.0.1:8002"), jndi4.route("http://127.0.0.2/").getList());
        // listRServersByDomain reads the table through DNS and ignores the overwrite, giving 8001.
        assertEquals(Arrays.asList("127.0.0.1:8001"), jndi4.listRServersByDomain("r.example.test"));
        assertEquals(Arrays.asList("127.0.0.1:8002"), jndi4.listRServersByVip("127.0.0.2:80"));
        jndi4.shutdown();
    }
}
