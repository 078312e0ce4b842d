package com.pedro.srt;

public final class R {

  private R() {}

  public static final class drawable {

    public static int file_search_icon = 0x7f050005, sync_icon = 0x7f05001c;

    private drawable() {}

  }
}
