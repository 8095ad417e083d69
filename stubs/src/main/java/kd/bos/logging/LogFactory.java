// Stand-in for the Kingdee Cosmic platform: loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }
        };
    }
}
