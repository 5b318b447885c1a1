// Stand-in for a piece of the Alipay security SDK (com.alipay.b.a.a.a), under the obfuscated name the
// project's com.alipay.b.a.a.e.d_2 calls: a(String) tells whether a string is blank.
package com.alipay.b.a.a.a;

public final class a_2 {
    public static boolean a(String s) {
        return s == null || s.trim().length() == 0;
    }
}
