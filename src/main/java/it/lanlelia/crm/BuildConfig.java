package it.lanlelia.crm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.lanlelia.crm";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6220199;
    public static final String VERSION_NAME = "6.22.1";
}
