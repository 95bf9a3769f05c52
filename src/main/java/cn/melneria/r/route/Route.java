/*
 * Resolves a request URI to a selector over candidate backend RServers.
 */
package cn.melneria.r.route;

public interface Route {

    public Selector<RServer> route(String uri);
}
