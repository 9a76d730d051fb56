/*
 * SessionInfo is a proxy holding an ID and a host ID. Both are stored natively and read through
 * getters on every access. equals and hashCode use both values, so two proxies with different
 * refnums compare equal when their strings match.
 */
package meltanix;

import go.Seq;

import java.util.Arrays;

// SessionInfo identifies a session and the host it belongs to.
public final class SessionInfo implements Seq.Proxy {
    static { Meltanix.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    SessionInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public SessionInfo() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getHostID();

    public final native String getID();

    public final native void setHostID(String v);

    public final native void setID(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SessionInfo)) {
            return false;
        }
        SessionInfo that = (SessionInfo)o;
        // Compares the ID first, then the host ID. Two nulls count as equal, while null against a
        // value is unequal.
        String thisID = getID();
        String thatID = that.getID();
        if (thisID == null) {
            if (thatID != null)
                return false;
        } else if (!thisID.equals(thatID))
            return false;
        String thisHostID = getHostID();
        String thatHostID = that.getHostID();
        if (thisHostID == null) {
            if (thatHostID != null)
                return false;
        } else if (!thisHostID.equals(thatHostID))
            return false;
        return true;
    }

    @Override public int hashCode() {
        // Same field order as equals. For ID "a" and a null host ID, the hash is 31 * (31 * 1 +
        // 97) + 0 = 3968.
        return Arrays.hashCode(new Object[] {getID(), getHostID()});
    }

    /**
     * Gives SessionInfo{ID:x,HostID:y,}, and StringBuilder writes a null value as the text null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SessionInfo").append("{");
        b.append("ID:").append(getID()).append(",");
        b.append("HostID:").append(getHostID()).append(",");
        return b.append("}").toString();
    }
}
