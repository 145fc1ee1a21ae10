/*
 * Buffers the whole response in memory and checks the running byte count against LIMIT before each
 * buffer is added; the future finishes with the decoded text on completion, null on overflow, or
 * the stream's error.
 */
package com.example.immortal_cultivation_mod.ring;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/**
 * Reads a provider response as UTF-8 text, bounded in size: an oversized body stops the download
 * and yields null, which RingApiProtocol.parse rejects.
 */
final class RingHttpBody implements HttpResponse.BodySubscriber<String> {
    /** Enough bytes for the 65536 characters that parse accepts. */
    private static final int LIMIT = 4 * 65536;

    private final CompletableFuture<String> body = new CompletableFuture<>();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Flow.Subscription subscription;

    private RingHttpBody() {}

    static HttpResponse.BodyHandler<String> handler() {
        // The response status and headers are ignored; every response gets a fresh subscriber.
        return info -> new RingHttpBody();
    }

    @Override
    public CompletionStage<String> getBody() {
        return body;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // Unbounded demand: the size limit, not back-pressure, is what stops the download.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> items) {
        // After an overflow, any buffers already in flight are dropped.
        if (body.isDone()) return;
        for (ByteBuffer item : items) {
            // The check runs before the write, so the kept bytes never exceed LIMIT: with 262,000
            // bytes held, a 200-byte buffer makes 262,200, which is more than 262,144, so the
            // download is cancelled.
            if (bytes.size() + item.remaining() > LIMIT) {
                subscription.cancel();
                body.complete(null);
                return;
            }
            byte[] chunk = new byte[item.remaining()];
            item.get(chunk);
            bytes.write(chunk, 0, chunk.length);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        body.completeExceptionally(throwable);
    }

    @Override
    public void onComplete() {
        // If an overflow already completed the future with null, this later complete call has no
        // effect.
        body.complete(bytes.toString(StandardCharsets.UTF_8));
    }
}
