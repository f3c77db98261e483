/*
 * Test support that starts the app through its leanback launcher intent and exposes its
 * controller, activity, WebView and IptvTv bridge. Two shadows fill gaps in Robolectric: one
 * records every JavaScript string evaluated, and one gives SurfaceView a real Surface. The static
 * js list collects page-bound events across the app, evs parses them, and until advances the main
 * looper in step with real time so the player threads can progress. Tests must create a Tv first,
 * which clears the list, and player tests must call decoder before playing.
 */
package br.iptv.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/** Apoio dos testes: abre o app pela entrada do launcher e guarda o JS que a página recebe. */
public final class Tv {
    /**
     * Static, so it spans every Tv, and the constructor clears it. Copy-on-write lets tests
     * iterate it while other threads add to it.
     */
    public static final List<String> js = new CopyOnWriteArrayList<>();

    /** WebView que guarda todo JS avaliado (o do Robolectric guarda só o último). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation @Override protected void evaluateJavascript(String s, ValueCallback<String> cb){
            // Calling super keeps Robolectric's own record of the last callback, which
            // AppTest.page uses.
            js.add(s); super.evaluateJavascript(s, cb);
        }
    }

    /** SurfaceView com superfície válida, como a da TV (a do Robolectric não tem nenhuma). */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * One Surface backed by a SurfaceTexture and reported as 1920x1080.
         */
        private final FakeSurfaceHolder h = new FakeSurfaceHolder(){
            private final Surface s = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface(){ return s; }
            @Override public Rect getSurfaceFrame(){ return new Rect(0, 0, 1920, 1080); }
        };
        @Implementation @Override protected SurfaceHolder getHolder(){ return h; }
    }

    public final ActivityController<? extends Activity> ctl;
    public final Activity act;
    public final WebView wv;
    private final Object bridge;

    /** Como o launcher: acha a atividade MAIN + LEANBACK_LAUNCHER no manifest e a abre. */
    public Tv(String addr) throws Exception {
        js.clear();
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(c.getPackageName());
        // Throws NullPointerException if no activity answers the launcher intent.
        ActivityInfo ai = c.getPackageManager().resolveActivity(i, 0).activityInfo;
        i.setClassName(ai.packageName, ai.name);
        if (addr != null) i.putExtra("addr", addr);
        // setup drives the activity through create, start and resume to visible.
        ctl = Robolectric.buildActivity(Class.forName(ai.name).asSubclass(Activity.class), i).setup();
        act = ctl.get();
        // Depth-first search returns the first WebView under the decor view.
        wv = find(act.getWindow().getDecorView());
        bridge = shadowOf(wv).getJavascriptInterface("IptvTv");
    }

    private static WebView find(View v){
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++){
            WebView w = find(((ViewGroup) v).getChildAt(k));
            if (w != null) return w;
        }
        return null;
    }

    public String url(){ return shadowOf(wv).getLastLoadedUrl(); }

    /** Chamada da página ao IptvTv, pelo nome do método. */
    public Object call(String name, Object... a){
        // Matches by name and argument count only, so the first overload with that count wins.
        // invoke unboxes arguments, so call("nRate", 2f) reaches a float parameter.
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == a.length) try {
                m.setAccessible(true);
                return m.invoke(bridge, a);
            } catch (ReflectiveOperationException e){ throw new AssertionError(e); }
        throw new AssertionError("IptvTv sem " + name);
    }

    /** Dados dos eventos desse tipo que chegaram à página (window.__nat.ev), em ordem. */
    public static List<String> evs(String type){
        // Takes the text after the prefix up to the last two characters, which drops the closing
        // quote and parenthesis. window.__nat.ev("size","160x90") gives 160x90.
        String p = "window.__nat.ev(\"" + type + "\",\"";
        List<String> l = new ArrayList<>();
        for (String s : js) if (s.contains(p)) l.add(s.substring(s.indexOf(p) + p.length(), s.length() - 2));
        return l;
    }
    public static boolean ev(String type){ return !evs(type).isEmpty(); }
    public static void idle(){ shadowOf(Looper.getMainLooper()).idle(); }

    /** Decodificador H.264 de passagem: sem ele o Robolectric não tem vídeo pra tocar. */
    public static void decoder(){
        // Clears the decoder cache so ExoPlayer sees the codec added here.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat f = new MediaFormat(); f.setString(MediaFormat.KEY_MIME, MimeTypes.VIDEO_H264);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.passa")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f)
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // 64 KiB input and output buffers, and a codec body that does nothing.
        ShadowMediaCodec.addDecoder("avc.passa", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {}));
    }

    /** Anda o relógio do Robolectric junto com o real, em passos pequenos (o ExoPlayer
     *  precisa), até a condição ou o prazo em ms. */
    public static boolean until(BooleanSupplier c, long ms) throws InterruptedException {
        long t0 = System.nanoTime(), done = 0;
        while (!c.getAsBoolean()){
            // The condition is checked before every step, and false means the deadline passed
            // first.
            if (done >= ms) return false;
            Thread.sleep(2);
            // Advances by the real milliseconds not yet applied, at least 1. After 2.5 ms of real
            // time the step is 2, and at 5.1 ms it is 3.
            long step = Math.max(1, (System.nanoTime() - t0) / 1_000_000 - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            done += step;
        }
        return true;
    }
}
