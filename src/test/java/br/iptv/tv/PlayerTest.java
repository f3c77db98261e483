/*
 * Tests of the native player as the page drives it through the IptvTv bridge. Every test streams a
 * sample MPEG-TS file from a local MockWebServer whose dispatcher maps paths to a plain body, a
 * 404, a redirect or a throttled live-like body. Results are read from bridge replies, from events
 * sent to the page (Tv.ev and Tv.evs), from requests recorded by the server, and from the
 * ExoPlayer taken out of the activity by reflection. Tv.until advances the Robolectric clock while
 * the player works on real threads.
 */
package br.iptv.tv;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 7–13: o player nativo, com o stream servido desta máquina. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Tv.Page.class, Tv.Screen.class})
public class PlayerTest {
    // The rule starts the server before each test and shuts it down after.
    @Rule public final MockWebServer srv = new MockWebServer();

    private static byte[] sample() throws Exception {
        try (InputStream in = PlayerTest.class.getResourceAsStream("/sample.ts")){ return in.readAllBytes(); }
    }
    // Drops the trailing slash, so paths can be appended as base() + "/x.ts".
    private String base(){ String u = srv.url("/").toString(); return u.substring(0, u.length() - 1); }

    @Before public void setUp() throws Exception {
        // Registers the pass-through H.264 decoder before any player is created.
        Tv.decoder();
        byte[] ts = sample();
        srv.setDispatcher(new Dispatcher(){ @Override public MockResponse dispatch(RecordedRequest r){
            switch (r.getPath()){
                // Used by warm-up HEAD requests.
                case "/": return new MockResponse();
                case "/nada.ts": return new MockResponse().setResponseCode(404);
                // Redirects to /a.ts, which the default branch serves.
                case "/volta.ts": return new MockResponse().setResponseCode(302).setHeader("Location", "/a.ts");
                // 8 s de vídeo chegando em tempo real, como ao vivo
                case "/lento.ts": return new MockResponse().setBody(new Buffer().write(ts))
                        .throttleBody(ts.length / 80, 100, TimeUnit.MILLISECONDS);
                // Any other path gets the whole sample at once, which behaves like a finished
                // file.
                default: return new MockResponse().setBody(new Buffer().write(ts));
            }
        }});
    }

    @Test public void liveChannelPlaysThroughTheRing() throws Exception {
        Tv tv = new Tv(base());
        // The cookie set for the page's origin must reach the stream request.
        CookieManager.getInstance().setCookie(base(), "s=1");
        tv.call("nPlay", base() + "/live.ts");
        // ready arrives through the page's event hook, which Tv.evs reads.
        assertTrue(Tv.until(() -> Tv.ev("ready"), 5000));
        assertEquals("s=1", srv.takeRequest().getHeader("Cookie"));
        // A first value of -1 would mean playback skipped the ring.
        assertTrue(shiftInfo(tv)[0] >= 0);   // pelo ring
        // The sample ends, the ring's recording ends, and the player reports ended.
        assertTrue(Tv.until(() -> Tv.ev("ended"), 15000));

        tv.call("nPlay", base() + "/nada.ts");
        assertTrue(Tv.until(() -> Tv.ev("error"), 5000));
    }

