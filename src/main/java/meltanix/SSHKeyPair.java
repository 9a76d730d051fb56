/*
 * SSHKeyPair is a proxy whose private and public key strings live in a native object reached
 * through refnum. Every getter and setter is a native call, so equals, hashCode and toString read
 * both values fresh on each use. Engine's two key generators return it.
 */
package meltanix;

import go.Seq;

import java.util.Arrays;

// SSHKeyPair carries serialized SSH key material.
public final class SSHKeyPair implements Seq.Proxy {
    static { Meltanix.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    SSHKeyPair(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public SSHKeyPair() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getPrivateKey();

    public final native String getPublicKey();

    public final native void setPrivateKey(String v);

    public final native void setPublicKey(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SSHKeyPair)) {
            return false;
        }
        SSHKeyPair that = (SSHKeyPair)o;
        // Null-safe comparison: two null private keys match, but null against a value does not.
        // Public keys are checked the same way, and only after the private keys agree.
        String thisPrivateKey = getPrivateKey();
        String thatPrivateKey = that.getPrivateKey();
        if (thisPrivateKey == null) {
            if (thatPrivateKey != null)
                return false;
        } else if (!thisPrivateKey.equals(thatPrivateKey))
            return false;
        String thisPublicKey = getPublicKey();
        String thatPublicKey = that.getPublicKey();
        if (thisPublicKey == null) {
            if (thatPublicKey != null)
                return false;
        } else if (!thisPublicKey.equals(thatPublicKey))
            return false;
        return true;
    }

    @Override public int hashCode() {
        // Arrays.hashCode maps null to 0, so with both keys null the hash is 31 * (31 * 1 + 0) + 0
        // = 961.
        return Arrays.hashCode(new Object[] {getPrivateKey(), getPublicKey()});
    }

    /**
     * Gives the form SSHKeyPair{PrivateKey:a,PublicKey:b,}, with a trailing comma before the
     * closing brace.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SSHKeyPair").append("{");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        return b.append("}").toString();
    }
}
