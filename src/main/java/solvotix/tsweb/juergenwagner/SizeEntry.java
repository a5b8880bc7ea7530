/*
 * Empty record; readPdu creates one per entry and drops the entry's four shorts.
 */
package solvotix.tsweb.juergenwagner;

public final class SizeEntry {
    protected SizeEntry() { }
}
