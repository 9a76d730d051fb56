// Stand-in for gomobile's go.Seq runtime (the Go side is not here): the members the meltanix binding calls.
// It keeps the Java proxies of Go objects by reference number, with how many times each was handed to Go.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Object> proxies = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    // A Java object that stands for a Go object.
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Object proxy) {
        proxies.put(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, Object proxy) {
        proxies.put(refnum, proxy);
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
