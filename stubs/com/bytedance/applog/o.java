/*
 * Stand-in for the ByteDance app-log SDK's settings, under the SDK's own short names: made from the
 * log app id and the channel; x0 and t0 set switches that the stand-in has no use for.
 */
package com.bytedance.applog;

public class o {
    public o(String appId, String channel) {
    }

    public void x0(int value) {
    }

    public void t0(boolean value) {
    }
}
