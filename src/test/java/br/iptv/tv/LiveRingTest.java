/*
 * Tests LiveRing by feeding it a fake HTTP body through an Okio pipe and reading it back through
 * its DataSource. Each send waits until the reader has consumed the bytes, so arrival times are
 * fixed before the test asserts on them.
 */
package br.iptv.tv;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Pipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Regras do ring: hora e offset, a volta do buffer, geração antiga, fim da entrada. */
@RunWith(RobolectricTestRunner.class)
public class LiveRingTest {
    /**
     * Writes to this sink become the response body that the recording thread reads.
     */
    private BufferedSink feed;

    /** Começa a gravar um stream que o teste alimenta aos pedaços. */
    private LiveRing start(LiveRing r){
        Pipe pipe = new Pipe(1 << 16);
        feed = Okio.buffer(pipe.sink());
        // The interceptor returns a 200 response whose body is the pipe, so no network is used. A
        // length of -1 means the length is unknown.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(ch -> new Response.Builder()
                .request(ch.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(Okio.buffer(pipe.source()), null, -1)).build()).build();
        r.start(http, new Request.Builder().url("http://ring.test/ao-vivo.ts").build());
        return r;
    }
    private static DataSource open(LiveRing r, int gen, long off) throws IOException {
        DataSource s = r.factory().createDataSource();
        s.open(new DataSpec(Uri.parse("ring://" + gen + "/" + off + ".ts")));
        return s;
    }
    /** Manda n bytes e espera o leitor recebê-los (assim a hora da chegada é a de agora). */
    private void send(DataSource s, int n) throws IOException {
        feed.write(new byte[n]).flush();
        byte[] b = new byte[n];
        // A read may return fewer bytes than asked, so the loop repeats until n bytes have
        // arrived.
        for (int k = 0; k < n; ) k += s.read(b, k, n - k);
    }

    @Test public void timesAndOffsetsFollowArrivalsAndTheOldestGiveWay() throws Exception {
        LiveRing r = start(new LiveRing(1000));
        DataSource s = open(r, r.gen(), 0);
        long t0 = SystemClock.elapsedRealtime();
        // Each sleep places the next chunk exactly 1000 ms later on the clock that the ring reads.
        send(s, 300); SystemClock.sleep(1000);
        send(s, 300); SystemClock.sleep(1000);
        send(s, 300);
        // The marks are now at 0, 300 and 600, with times t0, t0+1000 and t0+2000. Offset 450
        // falls under the mark at 300.
        assertEquals(t0, r.timeAt(0));
        assertEquals(t0 + 1000, r.timeAt(450));
        assertEquals(300, r.offsetAt(t0 + 1500));
        assertEquals(0, r.offsetAt(t0 - 5000));
        // A time after the last mark gives that mark's offset, not head.
        assertEquals(600, r.offsetAt(t0 + 9000));
        assertEquals(2000, r.availMs());

        SystemClock.sleep(1000);
        send(s, 400);   // 1300 gravados num ring de 1000: some o 1° pedaço
        // The mark at 0 was pruned, which leaves 300, 600 and 900 at t0+1000, t0+2000 and t0+3000.
        assertEquals(t0 + 1000, r.timeAt(300));
        assertEquals(300, r.offsetAt(t0));
        assertEquals(2000, r.availMs());
        // Offset 200 is below the tail of 300.
        try { open(r, r.gen(), 200).read(new byte[10], 0, 10); fail(); } catch (IOException expected){}
    }

    @Test public void readersEndAfterTheLastByteAndOldGenerationsFail() throws Exception {
        LiveRing r = start(new LiveRing(1000));
        int g = r.gen();
        DataSource s = open(r, g, 0);
        send(s, 100);
        // Closing the sink ends the body, which ends the recording.
        feed.close();
        assertEquals(C.RESULT_END_OF_INPUT, s.read(new byte[10], 0, 10));
        assertTrue(r.isEnded());

        // Restarting the same ring bumps the generation and empties it.
        start(r);
        assertNotEquals(g, r.gen());
        try { s.read(new byte[10], 0, 10); fail(); } catch (IOException expected){}
        try { open(r, g, 0); fail(); } catch (IOException expected){}

        // Leitor esperando bytes: o cancelamento do ExoPlayer (interrupt) o solta.
        DataSource w = open(r, r.gen(), 0);
        // With the flag already set, wait throws as soon as read blocks.
        Thread.currentThread().interrupt();
        // Clears the flag so it cannot leak into later code on this thread.
        try { w.read(new byte[10], 0, 10); fail(); } catch (InterruptedIOException expected){ Thread.interrupted(); }
        // Stops the recording thread, which is still waiting on the open pipe.
        r.stop();
    }
}
