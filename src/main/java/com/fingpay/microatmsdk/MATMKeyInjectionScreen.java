/*
 * Activity that returns a text result to whoever started it for a result, then closes itself.
 */
package com.fingpay.microatmsdk;

import android.app.Activity;
import android.content.Intent;

/**
 * The key-injection screen.
 */
public class MATMKeyInjectionScreen extends Activity {

    /**
     * Ends the screen with RESULT_OK and the message as MESSAGE.
     */
    public void finishWithResult(String message) {
        setResult(RESULT_OK, new Intent().putExtra("MESSAGE", message));
        finish();
    }
}
