package com.prileria.mdm;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.prileria.mdm";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final String DEFAULT_BASE_URL = "https://mdm.example/api/v1/";
	public static final int VERSION_CODE = 2;
	public static final String VERSION_NAME = "1.0.1";
}
