package uts.sdk.modules.andsolarBlt;

public final class R {
  private R() {}
}
