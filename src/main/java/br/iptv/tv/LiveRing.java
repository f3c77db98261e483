/*
 * Records an HTTP stream on a background thread into a fixed byte array and serves it back to
 * ExoPlayer through a DataSource. Bytes are addressed by their absolute offset in the stream, and
 * each offset lives at offset % array length, so only the newest array-length bytes stay readable.
 * Every call to start bumps a generation number, and readers opened with an older generation fail.
 * Marks pair offsets with arrival times so that time-shift code can convert between a playback
 * time and an offset. Readers block on the ring's monitor until put, start, stop or the end of
 * recording calls notifyAll.
 */
package br.iptv.tv;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Buffer circular do ao vivo: grava o stream HTTP numa thread e serve o
 *  ExoPlayer a partir de qualquer offset que ainda guarda (time-shift). */
final class LiveRing {
    /**
     * Size is fixed at construction, and it is also the most the ring can hold.
     */
    private final byte[] buf;
    private long head;                  // offset do stream logo após o último byte gravado
    private int gen;                    // geração da gravação, nas URIs ring://<gen>/<offset>.ts
    /**
     * True before the first start, so a reader of generation 0 gets end of input at once instead
     * of waiting.
     */
    private boolean ended = true;
    private Call call;
    // marcas {offset, hora de chegada}: cada uma vale até a próxima
    private final ArrayDeque<long[]> marks = new ArrayDeque<>();

    LiveRing(int bytes){ buf = new byte[bytes]; }

    /** (Re)começa a gravar o stream; a gravação anterior para e o ring esvazia. */
    void start(OkHttpClient http, Request rq){
        // Cancels the previous call. The old thread's put then returns false because gen has moved
        // on.
        stop();
        final Call c; final int g;
        synchronized (this){
            head = 0; marks.clear(); ended = false;
            // Bumping gen invalidates the old recording thread and every reader opened with the
            // old generation.
            g = ++gen; c = call = http.newCall(rq);
            // Wakes readers that are waiting on the old generation, so they throw instead of
            // hanging.
            notifyAll();
        }
        new Thread(new Runnable(){ public void run(){ record(c, g); }}, "LiveRing").start();
    }

    private void record(Call c, int g){
        try (Response r = c.execute()){
            // A non-2xx response records nothing, and the finally block still marks the recording
            // as ended.
            if (!r.isSuccessful()) return;
            InputStream in = r.body().byteStream();
            // read returns -1 at the end of the body. put returns false once a newer start has
            // taken over.
            byte[] b = new byte[64 * 1024]; int n;
            while ((n = in.read(b)) >= 0) if (!put(g, b, n)) return;
        } catch (IOException e){
            // falhou ou foi cancelada: fim da gravação
        } finally {
            // Only the current generation may set ended, so an old thread that finishes late
            // cannot end a newer recording.
            synchronized (this){ if (g == gen){ ended = true; notifyAll(); }}
        }
    }

    private synchronized boolean put(int g, byte[] b, int n){
        if (g != gen) return false;
        // Copies in at most two pieces when the write wraps. With a length of 1000, head at 900
        // and n at 300, it copies 100 bytes at 900 and then 200 bytes at 0.
        for (int i = 0; i < n; ){
            int p = (int) ((head + i) % buf.length), k = Math.min(n - i, buf.length - p);
            System.arraycopy(b, i, buf, p, k); i += k;
        }
        long t = SystemClock.elapsedRealtime();
        // Keeps at most one mark per millisecond. A chunk that arrives in the same millisecond
        // stays covered by the earlier mark.
        if (marks.isEmpty() || marks.peekLast()[1] != t) marks.add(new long[]{head, t});
        head += n;
        // Deu a volta: some a marca cujos bytes já foram sobrescritos.
        long tl = tail();
        // Drops front marks while the next mark still starts at or before tail, so the first mark
        // left always covers tail. With marks at 0, 300, 600 and 900, a head of 1300 gives a tail
        // of 300, which leaves 300 as the first mark.
        while (marks.size() > 1){
            long[] f = marks.poll();
            if (marks.peek()[0] > tl){ marks.push(f); break; }
        }
        notifyAll();
        return true;
    }

