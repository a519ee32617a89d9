/* Stand-in for the ADG ad SDK's listener, which no registry here serves. */
package com.socdm.d.adgeneration;

public abstract class c_2 {
    /** An ad was received. */
    public abstract void b();

    /** Loading failed with the given code. */
    public abstract void a(b_2.a_2 code);
}
