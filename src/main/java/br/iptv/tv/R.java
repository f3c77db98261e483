package br.iptv.tv;

/**
 * Identificadores dos recursos do aplicativo.
 */
public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
}
