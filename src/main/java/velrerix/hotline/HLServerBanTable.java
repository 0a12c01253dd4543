/*
 * Keeps bans in a Hashtable keyed by the address string from getHostAddress, so lookup,
 * replacement and removal all use that text form. Writes (put, remove) validate input, update the
 * table and call hasChanged; reads call checkModified first. The package-private expire drops
 * records whose expiry second has passed and signals one change only if something was removed.
 */
package velrerix.hotline;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import velrerix.utils.TimeFormat;

/**
 * Table of banned addresses and when their bans expire.
 */
public class HLServerBanTable extends HLServerComponent {

    /**
     * class BanRecord - represents a server ban record
     */
    public class BanRecord {
        public BanRecord(InetAddress a, long e) {
            this.address = a;
            this.expires  = e;
        }
        public InetAddress address;
        /**
        * System time in seconds when this ban expires, or 0 for never.
        */
        public long expires;
    }

    /**
     * the ban list table, indexed by String host addresses.
     * @see BanRecord
     */
    protected Hashtable table = new Hashtable();

    public HLServerBanTable(HLServer h) {
        super(h);
    }

    public Enumeration elements() {
        checkModified();
        return table.elements();
    }

    public boolean contains(InetAddress ip) {
        checkModified();
        return table.containsKey(ip.getHostAddress());
    }

    /**
     * A second put for the same address replaces the earlier record because both map to one key.
     * Only a negative expiry is rejected; a time already past is accepted and dropped by the next
     * expire.
     */
    public void put(InetAddress ip, long expires) {
        if (ip == null) {
            throw new IllegalArgumentException("ip == null");
        }
        if (expires < 0) {
            throw new IllegalArgumentException("expires < 0");
        }
        BanRecord b = new BanRecord(ip, expires);
        table.put(ip.getHostAddress(), b);
        // Remaining time is expires minus the current second, e.g. now+3600 logs
        // howMuchTime(3600); 0 logs "forever."
        hls.log("Banning " + ip.getHostAddress() + " for"+((expires == 0) ? "ever." :
                (" " + TimeFormat.howMuchTime(expires - (System.currentTimeMillis()/1000)))));
        hasChanged();
    }

    public void remove(InetAddress ip) {
        if (ip == null) {
            throw new IllegalArgumentException("ip == null");
        }
        if (table.containsKey(ip.getHostAddress())) {
            table.remove(ip.getHostAddress());
            hasChanged();
        }
    }

    void expire() {
        boolean changed = false;
        checkModified();
        for (Enumeration en = table.elements(); en.hasMoreElements(); ) {
            BanRecord b = (BanRecord)en.nextElement();
            // The test is strictly greater, so a ban whose expiry equals the current second
            // survives until a later call.
            if (b.expires != 0 && System.currentTimeMillis()/1000 > b.expires) {
                hls.log("Expired ban for " + b.address.getHostAddress());
                table.remove(b.address.getHostAddress());
                changed = true;
            }
        }
        if (changed)
            hasChanged();
    }

    public void hasChanged() {
    }

    public void checkModified() {
    }
}
