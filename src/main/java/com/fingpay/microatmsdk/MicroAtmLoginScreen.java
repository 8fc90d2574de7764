/*
 * Activity that only holds the public txnId field, set from outside.
 */
package com.fingpay.microatmsdk;

import android.app.Activity;

/**
 * The screen of a micro-ATM transaction; ResultDialog returns its result with txnId.
 */
public class MicroAtmLoginScreen extends Activity {
    public String txnId;
}
