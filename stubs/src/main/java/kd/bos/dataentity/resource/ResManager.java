// Stand-in for the Kingdee Cosmic platform: resource texts give their default text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String module, Object... args) {
        return text;
    }
}
