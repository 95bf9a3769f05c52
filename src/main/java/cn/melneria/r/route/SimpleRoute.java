/*
 * Routes by exact domain lookup. setDomainRServers builds a fresh RServer for each host and
 * replaces any selector already registered for that domain, so the earlier counters and rotation
 * position are dropped.
 */
package cn.melneria.r.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleRoute implements Route {

    Map<String, Selector<RServer>> rServerMap = new HashMap<String, Selector<RServer>>();

    public void setDomainRServers(String domain, String... rHosts) {
        List<RServer> list = new ArrayList<RServer>();
        for (String rHost : rHosts) {
            RServer rServer = new RServer(rHost);
            list.add(rServer);
        }
        Selector<RServer> selector = new Selector<RServer>();
        selector.setList(list);
        rServerMap.put(domain, selector);
    }

    @Override
    public Selector<RServer> route(String uri) {
        String domain = UriUtils.getDomain(uri);
        // Returns null for a domain that was never registered.
        return rServerMap.get(domain);
    }
}
