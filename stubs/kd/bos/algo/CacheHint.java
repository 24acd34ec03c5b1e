/*
 * Stand-in for the cache options of the platform's DataSet engine. Only the default options are
 * used; they carry no settings.
 */
package kd.bos.algo;

public class CacheHint {

    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
