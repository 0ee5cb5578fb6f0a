package nextapp.fx.mu.ui;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
    }

    public static final class array {
        private array() {}
    }

    public static final class attr {
        private attr() {}
    }

    public static final class color {
        private color() {}
    }

    public static final class dimen {
        private dimen() {}
    }

    public static final class drawable {
        public static final int aboutIcon = 2131099960;

        private drawable() {}
    }

    public static final class id {
        private id() {}
    }

    public static final class integer {
        private integer() {}
    }

    public static final class layout {
        private layout() {}
    }

    public static final class mipmap {
        private mipmap() {}
    }

    public static final class plurals {
        private plurals() {}
    }

    public static final class string {
        public static final int visitWebsiteLabel = 2131492958;
        public static final int dismissLabel = 2131492984;
        public static final int aboutDialogMessage = 2131493748;
        public static final int aboutDialogHeader = 2131493749;
        public static final int aboutPreferenceSummary = 2131494075;
        public static final int aboutPreferenceTitle = 2131494076;

        private string() {}
    }

    public static final class style {
        private style() {}
    }

    public static final class styleable {
        public static final int[] attributeSet1 = new int[] {
            16843071, 16843072, 2130903042, 2130903043, 2130903044,
            2130903045, 2130903046, 2130903047, 2130903051, 2130903052,
            2130903053, 2130903054, 2130903055
        };

        public static final int[] attributeSet2 = new int[] {
            16843173, 16843551, 2130903041
        };

        public static final int[] attributeSet3 = new int[] {
            2130903079, 2130903102
        };

        public static final int[] attributeSet4 = new int[] {
            16842931, 2130903081, 2130903082, 2130903083, 2130903087,
            2130903089, 2130903090
        };

        public static final int[] attributeSet5 = new int[] {
            2130903063, 2130903064, 2130903065, 2130903066, 2130903067,
            2130903068
        };

        public static final int[] attributeSet6 = new int[] {
            2130903070, 2130903071, 2130903072, 2130903073, 2130903074,
            2130903075
        };

        public static final int[] attributeSet7 = new int[] {
            16844082, 16844083, 16844095, 16844143, 16844144,
            2130903069, 2130903076, 2130903077, 2130903078, 2130903103
        };

        public static final int[] attributeSet8 = new int[] {
            16843165, 16843166, 16843169, 16843170, 16843171,
            16843172, 16843265, 16843275, 16844048, 16844049,
            16844050, 16844051
        };

        public static final int[] attributeSet9 = new int[] {
            16843173, 16844052
        };

        public static final int[] attributeSet10 = new int[] {
            2130903040, 2130903049, 2130903050, 2130903094, 2130903098,
            2130903099, 2130903104
        };

        public static final int[] attributeSet11 = new int[] {
            16842996, 16842997, 16842998, 16842999, 16843000,
            16843001, 16843002, 2130903084, 2130903085, 2130903086,
            2130903088, 2130903091, 2130903092, 2130903093
        };

        public static final int[] attributeSet12 = new int[] {
            16842948, 16842987, 16842993, 2130903058, 2130903059,
            2130903060, 2130903061, 2130903062, 2130903080, 2130903096,
            2130903100, 2130903101
        };

        private styleable() {}
    }

    public static final class xml {
        private xml() {}
    }

}
