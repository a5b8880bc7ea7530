/*
 * Each PairInfo creates one with itself as argument; the argument isn't stored.
 */
package solvotix.tsweb.juergenwagner;

final class OwnerRef {
    OwnerRef(PairInfo in) {
    }

}
