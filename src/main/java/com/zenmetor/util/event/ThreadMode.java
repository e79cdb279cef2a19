/*
 * Enumerates four thread modes: PostThread, MainThread, BackgroundThread and Async.
 */
package com.zenmetor.util.event;

public enum ThreadMode {

    PostThread,

    MainThread,

    BackgroundThread,

    Async
}
