/*
 * Hosts a full-screen web UI loaded from a configurable server and plays streams natively with
 * ExoPlayer on a SurfaceView placed under the transparent WebView. The page drives playback
 * through the IptvTv JavaScript bridge. It reports where its video box sits, starts live or file
 * playback, and polls position or time-shift state. Player and network events flow back to the
 * page through toJs into window.__nat.ev. Live streams can be recorded into a LiveRing and played
 * from it, so the viewer can move back from the live edge. Bridge calls arrive off the main thread
 * and are posted to the ui Handler, which owns the player, ring and layout state.
 */
package br.iptv.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity {

    private WebView wv;
    private FrameLayout root;
    private WebChromeClient.CustomViewCallback viewCb;
    private View customView;
    /**
     * Used by address() only when no "addr" preference has been saved; it then goes through the
     * same trimming and normalisation as a stored value.
     */
    private static final String DEFAULT_ADDR = "https://servidor-iptv.example";
    /**
     * Sent as User-Agent by the OkHttp data source, the ring request and the warm-up HEAD
     * requests; the WebView uses its own extended UA string instead.
     */
    private static final String UA = "Mozilla/5.0 Maratto";
    private SharedPreferences prefs;
    /**
     * True while the error page is shown; it gates the 5 s retry loop in showError, the Menu and
     * Back handling in dispatchKeyEvent, and focus after a page load.
     */
    private boolean failed;

    // Player nativo (ExoPlayer) desenhando numa SurfaceView por baixo do WebView.
    private ExoPlayer player;
    private SurfaceView surface;
    private FrameLayout videoBox;  // container com a borda redonda; a surface vai dentro
    private GradientDrawable gBg;
    /**
     * Last size reported through natRect; natLayout does nothing until both values are at least 2.
     */
    private int boxW, boxH;        // caixa alvo do <video>
    private int vidW, vidH;        // largura/altura do vídeo (p/ contain/cover)
    /**
     * natLayout treats "fill" as stretch and "cover" as crop; any other value, including an
     * unknown one, behaves as contain.
     */
    private String fit = "contain";
    /**
     * natPlay uses lastNatUrl and lastNatOwn to decide whether the open player can just switch
     * source; natStop clears the URL but leaves lastNatOwn as it was.
     */
    private String lastNatUrl = ""; private boolean lastNatOwn = true; private boolean vod = false;
    // vod = reproduzindo arquivo seekável - posição/duração
    private volatile long delayMs, availMs; private long srcOff; private LiveRing ring;
    /**
     * Default used until a first-frame measurement exists; shift subtracts it so the requested
     * delay is reached once startup time has passed.
     */
    private long lagMs = 2500;               // lag medido de prepare -> 1° quadro
    /**
     * Zero means no measurement is pending; only shift sets it, so only shift-driven restarts
     * update lagMs.
     */
    private long prepT;                      // elapsedRealtime no prepare()
    private boolean shiftOn = true;          // liga/desliga o buffer ao vivo (ring)
    private boolean ringLive, ringFail;      // ao vivo pelo ring / falhou alocar o ring
    private boolean muted;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted 12 s after entering buffering and removed on every state change, so the page gets
     * "stalled" only when buffering lasts the full 12 s.
     */
    private final Runnable stallCheck = new Runnable(){ public void run(){
        toJs("stalled", "");
    }};
    /**
     * Written on the main thread by posTick and nSeek and read on the bridge thread by nPos, hence
     * volatile.
     */
    private volatile long posMs, durMs;     // posição/duração do arquivo
    // último endereço aquecido, refeito no onResume
    private String warmUrl = "";
    /**
     * Runs every 250 ms while a file plays; it stops itself by not reposting once the player is
     * gone or vod is false, and reports an unknown duration as 0.
     */
    private final Runnable posTick = new Runnable(){ public void run(){
        if (player == null || !vod) return;
        posMs = Math.max(0, player.getCurrentPosition());
        long d = player.getDuration(); durMs = (d == C.TIME_UNSET) ? 0 : d;
        ui.postDelayed(this, 250);
    }};
    private OkHttpClient http;
    /**
     * Marks that BackHold was already sent for the current Back press, so the release does not
     * also send Escape.
     */
    private boolean backLongSent = false;
    private boolean reusePlayer = false;
    /**
     * Refreshes delay and available history every 500 ms during ring playback and stops
     * rescheduling when the player or ring playback goes away.
     */
    private final Runnable liveTick = new Runnable(){ public void run(){
        if (player != null && ringLive && ring != null){
            delayMs = behind(); availMs = ring.availMs();
            ui.postDelayed(this, 500);
        }
    }};

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // Keeps the TV from sleeping during long playback with no key presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF050609);
        setContentView(root);
        // Camada de vídeo: SurfaceView atrás do WebView transparente.
        videoBox = new FrameLayout(this);
        gBg = new GradientDrawable(); gBg.setColor(Color.BLACK);
        videoBox.setBackground(gBg);           // fundo preto nos cantos
        videoBox.setVisibility(View.GONE);     // invisível até a web informar a caixa
        surface = new SurfaceView(this);
        // Starts at 1x1; natLayout later sizes the surface inside the box.
        videoBox.addView(surface, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
        root.addView(videoBox, new FrameLayout.LayoutParams(1, 1));
        wv = new WebView(this);
        wv.setBackgroundColor(Color.TRANSPARENT);
        root.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets page media start without a click, since the remote's keys reach the page as
        // synthetic events rather than gestures.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Keeps the platform UA and appends app tokens, which the page sees in
        // navigator.userAgent.
        s.setUserAgentString(s.getUserAgentString() + " IPTVTV/1.0 Android TV NativePlayer");

        // Exposed to the page as window.IptvTv; its methods run on a WebView binder thread, which
        // is why most of them post their work to ui.
        wv.addJavascriptInterface(new Bridge(), "IptvTv");
        wv.setWebViewClient(new WebViewClient(){
            @Override public void onReceivedError(WebView v, android.webkit.WebResourceRequest r,
                                                  android.webkit.WebResourceError e){
                // Only main-frame failures switch to the error page; failing subresources are
                // ignored.
                if (r.isForMainFrame()) showError();
            }
            @Override public void onPageFinished(WebView v, String url){
                // Focus goes to the page only when it is not the error page, so D-pad keys reach
                // the UI.
                if (!failed) wv.requestFocus();
            }
        });
        wv.setWebChromeClient(new WebChromeClient(){
            // Fullscreen do HTML: coloca o custom view por cima e esconde a página.
            @Override public void onShowCustomView(View view, CustomViewCallback cb){
                // A second fullscreen request while one is shown is refused at once by reporting
                // it hidden to its callback.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; viewCb = cb;
                wv.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                view.requestFocus();
            }
            @Override public void onHideCustomView(){
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                // The callback is told only after the view is removed, and the page is shown and
                // focused again afterwards.
                if (viewCb != null) viewCb.onCustomViewHidden();
                viewCb = null;
                wv.setVisibility(View.VISIBLE);
                wv.requestFocus();
            }
        });

        // Must run before load() so an address passed by the launching intent is used for the very
        // first page load.
        takeAddress(getIntent());
        load();
    }

    /** Endereço vindo no extra "addr" do intent. Texto válido -> grava e devolve
     *  true; vazio ou ausente -> devolve false. */
    private boolean takeAddress(Intent i){
        String a = (i == null) ? null : i.getStringExtra("addr");
        if (a == null || a.trim().isEmpty()) return false;
        prefs.edit().putString("addr", a.trim()).apply();
        return true;
    }

    @Override protected void onNewIntent(Intent i){
        // A new address in the intent reloads at once; otherwise only the error page reloads, and
        // a working page is left as it is.
        super.onNewIntent(i);
        // Recarrega se chegou endereço novo ou se a tela atual é a de erro.
        if (takeAddress(i) || failed) load();
    }

    private String address(){
        String a = prefs.getString("addr", DEFAULT_ADDR).trim();
        if (!a.startsWith("http://") && !a.startsWith("https://")) a = "http://" + a;
        while (a.endsWith("/")) a = a.substring(0, a.length()-1);
        return a;
    }

    private void load(){
        failed = false;
        wv.loadUrl(address() + "/?tv=1");
    }

    private void showError(){
        failed = true;
        // The address is escaped before it goes into the HTML; "&" is replaced first so the
        // entities added afterwards are not escaped twice.
        String shown = address().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
        String html = "<html><body style='background:#12151d;color:#e8eaf0;font-family:sans-serif;"
                + "text-align:center;padding-top:22vh'><h1 style='font-weight:500'>Não achei o servidor</h1>"
                + "<p style='color:#aeb2c0;font-size:26px'>" + shown + "</p>"
                + "<p style='color:#8b8fa0;font-size:22px'>Confira se o computador está ligado e na mesma rede."
                + "<br>Tentando de novo a cada 5 segundos.<br>Menu: mudar o endereço.</p></body></html>";
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // Each failed reload triggers onReceivedError again, which posts another retry, giving a
        // retry every 5 s until a load succeeds or the address changes.
        ui.postDelayed(new Runnable(){ public void run(){ if (failed) load(); }}, 5000);
    }

    private void editAddress(){
        final EditText t = new EditText(this);
        t.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        t.setText(address());
        t.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle("Endereço do servidor")
                .setMessage("Exemplo: http://192.168.1.91:8321")
                .setView(t)
                .setPositiveButton("Salvar", (d, i) -> {
                    // Stored as typed, without trimming; address() trims and normalises it
                    // whenever it is read.
                    prefs.edit().putString("addr", t.getText().toString()).apply();
                    load();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // Controle remoto: repassa a tecla pra página como KeyboardEvent; se a página
    // não chamar preventDefault, roda o fallback.
    private void sendKey(String k, int kc, final Runnable fallback){
        // The IIFE dispatches a cancelable keydown on document and returns defaultPrevented, which
        // evaluateJavascript delivers as the string "true" or "false".
        String js = "(function(){var e=new KeyboardEvent('keydown',{key:'" + k + "',keyCode:" + kc
                + ",which:" + kc + ",bubbles:true,cancelable:true});document.dispatchEvent(e);return e.defaultPrevented;})()";
        // The fallback runs for any result other than "true", including a null result.
        wv.evaluateJavascript(js, r -> { if (fallback != null && !"true".equals(r)) fallback.run(); });
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e){
        int kc = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Tela de erro: Menu abre a edição do endereço.
        if (failed && kc == KeyEvent.KEYCODE_MENU){
            if (down) editAddress();
            return true;
        }
        if (kc == KeyEvent.KEYCODE_BACK){
            if (failed){
                // On the error page Back exits at once without asking the page.
                if (down) finish();
                return true;
            }
            // The first down clears the flag; a later repeat counts as a hold after 500 ms or a
            // long-press flag and sends BackHold once. Every down is consumed, so the Activity's
            // default Back never runs.
            if (down){
                // Voltar segurado manda "BackHold" uma única vez.
                if (e.getRepeatCount() == 0) backLongSent = false;
                else if (!backLongSent && (e.isLongPress() || e.getEventTime() - e.getDownTime() >= 500)){
                    backLongSent = true;
                    sendKey("BackHold", 0, null);
                }
                return true;
            }
            // Soltou: a página trata o Escape; se não tratar, fecha o fullscreen ou sai.
            if (e.getAction() == KeyEvent.ACTION_UP && !backLongSent){
                // A short press sends Escape on release; if the page does not prevent it, an open
                // fullscreen view is closed, otherwise the Activity finishes. A release after
                // BackHold sends nothing.
                sendKey("Escape", 27, () -> {
                    if (customView != null){ wv.getWebChromeClient().onHideCustomView(); return; }
                    finish();
                });
            }
            backLongSent = false;
            return true;
        }
        // Only the first down of these keys is forwarded, never repeats; D-pad and other keys fall
        // through to super, so the WebView handles them itself.
        if (!failed && down && e.getRepeatCount() == 0){
            switch (kc){
                case KeyEvent.KEYCODE_MENU: sendKey("ContextMenu", 93, null); return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: sendKey("MediaPlayPause", 10252, null); return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND: sendKey("MediaRewind", 412, null); return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: sendKey("MediaFastForward", 417, null); return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY: sendKey("MediaPlay", 415, null); return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: sendKey("MediaPause", 19, null); return true;
                case KeyEvent.KEYCODE_CHANNEL_UP: sendKey("ChannelUp", 427, null); return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN: sendKey("ChannelDown", 428, null); return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // Telemetria de rede: host, status, tempo até os headers e se a conexão foi
    // nova ou reaproveitada; redirecionamentos se acumulam na mesma linha.
    private class NetTimer extends EventListener {
        /**
         * The factory in http() creates one NetTimer per call, so sb gathers only the redirect
         * chain of that call.
         */
        private long t0; private boolean fresh; private final StringBuilder sb = new StringBuilder();
        /**
         * warm() tags its HEAD requests with this string so they stay out of the telemetry.
         */
        private boolean warmCall(Call c){ return "aquecer".equals(c.request().tag(String.class)); }
        @Override public void callStart(Call c){ t0 = System.nanoTime(); }
        /**
         * connectStart fires only when a new connection is opened; a pooled connection skips it,
         * leaving fresh false and the hop marked "reaproveitada".
         */
        @Override public void connectStart(Call c, InetSocketAddress a, Proxy p){ fresh = true; }
        @Override public void responseHeadersEnd(Call c, Response r){
            if (warmCall(c)) return;   // aquecimento fica fora da telemetria
            // Times are measured from callStart, so they grow along a redirect chain, e.g. "origin
            // 302 40ms nova → cdn 200 95ms reaproveitada".
            sb.append(sb.length()>0 ? " → " : "").append(r.request().url().host())
              .append(' ').append(r.code()).append(' ')
              .append((System.nanoTime()-t0)/1_000_000).append("ms")
              .append(fresh ? " nova" : " reaproveitada");
            fresh = false;
            // Redirecionamento: só acumula; a linha sai com a resposta final.
            if (r.isRedirect()) return;
            toJs("net", sb.toString());
        }
        @Override public void callFailed(Call c, IOException e){
            if (warmCall(c)) return;
            // A failure still reports the hops collected so far, followed by the exception's
            // simple class name.
            toJs("net", "falhou " + sb + " · " + e.getClass().getSimpleName());
        }
    }

    private class Bridge {
        /**
         * Returns the normalised address, so the page sees the same base that load() used.
         */
        @JavascriptInterface public String address(){ return MainActivity.this.address(); }
        @JavascriptInterface public void edit(){ ui.post(new Runnable(){ public void run(){ editAddress(); }}); }

        // Aquecer: abre a conexão com o servidor do stream antes de tocar.
        @JavascriptInterface public void nWarm(String url){ MainActivity.this.warm(url); }

        /**
         * Plays a seekable file; natPlay always builds a new player for it.
         */
        @JavascriptInterface public void nVod(final String u){
            ui.post(new Runnable(){ public void run(){ natPlay(u, true); }});
        }
        // Posição/duração do arquivo que está tocando (0 se for ao vivo).
        @JavascriptInterface public String nPos(){ return posMs + "," + durMs; }
        /**
         * posMs is set at once so nPos reports the target before the next posTick.
         */
        @JavascriptInterface public void nSeek(final double ms){
            ui.post(new Runnable(){ public void run(){ if (player != null){ player.seekTo((long)ms); posMs = (long)ms; }}});
        }
        // Velocidade de reprodução.
        @JavascriptInterface public void nRate(final float r){
            ui.post(new Runnable(){ public void run(){ if (player != null) player.setPlaybackSpeed(r); }});
        }
        // Tamanho da janela nativa.
        @JavascriptInterface public int viewW(){ return root.getWidth(); }
        @JavascriptInterface public int viewH(){ return root.getHeight(); }
        // Cor de fundo a partir de um rgb(...) do CSS.
        @JavascriptInterface public void nBg(final String css){
            ui.post(new Runnable(){ public void run(){
                // Strips everything but digits, commas and dots, e.g. "rgb(18, 21, 29)" becomes
                // "18,21,29" and Color.rgb(18,21,29); a parse error or fewer than three numbers
                // leaves the background unchanged, and a fourth value is ignored.
                try{ String[] p = css.replaceAll("[^0-9,.]", "").split(",");
                     root.setBackgroundColor(Color.rgb(Integer.parseInt(p[0].trim()),
                         Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim())));
                }catch(Exception ignore){}
            }});
        }

        // Reprodução nativa ao vivo.
        @JavascriptInterface public void nPlay(final String u){
            ui.post(new Runnable(){ public void run(){ natPlay(u, false); }});
        }
        @JavascriptInterface public void nStop(){
            ui.post(new Runnable(){ public void run(){ natStop(); }});
        }
        /**
         * Fractional milliseconds are dropped; 0 returns to the live edge and positive values go
         * further back, as handled in shift.
         */
        @JavascriptInterface public void nShift(final double ms){
            ui.post(new Runnable(){ public void run(){ shift((long)ms); }});
        }
        // "atraso,disponível" em ms; atraso -1 fora do ring.
        @JavascriptInterface public String nShiftInfo(){
            // Reports -1 as the delay whenever ring playback is off, while still returning the
            // last availMs.
            return (ringLive?delayMs:-1L) + "," + availMs;
        }
        /**
         * Read only when liveRing() is called, so it affects the next live start, not the playback
         * already running.
         */
        @JavascriptInterface public void nShiftOn(final int on){
            ui.post(new Runnable(){ public void run(){ shiftOn = (on == 1); }});
        }
        // Reaproveitar o player ao trocar de canal.
        @JavascriptInterface public void nReuse(final int on){
            ui.post(new Runnable(){ public void run(){ reusePlayer = (on == 1); }});
        }
        @JavascriptInterface public void nPause(final boolean p){
            // Pauses or resumes without releasing the player or stopping the ring.
            ui.post(new Runnable(){ public void run(){ if (player != null) player.setPlayWhenReady(!p); }});
        }
        @JavascriptInterface public void nMute(final boolean m){
            // muted is stored at once so a player created later by natPlay starts at the matching
            // volume.
            muted = m;
            ui.post(new Runnable(){ public void run(){ if (player != null) player.setVolume(m ? 0f : 1f); }});
        }

        // Raio do canto (px) da caixa do vídeo.
        @JavascriptInterface public void nRadius(final int r){
            ui.post(new Runnable(){ public void run(){ if (gBg != null) gBg.setCornerRadius(r); }});
        }
        // Modo de preenchimento: contain, cover ou fill.
        @JavascriptInterface public void nFit(final String m){
            // The new mode is applied at once to the current box and video size.
            ui.post(new Runnable(){ public void run(){ fit = m; natLayout(); }});
        }
        // A web informa onde fica a caixa do vídeo.
        @JavascriptInterface public void nRect(final int x, final int y, final int w, final int h, final boolean show){
            ui.post(new Runnable(){ public void run(){
                natRect(x, y, w, h, show);
            }});
        }

        /**
         * Always returns true; no state is consulted.
         */
        @JavascriptInterface public boolean nDirect(){ return true; }

        @JavascriptInterface public boolean nativeOk(){ return true; }
    }

    // Posiciona a caixa do vídeo no retângulo informado pela web.
    private void natRect(int x, int y, int w, int h, boolean show){
        // Hiding, or a box under 2 px, leaves boxW and boxH at their last values.
        if (!show || w < 2 || h < 2){ videoBox.setVisibility(View.GONE); return; }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoBox.getLayoutParams();
        // Layout params are set again only when the rectangle changed, so repeated reports of the
        // same box cause no layout pass.
        if (lp.leftMargin != x || lp.topMargin != y || lp.width != w || lp.height != h){
               lp.gravity = Gravity.TOP | Gravity.LEFT;
               lp.leftMargin = x; lp.topMargin = y; lp.width = w; lp.height = h;
               videoBox.setLayoutParams(lp); }
        boxW = w; boxH = h;
        if (videoBox.getVisibility() != View.VISIBLE) videoBox.setVisibility(View.VISIBLE);
        natLayout();
    }
    private void natLayout(){
        // Before the page reports a box there is nothing to size against.
        if (boxW < 2 || boxH < 2) return;
        int tw = boxW, th = boxH;
        if (vidW > 0 && vidH > 0 && !"fill".equals(fit)){
            // Example for 1920x1080 video in an 800x600 box: va 1.778 exceeds ba 1.333, so contain
            // gives 800x450 with bars, while cover gives 1067x600, centred and overflowing the box
            // width.
            float va = (float) vidW / vidH, ba = (float) boxW / boxH;
            // contain: cabe dentro (barras). cover: cobre a caixa (transborda, corta).
            boolean cover = "cover".equals(fit);
            boolean fitW = cover ? (va < ba) : (va > ba);
            if (fitW){ tw = boxW; th = Math.round(boxW / va); }
            else     { th = boxH; tw = Math.round(boxH * va); }
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Skips setLayoutParams when the size is unchanged, since this runs on every box report
        // and size change.
        if (lp.width == tw && lp.height == th) return;
        lp.width = tw; lp.height = th; lp.gravity = Gravity.CENTER;
        surface.setLayoutParams(lp);
    }

    // Evento do player pra página (window.__nat.ev).
    private void toJs(final String type, final String data){
        // Both values are quoted as JS strings; the && guard makes the call a no-op when the page
        // has not defined window.__nat.
        final String js = "window.__nat&&window.__nat.ev(" + JSONq(type) + "," + JSONq(data) + ")";
        // Posted to the WebView because toJs is also called from OkHttp threads by NetTimer.
        wv.post(new Runnable(){ public void run(){ wv.evaluateJavascript(js, null); }});
    }
    private static String JSONq(String s){
        if (s == null) s = "";
        // Backslashes are escaped before quotes so the added escapes stay intact; newlines become
        // spaces, and everything else passes through unchanged.
        s = s.replace("\\","\\\\").replace("\"","\\\"").replace("\n"," ");
        return "\"" + s + "\"";
    }

    private void natPlay(String url, boolean vodMode){
        // Stream da nossa origem leva o cookie da sessão.
        boolean same = url.startsWith(address() + "/");

        // Canal novo com player já aberto na mesma origem: troca só a fonte.
        if (!vodMode && !vod && reusePlayer && player != null && same == lastNatOwn){
            // The fast path needs a live request, a live current player, reuse enabled, and the
            // same origin kind as the last source, because the cookie header is fixed in the data
            // source when the player is built.
            int st = player.getPlaybackState();
            // A ring whose recording has ended means the same URL must be restarted rather than
            // just resumed.
            boolean ringOut = ringLive && ring != null && ring.isEnded();
            if (url.equals(lastNatUrl) && st == Player.STATE_READY && player.getPlayerError() == null && !ringOut){
                player.setPlayWhenReady(true); return;    // mesmo canal ainda tocando: só retoma
            }
            ui.removeCallbacks(stallCheck);
            player.setPlayWhenReady(false);
            // While the ring is in use and still available, recording restarts for the new URL;
            // otherwise the ring is stopped and a plain MPEG-TS item is played.
            if (ringLive && liveRing() != null)
                liveStart(url, same);
            else { liveOff();
                   player.setMediaItem(new MediaItem.Builder().setUri(Uri.parse(url))
                       .setMimeType(MimeTypes.VIDEO_MP2T).build()); }
            player.prepare(); player.setPlayWhenReady(true);
            lastNatUrl = url; return;
        }
        // Every other case tears down the old player, ring and polling and builds a fresh player.
        natStop();

        java.util.Map<String,String> hdr = new java.util.HashMap<>();
        String ck = same ? CookieManager.getInstance().getCookie(address()) : null;
        if (ck != null) hdr.put("Cookie", ck);
        // Uses the shared client, so connections opened by warm() can be reused.
        OkHttpDataSource.Factory ds = new OkHttpDataSource.Factory(http())
                .setUserAgent(UA)
                .setDefaultRequestProperties(hdr);
        DefaultExtractorsFactory ex = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        // Limite do buffer: 30% da RAM do app, entre 24 e 96 MB.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memMb = am != null ? am.getMemoryClass() : 128;
        // Example: a memory class of 192 gives 57.6 MB; 64 gives 19.2, raised to 24 MB; 512 gives
        // 153.6, capped at 96 MB.
        int bufBytes = (int) (Math.max(24.0, Math.min(96.0, memMb * 0.3)) * 1024.0 * 1024.0);
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(10_000, 30_000, 1000, 2000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setTargetBufferBytes(bufBytes)
                .build();
        player = new ExoPlayer.Builder(this)
                .setLoadControl(lc)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(ds, ex))
                .build();
        player.setVideoSurfaceView(surface);
        player.setVolume(muted ? 0f : 1f);
        player.addListener(new Player.Listener(){
            @Override public void onPlaybackStateChanged(int s){
                ui.removeCallbacks(stallCheck);
                if (s == Player.STATE_BUFFERING){
                    toJs("waiting", "");
                    ui.postDelayed(stallCheck, 12000);  // 12s em buffering = stalled
                }
                else if (s == Player.STATE_READY) toJs("ready", "");
                else if (s == Player.STATE_ENDED) toJs("ended", "");
            }
            @Override public void onRenderedFirstFrame(){
                if (prepT > 0){  // lag medido, limitado a 0.5–8s
                    // Example: a first frame 1200 ms after shift gives lagMs 1200; 200 ms is
                    // raised to 500, and 9 s is capped at 8000.
                    lagMs = Math.max(500, Math.min(8000, SystemClock.elapsedRealtime() - prepT));
                    prepT = 0;
                }
                toJs("playing", "");
            }
            @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize vs){
                // A new video size re-runs the fit calculation before the page is told.
                vidW = vs.width; vidH = vs.height; natLayout();
                toJs("size", vs.width + "x" + vs.height);
            }
            @Override public void onPlayerError(PlaybackException e){
                toJs("error", e.getErrorCodeName() + " " + e.getMessage());
            }
        });

        MediaItem.Builder mi = new MediaItem.Builder().setUri(Uri.parse(url));
        if (!vodMode) mi.setMimeType(MimeTypes.VIDEO_MP2T);
        // ringLive is set before liveStart so later natPlay and shift calls know playback comes
        // from the ring.
        if (!vodMode && liveRing() != null){   // ao vivo pelo ring
            ringLive = true;
            liveStart(url, same);
        } else {
            player.setMediaItem(mi.build());
        }
        player.setPlayWhenReady(true);
        player.prepare();
        vod = vodMode;
        // Position polling starts only for files; live playback uses liveTick instead.
        if (vodMode) ui.post(posTick);
        lastNatUrl = url; lastNatOwn = same;
    }

    /**
     * Returns null while time shift is off or after a failed allocation, so callers fall back to
     * direct playback.
     */
    private LiveRing liveRing(){
        if (!shiftOn) return null;
        if (ring == null && !ringFail){
            // Tamanho do ring conforme a RAM do app.
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            int mem = am != null ? am.getMemoryClass() : 128;
            // Example: a memory class of 256 gives 32 MB, 160 gives 24 MB, and 96 gives 12 MB.
            int mb = mem >= 192 ? 32 : (mem >= 128 ? 24 : 12);
            try { ring = new LiveRing(mb * 1024 * 1024); }
            catch (OutOfMemoryError e){
                // ringFail stays set for the life of the Activity, so later calls never try to
                // allocate again.
                ringFail = true;   // não tenta de novo
            }
        }
        return ring;
    }

    // Começa a gravar o stream no ring e toca a partir dele.
    private void liveStart(String url, boolean same){
        Request.Builder b = new Request.Builder().url(url)
                .header("User-Agent", UA);
        String ck = same ? CookieManager.getInstance().getCookie(address()) : null;
        if (ck != null) b.header("Cookie", ck);
        // Recording uses the shared client with the same User-Agent and, for the own origin, the
        // session cookie.
        ring.start(http(), b.build());
        // Resets the shift state; prepT 0 keeps this fresh start out of the lag measurement.
        srcOff = 0; delayMs = 0; availMs = 0; prepT = 0;
        player.setMediaSource(liveSrc(0));
        ui.removeCallbacks(liveTick);
        ui.postDelayed(liveTick, 500);
    }

    private MediaSource liveSrc(long off){
        MediaItem m = new MediaItem.Builder()
                .setUri(Uri.parse("ring://" + ring.gen() + "/" + off + ".ts"))
                .setMimeType(MimeTypes.VIDEO_MP2T).build();
        return new ProgressiveMediaSource.Factory(ring.factory(),
                new DefaultExtractorsFactory().setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
            ).createMediaSource(m);
    }

    private long behind(){   // ao vivo: quantos ms atrás da borda
        // Example: if the data at srcOff arrived 20 s ago and 15 s of it have been played, the
        // viewer is 5 s behind.
        long idle = SystemClock.elapsedRealtime() - ring.timeAt(srcOff);
        return Math.max(0, idle - Math.max(0, player.getCurrentPosition()));
    }

    private void liveOff(){
        ui.removeCallbacks(liveTick);
        if (ring != null) ring.stop();
        ringLive = false;
    }

    // Volta (ou avança) no ao vivo; deltaMs 0 = volta pra borda.
    private void shift(long deltaMs){
        if (player == null || !ringLive || ring == null) return;
        long now = SystemClock.elapsedRealtime();
        // Example: 5000 ms behind with deltaMs 10000 and 60000 available gives target 15000; with
        // lagMs 2500 the source starts at data received 12500 ms ago. With deltaMs 0 the start is
        // 300 ms ago and the reported delay equals lagMs.
        long target = deltaMs == 0 ? 0 : Math.min(behind() + deltaMs, ring.availMs());
        srcOff = ring.offsetAt(now - Math.max(target - lagMs, 300));
        prepT = now;   // mede o lag até o 1° quadro
        player.setMediaSource(liveSrc(srcOff));
        player.prepare(); player.setPlayWhenReady(true);
        // The reported delay is never below lagMs, since the new source needs about that long to
        // show a frame.
        delayMs = Math.max(target, lagMs);
    }
    private void natStop(){
        // Pending callbacks are removed before the player is released, so none of them runs
        // against a released player.
        ui.removeCallbacks(stallCheck);
        liveOff();
        ui.removeCallbacks(posTick); vod = false; posMs = 0; durMs = 0;
        if (player != null){ player.release(); player = null; }
        // Clearing the URL keeps the next nPlay of the same channel from taking the resume-only
        // shortcut.
        lastNatUrl = ""; vidW = vidH = 0;
    }

    // Cliente HTTP único, criado sob demanda (sincronizado: nWarm chega pela thread da ponte).
    private synchronized OkHttpClient http(){
        // Keeps up to 4 idle connections for 5 minutes, so warmed or recent connections can be
        // reused when a channel starts.
        if (http == null) http = new OkHttpClient.Builder()
                .connectionPool(new okhttp3.ConnectionPool(4, 5, TimeUnit.MINUTES))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .eventListenerFactory(c -> new NetTimer())
                .build();
        return http;
    }

    private void warm(String url){
        // Null or unparsable URLs are ignored, and warmUrl is left unchanged.
        HttpUrl u = url == null ? null : HttpUrl.parse(url);
        if (u == null) return;
        warmUrl = url;   // onResume refaz
        Request rq = new Request.Builder()
                .url(u.newBuilder().encodedPath("/").query(null).build())
                .head().header("User-Agent", UA)
                .tag(String.class, "aquecer").build();
        http().newCall(rq).enqueue(new Callback(){
            // Closing the response returns the connection to the pool.
            @Override public void onResponse(Call c, Response r){ r.close(); }
            @Override public void onFailure(Call c, IOException e){}
        });
    }

    @Override protected void onResume(){
        super.onResume(); wv.onResume();
        // Warming again here matters because onPause released the player, so the next play needs a
        // fresh connection.
        if (!warmUrl.isEmpty()) warm(warmUrl);
        // Avisa a página que voltou ao primeiro plano.
        try { wv.evaluateJavascript(
            "(function(){document.dispatchEvent(new Event('visibilitychange'));"
            + "window.dispatchEvent(new Event('focus'));})()", null); }
        catch(Exception ignore){}
    }
    @Override protected void onPause(){
        // Both branches post natStop to ui, so it runs after bridge calls already queued; a pause
        // that is not a finish stops output first.
        if (isFinishing()) ui.post(new Runnable(){ public void run(){ natStop(); }});
        else ui.post(new Runnable(){ public void run(){
            if (player != null) player.setPlayWhenReady(false);
            natStop();   // libera player e ring em segundo plano
        }});
        wv.onPause();
        super.onPause();
    }
    @Override protected void onDestroy(){
        // Clears every pending ui runnable, including a natStop posted by onPause, which is why
        // natStop is called directly here.
        ui.removeCallbacksAndMessages(null);
        natStop();
        wv.destroy(); super.onDestroy();
    }

}
