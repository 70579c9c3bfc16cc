package ch.plum.wdrecomp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ch.plum.wdrecomp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.1.1";
    public static final int VERSION_CODE = 8;
    public static final boolean LAZY_JIT = true;
}
