/* Stand-in for the ADG ad SDK's failure codes, which no registry here serves. */
package com.socdm.d.adgeneration;

public class b_2 {
    public enum a_2 { EXCEED_LIMIT, NEED_CONNECTION, NO_AD, COMMUNICATION_ERROR }
}
