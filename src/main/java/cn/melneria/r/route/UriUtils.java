package cn.melneria.r.route;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UriUtils {


    static final int HTTP_START_POS = 7;

    static final int MAX_CACHE_KEY_LEN = 250;

    public static String getDomain(String uri) {
        if (uri == null) {
            return null;
        }
        int pos = uri.indexOf('/', HTTP_START_POS);
        if (pos > HTTP_START_POS) {
            return uri.substring(HTTP_START_POS, pos);
        } else {
            return uri.substring(HTTP_START_POS);
        }
    }

    public static String buildRUri(String uri, RServer rServer) {
        if (rServer == null) {
            return uri;
        }
        int pos = uri.indexOf('/', HTTP_START_POS);
        if (pos > HTTP_START_POS) {
            // Keeps everything from the first slash after the prefix and swaps only the host.
            return "http://" + rServer.getHost() + uri.substring(pos);
        } else {
            return "http://" + rServer.host;
        }
    }

    // long uris are keyed by domain plus the MD5 hex of the whole uri
    public static String buildKey(String uri) {
        // URIs under 257 characters keep their text minus the prefix, with spaces turned into '+'.
        if (uri.length() < (MAX_CACHE_KEY_LEN + HTTP_START_POS)) {
            return uri.substring(HTTP_START_POS).replace(' ', '+');
        } else {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] digest = md5.digest(uri.getBytes());
                StringBuilder buf = new StringBuilder();
                buf.append(getDomain(uri)).append('/');
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 0xFF avoids sign-extended negatives, and a single digit such as
                    // "a" is padded to "0a", so the 16 digest bytes always give 32 hex characters.
                    String b = Integer.toHexString((0xFF & digest[i]));
                    if (b.length() == 1) {
                        buf.append('0');
                    }
                    buf.append(b);
                }
                return buf.toString();
            } catch (NoSuchAlgorithmException ex) {
                return uri;
            }
        }
    }


}
