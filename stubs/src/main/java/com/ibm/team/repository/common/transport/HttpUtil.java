// Stand-in for the host: HTTP helpers of the repository's transport layer.
package com.ibm.team.repository.common.transport;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class HttpUtil {

    private HttpUtil() {
    }

    /** Character encodings used on the wire. */
    public enum CharsetEncoding {
        ISO8859(StandardCharsets.ISO_8859_1);

        private final Charset charset;

        CharsetEncoding(Charset charset) {
            this.charset = charset;
        }

        public Charset toCharset() {
            return charset;
        }
    }
}
