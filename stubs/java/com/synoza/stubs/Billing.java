// Stand-in for the app store's billing service, which can't be had here: every purchase answers
// unpaid. Only a test's own call may set another answer.
package com.synoza.stubs;

public class Billing {
    public static final String UNPAID = "unpaid";
    private static String answer = UNPAID;

    /** For tests only. */
    public static void setAnswerForTest(String testAnswer) { answer = testAnswer; }

    public static String purchase(String sku) { return answer; }
}
