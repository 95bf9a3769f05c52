/*
 * Resolves domain names to virtual IPs through DNS A-record lookups, caching each domain's address
 * list in a Selector in dnsMap and mirroring it to a per-domain file so the list survives DNS
 * failures and restarts. d2v returns one address with the port and d2rs returns them all. On the
 * first call for a domain both methods resolve synchronously and fall back to the file when DNS
 * yields nothing. Later calls refresh entries older than DEFAULT_CACHE_MILLIS, on the executor
 * when one is set and inline otherwise. Refreshes lock the selector, and file I/O locks the
 * interned domain string.
 */
package cn.melneria.r.route;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DNS {
    final static Logger LOG = Logger.getLogger(DNS.class.getName());
    /**
     * Ten minutes (600,000 ms); an entry older than this is refreshed the next time it is used.
     */
    final static int DEFAULT_CACHE_MILLIS = 10*60*1000;
    final static String DOMAIN_PATH = "pc_route/domain_";
    
	/**
	 * When null, stale entries are refreshed on the caller's thread while the selector lock is
	 * held.
	 */
	ExecutorService executorService;
	/**
	 * Keyed by the bare domain without its port. A domain is only added once DNS or its file
	 * produced at least one address, so an unresolvable domain is looked up again on every call.
	 */
	Map<String, Selector<String>> dnsMap = new ConcurrentHashMap<String, Selector<String>>();
	
	public DNS() {
	}
	
    public void setDnsAddr(String dnsAddr) {
        try {
            // Lookup.setDefaultResolver is static in dnsjava, so this resolver, with its 500 ms
            // per-query timeout, serves every Lookup in the JVM, not only this instance's.
            SimpleResolver resolver = new SimpleResolver(dnsAddr);
            resolver.setTimeout(0, 500);
            Lookup.setDefaultResolver(resolver);
        } catch (UnknownHostException ex) {
            throw new RuntimeException(dnsAddr + " is not a valid dns server ip", ex);
        }
    }

	public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
	
	/**
	 * domain to vip
	 * 
	 * @param domain
	 */
	public String d2v(String domain) {
		// Splits off an optional port: "api.example.com:8080" gives _domain "api.example.com" and
		// _port ":8080". With no colon the port defaults to ":80", and it keeps its colon so it
		// can be appended directly.
		int pos = domain.indexOf(':');
		
		String _domain = domain;
		String _port = ":80";
		if (pos > -1) {
			_domain = domain.substring(0, pos);
			_port = domain.substring(pos);
		}
		
		char ch = _domain.charAt(_domain.length() - 1);
		if (ch < '0' || ch > '9') {
			Selector<String> selector = dnsMap.get(_domain);
			// On first use the selector is registered, and the file rewritten, only when DNS
			// answered; otherwise the last saved list is loaded from the file.
			if (selector == null) {
				List<String> domainHosts = getDomainHosts(_domain);
				
				selector = new Selector<String>();
				
				if (!domainHosts.isEmpty()) {
					selector.setList(domainHosts);
			        dnsMap.put(_domain, selector);
			        saveDomainToFile(_domain, domainHosts);
				} else {
					domainHosts = loadDomainFromFile(_domain);
					
			        if (!domainHosts.isEmpty()) {
						selector.setList(domainHosts);
				        dnsMap.put(_domain, selector);
					}
				}
				
			} else {
	            // Locking the selector makes the age check and the refresh decision atomic per
	            // domain, while other domains are not blocked.
	            synchronized(selector) {
	                long now = System.currentTimeMillis();
	                long tl = now - selector.getUpdateAt();

	                if (tl > DEFAULT_CACHE_MILLIS) {
	                    if (executorService != null) {
                            final Selector<String> sel = selector;
                            final String _dmn = _domain;
                            
                            // Stamping updateAt before submitting makes concurrent callers see a
                            // fresh entry, so only one background lookup is queued per stale
                            // period; callers keep getting the old addresses until it finishes.
                            selector.updateAt = now;
                            executorService.submit(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    List<String> domainHosts = getDomainHosts(_dmn);
                                    
                                    // An empty result leaves both the cached list and the file
                                    // untouched, so during a DNS outage the last known addresses
                                    // keep being served.
                                    if (!domainHosts.isEmpty()) {
                                        synchronized(sel) {
                                            sel.setList(domainHosts);
                                        }
                                        
                                        saveDomainToFile(_dmn, domainHosts);
                                    }
                                    return null;
                                }
                            });
	                    } else {
	                        // Here the lookup, including its retry pauses, runs while the selector
	                        // lock is held, so other callers for this domain wait.
	                        List<String> domainHosts = getDomainHosts(_domain);
    						
		                    if (!domainHosts.isEmpty()) {
		                        selector.setList(domainHosts);
		                        saveDomainToFile(_domain, domainHosts);
		                    }
	                    }
	                }
                }
			}

			if (selector.select() == null) {
				return _domain;
			}

			return selector.select() + _port;
		}

		return _domain + _port;
	}
	
	/**
	 * domain to realserver(s)
	 * 
	 * @param domain
	 */
	public List<String> d2rs(String domain) {
	    final List<String> result = new ArrayList<String>();
	    
        int pos = domain.indexOf(':');
        
        String _domain = domain;
        String _port = ":80";
        if (pos > -1) {
            _domain = domain.substring(0, pos);
            _port = domain.substring(pos);
        }
        
        char ch = _domain.charAt(_domain.length() - 1);
        if (ch < '0' || ch > '9') {
            Selector<String> selector = dnsMap.get(_domain);
            if (selector == null) {
                List<String> domainHosts = getDomainHosts(_domain);
                
                selector = new Selector<String>();
                
                if (!domainHosts.isEmpty()) {
                    selector.setList(domainHosts);
                    dnsMap.put(_domain, selector);
                    saveDomainToFile(_domain, domainHosts);
                } else {
                    domainHosts = loadDomainFromFile(_domain);
                    
                    if (!domainHosts.isEmpty()) {
                        selector.setList(domainHosts);
                        dnsMap.put(_domain, selector);
                    }
                }
                
            } else {
                synchronized(selector) {
                    final long now = System.currentTimeMillis();
                    long tl = now - selector.getUpdateAt();

                    if (tl > DEFAULT_CACHE_MILLIS) {
                        if (executorService != null) {
                            final Selector<String> s = selector;
                            final String _d = _domain;
                            executorService.submit(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    List<String> domainHosts = getDomainHosts(_d);
                                    
                                    if (!domainHosts.isEmpty()) {
                                        // The time the entry was found stale, now, is passed to
                                        // setList together with the list.
                                        s.setList(domainHosts, now);
                                        saveDomainToFile(_d, domainHosts);
                                    }
                                    return null;
                                }
                            });
                            
                        } else {
                            List<String> domainHosts = getDomainHosts(_domain);
                            
                            if (!domainHosts.isEmpty()) {
                                selector.setList(domainHosts, now);
                                saveDomainToFile(_domain, domainHosts);
                            }
                        }
                    }
                }
            }
        
            for (String rHost : selector.getList()) {
                result.add(rHost + _port);
            }
        } else {
            result.add(_domain + _port);
        }

		return result;
	}
	
	List<String> loadDomainFromFile(String domain) {
        LOG.log(Level.INFO, "Load vip(s) of domain " + domain + " from file");
        // Interning yields one lock object per domain name, shared with saveDomainToFile, so
        // within this JVM a read never overlaps a write of the same file.
        synchronized(domain.intern()) {
            List<String> result = new ArrayList<String>(4);
            BufferedReader br = null;
            
            try {
                File file = new File(DOMAIN_PATH + domain.replace(':', '_'));
                // A missing file yields an empty list, which the callers treat like an unresolved
                // domain.
                if (file.exists()) {
                    br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        result.add(line.trim());
                    }
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace(System.out);
                    }
                }
            }
    	
            return result;
        }
	}
	
	void saveDomainToFile(String domain, List<String> vips) {
	    LOG.log(Level.INFO, "Save vip(s) of domain " + domain + " to file");
	    synchronized(domain.intern()) {
    	    PrintWriter pw = null;
    	    try {
    	        // PrintWriter(String) creates or truncates the file, so the list replaces the
    	        // previous one. It is written one address per line, which is the format
    	        // loadDomainFromFile reads back.
    	        pw = new PrintWriter(DOMAIN_PATH + domain.replace(':', '_'));
    	        for (String vip : vips) {
    	            pw.println(vip);
    	        }
    	    } catch (IOException ex) {
    	        LOG.log(Level.SEVERE, ex.getMessage(), ex);
    	    } finally {
    	        if (pw != null) {
    	            pw.close();
    	        }
    	    }
	    }
	}
	
	List<String> getDomainHosts(String domain) {
		List<String> result = new ArrayList<String>();
		
		try {
			Lookup lookup = new Lookup(domain);
            // With a null cache, dnsjava gives this Lookup a temporary cache instead of the shared
            // default one, so each run queries the resolver.
            lookup.setCache(null);

            long sleep = 0;
            // There are at most four attempts. Only TRY_AGAIN (a network error) is retried, after
            // pauses of 30, 60, 90 and 120 ms, so a domain that never answers costs four queries
            // plus 300 ms of sleep.
            for (int i=0; i<4; i++) {
                Record[] rs = lookup.run();
    			
                if (rs != null && rs.length > 0) {
                    for (Record r : rs) {
                        result.add(((ARecord)r).getAddress().getHostAddress());
                    }
                    
                    LOG.log(Level.INFO, "DNS get success with "+i+" times retry for domain: " + domain);
                    break;
                    
                } else if (Lookup.TRY_AGAIN != lookup.getResult()) {
                    LOG.log(Level.WARNING, "DNS get error: " + lookup.getErrorString() + " for domain: " + domain);
                    break;
                    
                } else {
                    sleep += 30;
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace(System.out);
                    }
                }
            }
            
            if (result.isEmpty()) {
                LOG.log(Level.WARNING, "domain: " + domain + " can't resolve!");
            }
		} catch (TextParseException ex) {
			// A malformed name is rethrown unchecked to the d2v or d2rs caller instead of
			// producing an empty list.
			throw new RuntimeException(domain + " resolve error with dns", ex);
		}

		return result;
	}

    public Map<String, Selector<String>> getDnsMap() {
        // Returns the live map, not a copy; PcRoute.toString iterates it while lookups may add
        // entries.
        return dnsMap;
    }
}
