package com.pedro.library;

public final class R {
  private R() {}

  public static final class attr {
    public static int aspectRatioMode = 0x7f04003f;
    public static int isFlipHorizontal = 0x7f04024e;
    public static int isFlipVertical = 0x7f04024f;

    private attr() {}
  }

  public static final class id {
    public static int adjust = 0x7f090048;
    public static int fill = 0x7f0900da;
    public static int none = 0x7f09016a;

    private id() {}
  }

  public static final class styleable {
    public static int[] OpenGlView;
    public static int OpenGlView_aspectRatioMode = 0;
    public static int OpenGlView_isFlipHorizontal = 1;
    public static int OpenGlView_isFlipVertical = 2;

    static {
      OpenGlView = new int[] {
        0x7f04003f, 0x7f04024e, 0x7f04024f
      };
    }

    private styleable() {}
  }
}
