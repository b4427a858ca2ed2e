/*
 * OkHttp interceptor that adds the encryption key id and accepted encodings to outgoing requests
 * when the channel's retryOnFailure flag is set. It then rewrites the response body into plain
 * bytes. Decryption uses the remote configuration's key and the X-Branch-IV header. After
 * decryption, bncencv2 and bncencv3z bodies are also decompressed.
 */
package io.branch.search;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DecryptionInterceptor implements Interceptor {

    public BranchSearchInternal internal;
    public RequestChannel requestType;


    public DecryptionInterceptor(BranchSearchInternal internal, RequestChannel requestType) {
        this.internal = internal;
        this.requestType = requestType;
    }

    /**
     * Decrypt and decompress the body according to its encoding.
     * @param response
     *  The response to decrypt
     * @param encoding
     *  The "Content-Encoding" header
     * @param payloadSignature
     *  The "X-Branch-IV" header
     * @param encKey
     *  The encryption key of the remote configuration
     * @return
     *  Decrypted bytes
     */
    public final byte[] decrypt(ResponseBody response, String encoding, String payloadSignature, String encKey) throws IOException {
        final boolean encryptV2 = "bncencv2".equals(encoding);
        final boolean encryptV3z = "bncencv3z".equals(encoding);
        final boolean encryptV3 = "bncencv3".equals(encoding);
        // Any other Content-Encoding, including a missing header, leaves the bytes untouched.
        final boolean encrypt = encryptV3 || encryptV2 || encryptV3z;
        try {
            byte[] bytes = response.bytes();

            // Decrypt
            if (encrypt && payloadSignature != null) {
                // Decryption needs the X-Branch-IV value. If that header is missing, an encrypted
                // encoding still skips decryption but may still be decompressed.
                bytes = CryptoUtils.decrypt(bytes, payloadSignature, encKey);
            }

            // Decompress
            if (encryptV2) {
                // bncencv3 is only decrypted and has no decompression step.
                bytes = Compression.decompressV2(bytes);
            } else if (encryptV3z) {
                bytes = Compression.decompressV3z(bytes);
            }
            return bytes;
        }
        catch (IOException | GeneralSecurityException e) {
            // I/O and crypto failures are both rethrown as CryptoException so the call fails.
            throw new CryptoUtils.CryptoException(e.getMessage());
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String encKey = internal.getRemoteConfiguration().getEncKey();

        Request.Builder builder = request.newBuilder();
        // Without these headers the request does not announce the key id or the accepted
        // encodings.
        if(requestType.retryOnFailure) {
            builder.header("X-Branch-Encryption", internal.getRemoteConfiguration().getEncKeyId());
            builder.header("Accept-Encoding", "bncencv2,bncencv3,bncencv3z");
        }
        Response response = chain.proceed(builder.build());

        // Get body
        ResponseBody body = response.body();

        final String payloadSignature = response.header("X-Branch-IV");
        final String encoding = response.header("Content-Encoding");

        // Decrypt and return updated response
        byte[] decryptedBytes = null;
        if (body != null) {
            decryptedBytes = decrypt(body, encoding, payloadSignature, encKey);
            // The body is read fully and replaced. The result always carries the JSON media type,
            // whatever type the server declared.
            return response.newBuilder()
                    .body(ResponseBody.create(MediaTypes.JSON_MEDIA_TYPE, decryptedBytes))
                    .build();
        }

        // Pass through when there is no body
        return response;
    }
}
