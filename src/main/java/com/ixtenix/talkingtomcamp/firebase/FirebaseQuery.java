/*
 * Pairs the first and last result limits, which both start at 0 until the constructor assigns
 * them.
 */
package com.ixtenix.talkingtomcamp.firebase;

public class FirebaseQuery {
    public int limitToFirst = 0;
    public int limitToLast = 0;

    public FirebaseQuery(int limitToFirst, int limitToLast) {
        this.limitToFirst = limitToFirst;
        this.limitToLast = limitToLast;
    }
}
