/*
 * Holds two BlockInfo records and an OwnerRef; readTail in PduParser fills only first.
 */
package solvotix.tsweb.juergenwagner;

public final class PairInfo {
    protected PairInfo() {
        ownerRef = new OwnerRef(this);
    }
    BlockInfo first = new BlockInfo();
    BlockInfo second = new BlockInfo();

    OwnerRef ownerRef;


}
