/*
 * Stand-in for the business platform's resource manager. There are no translations here, so a
 * text is given as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
