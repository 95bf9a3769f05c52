/*
 * Keeps running counters for one backend host. Every add method increments c and adds to tu the
 * milliseconds since the time last stored by setAt. addOk clears fc, while addTc, addRc and addEc
 * each bump their own counter and fc. setAt must come before the matching add call; otherwise tu
 * grows by the time since the epoch while at is still 0.
 */
package cn.melneria.r.route;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RServer {
    String host;
    AtomicInteger c = new AtomicInteger();
    AtomicInteger tc = new AtomicInteger();
    AtomicInteger rc = new AtomicInteger();
    AtomicInteger ec = new AtomicInteger();
    AtomicInteger fc = new AtomicInteger();
    AtomicLong at = new AtomicLong();
    AtomicLong tu = new AtomicLong();

    public RServer(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void addOk() {
        c.incrementAndGet();
        // A success resets fc, so fc counts only outcomes since the last addOk; for example,
        // addTc, addEc, addOk leaves fc at 0 and c at 3.
        fc.set(0);
        tu.addAndGet(System.currentTimeMillis() - at.get());
    }

    public void addTc() {
        tc.incrementAndGet();
        c.incrementAndGet();
        fc.incrementAndGet();
        tu.addAndGet(System.currentTimeMillis() - at.get());
    }

    public void addRc() {
        rc.incrementAndGet();
        c.incrementAndGet();
        fc.incrementAndGet();
        tu.addAndGet(System.currentTimeMillis() - at.get());
    }

    public void addEc() {
        ec.incrementAndGet();
        c.incrementAndGet();
        fc.incrementAndGet();
        tu.addAndGet(System.currentTimeMillis() - at.get());
    }

    public long getAt() {
        return at.get();
    }

    public void setAt(long at) {
        this.at.set(at);
    }

    public int getC() {
        return c.get();
    }

    public int getEc() {
        return ec.get();
    }

    public int getFc() {
        return fc.get();
    }

    public int getRc() {
        return rc.get();
    }

    public int getTc() {
        return tc.get();
    }

    public long getTu() {
        return tu.get();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("RServer Object{host:").append(host);
        buf.append(",c:").append(c.get());
        buf.append(",tc:").append(tc.get());
        buf.append(",rc:").append(rc.get());
        buf.append(",ec:").append(ec.get());
        buf.append(",fc:").append(fc.get());
        buf.append(",tu:").append(tu.get());
        // at is shown as a Date, so an unset value of 0 prints as the epoch.
        buf.append(",at:").append(new Date(at.get()));
        buf.append('}');
        return buf.toString();
    }

    @Override
    public int hashCode() {
        //只判定host相同，就是相同的
        return host.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RServer other = (RServer) obj;
        // Only host is compared and the counters are ignored, so two instances for the same host
        // are equal even when their statistics differ.
        if ((this.host == null) ? (other.host != null) : !this.host.equals(other.host)) {
            return false;
        }

        return true;
    }

    /**
     * A single shared static instance, so its counters add up across every caller that uses it.
     */
    static final public RServer EMPTY_RSERVER = new RServer("");
}
