package hk.norvotix.avincam;

public final class R {
    private R() {}

    public static final class array {
        public static final int pref_jpegQuality=0x7f010000;
        private array() {}
    }

    public static final class color {
        public static final int colorAccent=0x7f020000;
        public static final int colorPrimary=0x7f020001;
        public static final int colorPrimaryDark=0x7f020002;
        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher=0x7f030000;
        private drawable() {
        }
    }

    public static final class id {
        public static final int activity_main=0x7f040000;
        public static final int button_capture_photo=0x7f040001;
        public static final int button_capture_video=0x7f040002;
        public static final int button_flip=0x7f040003;
        public static final int camera_preview=0x7f040004;
        public static final int media_preview=0x7f040005;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main=0x7f050000;
        public static final int main=0x7f050001;
        private layout() {
        }
    }

    public static final class raw {
        public static final int shutter=0x7f060000;
        public static final int video_record=0x7f060001;
        private raw() {
        }
    }

    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int capture_photo=0x7f070001;
        public static final int flip=0x7f070002;
        public static final int record_video=0x7f070003;
        private string() {
        }
    }

    public static final class xml {
        public static final int preferences=0x7f080000;
        private xml() {
        }
    }

}
