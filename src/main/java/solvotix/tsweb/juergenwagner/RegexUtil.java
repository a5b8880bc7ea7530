/*
 * Replaces every regex match using String.replaceAll; rep may use references such as $1.
 */
package solvotix.tsweb.juergenwagner;

public final class RegexUtil extends ImageFlavorBase {
    public static String regexReplace(String in, String regex, String rep) {
        return in.replaceAll(regex, rep);
    }
}
