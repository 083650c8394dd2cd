// Stand-in of the host platform: resource texts in one language, so the given text is returned.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
