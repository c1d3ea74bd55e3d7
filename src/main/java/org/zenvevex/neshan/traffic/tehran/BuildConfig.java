package org.zenvevex.neshan.traffic.tehran;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
