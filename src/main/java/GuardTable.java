/**
 * The values the guard fields hold. A guarded method runs only while its field equals the entry
 * at its index; the table is read under several names, all the same array.
 */
final class GuardTable {
    static final int[] keys = {
        52799, 20189, 5831, 15992, 53896, 23800, 63949, 29804,
        0, 0, 0, 0, 0, 0,
        34539, 32595, 55037, 33229, 55037, 28113
    };
    static final int[] values = keys, codes = keys, guards = keys, seals = keys;
}
