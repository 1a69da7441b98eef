package com.valvivik.sync;

import C2.h;

import J1.p_2;

import M2.g;
import M2.x_2;

import f2.Intrinsics;

import java.io.IOException;

import x2.B_2;
import x2.n_2;
import x2.o;
import x2.t_2;
import x2.y_2;

public final class GzipRequestInterceptor implements o {
    @Override
    public B_2 intercept(n_2 chain) {
        Intrinsics.e(chain, "chain");
        h realChain = (h) chain;
        p_2 request = realChain.e;
        y_2 body = (y_2) request.f;
        // Requests without a body are sent unchanged.
        if (body == null) {
            return realChain.b(request);
        }
        // A length of -1 means the size is unknown, and such bodies always get compressed. Only
        // known sizes from 0 to 1023 skip compression.
        long contentLength = body.contentLength();
        // Bodies of known size below 1024 bytes are sent uncompressed.
        if (0 <= contentLength && contentLength < 1024) {
            return realChain.b(request);
        }
        t_2 builder = request.f();
        // This header has to stay paired with the body replacement below.
        builder.a("Content-Encoding", "gzip");
        builder.b((String) request.b, new y_2() {
            @Override
            public long contentLength() {
                // The compressed size is not known until it is written, so the original length
                // must not be reported.
                return -1L;
            }

            @Override
            public x2.p_2 contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(g sink) throws IOException {
                Intrinsics.e(sink, "sink");
                x_2 gzipSink = s0.B_2.c(new M2.o(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }
        });
        return realChain.b(new p_2(builder));
    }
}
