package com.talletia.powersavemode;

public final class R {
    public static final class styleable {
        public static final int[] BatteryHistoryChart = {
                16842804, 16842901, 16842902, 16842903,
                16842904, 16843105, 16843106, 16843107,
                16843108
            };
        public static final int[] CircleDrawableView = {
                0x7f010007
            };
        public static final int[] CircleView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010006
            };
        public static final int[] TextPicker = {
                0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
                0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011
            };
        public static final int[] ZTESwitch = {
                0x7f010008, 0x7f010009
            };
    };

}
