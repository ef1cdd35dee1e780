package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 0x7f0a0088;

        private layout() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 0x7f09000a;
        public static final int viewfinder_border_width = 0x7f09000b;

        private integer() {
        }
    }

    public static final class id {
        public static final int camera_preview = 0x7f0800dc;
        public static final int view_finder_view = 0x7f080511;

        private id() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 0x7f050069;
        public static final int viewfinder_laser = 0x7f05006a;
        public static final int viewfinder_mask = 0x7f05006b;

        private color() {
        }
    }
}
