package org.valleria.camera;

public final class R {
    private R() {}

    public static final class drawable {
        public static int valleria_camera_icon = 0x7f07004f;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_ValleriaCamera = 0x7f0d00f4;
        private style() {}
    }
}
