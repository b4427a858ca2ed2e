package io.branch.search;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONObject;

/**
 * This interceptor reports analytics for the requested URL
 * and repeats the API call based on a retry configuration.
 */
public class AnalyticsRetryInterceptor implements Interceptor {
    /** The maximum delay between retries. */
    public static int MAX_RETRY_DELAY_MS = 30_000;

    /**
     * This value determines if json containing all internal analytics information will be returned in the header
     * X-Branch-Analytics-Payload as opposed to being reported directly.
     */
    public final boolean includeAnalyticsPayload;

    /**
     * Receives error logs and the request analytics.
     */
    public BranchSearchApi analytics;

    public RequestChannel retryConfig;

    /**
     * Creates an instance of AnalyticsRetryInterceptor
     * @param includeAnalyticsPayload If set to true, json analytics data will be returned in a header instead of being sent directly to the server.
     */
    public AnalyticsRetryInterceptor(boolean includeAnalyticsPayload, BranchSearchApi analytics, RequestChannel retryConfig) {
        this.includeAnalyticsPayload = includeAnalyticsPayload;
        this.analytics = analytics;
        this.retryConfig = retryConfig;
    }

    /**
     * Computes the proper retry delay with random jitter
     * @param retryAttempt The current retry attempt number
     * @param retryConfig  The retry configuration
     * @return The delay in milliseconds. Will not exceed MAX_RETRY_DELAY_MS.
     */
    public final int computeRetryDelay(int retryAttempt, RequestChannel retryConfig) {
        // Random.nextInt needs a positive bound, so queueSize must be at least 2 here. The jitter
        // is drawn from [0, queueSize/2).
        int jitter = new Random().nextInt(retryConfig.queueSize/2);
        // The delay doubles with each attempt and is capped. With queueSize 500: attempt 0 gives
        // 2^1*500 = 1000, attempt 2 gives 2^3*500 = 4000, and from attempt 5 on (64*500 = 32000)
        // the cap of 30000 applies.
        int nextDelay = (int) Math.min(
                Math.pow(2, retryAttempt+1) * retryConfig.queueSize,
                MAX_RETRY_DELAY_MS
        );
        // Jitter is never negative, so the result never exceeds nextDelay. With queueSize 500 on
        // attempt 1, this returns 1751..2000.
        return (nextDelay - jitter);
    }

    /**
     * @param response the response with an added header 'X-Branch-API-Call-Size'
     * @return the value of that header if present or 0 if not present
     */
    public final long getApiCallSize(Response response) {
        // A missing or empty header counts as 0. A non-numeric value is logged and also counts as
        // 0.
        String apiCallSizeStr = response.header("X-Branch-API-Call-Size");
        if (apiCallSizeStr != null && !apiCallSizeStr.isEmpty()) {
            try {
                return Long.parseLong(apiCallSizeStr);
            } catch (NumberFormatException e) {
                analytics.logError("AnalyticsAndRetryInterceptor.getApiCallSize", apiCallSizeStr, e);
            }
        }
        return 0;
    }

