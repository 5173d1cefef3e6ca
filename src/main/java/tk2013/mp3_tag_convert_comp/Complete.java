/*
 * put ignores its argument and returns the private flag, which nothing here changes from true.
 */
package tk2013.mp3_tag_convert_comp;

public class Complete {
    private static boolean complete = true;
    public static boolean put(String pgr){
        return complete;
    }
}
