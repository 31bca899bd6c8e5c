package com.aws.snowball.persistence.utils;

import com.amazon.aws.awsie.frozen.hashing.FNV1aHasher;

import java.nio.charset.StandardCharsets;

public class PersistenceHelper {

    public int getPartitionKeyForString(final String arn) {
        return getDistributedHash(Math.abs(getFNV1aHash(arn)));
    }

    /**
     * Mixes the value with its bit reversal, e.g. 4 ^ reverseBits(4)=2 gives 6; abs because the
     * reversal can set the sign bit.
     */
    private int getDistributedHash(final int source) {
        int result = reverseBits(source);
        result = result ^ source;
        return Math.abs(result);
    }

    /**
     * Significant bits reversed, then shifted left once (4 → 2); >>>= shifts in zeros, so a
     * negative input, such as the absolute value of Integer.MIN_VALUE, ends too.
     */
    private int reverseBits(final int value) {
        int number = value;
        int reverse = 0;
        while(number != 0) {
            // Set the last bit of reverse to the last bit of number.
            reverse |= (number & 1);
            // Right shift the number by 1 (logical shift).
            number >>>= 1;
            // Left shift the reverse by 1.
            reverse <<= 1;
        }
        return reverse;
    }

    public int getFNV1aHash(final String arn) {
        return FNV1aHasher.hash32FNV1a(arn.getBytes(StandardCharsets.UTF_8));
    }
}
