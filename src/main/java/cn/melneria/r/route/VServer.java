/*
 * Holds one vip:port key and a Selector over the RServers behind it. addRServerList appends the
 * given servers after any already held, so repeated calls for the same vip add up in call order.
 */
package cn.melneria.r.route;

import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟服务器(vip:port), 轮询选择其下的RServer
 */
public class VServer {
    String vHost;
    Selector<RServer> selector = new Selector<RServer>();

    public VServer(String vHost) {
        this.vHost = vHost;
    }

    public void addRServerList(List<RServer> rServerList) {
        // A new list is built and handed to setList, rather than adding to the list that getList
        // returns.
        List<RServer> list = new ArrayList<RServer>();
        if (!selector.isEmpty()) {
            list.addAll(selector.getList());
        }
        list.addAll(rServerList);
        selector.setList(list);
    }

    public Selector<RServer> getSelector() {
        return selector;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("VServer Object{vHost:").append(vHost);
        buf.append(',').append(selector);
        buf.append('}');
        return buf.toString();
    }
}
