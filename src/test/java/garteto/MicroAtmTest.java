/*
 * Drives ResultDialog on the login and key-injection activities under Robolectric and checks how
 * its OK button finishes the owner for each combination of flags. It also exercises
 * DatabaseManager's key-value store and Sha256Hasher. Each dialog test builds a fresh activity and
 * hands it to pressOk with one set of the resultRequired, keyInjection and closeOnOk flags. It
 * then inspects the owner's finishing state and result intent.
 */
package garteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.fingpay.microatmsdk.MATMKeyInjectionScreen;
import com.fingpay.microatmsdk.MicroAtmLoginScreen;
import com.fingpay.microatmsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The micro-ATM parts: ResultDialog over its owning screen, the key-value store and the hasher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicroAtmTest {

    /**
     * Shows the dialog and checks the message is shown whole, then clicks OK and checks the dialog
     * closed, leaving the caller to inspect the owner.
     */
    private static ResultDialog pressOk(Activity owner, String message, boolean resultRequired,
                                        boolean keyInjection, boolean closeOnOk) {
        ResultDialog dialog = new ResultDialog(owner, message, resultRequired, keyInjection, closeOnOk);
        dialog.show();
        // Pending main-thread work must run before findViewById and getLayout see a measured view.
        ShadowLooper.idleMainLooper();
        android.widget.TextView view = dialog.findViewById(R.id.tv_message_fingpay);
        assertEquals(message, view.getText().toString());
        // Compares the laid-out text height with the view height minus its top and bottom padding,
        // so a message that wraps past the box fails.
        assertTrue("message cut off", view.getLayout().getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom());
        dialog.findViewById(R.id.btn_ok_fingpay).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void okOnLoginScreenReturnsMessageAndTransactionId() {
        MicroAtmLoginScreen screen = Robolectric.buildActivity(MicroAtmLoginScreen.class).setup().get();
        screen.txnId = "TX42";
        pressOk(screen, "Withdrawal done", true, false, false);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Withdrawal done", result.getStringExtra("MESSAGE"));
        assertEquals("TX42", result.getStringExtra("TXN_ID"));
        // With a default of true, this only passes when TRANS_STATUS is present and false.
        assertFalse(result.getBooleanExtra("TRANS_STATUS", true));
    }

    @Test
    public void okWithBlankMessageCancelsLoginScreen() {
        MicroAtmLoginScreen screen = Robolectric.buildActivity(MicroAtmLoginScreen.class).setup().get();
        // A message of one space counts as blank, so the owner finishes with RESULT_CANCELED
        // instead of RESULT_OK.
        pressOk(screen, " ", true, false, false);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void okWithoutResultOnlyDismisses() {
        MicroAtmLoginScreen screen = Robolectric.buildActivity(MicroAtmLoginScreen.class).setup().get();
        pressOk(screen, "Info", false, true, true);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void okOnKeyInjectionScreenHandsMessageOn() {
        MATMKeyInjectionScreen screen = Robolectric.buildActivity(MATMKeyInjectionScreen.class).setup().get();
        // With keyInjection and closeOnOk both set, a MESSAGE result is still expected. closeOnOk
        // without keyInjection leaves no result intent.
        pressOk(screen, "Keys injected", true, true, true);
        assertTrue(screen.isFinishing());
        assertEquals("Keys injected", shadowOf(screen).getResultIntent().getStringExtra("MESSAGE"));
    }

    @Test
    public void okWithCloseOnOkFinishesWithoutResult() {
        MicroAtmLoginScreen screen = Robolectric.buildActivity(MicroAtmLoginScreen.class).setup().get();
        pressOk(screen, "Bye", true, false, true);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void keyValueStorePutThenGetAndUpdate() {
        DatabaseManager.KeyValueStore store = new DatabaseManager(RuntimeEnvironment.getApplication()).keyValues;
        store.put2("terminal", "T1");
        assertEquals("T1", store.get("terminal"));
        store.put2("terminal", "T2");
        assertEquals("T2", store.get("terminal"));
        // A null value reads back as "", as does a key never stored. A blank key is not kept at
        // all.
        store.put2("note", null);
        assertEquals("", store.get("note"));
        store.put2(" ", "lost");
        assertEquals("", store.get(" "));
        assertEquals("", store.get("missing"));
    }

    @Test
    public void sha256OfKnownInput() {
        // The expected bytes are the known SHA-256 digest of the three ASCII bytes of "abc", so
        // hexToBytes is covered too.
        assertArrayEquals(HexUtils.hexToBytes("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"),
                Sha256Hasher.hash("abc".getBytes()));
    }
}
