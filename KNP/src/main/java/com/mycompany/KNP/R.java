package com.mycompany.KNP;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int flag=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int knpbut3=0x7f020002;
        public static final int knpt3=0x7f020003;
        public static final int knpt4=0x7f020004;
        public static final int knptbut=0x7f020005;
        public static final int knptbut2=0x7f020006;
        public static final int mapbg=0x7f020007;
        public static final int sol1=0x7f020008;
        public static final int sol2=0x7f020009;
        public static final int sol3=0x7f02000a;
        public static final int sol4=0x7f02000b;
        public static final int sol5=0x7f02000c;
    }
    public static final class id {
        public static final int button0=0x7f050001;
        public static final int button1=0x7f050002;
        public static final int button2=0x7f050003;
        public static final int button3=0x7f050004;
        public static final int button4=0x7f050005;
        public static final int button5=0x7f050006;
        public static final int button6=0x7f050007;
        public static final int text=0x7f050000;
    }
    public static final class layout {
        public static final int defeat=0x7f030000;
        public static final int help=0x7f030001;
        public static final int main=0x7f030002;
        public static final int victory=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
