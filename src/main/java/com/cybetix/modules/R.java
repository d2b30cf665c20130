package com.cybetix.modules;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f130035;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f160007;
    }
}
