package welretro.VideoRegAddon;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
