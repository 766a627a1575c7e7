// Stand-in for the app store's billing service, which can't be had here: every purchase answers
// unpaid.
package com.synoza.stubs;

public class Billing {
    public static final String UNPAID = "unpaid";
    public static String purchase(String sku) { return UNPAID; }
}
