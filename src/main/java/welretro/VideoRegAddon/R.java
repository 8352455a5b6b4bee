package welretro.VideoRegAddon;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int seek_thumb=0x7f020001;
        public static final int seek_thumb_normal=0x7f020002;
        public static final int seek_thumb_pressed=0x7f020003;
        public static final int seek_thumb_selected=0x7f020004;
        public static final int small_note_icon=0x7f020005;
    }
    public static final class id {
        public static final int buttonStart=0x7f07000d;
        public static final int checkBoxUseSRT=0x7f07000a;
        public static final int checkBoxUseSound=0x7f07000b;
        public static final int imageViewNote=0x7f07000e;
        public static final int imageViewStartFrame=0x7f070004;
        public static final int imageViewStopFrame=0x7f070007;
        public static final int linearLayout1=0x7f070001;
        public static final int linearLayout2=0x7f070009;
        public static final int linearLayout3=0x7f070002;
        public static final int linearLayout4=0x7f070005;
        public static final int linearLayoutMain=0x7f070000;
        public static final int progressBarConvert=0x7f070010;
        public static final int seekBarStartStop=0x7f070008;
        public static final int textView1=0x7f070003;
        public static final int textView2=0x7f070006;
        public static final int textViewDuration=0x7f07000c;
        public static final int textViewRemaining=0x7f07000f;
    }
    public static final class layout {
        public static final int mainwindow=0x7f030000;
        public static final int notification=0x7f030001;
    }
    public static final class raw {
        public static final int end=0x7f040000;
    }
    public static final class string {
        public static final int ClickToStop=0x7f050001;
        public static final int Converting=0x7f050003;
        public static final int Duration=0x7f050008;
        public static final int FileConverted=0x7f050004;
        public static final int Progress=0x7f050009;
        public static final int Remaining=0x7f050002;
        public static final int RemainingTime=0x7f05000a;
        public static final int StartConvert=0x7f050007;
        public static final int StartFrame=0x7f050005;
        public static final int StopFrame=0x7f050006;
        public static final int UseSound=0x7f05000c;
        public static final int UseSubtitle=0x7f05000b;
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int MyTheme=0x7f060000;
    }
}
