/*
 * Four public static int mode values numbered 0 to 3; none of them is final.
 */
package solvotix.tsweb.juergenwagner;

public final class ModeFlags
{
    public static int MODE_FIRST = 1;

    public static int MODE_SECOND = 2;

    public static int MODE_THIRD = 3;

    public static int MODE_NONE = 0;
}
