// Stand-in for the player library: data sources that read local files themselves and the rest through a base factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Context and listener are ignored in this stub, and its sources route only by scheme: none or
 * file goes to a local file, and every other scheme, asset and content included, goes to the base
 * factory, whereas the library's DefaultDataSource opens assets and content URIs itself.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new RoutingDataSource(baseDataSourceFactory);
    }

    /** Picks the file source for local paths and file: URIs, a base source otherwise. */
    private static final class RoutingDataSource implements DataSource {
        private final DataSource.Factory baseFactory;
        private DataSource current;

        RoutingDataSource(DataSource.Factory baseFactory) {
            this.baseFactory = baseFactory;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            current = scheme == null || "file".equalsIgnoreCase(scheme) ? new FileDataSource() : baseFactory.createDataSource();
            return current.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return current.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return current == null ? null : current.getUri();
        }

        @Override
        public void close() throws IOException {
            if (current != null) {
                try {
                    current.close();
                } finally {
                    current = null;
                }
            }
        }
    }

    private static final class FileDataSource implements DataSource {
        private RandomAccessFile file;
        private Uri uri;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            file = new RandomAccessFile(uri.getPath(), "r");
            return file.length();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return readLength == 0 ? 0 : file.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (file != null) {
                file.close();
                file = null;
            }
        }
    }
}
