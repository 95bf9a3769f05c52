/*
 * Serves R content by URI through a memcached-backed cache, falling back to a pluggable
 * RClientHelper and finally to an HTTP GET against a server chosen by the Route. get() reads the
 * cache first, then optionally the helper, then claims the key with memcached add so only one
 * caller submits doGet to the thread pool while the others return blank or helper data. doGet runs
 * httpGet, which retries over the Selector, and writes the result or an error marker back to the
 * same key. init() must run before get(), and the tuning setters only take effect if called before
 * init().
 */
package cn.melneria.r.client;

import cn.melneria.r.route.RServer;
import cn.melneria.r.route.Route;
import cn.melneria.r.route.Selector;
import cn.melneria.r.route.UriUtils;

import com.danga.MemCached.MemCachedClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 通过route调用R服务的客户端, 结果缓存在memcached中. <br>
 * 缓存时间支持http的Cache-Control(max-age). <br>
 * 大体逻辑如下:
 * 
 * <p>
 * 
 * <pre>
 * 1. 先从缓存取, 如果存在, 直接返回
 * 2. 如果缓存没有, 且为persistence, 从helper获取, 未过期则写回缓存并返回
 * 3. 否则通过memcached的add进入独占, 获得独占的线程在线程池中做http get, 其他线程直接返回空或helper的数据
 * 4. http get成功则写缓存, persistence时通过helper.update回调持久化; 失败则缓存空结果或helper的旧数据
 * </pre>
 * 
 * 独占机制通过memcached实现, 超过5分钟则独占失效.
 * <p>
 * 缓存的内容首部为 秒级timestamp-缓存秒数, 以逗号分隔后紧跟内容
 */
public class RClient {

    final static Log LOG = LogFactory.getLog(RClient.class);
    /**
     * Separate logger category used only by httpGet for successful requests that take longer than
     * slowMillis.
     */
    final static Log SLOW_LOG = LogFactory.getLog("cn.melneria.r.client.RClient.SlowLog");

    /**
     * Three-character cache markers recognised by get(): CACHE_FETCHING is written by add() while
     * a fetch is in progress, and CACHE_BLANK is written for 5 minutes by default after a failed
     * non-persistent fetch.
     */
    public static final String CACHE_FETCHING = "0-0";
    public static final String CACHE_BLANK = "0-1";
    public static final String BLANK = "";
    static final int DEFAULT_RETRY = 3;
    static final int DEFAULT_HTTP_THREADS = 10;
    static final int DEFAULT_MAX_PER_ROUTE = 3;
    static final int DEFAULT_CONNECT_TIMEOUT = 60 * 1000;
    static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
    /**
     * 4 hours is 14,400,000 ms, used when the response has no usable max-age; 5 minutes is 300,000
     * ms, used as the lifetime of error entries.
     */
    static final int DEFAULT_CACHE_MILLIS = 4 * 60 * 60 * 1000;
    static final int DEFAULT_ERROR_CACHE_MILLIS = 5 * 60 * 1000;
    static final int DEFAULT_SLOW_MILLIS = 5 * 1000;

    /**
     * Tuning values read once by init() and by the request path; changing httpThreads, maxPerRoute
     * or the timeouts after init() does not resize the pool or the connection manager.
     */
    int maxRetry = DEFAULT_RETRY;
    int httpThreads = DEFAULT_HTTP_THREADS;
    int maxPerRoute = DEFAULT_MAX_PER_ROUTE;
    int soTimeout = DEFAULT_SOCKET_TIMEOUT;
    int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    int cacheMillis = DEFAULT_CACHE_MILLIS;
    int errorCacheMillis = DEFAULT_ERROR_CACHE_MILLIS;
    int slowMillis = DEFAULT_SLOW_MILLIS;
    Route route;
    DefaultHttpClient httpClient;
    MemCachedClient memCachedClient;
    ExecutorService executorService;
    String clientUri;

