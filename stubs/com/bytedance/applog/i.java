/*
 * Stand-in for the ByteDance app-log SDK's OAID callback, under the SDK's own short names: a(a_2)
 * receives the OAID, held in a_2.a.
 */
package com.bytedance.applog;

public interface i {
    void a(a_2 oaid);

    class a_2 {
        public final String a;

        public a_2(String oaid) {
            a = oaid;
        }
    }
}
