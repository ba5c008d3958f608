package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int coordinatorLayoutStyle = 0x7f040135;

    public static final int keylines = 0x7f040265;

    public static final int layout_anchor = 0x7f040270;

    public static final int layout_anchorGravity = 0x7f040271;

    public static final int layout_behavior = 0x7f040272;

    public static final int layout_dodgeInsetEdges = 0x7f0402a3;

    public static final int layout_insetEdge = 0x7f0402ad;

    public static final int layout_keyline = 0x7f0402ae;

    public static final int statusBarBackground = 0x7f04040c;

    private attr() {}
  }

  public static final class id {
    public static final int bottom = 0x7f09007c;

    public static final int end = 0x7f0900e6;

    public static final int left = 0x7f090132;

    public static final int none = 0x7f090198;

    public static final int right = 0x7f0901d7;

    public static final int start = 0x7f090225;

    public static final int top = 0x7f090262;

    private id() {}
  }

  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 0x7f130475;

    private style() {}
  }

  public static final class styleable {
    public static final int[] CoordinatorLayout = new int[] {0x7f040265, 0x7f04040c};

    public static final int[] CoordinatorLayout_Layout =
        new int[] {
          0x010100b3,
          0x7f040270,
          0x7f040271,
          0x7f040272,
          0x7f0402a3,
          0x7f0402ad,
          0x7f0402ae,
        };

    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static final int CoordinatorLayout_Layout_layout_anchor = 1;

    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static final int CoordinatorLayout_Layout_layout_behavior = 3;

    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static final int CoordinatorLayout_Layout_layout_keyline = 6;

    public static final int CoordinatorLayout_keylines = 0;

    public static final int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {}
  }
}
