/*
 * Launches the app the way the TV launcher would, optionally with the address taken from the addr
 * system property, and prints the activity, the loaded URL and the bridge class.
 */
package br.iptv.tv;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Início do app no Robolectric, como a TV o abre pela entrada do launcher:
 *  mvn -q test -Dtest=Start [-Daddr=endereço]. Fora da rodada normal de testes. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        // getProperty returns null when -Daddr is absent, and the app then uses its saved or
        // default address.
        Tv tv = new Tv(System.getProperty("addr"));
        System.out.println("Atividade: " + tv.act.getClass().getName());
        System.out.println("Página carregada: " + tv.url());
        System.out.println("Ponte IptvTv: " + shadowOf(tv.wv).getJavascriptInterface("IptvTv").getClass().getName());
    }
}
