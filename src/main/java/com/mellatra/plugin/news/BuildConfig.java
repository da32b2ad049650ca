package com.mellatra.plugin.news;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
