/*
 * Prints a message to standard output behind an arrow prefix.
 */
package com.drasarex.sdk.a;

public class DebugLog {
    public static void log(String string){
        System.out.println("-------------->" + string);
    }
}
