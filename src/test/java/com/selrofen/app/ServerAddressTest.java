package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerAddressTest {

    @Test
    public void normalizeAcceptsTheDocumentedForms() {
        assertEquals("http://192.168.1.5:5000", ServerAddress.normalize("192.168.1.5"));
        // Surrounding spaces are trimmed, and the full-width colon counts as a port separator.
        assertEquals("http://192.168.1.5:5000", ServerAddress.normalize(" 192.168.1.5：5000 "));
        // With an explicit scheme no default port is added, and the trailing slash is dropped.
        assertEquals("http://192.168.1.5", ServerAddress.normalize("http://192.168.1.5/"));
        assertEquals("https://example.com:8443", ServerAddress.normalize("HTTPS://Example.COM:8443"));
        assertEquals("http://[::1]:5000", ServerAddress.normalize("[::1]:5000"));
    }

    @Test
    public void normalizeRefusesOtherForms() {
        // Each entry is refused: null, blank, embedded space, non-http scheme, user info, a path,
        // a query, a port above 65535, and an empty host.
        String[] refused = {null, "  ", "a b.com", "ftp://x.com", "http://u:p@x.com", "http://x.com/api",
                "http://x.com/?q=1", "x.com:70000", "http://"};
        for (String raw : refused) {
            try {
                ServerAddress.normalize(raw);
                // fail throws AssertionError, which the catch below does not catch, so an accepted
                // value fails the test.
                fail("accepted " + raw);
            } catch (IllegalArgumentException expected) {
                // refused, as documented
            }
        }
    }
}
