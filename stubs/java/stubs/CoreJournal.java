package stubs;

/**
 * Stand-in host's view of the native core stand-in (stubs/renvovel.c): the calls the core was
 * handed, one a line.
 */
public final class CoreJournal {
    static {
        System.loadLibrary("renvovel");
    }

    private CoreJournal() {}

    public static native String read();

    public static native void clear();
}