    /**
     * Zero until the stream has filled the array once.
     */
    private long tail(){ return Math.max(0, head - buf.length); }   // byte mais antigo guardado

    synchronized void stop(){
        // The cancel makes the recording thread's execute or read throw, which ends it.
        if (call != null) call.cancel();
        ended = true;
        notifyAll();
    }

    synchronized boolean isEnded(){ return ended; }
    synchronized int gen(){ return gen; }

    /** Hora (elapsedRealtime) em que chegou o byte desse offset. */
    synchronized long timeAt(long off){
        // With no marks yet, the current time is the best guess.
        if (marks.isEmpty()) return SystemClock.elapsedRealtime();
        long t = marks.peek()[1];
        // Takes the time of the last mark at or before off. Offsets before the first mark get the
        // first mark's time.
        for (long[] m : marks){ if (m[0] > off) break; t = m[1]; }
        return t;
    }

    /** Offset do que chegou nessa hora, dentro do que o ring guarda. */
    synchronized long offsetAt(long time){
        long tl = tail(), o = tl;
        // Takes the last mark that arrived by that time, clamped to tail. A time earlier than
        // every mark gives tail.
        for (long[] m : marks){ if (m[1] > time) break; o = Math.max(tl, m[0]); }
        return o;
    }

    /** Quantos ms do stream o ring guarda. */
    synchronized long availMs(){
        // Counts only from the first mark to the last one. The time since the last arrival is not
        // included.
        return marks.isEmpty() ? 0 : marks.peekLast()[1] - marks.peek()[1];
    }

    /**
     * Each source has its own position but reads the same ring.
     */
    DataSource.Factory factory(){ return new DataSource.Factory(){ public DataSource createDataSource(){ return new Src(); }}; }

    // Leitor do ring pro ExoPlayer: espera os bytes chegarem; fim só quando a gravação acaba.
    private final class Src implements DataSource {
        /**
         * The generation and the absolute stream offset come from the URI.
         */
        private Uri uri; private int g; private long pos;

        /**
         * Listeners are ignored, so no transfer events are reported.
         */
        @Override public void addTransferListener(TransferListener l){}
        @Override public long open(DataSpec s) throws IOException {
            uri = s.uri;
            String p = uri.getPath();
            try {
                g = Integer.parseInt(uri.getHost());
                pos = Long.parseLong(p.substring(1, p.length() - 3)) + s.position;
            } catch (RuntimeException e){ throw new IOException("URI do ring inválida: " + uri); }
            synchronized (LiveRing.this){ if (g != gen) throw new IOException("ring de outra geração"); }
            // The length is unknown because the live stream keeps growing.
            return C.LENGTH_UNSET;
        }
        @Override public int read(byte[] b, int o, int n) throws IOException {
            // Returns before waiting, because a zero-length request must not block.
            if (n == 0) return 0;
            synchronized (LiveRing.this){
                // Waits while the generation is the same, no byte past pos exists yet, and
                // recording continues.
                try {
                    while (g == gen && pos >= head && !ended) LiveRing.this.wait();
                } catch (InterruptedException e){
                    // Restores the interrupt flag that wait cleared, so the caller can still see
                    // the cancellation.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
                if (g != gen) throw new IOException("ring de outra geração");
                // These bytes were already overwritten by newer data.
                if (pos < tail()) throw new IOException("bytes fora do ring");
                // Recording has ended and this reader has read everything.
                if (pos >= head) return C.RESULT_END_OF_INPUT;
                int p = (int) (pos % buf.length);
                // Bounded by the request, by the bytes available and by the end of the array. A
                // read never wraps, and the caller reads again for the rest.
                int k = (int) Math.min(Math.min(n, head - pos), buf.length - p);
                System.arraycopy(buf, p, b, o, k);
                pos += k;
                return k;
            }
        }
        @Override public Uri getUri(){ return uri; }
        /**
         * Nothing is cancelled and pos is kept.
         */
        @Override public void close(){ uri = null; }
    }
}
