/*
 * Stand-in for the download library's error type (obfuscated name com.b.a.c.b), which no registry
 * serves: the failure handed to the callback. Own code, written from ApkDownloadCallback.
 */
package com.b.a.c;

public class b extends Exception {
    public b(Throwable cause) {
        super(cause);
    }
}
