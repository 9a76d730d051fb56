/*
 * Session is a proxy for a native terminal object that the caller can write text to, resize and
 * close, each through a native call that may throw. It exposes no readable fields, so equals
 * treats every Session as equal, hashCode is always 1, and toString is the fixed text Session{}.
 */
package meltanix;

import go.Seq;

import java.util.Arrays;

// Session represents an interactive terminal session.
public final class Session implements Seq.Proxy {
    static { Meltanix.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing refnum without allocating a new native object.
     */
    Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Session() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;
    public native void resize(long cols, long rows) throws Exception;
    public native void writeString(String s) throws Exception;
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session that = (Session)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }
}
