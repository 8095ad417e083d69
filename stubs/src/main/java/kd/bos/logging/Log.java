// Stand-in for the Kingdee Cosmic platform: a logger.
package kd.bos.logging;

public interface Log {

    void error(String message);

    void error(Throwable t);

    void warn(String message);

    void info(String message);
}
