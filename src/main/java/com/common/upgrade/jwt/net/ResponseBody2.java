/*
 * Gives a response body as a Reader and frees it through release.
 */
package com.common.upgrade.jwt.net;

import java.io.Reader;

public interface ResponseBody2 {
    String TAG = ResponseBody2.class.getName();


    Reader openReader();

    void release();

}
