/*
 * Runs PcRoute as a resource adapter. The container sets the configuration properties, then
 * start() builds and initialises a PcRoute from them, and stop() shuts it down. route() asks the
 * optional overrides from routeOverwrite first and falls back to PcRoute only when they return
 * null.
 */
package cn.melneria.r.route;

import com.caucho.jca.AbstractResourceAdapter;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapterInternalException;

public class PcRouteJNDI extends AbstractResourceAdapter implements Route {
	PcRoute route;
	
	SimpleRoute simpleRoute;
	
	String routeUri;
	String dnsAddr;
	
	String routeOverwrite;
	
	int reloadMillis;

	public void setRouteUri(String routeUri) {
		this.routeUri = routeUri;
	}

	public void setReloadMillis(int reloadMillis) {
		this.reloadMillis = reloadMillis;
	}

	public void setDnsAddr(String dnsAddr) {
        this.dnsAddr = dnsAddr;
    }
	
	public void setRouteOverwrite(String routeOverwrite) {
		this.routeOverwrite = routeOverwrite;
	}

    @Override
	public Selector<RServer> route(String uri) {
        if (simpleRoute != null) {
            Selector<RServer> result = simpleRoute.route(uri);
            if (result != null) {
                return result;
            }
        }
        
        return route.route(uri);
	}
    
    public PcRoute getPcRoute() {
    	return route;
    }

	@Override
	public void start(BootstrapContext ctx)
			throws ResourceAdapterInternalException {
		super.start(ctx);

		route = new PcRoute();
		route.setRouteUri(routeUri);
		route.setDnsAddr(dnsAddr);
		
		// Zero, the value when unset, keeps PcRoute's ten-minute default.
		if (reloadMillis > 0) {
			route.setReloadMillis(reloadMillis);
		}
		
		route.init();
		
		if (routeOverwrite != null) {
			simpleRoute = new SimpleRoute();
			
			// Each line reads "domain=host:port,host:port". A line that does not split into
			// exactly two parts on '=', a blank line included, is ignored.
			String[] lines = routeOverwrite.split("\n");
			for (String line : lines) {
				line = line.trim();
				
				String[] items = line.split("=");
				if (items.length == 2) {
					// items[0]: domain
					// items[1]: x.x.x.x:yyy,...
					simpleRoute.setDomainRServers(items[0], items[1].split(","));
				}
			}
		}
	}

	@Override
	public void stop() throws ResourceAdapterInternalException {
		route.shutdown();
		
		super.stop();
	}

	@Override
	public String toString() {
		return route.toString();
	}
}
