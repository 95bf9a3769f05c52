/*
 * Routes URIs through per-domain overrides from setRoutes and falls back to the single proxy host
 * given to setProxy, like ProxyRoute but without the resource adapter base.
 */
package cn.melneria.r.route;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyRoute4 implements Route {
    final static Logger LOG = Logger.getLogger(ProxyRoute4.class.getName());
	
	private Selector<RServer> selector = new Selector<RServer>();
	private SimpleRoute simpleRoute = new SimpleRoute();
	
	public void setProxy(String host) {
		List<RServer> list = new ArrayList<RServer>(1);
		list.add(new RServer(host));
		
		selector.setList(list);
		
		LOG.log(Level.INFO, "[ProxyRoute4] use R-proxy: " + host);
	}
	
	/**
	 * Lines read "domain=host:port,..."; those not splitting into exactly two parts on '=' are
	 * ignored, and entries accumulate across calls.
	 */
	public void setRoutes(String routes) {
		String[] lines = routes.split("\n");
		for (String line : lines) {
			line = line.trim();
			
			String[] items = line.split("=");
			if (items.length == 2) {
				// items[0]: domain
				// items[1]: x.x.x.x:yyy,...
				simpleRoute.setDomainRServers(items[0], items[1].split(","));
			}
		}
		
		LOG.log(Level.INFO, "[ProxyRoute4] use routes: " + routes);
	}

	@Override
	public Selector<RServer> route(String uri) {
		Selector<RServer> result = simpleRoute.route(uri);
		// Any URI the overrides do not match goes to the shared proxy selector.
		return result == null ? selector : result;
	}
}
