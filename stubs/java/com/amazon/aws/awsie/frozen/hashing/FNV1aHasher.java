package com.amazon.aws.awsie.frozen.hashing;

/**
 * Stand-in for the maker's hashing library, which no registry serves: the standard 32-bit FNV-1a
 * hash.
 */
public final class FNV1aHasher {
    private static final int OFFSET_BASIS = 0x811C9DC5;
    private static final int PRIME = 0x01000193;

    private FNV1aHasher() {}

    public static int hash32FNV1a(final byte[] data) {
        int hash = OFFSET_BASIS;
        for (final byte b : data) {
            hash ^= b & 0xff;
            hash *= PRIME;
        }
        return hash;
    }
}
