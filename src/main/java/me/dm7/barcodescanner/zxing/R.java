package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int viewfinder_border = 0x7f05005b;
        public static final int viewfinder_laser = 0x7f05005c;
        public static final int viewfinder_mask = 0x7f05005d;
    }

    public static final class id {
        private id() {}
        public static final int camera_preview = 0x7f080047;
        public static final int view_finder_view = 0x7f0800be;
    }

    public static final class integer {
        private integer() {}
        public static final int viewfinder_border_length = 0x7f090005;
        public static final int viewfinder_border_width = 0x7f090006;
    }

    public static final class layout {
        private layout() {}
        public static final int merge_camera_preview_view_finder = 0x7f0b001e;
    }
}