    /**
     * Default helper whose get returns R.BLANK_R and whose update does nothing, so persistence
     * calls still have a target when setHelper is never called.
     */
    RClientHelper helper = new RClientHelper() {
        @Override
        public void update(String uri, String key, String content, long resourceTimeMillis, long cacheLifeMillis) {
        }

        @Override
        public R get(String uri, String key) {
            return R.BLANK_R;
        }
    };

    /**
     * 初始化
     */
    public void init() {
        LOG.info("initing...");

        HttpParams params = new BasicHttpParams();
        LOG.info("set sockect timeout " + soTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        LOG.info("set connect timeout " + connectTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();
        LOG.info("set max total connections " + httpThreads * 3);
        // Total connections are three times the thread count, so with the default of 10 threads
        // the manager allows 30 connections and 3 per route.
        cm.setMaxTotal(httpThreads * 3);
        cm.setDefaultMaxPerRoute(maxPerRoute);

        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
        httpClient = new DefaultHttpClient(cm, params);

        // Reads the Host and RefererUri attributes that httpGet puts into the per-request context.
        // The Host header therefore carries the domain of the logical uri, not of the rewritten
        // server uri.
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException,
                    IOException {
                request.setHeader("User-Agent", RClient.class.getName());
                request.setHeader("Host", (String) context.getAttribute("Host"));
                request.setHeader("Pragma", "no-cache");
                request.setHeader("Cache-Control", "no-cache");
                String refererUri = (String) context.getAttribute("RefererUri");
                if (clientUri != null) {
                    if (refererUri != null) {
                        request.setHeader("Referer", clientUri + refererUri);
                    } else {
                        request.setHeader("Referer", clientUri);
                    }
                }
            }
        });
        LOG.info("set http thread pool size " + httpThreads);
        // Fixed pool that runs doGet; its size also limits how many fetches can run at once across
        // all keys.
        executorService = Executors.newFixedThreadPool(httpThreads);
        LOG.info("inited.");
    }

    /**
     * 结束, 释放资源
     */
    public void shutdown() {
        LOG.info("shutdown...");
        // Stops accepting new fetches; tasks already submitted are not interrupted.
        executorService.shutdown();
        httpClient.getConnectionManager().shutdown();
        LOG.info("shutdowned.");
    }

