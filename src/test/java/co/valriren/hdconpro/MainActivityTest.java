package co.valriren.hdconpro;

import static org.junit.Assert.*;

import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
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
    static MainActivity start(int port) {
        System.setProperty("checkserver", "http://127.0.0.1:" + port);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsShowingItsStatusWhenNoServerAnswers() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        MainActivity activity = start(port);
        assertEquals(activity.getString(R.string.checking), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishesWhenTheServerRefuses() throws Exception {
        HttpServer server = CheckServer.start(0);
        try {
            assertTrue(start(server.getAddress().getPort()).isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void hashFileHashesEveryChunkAndGivesEmptyForAMissingFile() throws Exception {
        byte[] data = new byte[16384 * 2 + 100];
        new Random(1).nextBytes(data);
        File file = File.createTempFile("apk", null);
        Files.write(file.toPath(), data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))), activity.hashFile(file.getPath()));
        assertEquals("", activity.hashFile(file.getPath() + ".missing"));
    }

    @Test
    public void encryptDecryptsBackUnderItsFirst16KeyBytesAsKeyAndIv() throws Exception {
        byte[] raw = new BigInteger(Robolectric.buildActivity(MainActivity.class).get().encrypt("hash,12345", "0123456789abcdefXYZ"), 16).toByteArray();
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, raw[0] < 0 ? (byte) -1 : 0);
        System.arraycopy(raw, 0, bytes, 16 - raw.length, raw.length);
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(key.getEncoded()));
        assertEquals("hash,12345", new String(cipher.doFinal(bytes), "UTF-8"));
    }
}
