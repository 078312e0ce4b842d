package com.pedro.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int aspectRatioMode = 2130771969;
        public static int isFlipHorizontal = 2130771982;
        public static int isFlipVertical = 2130771983;

        private attr() {
        }
    }

    public static final class id {
        public static int adjust = 2131034150;
        public static int fill = 2131034173;
        public static int none = 2131034199;

        private id() {
        }
    }

    public static final class styleable {
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
        public static int[] OpenGlView = {2130771969, 2130771982, 2130771983};

        private styleable() {
        }
    }
}
