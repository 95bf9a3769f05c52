/*
 * Routes a request URI to a Selector of real servers. DNS.d2v turns the URI's domain into a
 * "vip:port" string, which keys the VServer pool. The pool is parsed from route text fetched from
 * routeUri, with routeUri + ".md5" checked first so that unchanged routes are not downloaded
 * again. Both are cached under pc_route/ as the fallback when HTTP fails. route() triggers reload
 * once reloadMillis has passed. init must run after the setters and before route, because it
 * configures DNS, starts the executor and loads the first pool.
 */
package cn.melneria.r.route;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PcRoute implements Route {
    final static Logger LOG = Logger.getLogger(PcRoute.class.getName());
	final static int DEFAULT_RELOAD_MILLIS = 10*60*1000;
	final static int MIN_RELOAD_MILLIS = 1*60*1000;
	final static int MAX_RELOAD_MILLIS = 30*60*1000;
	final static String MD5_FILE_NAME = "pc_route/route.txt.md5";
	final static String POOL_FILE_NAME = "pc_route/route.txt";
	
	Map<String, VServer> vServerPool;
	/**
	 * Used as a set, with the value always 1; it records each VServer that route() has returned,
	 * for the usage logs in reload and toString.
	 */
	ConcurrentHashMap<VServer, Integer> usedVServerMap = new ConcurrentHashMap<VServer, Integer>();
	
	DNS dns = new DNS();
	
	String routeUri;
	
	String dnsAddr;
	
	long reloadMillis = DEFAULT_RELOAD_MILLIS;
	
	ExecutorService executorService;

	/**
	 * Starts at construction, so after init loads the pool the next reload waits a full interval.
	 */
	AtomicLong updateAt = new AtomicLong(System.currentTimeMillis());
    
    ReentrantLock lock = new ReentrantLock();
	
	@Override
	public Selector<RServer> route(String uri) {
        // The reload runs on the request thread. If another thread holds the lock, reload returns
        // at once and this request uses the current pool.
        if (System.currentTimeMillis() - updateAt.get() > reloadMillis) {
            reload();
        }
        
		String domain = UriUtils.getDomain(uri);
		
		String host = dns.d2v(domain);
		
		VServer vServer = vServerPool.get(host);
		if (vServer == null) {
		    LOG.log(Level.WARNING, "[PcRoute] Can not get vServer for host: " + host + ", domain: " + domain);
			return null;
		}
		usedVServerMap.putIfAbsent(vServer, 1);
		return vServer.getSelector();
	}
	
	public List<String> listRServersByDomain(String domain) {
        List<String> result = new ArrayList<String>();

	    // Each element is an address with port; addresses with no VServer in the pool are skipped,
	    // so an unknown domain gives an empty list.
	    List<String> vHosts = dns.d2rs(domain);
	    
        for (String vHost : vHosts) {
            VServer vServer = vServerPool.get(vHost);
            if (vServer != null) {
                for (RServer rServer : vServer.getSelector().getList()) {
                    result.add(rServer.host);
                }
            }
        }
        
	    return result;
    }

    public List<String> listRServersByVip(String vip) {
        List<String> result = new ArrayList<String>();
        
        VServer vServer = vServerPool.get(vip);
        if (vServer != null) {
            for (RServer rServer : vServer.getSelector().getList()) {
                result.add(rServer.host);
            }
        }
        
        return result;
    }

    Map<String, VServer> setVServerPool(Map<String, VServer> vServerPool) {
		Map<String, VServer> oldPool = this.vServerPool;
		
		this.vServerPool = vServerPool;
		
		return oldPool;
	}
	
	void reload() {
	    boolean locked = false;
	    
	    try {
	        // A zero-wait tryLock never blocks; being the timed form it can throw
	        // InterruptedException, hence the catch below.
	        locked = lock.tryLock(0, TimeUnit.SECONDS);
	        if (!locked) {
	            LOG.info("[PcRoute] Try get reload lock failed, another thread reloading...");
	            return;
	        }

            // Set before any network call, so even a failed reload postpones the next attempt by a
            // full interval instead of retrying on every request.
            updateAt.set(System.currentTimeMillis());
	        
            String md5 = httpGet(routeUri + ".md5");
            String vServerPoolStr = null;
            
            boolean httpFail = md5 == null;
            if (md5 != null) {
                String oldmd5 = fileGet(MD5_FILE_NAME); // 如果本机没有md5文件, oldmd5=null
                
                if (md5.equals(oldmd5)) {
                    LOG.info("[PcRoute] md5 not changed, do not need reload");
                    // Unchanged md5 with a pool already loaded needs no work. On the first reload
                    // the pool is null, so the route is read from the local file.
                    if (vServerPool != null) {
                        return; 
                    }
                    vServerPoolStr = fileGet(POOL_FILE_NAME);
                    
                } else {
                    vServerPoolStr = httpGet(routeUri);
                    
                    if (vServerPoolStr == null) {
                        httpFail = true;
                    } else {
                        // The route file is written before its md5, so if writing stops between
                        // them, the md5 still mismatches and the next reload downloads again.
                        fileWrite(POOL_FILE_NAME, vServerPoolStr);
                        fileWrite(MD5_FILE_NAME, md5);
                    }
                }
            }
            
            // Reached when the md5 or the route download failed; the local copy is used whatever
            // its age. Without one, the exception escapes init or route, though finally still
            // releases the lock.
            if (httpFail) {
                LOG.warning("[PcRoute] Can not http get the lastest route info, try use local cache file.");
                
                vServerPoolStr = fileGet(POOL_FILE_NAME);
                if (vServerPoolStr == null) {
                    throw new RuntimeException("[PcRoute] File " + POOL_FILE_NAME + " not found and can't http get from " + routeUri + ".md5!");
                }
            }
            
            // The new pool replaces the old one in a single reference assignment, so readers never
            // see a half-built map; the old pool serves only the usage log below.
            Map<String, VServer> oldPool = setVServerPool(VServerParser.parse(vServerPoolStr));
    		
            if (oldPool != null) {
                LOG.info("[PcRoute] The old vServerPool is updateAt " + new Date(updateAt.get()));
                for (VServer v : oldPool.values()) {
                    if (usedVServerMap.containsKey(v)) {
                        LOG.info(v.toString());
                    }
                }
    		}
            LOG.info("[PcRoute] reload vServerPool OK.");
	    } catch (InterruptedException ex) {
	        LOG.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
	}

	public void setRouteUri(String routeUri) {
		this.routeUri = routeUri;
	}

	public void setDnsAddr(String dnsAddr) {
        this.dnsAddr = dnsAddr;
    }

	/**
	 * Widened to long, then clamped: 5,000 becomes 60,000 and 3,600,000 becomes 1,800,000.
	 */
	public void setReloadMillis(int reloadMillis) {
	    long _reloadMillis = reloadMillis;
		if (_reloadMillis > MAX_RELOAD_MILLIS) {
		    LOG.warning("[PcRoute] " + _reloadMillis + " is to large, use max reload millis " + MAX_RELOAD_MILLIS);
		    _reloadMillis = MAX_RELOAD_MILLIS;
		}
		
		if (_reloadMillis < MIN_RELOAD_MILLIS) {
            LOG.warning("[PcRoute] " + _reloadMillis + " is too small, use mix reload millis " + MIN_RELOAD_MILLIS);
            _reloadMillis = MIN_RELOAD_MILLIS;
		}
		
		this.reloadMillis = _reloadMillis;
	}

	public void init() {
	    String dnsServer = dnsAddr == null ? "system default" : dnsAddr;
	    LOG.log(Level.INFO, "[PcRoute] use dns server: " + dnsServer);
	    
		// One worker thread runs the background DNS refreshes that DNS queues, one at a time in
		// submission order.
		executorService = Executors.newSingleThreadExecutor();
		
		dns.setDnsAddr(dnsAddr);
		dns.setExecutorService(executorService);
		
		reload();
	}
	
	public void shutdown() {
		if (executorService != null) {
			// shutdown() refuses new tasks but lets queued refreshes finish; clearing the field
			// makes a second call do nothing.
			executorService.shutdown();
			
			executorService = null;
		}
	}

	static void fileWrite(String file, String text) {
	    try {
	        File dir = new File("pc_route");
	        if (!dir.exists()) {
	            dir.mkdirs();
	        }
	        
	        // FileWriter truncates the file and uses the platform default charset; an IOException
	        // becomes unchecked and aborts the reload.
	        PrintWriter writer = new PrintWriter(new FileWriter(file));
	        writer.print(text);
	        writer.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	static String fileGet(String file) {
	    BufferedReader reader = null;
	    
	    try {
	        // Any failure, including a missing file, is logged and returns null, which reload
	        // reads as "no local copy". Lines are rejoined with '\n' and trimmed, matching
	        // httpGet's trimmed md5.
	        reader = new BufferedReader(new FileReader(file));
	        StringBuilder buf = new StringBuilder();
	        String line;
	        while ((line = reader.readLine()) != null) {
	            buf.append(line).append('\n');
	        }
	        
	        return buf.toString().trim();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }
	    
        return null;
	}

	static String httpGet(String uri) {
	    String result = null;
	    InputStream is = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            
            conn.connect();
            
            byte[] buf = new byte[1024];
            StringBuilder sb = new StringBuilder();
            is = conn.getInputStream();
            // read returns -1 at end of stream, which ends the loop. An HTTP error status makes
            // getInputStream throw, so the caller gets null. Each chunk is decoded separately in
            // the default charset.
            for (int len=is.read(buf); len>0; len=is.read(buf)) {
                sb.append(new String(buf, 0, len));
            }
            
            result = sb.toString().trim();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "[PcRoute] " + uri + " get with exception " + ex.getMessage(), ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }
	    
	    return result;
	}
	
	@Override
	public String toString() {
	    StringBuilder buf = new StringBuilder("PcRoute usage detail:\n");
	    
	    Map<String, Selector<String>> dnsMap = dns.getDnsMap();
	    for (String domain : dnsMap.keySet()) {
	        buf.append(domain).append('\n');
	        
	        Selector<String> selector = dnsMap.get(domain);
	        for (int i=0,c=selector.size(); i<c; i++) {
	            String vHost = selector.select(i);
	            for (VServer vServer : vServerPool.values()) {
	                if (vServer.vHost.startsWith(vHost + ':') && usedVServerMap.containsKey(vServer)) {
	                    buf.append(vServer.toString()).append('\n');
	                }
	            }
	        }
	    }
	    
	    return buf.toString();
	}
}
