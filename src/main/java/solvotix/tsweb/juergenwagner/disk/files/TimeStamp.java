/*
 * Holds a time value and a count, with no behaviour of its own.
 */
package solvotix.tsweb.juergenwagner.disk.files;

public final class TimeStamp
{
    long time;
    int count;
}
