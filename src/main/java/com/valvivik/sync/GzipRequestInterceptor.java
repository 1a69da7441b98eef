/*
 * OkHttp interceptor that gzip-compresses request bodies and adds a Content-Encoding: gzip header.
 * A request with no body, or with a body of known length below 1024 bytes, is passed on unchanged.
 * Every other body is wrapped so its bytes are compressed as the request is written.
 */
package com.valvivik.sync;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public final class GzipRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        if (body == null) {
            return chain.proceed(request);
        }
        // A length of -1 means the size is unknown, which fails the range test below, so such
        // bodies are compressed.
        long contentLength = body.contentLength();
        // Bodies of known size below 1024 bytes are sent uncompressed.
        if (0 <= contentLength && contentLength < 1024) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        builder.header("Content-Encoding", "gzip");
        builder.method(request.method(), new RequestBody() {
            @Override
            public long contentLength() {
                // The compressed size is only known after writing, so the wrapper reports it as
                // unknown.
                return -1L;
            }

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink flushes the remaining compressed data and writes the gzip
                // trailer; without it the compressed stream would be incomplete.
                gzipSink.close();
            }
        });
        return chain.proceed(builder.build());
    }
}
