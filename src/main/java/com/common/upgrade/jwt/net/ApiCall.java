/*
 * Runs one HTTP request and parses its JSON body into a UFOResult whose data has the caller's
 * type. The constructor builds the request and wraps it in an HttpConnection. execute opens that
 * connection's reader, decodes it as UTF-8 through ReaderInputStream for LoganSquare, and turns
 * each failure into an error code on the result. The reader is closed and the body released in the
 * finally block of every execute call.
 */
package com.common.upgrade.jwt.net;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.ParameterizedType;
import com.common.upgrade.jwt.JwtLog;
import com.common.upgrade.jwt.exception.ApiException;
import com.common.upgrade.jwt.io.ReaderInputStream;
import com.common.upgrade.jwt.net.http.HttpConnection;

import java.io.IOException;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import javax.net.ssl.SSLHandshakeException;

public class ApiCall {
    private static final String TAG = ApiCall.class.getName();
    private ResponseBody2 body;

    public ApiCall(Request2 request) {
        body = new HttpConnection(request.build());
    }

    public <T> UFOResult<T> execute(final ParameterizedType<T> pt) {
        UFOResult<T> result = new UFOResult<>();

        Reader reader = null;

        try {

            JwtLog.log(TAG, ">>> ===TASK CALL=== <<<");
            reader = body.openReader();
            if (reader != null) {
                // The anonymous subclass captures UFOResult as the raw type; adding pt as its type
                // parameter lets the mapper parse data as T.
                ParameterizedType<UFOResult> parameterizedType = new ParameterizedType<UFOResult>() {};
                parameterizedType.typeParameters.add(pt);
                result = LoganSquare.parse(new ReaderInputStream(reader, Charset.forName("utf-8")), parameterizedType);
                if (result == null) {
                    // The mapper returns null when the body is not a JSON object.
                    result = new UFOResult<>(-102, "response body is not an object");
                }
                if (result.getCode() == 0) {
                    result.setCode(0);
                }
            } else {
                result = new UFOResult<>(-200, "response body is null");
            }
        } catch (SocketTimeoutException | UnknownHostException e) {
            e.printStackTrace();
            result.setCode(-200);
            result.setMessage(e.getMessage());
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            result.setCode(-201);
            result.setMessage(e.getMessage());
        } catch (ApiException e) {
            e.printStackTrace();
            result.setCode(e.getCode());
            result.setMessage(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.setCode(-102);
            result.setMessage(e.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (null != body) {
                JwtLog.log(TAG, ">>> ===TASK RELEASE=== <<<");
                body.release();
            }
        }

        return result;
    }


}