    private static ExoPlayer player(Tv tv) throws Exception {
        // The player field is private, so reflection is used to read it. It is null once the
        // player is released.
        Field f = MainActivity.class.getDeclaredField("player"); f.setAccessible(true);
        return (ExoPlayer) f.get(tv.act);
    }
    /** Resposta "a,b" da ponte em números. */
    private static long[] pair(Tv tv, String call){
        // Expects exactly "a,b", two integers separated by a comma.
        String[] p = ((String) tv.call(call)).split(",");
        return new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])};
    }
    private static long[] shiftInfo(Tv tv){ return pair(tv, "nShiftInfo"); }
    private static long[] pos(Tv tv){ return pair(tv, "nPos"); }

    @Test public void reuseKeepsThePlayerAndPageControlsIt() throws Exception {
        Tv tv = new Tv(base());
        // Reuse keeps one ExoPlayer across nPlay calls.
        tv.call("nReuse", 1);
        tv.call("nPlay", base() + "/a.ts");
        assertTrue(Tv.until(() -> Tv.ev("ready"), 5000));
        ExoPlayer p = player(tv);
        // Idling lets the main thread apply the bridge calls before the asserts.
        tv.call("nPause", true); tv.call("nMute", true); Tv.idle();
        assertFalse(p.getPlayWhenReady());
        assertEquals(0f, p.getVolume(), 0f);
        tv.call("nPlay", base() + "/b.ts"); Tv.idle();
        assertSame(p, player(tv));
        assertTrue(p.getPlayWhenReady());
        // Requests come back in the order the server received them.
        assertEquals("/a.ts", srv.takeRequest().getPath());
        assertEquals("/b.ts", srv.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    @Test public void timeShiftGoesBackAndReturnsToTheEdge() throws Exception {
        Tv tv = new Tv(base());
        tv.call("nPlay", base() + "/lento.ts");
        // Waits until the ring holds more than 3 s of stream.
        assertTrue(Tv.until(() -> shiftInfo(tv)[1] > 3000, 6000));
        long edge = shiftInfo(tv)[0];
        assertTrue(edge >= 0);
        tv.call("nShift", 0.0); Tv.until(() -> false, 300);   // 1° salto mede o lag
        // Going 2000 ms back makes the first value of nShiftInfo grow by more than 1000.
        tv.call("nShift", 2000.0); Tv.until(() -> false, 600);
        long back = shiftInfo(tv)[0];
        tv.call("nShift", 0.0); Tv.until(() -> false, 600);
        long again = shiftInfo(tv)[0];
        // Returning to 0 must bring it down again by more than 1000.
        assertTrue(back > edge + 1000 && again < back - 1000);

        // Turns time-shift off, so the next live play goes direct and reports -1.
        tv.call("nShiftOn", 0);
        Tv.js.clear();
        tv.call("nPlay", base() + "/live.ts");
        assertTrue(Tv.until(() -> Tv.ev("ready"), 5000));
        assertEquals(-1, shiftInfo(tv)[0]);
    }

    @Test public void videoOnDemandReportsPositionSeeksAndChangesSpeed() throws Exception {
        Tv tv = new Tv(base());
        tv.call("nVod", base() + "/filme.ts");
        // The sample is a little over 7 s long.
        assertTrue(Tv.until(() -> Tv.ev("ready") && pos(tv)[1] > 7000, 5000));
        tv.call("nSeek", 5000.0);
        Tv.until(() -> false, 300);
        assertTrue(pos(tv)[0] >= 5000);
        tv.call("nRate", 2f); Tv.idle();
        assertEquals(2f, player(tv).getPlaybackParameters().speed, 0f);
    }

    private static void assertSize(View v, int w, int h){
        assertEquals(w + "x" + h, v.getLayoutParams().width + "x" + v.getLayoutParams().height);
    }

    @Test public void videoBoxPlacesFitsAndStylesTheVideo() throws Exception {
        Tv tv = new Tv(base());
        tv.call("nVod", base() + "/filme.ts");
        assertTrue(Tv.until(() -> Tv.ev("size"), 5000));
        // The sample video is 160x90.
        assertEquals("160x90", Tv.evs("size").get(0));
        ViewGroup root = (ViewGroup) tv.wv.getParent();
        View box = root.getChildAt(0), sv = ((ViewGroup) box).getChildAt(0);
        // The arguments are left, top, width, height and a flag.
        tv.call("nRect", 10, 20, 400, 400, true); Tv.idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("10,20 400x400", lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height);
        // With the default fit, the 400-pixel width is kept and the height is 400 * 90 / 160 =
        // 225.
        assertSize(sv, 400, 225);
        tv.call("nFit", "cover"); Tv.idle();
        // With cover, the height is 400 and the width is 400 * 160 / 90 = 711.1, cut to 711.
        assertSize(sv, 711, 400);
        tv.call("nFit", "fill"); Tv.idle();
        // With fill, the video is stretched to the box.
        assertSize(sv, 400, 400);

        tv.call("nRadius", 12); tv.call("nBg", "rgb(10, 20, 30)"); Tv.idle();
        assertEquals(12f, ((GradientDrawable) box.getBackground()).getCornerRadius(), 0f);
        // The colour given to nBg is set on the root, behind the box.
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(root.getWidth() > 0);
        assertEquals(root.getWidth() + "x" + root.getHeight(), tv.call("viewW") + "x" + tv.call("viewH"));

        // A width of 1 hides the box.
        tv.call("nRect", 10, 20, 1, 400, true); Tv.idle();
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test public void warmUpHeadsTheServerRootAgainOnResume() throws Exception {
        Tv tv = new Tv(null);
        // Warm-up sends a HEAD request to the root of the URL's server and ignores the path and
        // query.
        tv.call("nWarm", base() + "/canal/1.ts?x=1");
        RecordedRequest r = srv.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("HEAD /", r.getMethod() + " " + r.getPath());
        // Pausing and resuming the activity repeats the warm-up.
        tv.ctl.pause().resume();
        r = srv.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("HEAD /", r.getMethod() + " " + r.getPath());
        Tv.until(() -> false, 200);
        // Warm-up requests are not reported as net events.
        assertFalse(Tv.ev("net"));
    }

    @Test public void telemetryChainsRedirectsAndReportsFailures() throws Exception {
        String base = base(), h = srv.getHostName();
        Tv tv = new Tv(base);
        tv.call("nVod", base + "/volta.ts");
        assertTrue(Tv.until(() -> Tv.ev("net"), 5000));
        String line = Tv.evs("net").get(0);
        // One line for the whole chain. The 302 uses a new connection and the 200 after it reuses
        // that connection.
        assertTrue(line, line.matches(h + " 302 \\d+ms nova → " + h + " 200 \\d+ms reaproveitada"));

        // With the server down, the connection fails, and the line begins with falhou.
        srv.shutdown();
        tv.call("nVod", base + "/a.ts");
        assertTrue(Tv.until(() -> Tv.evs("net").stream().anyMatch(s -> s.startsWith("falhou ")), 5000));
    }

    @Test public void backgroundReleasesThePlayerAndReturnTellsThePage() throws Exception {
        Tv tv = new Tv(base());
        tv.call("nVod", base() + "/filme.ts");
        assertTrue(Tv.until(() -> pos(tv)[1] > 0, 5000));
        // Pausing releases the player, and nPos then reports 0,0.
        tv.ctl.pause(); Tv.idle();
        assertEquals("0,0", tv.call("nPos"));
        assertNull(player(tv));
        Tv.js.clear();
        tv.ctl.resume();
        // Resume sends visibilitychange and focus to the page in one JavaScript call.
        assertTrue(Tv.js.get(0).contains("new Event('visibilitychange')") && Tv.js.get(0).contains("new Event('focus')"));
    }
}
