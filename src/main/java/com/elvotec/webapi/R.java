package com.elvotec.webapi;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class layout {
        public static final int activity_test=0x7f030022;
    }
    public static final class string {
        public static final int app_name=0x7f06001a;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200b5;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090003;
        public static final int AppTheme=0x7f090004;
    }
}
