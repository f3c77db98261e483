/*
 * Robolectric tests that launch the app through the Tv helper and check it from the outside. They
 * cover the loaded URL built from a saved or intent-supplied address, the error page and its
 * retry, the address dialog, remote keys forwarded to the page as JavaScript, HTML fullscreen and
 * values returned by the IptvTv bridge. The page's replies are simulated by invoking the callback
 * of the last evaluateJavascript call.
 */
package br.iptv.tv;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1–6 e 14: abrir, endereço, tela de erro, edição, controle remoto, fullscreen, fatos da ponte. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Tv.Page.class)
public class AppTest {

    /**
     * These tests expect the saved address under the key addr.
     */
    private static SharedPreferences prefs(){
        return RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0);
    }
    /**
     * Throws if no JavaScript has been evaluated yet.
     */
    private static String lastJs(){ return Tv.js.get(Tv.js.size() - 1); }
    /**
     * Builds the event with no timestamps or repeat count.
     */
    private static void key(Tv tv, int action, int code){ tv.act.dispatchKeyEvent(new KeyEvent(action, code)); }
    /** Resposta da página ao último KeyEvent: true = preventDefault. */
    private static void page(Tv tv, String taken){
        // Passing "true" says the page handled the key. Passing "false" lets the app apply its own
        // default.
        shadowOf(tv.wv).getLastEvaluatedJavascriptCallback().onReceiveValue(taken);
    }
    private static void loadError(Tv tv){
        // A proxy that answers isForMainFrame with true and every other method with null. Any
        // other method with a primitive return type would throw on unboxing.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? true : null);
        // The error argument is null, so this path must not read the error details.
        shadowOf(tv.wv).getWebViewClient().onReceivedError(tv.wv, r, null);
    }

    @Test public void launcherOpensThePageWithTheBridge() throws Exception {
        Tv tv = new Tv(null);
        // With no saved address the app falls back to its default server.
        assertEquals("https://servidor-iptv.example/?tv=1", tv.url());
        WebSettings s = tv.wv.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertNotNull(shadowOf(tv.wv).getJavascriptInterface("IptvTv"));
        assertEquals("IPTV TV", tv.act.getApplicationInfo().loadLabel(tv.act.getPackageManager()).toString());

        prefs().edit().putString("addr", " tv.lan:8321// ").commit();
        assertEquals("http://tv.lan:8321/?tv=1", new Tv(null).url());
    }

    @Test public void addressByIntentIsSavedAndLoaded() throws Exception {
        Tv tv = new Tv("  tv.lan:8321/ ");
        assertEquals("http://tv.lan:8321/?tv=1", tv.url());
        // The intent value is stored trimmed, but its trailing slash is kept.
        assertEquals("tv.lan:8321/", prefs().getString("addr", null));

        tv.ctl.newIntent(new Intent().putExtra("addr", "outro.lan"));
        assertEquals("http://outro.lan/?tv=1", tv.url());
        // Marks the current load, so the next assert can show that a blank address loads nothing.
        tv.wv.loadUrl("about:blank");
        // A blank address keeps the previous saved address.
        tv.ctl.newIntent(new Intent().putExtra("addr", " "));
        assertEquals("about:blank", tv.url());
        assertEquals("outro.lan", prefs().getString("addr", null));
    }

    @Test public void errorScreenRetriesAndBackExits() throws Exception {
        Tv tv = new Tv("<x>&'");
        loadError(tv);
        String html = shadowOf(tv.wv).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Não achei o servidor"));
        // The address is HTML-escaped inside the error page.
        assertTrue(html.contains("http://&lt;x&gt;&amp;&#39;"));
        tv.wv.loadUrl("about:blank");   // marca: o que vier depois é recarga
        // Advances the main looper by 5 s, which is enough for the automatic retry to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("http://<x>&'/?tv=1", tv.url());

        // Intent sem endereço com a tela de erro à vista também recarrega.
        loadError(tv); tv.wv.loadUrl("about:blank");
        tv.ctl.newIntent(new Intent());
        assertEquals("http://<x>&'/?tv=1", tv.url());

        loadError(tv);
        // Back on the error screen finishes the activity without asking the page.
        key(tv, ACTION_DOWN, KEYCODE_BACK);
        assertTrue(tv.act.isFinishing());
    }

    @Test public void menuOnErrorScreenAndPageEditTheAddress() throws Exception {
        Tv tv = new Tv("a.lan");
        loadError(tv);
        key(tv, ACTION_DOWN, KEYCODE_MENU);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText t = (EditText) shadowOf(d).getView();
        assertEquals("http://a.lan", t.getText().toString());
        t.setText("b.lan");
        // Cancelling the dialog leaves the saved address unchanged.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Tv.idle();
        assertEquals("a.lan", prefs().getString("addr", null));

        // The page can open the same dialog through the bridge.
        tv.call("edit"); Tv.idle();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("b.lan:8321");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Tv.idle();
        assertEquals("b.lan:8321", prefs().getString("addr", null));
        assertEquals("http://b.lan:8321/?tv=1", tv.url());
    }

    @Test public void remoteKeysReachThePage() throws Exception {
        Tv tv = new Tv(null);
        key(tv, ACTION_DOWN, KEYCODE_CHANNEL_UP);
        assertTrue(lastJs().contains("key:'ChannelUp',keyCode:427"));
        key(tv, ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(lastJs().contains("key:'MediaPlayPause',keyCode:10252"));

        // Voltar segurado: BackHold uma vez só, e ao soltar nada de Escape.
        long t0 = SystemClock.uptimeMillis();
        // Three DOWN events 600 ms apart, each with a growing repeat count, simulate a held key.
        for (int r = 0; r < 3; r++) tv.act.dispatchKeyEvent(new KeyEvent(t0, t0 + r * 600, ACTION_DOWN, KEYCODE_BACK, r));
        tv.act.dispatchKeyEvent(new KeyEvent(t0, t0 + 2000, ACTION_UP, KEYCODE_BACK, 0));
        assertEquals(1, Tv.js.stream().filter(s -> s.contains("'BackHold'")).count());
        assertFalse(Tv.js.stream().anyMatch(s -> s.contains("'Escape'")));

        // Voltar solto: Escape; se a página trata, fica; se não, sai.
        key(tv, ACTION_DOWN, KEYCODE_BACK); key(tv, ACTION_UP, KEYCODE_BACK);
        assertTrue(lastJs().contains("key:'Escape',keyCode:27"));
        // The page took Escape, so the activity stays open.
        page(tv, "true");
        assertFalse(tv.act.isFinishing());
        page(tv, "false");
        assertTrue(tv.act.isFinishing());
    }

    @Test public void htmlFullscreenCoversThePageUntilBack() throws Exception {
        Tv tv = new Tv(null);
        View v = new View(tv.act);
        boolean[] hidden = {false};
        // The custom view goes into the WebView's parent, and the WebView is hidden.
        shadowOf(tv.wv).getWebChromeClient().onShowCustomView(v, () -> hidden[0] = true);
        assertSame(tv.wv.getParent(), v.getParent());
        assertEquals(View.GONE, tv.wv.getVisibility());

        key(tv, ACTION_DOWN, KEYCODE_BACK); key(tv, ACTION_UP, KEYCODE_BACK);
        // The page did not take Escape, so Back leaves fullscreen instead of finishing.
        page(tv, "false");
        assertNull(v.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, tv.wv.getVisibility());
        assertFalse(tv.act.isFinishing());
    }

    @Test public void bridgeFacts() throws Exception {
        Tv tv = new Tv("tv.lan/");
        assertEquals("http://tv.lan", tv.call("address"));
        assertEquals(true, tv.call("nDirect"));
        assertEquals(true, tv.call("nativeOk"));
    }
}
