/*
 * Runs the whole chain on loopback, acting as both caller and host. It starts an R server and a
 * route-table server, then joins PcRouteJNDI4, SimpleRoute and ProxyRoute4 into a ChainsRoute.
 * That route feeds an RClient backed by memcached and an in-memory MapHelper, and each sample uri
 * is fetched twice. The whalin SockIOPool must be initialized before the client touches memcached.
 * PcRouteJNDI is then driven through start, route and stop, and everything is closed at the end.
 */
package cn.melneria.r;

import cn.melneria.r.client.MapHelper;
import cn.melneria.r.client.RClient;
import cn.melneria.r.route.ChainsRoute;
import cn.melneria.r.route.PcRouteJNDI;
import cn.melneria.r.route.PcRouteJNDI4;
import cn.melneria.r.route.ProxyRoute4;
import cn.melneria.r.route.Route;
import cn.melneria.r.route.SimpleRoute;

import com.danga.MemCached.MemCachedClient;
import com.sun.net.httpserver.HttpServer;
import com.whalin.MemCached.SockIOPool;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * 示例: 做调用方和Resin宿主的部分. <br>
 * 需要127.0.0.1:11211的memcached, 及127.0.0.1:53的dnsmasq(r.example.test -> 127.0.0.1), 见README. <br>
 * 参数(可选): R服务端口 路由表服务端口, 默认18080 18081
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Both ports are optional positional arguments; a non-numeric one throws
        // NumberFormatException here.
        int rPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int routePort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        String rHost = "127.0.0.1:" + rPort;

        // memcached连接池, 由调用方设置
        SockIOPool pool = SockIOPool.getInstance();
        pool.setServers(new String[] { "127.0.0.1:11211" });
        pool.initialize();

        // R服务: 内容由Host和uri算出, 路径含/status/的返回该状态码
        HttpServer rServer = startServer(rPort);
        rServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Characters 8 to 11 follow "/status/", so "/status/502?run=1" answers 502; a shorter
            // path after that prefix throws.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8, 11)) : 200;
            // The body echoes the Host and Referer the client sent, so the printed result shows
            // which vhost and referer reached the server.
            byte[] body = ("R of " + exchange.getRequestHeaders().getFirst("Host") + path + " for "
                    + exchange.getRequestHeaders().getFirst("Referer")).getBytes("GBK");
            exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        // 路由表服务: vip 127.0.0.1:80 (r.example.test的A记录, 默认端口) 对应本机的R服务
        String table = "# vhost,rhost\n127.0.0.1:80," + rHost + "\n";
        // This is the digest that a request for route.txt.md5 receives, computed once from the
        // fixed table.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(table.getBytes())).toString(16);
        HttpServer routeServer = startServer(routePort);
        // The "/route.txt" context also matches "/route.txt.md5" by prefix, and the path suffix
        // picks digest or table.
        routeServer.createContext("/route.txt", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".md5") ? md5 : table).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String routeUri = "http://127.0.0.1:" + routePort + "/route.txt";
        // Overwrite lines send over.example.test and bad.example.test straight to the R server,
        // bypassing the DNS and table lookup.
        String overwrite = "over.example.test=" + rHost + "\nbad.example.test=" + rHost;

        // Resin 4 的部分: setters, init()
        PcRouteJNDI4 pcRoute = new PcRouteJNDI4();
        pcRoute.setRouteUri(routeUri);
        pcRoute.setDnsAddr("127.0.0.1");
        pcRoute.setRouteOverwrite(overwrite);
        pcRoute.init();
        SimpleRoute simpleRoute = new SimpleRoute();
        simpleRoute.setDomainRServers("simple.example.test", rHost);
        ProxyRoute4 proxyRoute = new ProxyRoute4();
        proxyRoute.setProxy(rHost);
        ChainsRoute route = new ChainsRoute();
        // The chain is tried in this order, so the table route answers first, SimpleRoute covers
        // simple.example.test, and ProxyRoute4 catches every other domain.
        route.setChains(Arrays.<Route> asList(pcRoute, simpleRoute, proxyRoute));

        // 小的持久化helper, 存在内存里
        MapHelper helper = new MapHelper();
        RClient client = new RClient();
        client.setMemCachedClient(new MemCachedClient());
        client.setRoute(route);
        client.setHelper(helper);
        client.setClientUri("http://client.example.test");
        client.setSoTimeout(3000);
        client.setConnectTimeout(3000);
        client.setHttpThreads(4);
        client.init();

        String run = "?run=" + System.currentTimeMillis(); // 每次运行不同的uri, 不命中上次的缓存
        String[] uris = { "http://r.example.test/news/1.html" + run, "http://over.example.test/a.html" + run,
                "http://simple.example.test/b.html" + run, "http://bad.example.test/status/502" + run };
        for (String uri : uris) {
            System.out.println("get " + uri + " -> [" + client.get(uri, "/ref", 3, TimeUnit.SECONDS) + "]");
            // The same uri again is expected to come from memcached without another HTTP request.
            System.out.println("again (memcached) -> [" + client.get(uri, "/ref", 3, TimeUnit.SECONDS) + "]");
            System.out.println("  " + route.route(uri));
        }
        String puri = "http://r.example.test/persist.html" + run;
        // This passes true for the persistence flag, so the result is also handed to
        // MapHelper.update; the next line shows how many entries the helper holds.
        System.out.println("persistence " + puri + " -> [" + client.get(puri, null, true, 3, TimeUnit.SECONDS) + "]");
        System.out.println("  helper holds " + helper.store.size() + " resource(s)");

        System.out.println("listRServersByDomain(r.example.test): " + pcRoute.listRServersByDomain("r.example.test"));
        System.out.println("listRServersByVip(127.0.0.1:80): " + pcRoute.listRServersByVip("127.0.0.1:80"));
        System.out.println(pcRoute);
        // The client and PcRouteJNDI4 are shut down before PcRouteJNDI starts against the same
        // route table.
        client.shutdown();
        pcRoute.shutdown();

        // Resin 3 的部分: setters, start(ctx), route, stop()
        PcRouteJNDI jndi = new PcRouteJNDI();
        jndi.setRouteUri(routeUri);
        jndi.setDnsAddr("127.0.0.1");
        jndi.setRouteOverwrite(overwrite);
        // A null BootstrapContext is passed because nothing in this example reads it.
        jndi.start(null);
        System.out.println("PcRouteJNDI route r.example.test: " + jndi.route("http://r.example.test/"));
        System.out.println("PcRouteJNDI route over.example.test: " + jndi.route("http://over.example.test/"));
        jndi.stop();

        rServer.stop(0);
        routeServer.stop(0);
        pool.shutDown();
        org.xbill.DNS.NioClient.close(); // dnsjava的selector线程, 宿主退出时关闭
    }

    static HttpServer startServer(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
        return server;
    }
}
