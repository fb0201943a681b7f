package com.lanvinex.gztwoa;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