    public void setMemCachedClient(MemCachedClient memCachedClient) {
        this.memCachedClient = memCachedClient;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setHelper(RClientHelper helper) {
        this.helper = helper;
    }

    public void setClientUri(String clientUri) {
        this.clientUri = clientUri;
    }

    public void setErrorCacheMillis(int errorCacheMillis) {
        this.errorCacheMillis = errorCacheMillis;
    }

    public void setCacheMillis(int cacheMillis) {
        this.cacheMillis = cacheMillis;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public void setHttpThreads(int httpThreads) {
        this.httpThreads = httpThreads;
    }

    public void setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
    }

    public void setSlowMillis(int slowMillis) {
        this.slowMillis = slowMillis;
    }

    /**
     * 不使用persistence的get. <br>
     * 先从缓存读, 如果有缓存直接返回, 否则通过http get获取, 最多等待timeout
     */
    public String get(final String uri, final String refererUri, final int timeout, final TimeUnit timeUnit) {
        return get(uri, refererUri, false, timeout, timeUnit);
    }

    /**
     * 先找缓存, 缓存没有找helper, helper没有则通过http get获取.
     * 
     * @param uri 请求的uri
     * @param refererUri 附加在clientUri后作为Referer
     * @param persistence 是否使用helper的持久化数据
     * @param timeout 等待http get结果的时间
     * @param timeUnit timeout的单位
     * @return 内容, 取不到时为空串
     */
    public String get(final String uri, final String refererUri, final boolean persistence, final int timeout,
            final TimeUnit timeUnit) {
        // Every cache read, write and add for this uri uses the same key, so markers, content and
        // the exclusive claim share one memcached entry.
        String key = UriUtils.buildKey(uri);
        String result = (String) memCachedClient.get(key);
        long now = System.currentTimeMillis();
        if (result != null) {
            // Only an exact three-character "0-x" value is treated as a marker. Real entries start
            // with a seconds timestamp and so are longer.
            if (result.length() == 3 && result.charAt(0) == '0' && result.charAt(1) == '-') { // 0-0 或 0-1
                if (result.charAt(2) == '1') { // 0-1
                    return BLANK;
                }
                if (result.charAt(2) == '0') { // 0-0
                    // Another thread holds the fetch claim, so this caller does not wait for it:
                    // it returns the helper's content or blank immediately.
                    if (persistence) {
                        R r = helper.get(uri, key);
                        return r.content;
                    } else {
                        return BLANK;
                    }
                }
            }
            // Strips the "seconds-lifeSeconds," header written by doGet. For example,
            // "5000-14400,abc" returns "abc", and a value without a comma is returned unchanged.
            int pos = result.indexOf(',');
            if (pos > 0 && pos < result.length()) {
                return result.substring(pos + 1);
            }
            return result;
        }

        if (persistence) {
            R r = helper.get(uri, key);
            // Only data whose remaining life is positive is trusted. The cache entry then expires
            // at now plus that remaining life, so it does not outlive the helper's own expiry.
            long life = r.lifeMillis();
            if (life > 0L) { // 没过期数据, 直接返回
                memCachedClient.set(key, r.mcContent(), new Date(now + life));
                return r.content;
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("apply to http get uri:" + uri + " for key:" + key);
        }
        // memcached add succeeds only when the key is absent, so exactly one caller per key wins
        // the claim. The marker expires after 300,000 ms (5 minutes), so a stuck fetch frees the
        // key.
        if (memCachedClient.add(key, CACHE_FETCHING, new Date(now + 300000L))) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("apply ok, read result with another thread, uri:" + uri + " for key:" + key);
            }
            Future<String> future = executorService.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return doGet(uri, refererUri, key, persistence);
                }
            });
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("try to read result with timeout: " + timeout + " " + timeUnit);
                }
                // Waits at most timeout; the submitted task keeps running after a timeout.
                result = future.get(timeout, timeUnit);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("try to read result sucessce.");
                }
            } catch (InterruptedException ex) {
                LOG.info(uri + " get with InterruptedException " + ex.getMessage(), ex);
                result = blankOrStale(uri, key, now, persistence);
            } catch (ExecutionException ex) {
                LOG.info(uri + " get with ExecutionException " + ex.getMessage(), ex);
                result = blankOrStale(uri, key, now, persistence);
            } catch (TimeoutException ex) {
                LOG.info(uri + " get with TimeoutException");
                // A timeout writes nothing to the cache, because the still-running doGet will
                // overwrite the CACHE_FETCHING marker itself when it finishes.
                result = persistence ? helper.get(uri, key).content : BLANK;
            }
            return result;
        } else { // apply failed
            if (LOG.isDebugEnabled()) {
                LOG.debug("apply failed");
            }
            // CACHE_FETCHING || CACHE_BLANK || persistence value
            if (persistence) { // 后备helper数据返回
                // The add failed because the key already holds a marker or content, possibly
                // written by another thread after this caller's first read.
                R r = helper.get(uri, key);
                return r.content;
            }
            return BLANK;
        }
    }

    /**
     * Runs on a pool thread. It fetches with retries, caches the body with its computed lifetime,
     * and calls helper.update when persistence is set. Any failure is handed to blankOrStale, so
     * the CACHE_FETCHING marker is always replaced.
     */
    String doGet(String uri, String refererUri, String key, boolean persistence) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("into to thread pool to run doGet " + uri);
        }
        String result;
        HttpResult httpResult = httpGet(uri, refererUri);
        long now = System.currentTimeMillis();
        // httpGet returns null only after every retry has failed.
        if (httpResult == null) {
            LOG.error(uri + " get failed, set cache to CACHE_BLANK with millis: " + errorCacheMillis);
            result = blankOrStale(uri, key, now, persistence);
        } else {
            long resultCacheMillis = httpResult.cacheMillis;
            result = httpResult.responseText;
            // responseText is null when the body could not be decoded, so a 200 response can still
            // be cached as an error.
            if (result == null) {
                LOG.error(uri + " get failed, set cache to CACHE_BLANK with millis: " + errorCacheMillis);
                result = blankOrStale(uri, key, now, persistence);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("set content for cache key:" + key + ", with millis " + resultCacheMillis);
                }
                // Header example: now = 5,000,123 ms with a 14,400,000 ms lifetime gives
                // "5000-14400,". The same lifetime sets the memcached expiry.
                String header = (now / 1000) + "-" + (resultCacheMillis / 1000) + ',';
                memCachedClient.set(key, header + result, new Date(now + resultCacheMillis));
                if (persistence) {
                    // 调用回调
                    helper.update(uri, key, result, now, resultCacheMillis);
                }
            }
        }
        return result;
    }

    /**
     * Caches an error result for errorCacheMillis. With persistence it caches the helper's
     * content, as returned by mcContent(), even if that content has expired; otherwise it caches
     * CACHE_BLANK and returns blank.
     */
    String blankOrStale(String uri, String key, long now, boolean persistence) {
        if (persistence) {
            R r = helper.get(uri, key);
            memCachedClient.set(key, r.mcContent(), new Date(now + errorCacheMillis));
            return r.content;
        } else {
            memCachedClient.set(key, CACHE_BLANK, new Date(now + errorCacheMillis));
            return BLANK;
        }
    }

    /**
     * 根据Cache-Control的max-age计算缓存时间, 小于100秒时使用默认缓存时间
     */
    int calcCacheMillis(HttpResponse response) {
        // Lifetime from Cache-Control. "max-age=600" gives 600,000 ms; "max-age=60" gives 60,000
        // ms, below 100,000, so the default is used. A header such as "public, max-age=600" does
        // not start with "max-age=" and keeps the default.
        int result = cacheMillis;
        String cacheControl = null;
        try {
            // A missing header or a value such as "max-age=600, public" throws, and the exception
            // is caught, so the default lifetime is kept.
            cacheControl = response.getLastHeader("Cache-Control").getValue();
            if (cacheControl != null && cacheControl.indexOf("max-age=") == 0) {
                result = Integer.parseInt(cacheControl.substring(8)) * 1000; // max-age=123
                if (result < 100000)
                    result = cacheMillis;
            }
        } catch (Exception ex) {
            LOG.info("Cache-Control format error: " + cacheControl + " " + ex.getMessage());
        }
        return result;
    }

    /**
     * Attempts are capped by both the server count and maxRetry. With 5 servers and maxRetry 3
     * there are 3 attempts, with 2 servers there are 2, and with no selector there is 1.
     */
    HttpResult httpGet(String uri, String refererUri) {
        Selector<RServer> selector = route.route(uri);
        return httpGet(uri, refererUri, selector, -1, selector == null ? 1
                : (selector.size() > this.maxRetry ? this.maxRetry : selector.size()));
    }

    /**
     * Same as the two-argument form, but the caller's retry replaces maxRetry as the cap.
     */
    HttpResult httpGet(String uri, String refererUri, int retry) {
        Selector<RServer> selector = route.route(uri);
        return httpGet(uri, refererUri, selector, -1, selector == null ? retry : (selector.size() > retry ? retry
                : selector.size()));
    }

    /**
     * Makes one attempt, then recurses with retry decremented until it reaches zero. selIndex is
     * -1 on the first call, and on later calls it holds the previous choice, which is passed to
     * selector.selectIndex(int).
     */
    HttpResult httpGet(String uri, String refererUri, Selector<RServer> selector, int selIndex, int retry) {
        RServer r = RServer.EMPTY_RSERVER;
        String ruri = uri;
        // Without a selector or a selectable index, the request goes to the logical uri itself and
        // counters are recorded on RServer.EMPTY_RSERVER.
        if (selector != null) {
            if (selIndex == -1) {
                selIndex = selector.selectIndex();
            } else {
                selIndex = selector.selectIndex(selIndex);
            }
            if (selIndex != -1) {
                r = selector.select(selIndex);
                ruri = UriUtils.buildRUri(uri, r);
            }
        }
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(ruri);
            long startAt = System.currentTimeMillis();
            // The start time is recorded on the server before the request, and the same value is
            // used for the slow-request check.
            r.setAt(startAt);
            HttpContext context = new BasicHttpContext();
            context.setAttribute("Host", UriUtils.getDomain(uri));
            context.setAttribute("RefererUri", refererUri);
            if (LOG.isDebugEnabled()) {
                LOG.debug("start get uri " + uri + ':' + ruri + " with retry " + retry);
            }
            HttpResponse httpResponse = httpClient.execute(httpGet, context);
            if (LOG.isDebugEnabled()) {
                LOG.debug("finish get uri " + uri + ':' + ruri);
            }
            StatusLine statusLine = httpResponse.getStatusLine();
            // Only 200 returns a result. Every other status updates a counter on the server and
            // falls through to the retry step.
            switch (statusLine.getStatusCode()) {
            case 502: // 502 主动做的reject
                r.addRc();
                LOG.warn(uri + ':' + ruri + " get with statusLine " + statusLine);
                break;
            case 504: // 504 网关超时
                r.addTc();
                LOG.warn(uri + ':' + ruri + " get with statusLine " + statusLine);
                break;
            case 200:
                r.addOk();
                // HttpResult reads the whole entity here, before the finally block aborts the
                // request, so the body is complete when returned.
                HttpResult result = new HttpResult(httpResponse);
                long elapsed = System.currentTimeMillis() - startAt;
                if (elapsed > slowMillis) {
                    SLOW_LOG.info(elapsed + " millis used get " + uri + " with " + ruri);
                }
                return result;
            default:
                r.addEc();
                LOG.warn(uri + ':' + ruri + " get with statusLine " + statusLine);
            }
        } catch (HttpHostConnectException ex) { // 这个exception没有来自服务端, 且不耗时
            // A refused connection is counted with addRc, like a 502.
            r.addRc();
            LOG.warn(uri + ':' + ruri + " get with HttpHostConnectException: " + ex.getMessage(), ex);
        } catch (ConnectTimeoutException ex) {
            // Connect and socket timeouts are only logged and update no counter before the retry.
            LOG.warn(uri + ':' + ruri + " get with ConnectTimeoutException: " + ex.getMessage(), ex);
        } catch (SocketTimeoutException ex) {
            LOG.warn(uri + ':' + ruri + " get with SocketTimeoutException: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            r.addEc();
            LOG.warn(uri + ':' + ruri + " get with Exception: " + ex.getMessage(), ex);
        } finally {
            // Aborting in every case releases the pooled connection, including for non-200
            // responses whose entity was never read.
            if (httpGet != null) {
                httpGet.abort();
            }
        }
        // retry counts the attempts that remain including this one, so a retry of 3 makes at most
        // three requests.
        if (--retry > 0) {
            LOG.info(uri + ':' + ruri + " get retry, left times: " + retry);
            return httpGet(uri, refererUri, selector, selIndex, retry);
        } else {
            LOG.info(uri + ':' + ruri + " get finished with null!");
            return null;
        }
    }

    /**
     * Parsed 200 response: a cache lifetime in milliseconds and a body decoded as GBK.
     */
    class HttpResult {
        long cacheMillis;
        String responseText;

        public HttpResult(HttpResponse response) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("start parse response for cacheMillis and responseText");
            }
            // The lifetime is computed before the body is read, so it is set even when decoding
            // fails.
            this.cacheMillis = calcCacheMillis(response);
            try {
                // On failure the error is logged and responseText stays null, which doGet treats
                // as a failed fetch.
                this.responseText = EntityUtils.toString(response.getEntity(), "GBK");
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("finish parse http response for cachedMillis: " + cacheMillis + " and responseText");
            }
        }

    }
}
