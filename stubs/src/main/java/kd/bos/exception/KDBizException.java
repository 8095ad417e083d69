// Stand-in for the Kingdee Cosmic platform: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
