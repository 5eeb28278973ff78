// Stand-in for the player library: a data source over HTTP with request headers.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers can only be added in this stub; the library can also clear or remove them, both on a
 * source and in the defaults.
 */
public interface HttpDataSource extends DataSource {

    void setRequestProperty(String name, String value);

    final class RequestProperties {
        private final Map<String, String> properties = new LinkedHashMap<String, String>();

        public synchronized void set(String name, String value) {
            properties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
        }
    }

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();

        RequestProperties getDefaultRequestProperties();
    }

    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String message) {
            super(message);
            this.responseCode = responseCode;
        }
    }
}
