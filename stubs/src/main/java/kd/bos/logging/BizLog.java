// Stand-in for the Kingdee Cosmic platform: the business log, written to stderr.
package kd.bos.logging;

public class BizLog {

    public static void log(String message) {
        System.err.println("BIZLOG " + message);
    }
}
