/*
 * Holds the two entry lists and their counts that readPdu fills for bits 0x100 and 0x200.
 */
package solvotix.tsweb.juergenwagner;

public final class SectionTable {
    protected SectionTable() { }
    int countB = 0;
    SizeEntry[] listB = null;

    SizeEntry[] listC = null;


    int countC = 0;
}
