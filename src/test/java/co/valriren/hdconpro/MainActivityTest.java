/*
 * Runs MainActivity under Robolectric against local servers on free ports, then checks what its
 * status view shows and whether it finishes. start passes the server address through the
 * "checkserver" system property, and await polls until the check's verdict reaches the UI. The
 * last two tests call hashFile and encrypt directly on an activity that is built but not set up.
 */
package co.valriren.hdconpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.CheckServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The property is set before setup so that the activity created by setup sees this port.
     */
    static MainActivity start(int port) {
        System.setProperty("checkserver", "http://127.0.0.1:" + port);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    // Waits up to 10 s for the check's thread to hand its verdict to the UI.
    static MainActivity await(MainActivity activity) throws Exception {
        // The loop ends after 100 rounds of 100 ms, once the activity finishes, or once the status
        // leaves the "checking" text. Each round idles the main looper so that work posted from
        // the check's thread runs here.
        for (int i = 0; i < 100 && !activity.isFinishing() && status(activity).equals(activity.getString(R.string.checking)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void showsItsStatusAtOnceAndFinishesWhenTheServerStaysSilent() throws Exception {
        // A bare ServerSocket listens but never answers, so the check gets no reply. The status is
        // read straight after setup, before any waiting.
        try (ServerSocket socket = new ServerSocket(0)) {
            MainActivity activity = start(socket.getLocalPort());
            assertEquals(activity.getString(R.string.checking), status(activity));
            assertFalse(activity.isFinishing());
            assertTrue(await(activity).isFinishing());
        }
    }

    @Test
    public void finishesWhenTheServerRefuses() throws Exception {
        HttpServer server = CheckServer.start(0);
        try {
            assertTrue(await(start(server.getAddress().getPort())).isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void staysAndSaysSoWhenTheServerAcceptsInAChunkedReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("check\nthisisright!!\n".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = await(start(server.getAddress().getPort()));
            assertEquals("This is right", status(activity));
            assertFalse(activity.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void hashFileHashesEveryChunkAndGivesEmptyForAMissingFile() throws Exception {
        // Two full 16384-byte chunks plus 100 bytes leave a partial final chunk, and seed 1 keeps
        // the data the same on every run.
        byte[] data = new byte[16384 * 2 + 100];
        new Random(1).nextBytes(data);
        File file = File.createTempFile("apk", null);
        Files.write(file.toPath(), data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The expected value is the zero-padded 64-digit lowercase hex of SHA-256 over all the
        // bytes, and a path that does not exist must give an empty string.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))), activity.hashFile(file.getPath()));
        assertEquals("", activity.hashFile(file.getPath() + ".missing"));
    }

    @Test
    public void encryptGivesHexThatDecryptsBackUnderItsFirst16KeyBytesAsKeyAndIv() throws Exception {
        // The key string has 19 characters, but only its first 16 bytes serve as both AES key and
        // IV when decrypting, so the extra characters must not change the result.
        byte[] bytes = HexFormat.of().parseHex(Robolectric.buildActivity(MainActivity.class).get().encrypt("hash,1", "0123456789abcdefXYZ"));
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
        assertEquals("hash,1", new String(cipher.doFinal(bytes), "UTF-8"));
    }
}
