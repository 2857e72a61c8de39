/*
 * Stand-in for the download library's result holder (obfuscated name com.b.a.d.h), which no registry
 * serves: field "a" is the result (the downloaded file). Own code, written from ApkDownloadCallback.
 */
package com.b.a.d;

public class h<T> {
    public T a;

    public h(T result) {
        this.a = result;
    }
}
