/*
 * Parses "vhost,rhost" lines into one VServer for each virtual host. All real hosts listed under
 * the same name are first grouped in file order, then handed to that VServer.
 */
package cn.melneria.r.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VServerParser {

    public static Map<String, VServer> parse(String text) {
        //一个VHost对应多个RHost
        Map<String, List<RServer>> v2rMap = new HashMap<String, List<RServer>>();
        String[] lines = text.split("\n");
        for (String line : lines) {
            // Lines starting with '#' are skipped, as is any line without exactly two
            // comma-separated fields; blank lines fall under the second rule.
            if(!line.startsWith("#")){
                String[] items = line.split(",");
                if (items.length == 2) {
                    String vHost = items[0].trim();
                    String rHost = items[1].trim();
                    List<RServer> rServerList = v2rMap.get(vHost);
                    if (rServerList == null) {
                        rServerList = new ArrayList<RServer>();
                        v2rMap.put(vHost, rServerList);
                    }
                    // A repeated pair adds a second RServer for the same host.
                    rServerList.add(new RServer(rHost));
                }
            }
        }
        Map<String, VServer> result = new HashMap<String, VServer>();
        for (String vHost : v2rMap.keySet()) {
            VServer vServer = new VServer(vHost);
            vServer.addRServerList(v2rMap.get(vHost));
            result.put(vHost, vServer);
        }
        return result;
    }
}
