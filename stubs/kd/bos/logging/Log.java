/*
 * Stand-in for the platform's logger: writes to standard error, with stack traces; "{}" marks
 * are filled with the arguments in order.
 */
package kd.bos.logging;

/**
 * Arguments fill "{}" marks left to right; of leftover arguments only the last Throwable is
 * printed, with its stack trace.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        print("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    public void warn(String msg, Throwable t) {
        print("WARN", msg, t);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    public void error(String msg, Throwable t) {
        print("ERROR", msg, t);
    }

    private void print(String level, String msg, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        Throwable thrown = null;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            } else if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            }
        }
        synchronized (System.err) {
            System.err.println(level + " " + name + " - " + text);
            if (thrown != null) {
                thrown.printStackTrace();
            }
        }
    }
}
