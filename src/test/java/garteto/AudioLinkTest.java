/*
 * Robolectric tests that drive PosController against a CardReader attached on the audio path.
 * plugIn builds a fresh reader for each test, and tearDown destroys the controller before stopping
 * the reader. The tests check the commands the reader records and the parameter bytes it receives.
 * They also check the failure messages for a missing init, an unplugged headset and a refused
 * link.
 */
package garteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import garteto.stub.CardReader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reader API over the audio jack, through the modem stand-in of CommChannel.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioLinkTest {
    private CardReader reader;

    @Before
    public void plugIn() {
        // readPosInfo later reports the first argument as serialNumber.
        reader = new CardReader("SN20240001", "M60M-READER-V2.60", "4146V260");
        // The reader is attached before init so that the audio link finds it.
        reader.attachAudio();
    }

    @After
    public void tearDown() {
        // Destroying first stops the controller from using a reader that is already stopped.
        PosController.destroy();
        reader.stop();
    }

    @Test
    public void connectSendsTheAddressParametersThenDateTime() {
        PosController.init(RuntimeEnvironment.getApplication(), CommState.DeviceType.AUDIO);
        assertEquals(CommState.DeviceType.AUDIO, PosController.getDeviceType());
        // Only npacklen and nfudu are given, so leadingnumber comes from the defaults.
        ConnectResult result = PosController.connectPos("npacklen=20;nfudu=300");
        assertTrue(result.connected);
        // The status string is used as the assertion message, so a failure prints it.
        assertTrue(result.audioStatus, result.audioStatus.contains("headset in"));
        // leadingnumber falls back to defaultParams[3]; nfudu 300 narrowed to a byte is 44
        assertArrayEquals(new byte[] {0, 100, 0, 20, 44, 0}, reader.audioParams);
        // Exactly two commands: the parameter packet first, then the date/time packet.
        assertEquals(Arrays.asList(0x1daa, 0x1d04), reader.commands);

        PosInfo info = PosController.readPosInfo();
        assertEquals(CommState.CommResult.NOERROR, info.commResult);
        assertEquals("SN20240001", info.serialNumber);

        // After destroy, the controller reports disconnected and AudioState.instance is cleared.
        PosController.destroy();
        assertFalse(PosController.isConnected());
        assertNull(AudioState.instance);
    }

    @Test
    public void failureMessages() {
        // Called before init, so the only expected result is the init message.
        assertEquals("Controler.Init() Not called", PosController.connectPos("").message);

        PosController.init(RuntimeEnvironment.getApplication(), CommState.DeviceType.AUDIO);
        // A headset plug broadcast with state 0 marks the jack as unplugged; idleMainLooper
        // delivers it before connectPos runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Audio device is not plugged in", PosController.connectPos("").message);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        // After the state 1 broadcast plugs the jack back in, manufacturer id 9 leads to a refused
        // link and the sound settings message.
        reader.manufacturerId = 9;
        ConnectResult refused = PosController.connectPos("");
        assertFalse(refused.connected);
        assertEquals("Make sure the sound is turned off, the volume is the highest, and recording is allowed", refused.message);
    }

    @Test
    public void cancelReplyToTheParametersAbortsTheConnect() {
        PosController.init(RuntimeEnvironment.getApplication(), CommState.DeviceType.AUDIO);
        // With cancelKey set, the reader answers the parameter packet with cancel, so only the
        // first command is recorded and the date/time packet is never sent.
        reader.cancelKey = true;
        assertFalse(PosController.connectPos("").connected);
        assertEquals(Arrays.asList(0x1daa), reader.commands);
    }
}
