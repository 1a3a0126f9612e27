// Stand-in for ExoPlayer's extension-okhttp OkHttpDataSourceFactory (not served): HTTP reads through the app's OkHttp client.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final Call.Factory callFactory;
    private final String userAgent;
    private final CacheControl cacheControl;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.cacheControl = cacheControl;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new OkHttpDataSource(defaultRequestProperties);
    }

    private final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

        private final RequestProperties defaultRequestProperties;
        private final RequestProperties requestProperties = new RequestProperties();
        private DataSpec dataSpec;
        private Response response;
        private InputStream stream;
        private long bytesToSkip;
        private long bytesRemaining;

        OkHttpDataSource(RequestProperties defaultRequestProperties) {
            super(true);
            this.defaultRequestProperties = defaultRequestProperties;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            this.dataSpec = dataSpec;
            transferInitializing(dataSpec);
            Map<String, String> headers = new HashMap<>(defaultRequestProperties.getSnapshot());
            headers.putAll(requestProperties.getSnapshot());
            headers.putAll(dataSpec.httpRequestHeaders);
            // Request.Builder.url throws IllegalArgumentException on a URL OkHttp cannot parse,
            // whereas ExoPlayer's OkHttpDataSource throws HttpDataSourceException "Malformed URL".
            Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
            if (range != null) {
                builder.header("Range", range);
            }
            if (userAgent != null) {
                builder.header("User-Agent", userAgent);
            }
            if (cacheControl != null) {
                builder.cacheControl(cacheControl);
            }
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                builder.header("Accept-Encoding", "identity");
            }
            // For a POST with no httpBody, OkHttp rejects the null body with
            // IllegalArgumentException, whereas ExoPlayer's OkHttpDataSource sends an empty body
            // instead.
            RequestBody body = dataSpec.httpBody == null ? null : RequestBody.create(dataSpec.httpBody, null);
            builder.method(dataSpec.getHttpMethodString(), body);
            try {
                response = callFactory.newCall(builder.build()).execute();
                stream = response.body().byteStream();
            } catch (IOException e) {
                throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            if (!response.isSuccessful()) {
                InvalidResponseCodeException error = new InvalidResponseCodeException(
                        response.code(), response.message(), response.headers().toMultimap(), dataSpec, new byte[0]);
                closeConnection();
                throw error;
            }
            // A 200 answer to a ranged request carries the whole resource, so the start is skipped here.
            bytesToSkip = response.code() == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
            long contentLength = response.body().contentLength();
            bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                    : contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            try {
                while (bytesToSkip > 0) {
                    // Skipped bytes go through InputStream.skip and are not reported to
                    // bytesTransferred, unlike ExoPlayer's OkHttpDataSource, which reads them into
                    // a buffer and reports them.
                    long skipped = stream.skip(bytesToSkip);
                    if (skipped <= 0) {
                        throw new EOFException();
                    }
                    bytesToSkip -= skipped;
                }
                if (length == 0) {
                    return 0;
                }
                if (bytesRemaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                int read = stream.read(buffer, offset,
                        bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining));
                if (read == -1) {
                    return C.RESULT_END_OF_INPUT;
                }
                if (bytesRemaining != C.LENGTH_UNSET) {
                    bytesRemaining -= read;
                }
                bytesTransferred(read);
                return read;
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
        }

        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.emptyMap() : response.headers().toMultimap();
        }

        @Override
        public int getResponseCode() {
            return response == null ? -1 : response.code();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }

        @Override
        public void close() {
            if (response != null) {
                closeConnection();
                transferEnded();
            }
        }

        private void closeConnection() {
            response.close();
            response = null;
            stream = null;
        }
    }
}
