package ir.melderel.billingclient;

public final class R {
  private R() {
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Transparent = 2131886730;
  }

  public static final class string {
    private string() {
    }

    public static int dialog_botton_text = 2131820639;

    public static int dialog_text = 2131820640;

    public static int error_browser_not_found = 2131820642;
  }

  public static final class layout {
    private layout() {
    }

    public static int dialog = 2131492918;
  }

  public static final class id {
    private id() {
    }

    public static int btnInstall = 2131296355;

    public static int header_divider = 2131296472;

    public static int logo = 2131296507;

    public static int logo_type = 2131296508;

    public static int text = 2131296707;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_logo_gradient = 2131230911;

    public static int payment_logo_type = 2131230999;
  }

  public static final class color {
    private color() {
    }

    public static int logo_type_color = 2131099776;
  }
}
