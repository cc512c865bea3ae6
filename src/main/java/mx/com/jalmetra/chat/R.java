package mx.com.jalmetra.chat;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int nivora_icon = 0x7f040007;

        private drawable() {
        }
    }

    public static final class id {
        public static int webview = 0x7f05004e;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