    /**
     * Sends a network request payload to report analytics
     * @param payloadDataToDispatch Json network request payload
     */
    public final void reportApiCalls(JSONObject payloadDataToDispatch) {
        // A null payload is skipped, so no empty "api_calls" event is sent.
        if(payloadDataToDispatch != null){
            analytics.logEvent("api_calls", payloadDataToDispatch, false);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        Response response = null;
        int totalBytesUploaded = 0;
        // Starts at -1 so the first pass sends X-Branch-Retry 0. The value then counts only the
        // attempts after the first.
        int total_retries = -1;
        boolean doRetry = true;
        long startTime = System.currentTimeMillis();
        Exception despoiledException = null;
        JSONObject logJsonBody = null;

        do {
            total_retries++;
            try {
                if (response != null) {
                    response.close(); // Close the previous response body so it does not leak.
                }
                // The same builder is reused for every attempt, so the retry header is removed before it is added again.
                Request rebuilt = requestBuilder.removeHeader("X-Branch-Retry")
                        .addHeader("X-Branch-Retry", total_retries + "").build();
                response = chain.proceed(rebuilt);
                totalBytesUploaded += getApiCallSize(response);
                // A queueSize of 0 or a used-up maxRetries turns off retrying on HTTP status
                // codes.
                boolean retriesEnabled = retryConfig.queueSize > 0 && total_retries < retryConfig.maxRetries;
                // 400 to 403 are final answers. Any other code except 200 is retried, including
                // 404 and other 2xx codes.
                boolean shouldNotRetry_peerReturned400 = response.code() >= 400 && response.code() <= 403;
                if (retriesEnabled && response.code() != 200 && !shouldNotRetry_peerReturned400) {
                    // Request failed for some reason, schedule a retry.
                    SdkLog.logDebug("url :" + chain.request().url() + ", failed with " + response.code() + ", attempting retry");
                    try {
                        Thread.sleep(computeRetryDelay(total_retries, retryConfig));
                    } catch(InterruptedException ignored) {
                        // Interrupted while waiting; go on with the next attempt.
                    }
                } else {
                    // Success or no retries -- get out of the loop.
                    doRetry = false;
                    // Clears a failure from an earlier attempt, so a completed response is not
                    // logged as an error.
                    despoiledException = null;
                }
            } catch(StreamResetException | SocketException | SocketTimeoutException se) {
                // Transient socket and stream failures leave doRetry set. The next attempt starts
                // at once without the backoff sleep, bounded only by the maxRetries check below.
                despoiledException = se;
            } catch(UnknownHostException | UnknownServiceException e) {
                // Not recoverable by retrying
                despoiledException = e;
                doRetry = false;
            } catch (NetworkLimitException | CryptoUtils.CryptoException e) {
                despoiledException = e;
                // Not recoverable by retrying, do NOT retry
                doRetry = false;
            } catch (RuntimeException e) {
                // Runtime failures are retried like transient ones and rethrown after the last
                // attempt.
                despoiledException = e;
            } catch (IOException e){
                despoiledException = e;
                // A message containing "cancel" in any case ends retrying, so a cancelled call is
                // not repeated.
                if(despoiledException.getMessage() != null && despoiledException.getMessage().toLowerCase().contains("cancel")){
                    doRetry = false;
                }
            } catch (Exception e) {
                // Not recoverable
                despoiledException = e;
                doRetry = false;
            }
            // Hard cap on attempts: at most maxRetries + 1 in total, whichever path was taken
            // above.
            if (total_retries == retryConfig.maxRetries) {
                // No retries are left
                doRetry = false;
            }
            // Once no further attempt follows, build the request log
            if (!doRetry) {
                // The request log is built only once, on the last attempt, covering the full
                // elapsed time and the bytes summed over all attempts.
                logJsonBody = NetworkLogKt.requestLogJson(
                        startTime,
                        System.currentTimeMillis(),
                        totalBytesUploaded,
                        total_retries,
                        retryConfig,
                        chain.request(),
                        response,
                        despoiledException
                );
                // A failure is reported directly even when includeAnalyticsPayload is set, because
                // no response will carry the header.
                if(despoiledException instanceof RuntimeException) {
                    reportApiCalls(logJsonBody);
                    throw (RuntimeException) despoiledException;
                } else if(despoiledException instanceof IOException) {
                    reportApiCalls(logJsonBody);
                    throw (IOException) despoiledException;
                }
            } else {
                logJsonBody = null;
            }
        } while(doRetry);

        // logJsonBody is set here, because the loop only exits after the !doRetry branch has built
        // it.
        if (includeAnalyticsPayload) {
            // Set analytics status in a header so the caller can report it.
            return response.newBuilder()
                    .addHeader("X-Branch-Analytics-Payload", logJsonBody.toString())
                    .build();
        } else if(logJsonBody != null) {
            reportApiCalls(logJsonBody);
        }
        return response;
    }
}
