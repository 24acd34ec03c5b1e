/*
 * Stand-in for the platform's configuration lookup: a system property, else an environment
 * variable; JAVA_HOME falls back to the running JVM's home.
 */
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        if (value == null && "JAVA_HOME".equals(key)) {
            value = System.getProperty("java.home");
        }
        return value;
    }
}
