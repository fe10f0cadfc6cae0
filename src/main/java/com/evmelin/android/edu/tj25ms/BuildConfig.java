package com.evmelin.android.edu.tj25ms;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
