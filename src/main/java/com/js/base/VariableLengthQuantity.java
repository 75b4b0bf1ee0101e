package com.js.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

//Variable Length Quantity encoding and decoding as used in MIDI files.
public class VariableLengthQuantity {

    private static final long FIRST_7BITS = 0x7fL;
    private static final long MORE_BYTES = 0x80L;

    /**
     * Each number becomes its 7-bit groups as hex strings, most significant first, and all numbers
     * go into one flat list. 200 gives "0x81", "0x48"; zero gives "0x0" because the loop runs at
     * least once.
     */
    public static List<String> encode(List<Long> numbers) {
        Objects.requireNonNull(numbers);
        //a list to hold all of the encoded strings
        //to return
        ArrayList<String> results = new ArrayList<>();

        for (Long number : numbers) {
            ArrayList<String> temp = new ArrayList<>();
            boolean firstByte = true;
            do {
                Long lower7bits = (number & FIRST_7BITS);
                if (!firstByte) {
                    // The continuation bit goes on every group but the lowest, which ends up last
                    // after the reverse.
                    lower7bits |= MORE_BYTES;
                } else {
                    firstByte = false;
                }
                temp.add(String.format("0x%x", lower7bits));
                number >>>= 7;
            } while (number > 0);
            Collections.reverse(temp);
            results.addAll(temp);
        }

        return results;
    }

    /**
     * Reads one quantity only: the loop stops at the first byte without the continuation bit and
     * leaves later bytes in the stream. An empty stream, or one that ends mid-quantity, throws
     * IllegalArgumentException.
     */
    public static List<String> decode(InputStream is) throws IOException {
        //a list to hold all of the decoded strings
        //to return
        ArrayList<String> results = new ArrayList<>();

        boolean lastByte = false;

        long number = 0;

        while (!lastByte) {
            //read the next byte
            byte[] aByte = new byte[1];
            if (is.read(aByte) < 0) {
                break;
            }

            //and handle it
            lastByte = (aByte[0] & MORE_BYTES) == 0;

            // aByte[0] is sign-extended when widened to long, but the 0x7f mask keeps only the low
            // seven bits.
            number |= (aByte[0] & FIRST_7BITS);
            if (lastByte) {
                results.add(String.format("0x%x", number));
                number = 0;
            } else {
                // Shift after every non-final byte: "0x81" then "0x48" gives 1 shifted to 128, or
                // 0x48, which is 200, returned as "0xc8".
                number <<= 7;
            }
        }
        if (!lastByte) {
            throw new IllegalArgumentException("Invalid variable-length quantity encoding");
        }

        return results;
    }

}
