package io.branch.search;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;

/**
 * Encryption interceptor is responsible of:
 *      1. Encoding the request body
 *      2. Generating required headers.
 */
public class EncryptionInterceptor implements Interceptor {

    public BranchSearchInternal internal;
    public RequestChannel requestType;


    public EncryptionInterceptor(BranchSearchInternal internal, RequestChannel requestType) {
        this.internal = internal;
        this.requestType = requestType;
    }

    /**
     * Encode the body.
     */
    public final RequestBody encode(RequestBody body, String iv, boolean encrypt, boolean compress) throws IOException {
        // Pass through if no compression and encryption is needed
        if(body == null || !(compress || encrypt)) return body;

        // Buffer body bytes
        String encKey = internal.getRemoteConfiguration().getEncKey();
        // The whole body is held in memory so it can be transformed and its new length reported.
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        byte[] bytes = buffer.readByteArray();

        // Compress and encrypt if needed
        try {
            // Compression runs before encryption; the decrypting side reverses this order.
            if (compress) {
                bytes = Compression.compress(bytes);
            }
            if (encrypt) {
                bytes = CryptoUtils.encrypt(bytes, iv, encKey);
            }
        } catch (GeneralSecurityException e) {
            internal.logError("EncryptionInterceptor.maybeEncode", e);
            // The error is logged before the request is failed.
            throw new CryptoUtils.CryptoException(e.getMessage());  // Fail the request
        }

        // Buffer processed body and return new body
        final byte[] buffered = bytes;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The same processed bytes are written on every call, so the body can be written
                // more than once.
                sink.write(buffered);
                sink.close();
            }

            @Override
            public long contentLength() {
                // Reports the length after compression and encryption, not the original one.
                return buffered.length;
            }
        };
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // Generate dynamic IV for every request
        String payloadSignature = CryptoUtils.generateRandomString(16);
        // Read before the body check, so it is read even for requests that pass through.
        final String encKeyId = internal.getRemoteConfiguration().getEncKeyId();

        // Read request
        Request request = chain.request();
        // Requests without a body are sent unchanged, with no encryption headers.
        if (request.body() == null) return chain.proceed(request);

        // Encode and pass through
        Request.Builder builder =
                request.newBuilder()
                        .method(request.method(),
                                encode(request.body(), payloadSignature, requestType.retryOnFailure, requestType.followRedirects));

        // Add the encryption headers when the channel is encrypted
        if(requestType.retryOnFailure) {
            builder.header("X-Branch-Encryption", encKeyId);
            // The IV sent here must be the one passed to encode, or the server cannot reverse the
            // encoding.
            builder.header("X-Branch-IV", payloadSignature);
            // addHeader appends, so a Content-Encoding already on the request stays alongside this
            // value.
            builder.addHeader("Content-Encoding", "bncencv2");
        }
        return chain.proceed(builder.build());
    }
}
