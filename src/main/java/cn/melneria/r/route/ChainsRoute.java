/*
 * Asks each route in list order for a URI's selector and returns the first non-null one, or null
 * if none matches.
 */
package cn.melneria.r.route;

import java.util.List;

/**
 * 路由规则链，可组合多种路由规则
 */
public class ChainsRoute implements Route {
    /**
     * Must be set before route is called, since iterating a null list throws.
     */
    private List<Route> chains;
    public void setChains(List<Route> chains) {
        this.chains = chains;
    }

    @Override
    public Selector<RServer> route(String uri) {
        Selector<RServer> result = null;
        for(Route route : chains) {
            result = route.route(uri);
            // The first match wins, so list order sets priority.
            if(result != null) {
                break;
            }
        }

        return result;
    }
}
