/*
 * Turns a 32-byte key into a 16-word state and runs an add-rotate-xor mixing function over it. Key
 * bytes are read as little-endian words into fixed slots of the state. The block routine copies
 * that state, applies 22 rounds of quarter-round mixing, adds the original words back and spreads
 * each word over four output slots. The quarter-round updates an int array in place using the
 * rotate helper, so the state must be built before the block routine runs, and the output array
 * needs at least 64 slots.
 */
package com.talradex.internal;

public final class ECvmPayloadSerializationProxy extends setHttpAuthUsernamePassword {
    private static int configIndex = 1;
    private static int stateIndex;

    // Builds the 16-word initial state from the 32-byte key.
    @Override
    protected final int[] setCompoundDrawableTintBlendMode(byte[] bArr) {
        int i = 2 % 2;
        int i2 = configIndex + 49;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
        // Key words are scattered rather than sequential: offset 0 lands in word 7, offset 4 in
        // word 15 and offset 28 in word 14. The highest read is at offset 28 through byte 31, so a
        // shorter key throws ArrayIndexOutOfBoundsException.
        int[] state = {788219237, 1289391221, -1140365098, -263010167, 724521378, setCompoundDrawableTintBlendMode(bArr, 12), setCompoundDrawableTintBlendMode(bArr, 16), setCompoundDrawableTintBlendMode(bArr, 0), setCompoundDrawableTintBlendMode(bArr, 24), -2044206312, setCompoundDrawableTintBlendMode(bArr, 20), -1368185624, setCompoundDrawableTintBlendMode(bArr, 8), 885228236, setCompoundDrawableTintBlendMode(bArr, 28), setCompoundDrawableTintBlendMode(bArr, 4)};
        int i4 = stateIndex + 75;
        configIndex = i4 % 128;
        if (i4 % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return state;
    }

    // Runs the rounds on a copy of the state, adds the input back and writes out the result.
    @Override
    protected final void ConfigInstanceConfigSerializationProxy(int[] iArr, int[] iArr2) {
        int i = 2 % 2;
        int i9 = 16;
        int[] iArr3 = new int[16];
        int i2 = configIndex + 13;
        stateIndex = i2 % 128;
        int i12 = i2 % 2;
        int i3 = 16;
        while (true) {
            int i4 = i3 - 1;
            if (i3 <= 0) {
                break;
            }
            int i5 = configIndex + 9;
            stateIndex = i5 % 128;
            int i13 = i5 % 2;
            iArr3[i4] = iArr[i4];
            i3 = i4;
        }
        int i6 = 22;
        while (i6 > 0) {
            // These four calls each mix one group of four consecutive words (0-3, 4-7, 8-11,
            // 12-15); the next four mix words taken one from each group, so after a pass every
            // word has influenced every other.
            setX(iArr3, 3, 1, 0, 2);
            setX(iArr3, 4, 5, 7, 6);
            setX(iArr3, 10, 11, 9, 8);
            setX(iArr3, 12, 15, 14, 13);
            setX(iArr3, 0, 7, 11, 12);
            setX(iArr3, 2, 6, 10, 14);
            setX(iArr3, 3, 5, 9, 13);
            setX(iArr3, 1, 4, 8, 15);
            // Each pass counts as two rounds, so starting at 22 gives 11 passes and 88
            // quarter-round calls.
            i6 -= 2;
        }
        int i7 = 16;
        while (true) {
            int i8 = i7 - 1;
            if (i7 <= 0) {
                break;
            }
            // Adding the input words back means the output cannot be recovered by running the
            // rounds backward from it.
            iArr3[i8] = iArr3[i8] + iArr[i8];
            i7 = i8;
        }
        while (true) {
            int i10 = i9 - 1;
            if (i9 <= 0) {
                return;
            }
            int i11 = configIndex + 93;
            stateIndex = i11 % 128;
            int i14 = i11 % 2;
            // Word i fills slots 4i to 4i+3, so slots 0 to 63 are written.
            setX(iArr2, i10 * 4, iArr3[i10]);
            i9 = i10;
        }
    }

    @Override
    protected final void setX(int[] iArr, int i, int i2, int i3, int i4) {
        int i5 = 2 % 2;
        int i6 = configIndex + 67;
        stateIndex = i6 % 128;
        int i9 = i6 % 2;
        int rotated = iArr[i4] = setCompoundDrawableTintBlendMode((iArr[i] += iArr[i2]) ^ iArr[i4], 18);
        int sum = iArr[i3] += rotated;
        rotated = iArr[i2] = setCompoundDrawableTintBlendMode(iArr[i2] ^ sum, 13);
        sum = iArr[i] += rotated;
        rotated = iArr[i4] = setCompoundDrawableTintBlendMode(iArr[i4] ^ sum, 11);
        sum = iArr[i3] += rotated;
        iArr[i2] = setCompoundDrawableTintBlendMode(iArr[i2] ^ sum, 4);
        int i7 = configIndex + 17;
        stateIndex = i7 % 128;
        int i8 = i7 % 2;
    }

    @Override
    protected final int setCompoundDrawableTintBlendMode(int i, int i2) {
        int i3;
        int i4;
        int i5 = 2 % 2;
        int i6 = configIndex + 39;
        int i8 = i6 % 128;
        stateIndex = i8;
        if (i6 % 2 != 0) {
            i3 = i * i2;
            i4 = i / (28 / i2);
        } else {
            // Rotates left by i2; for example 0x80000001 by 4 gives 0x00000010 | 0x8 = 0x00000018.
            i3 = i << i2;
            i4 = i >>> (32 - i2);
        }
        int i7 = i4 | i3;
        i8 += 123;
        configIndex = i8 % 128;
        int i9 = i8 % 2;
        return i7;
    }

    // Reads a little-endian 32-bit value.
    @Override
    protected final int setCompoundDrawableTintBlendMode(byte[] bArr, int i) {
        int i2 = 2 % 2;
        int i5 = configIndex;
        int i3 = i5 + 93;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
        // Masking with 255 stops sign extension; bytes 01 02 03 04 give 0x04030201.
        int value = (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8) | ((bArr[i + 2] & 255) << 16) | ((bArr[i + 3] & 255) << 24);
        int i6 = i5 + 11;
        stateIndex = i6 % 128;
        int i7 = i6 % 2;
        return value;
    }

    @Override
    protected final void setX(int[] iArr) {
        int i = 2 % 2;
        int i2 = stateIndex + 1;
        int i3 = configIndex = i2 % 128;
        int i6 = i2 % 2;
        // Word 15 holds key offset 4 in the initial state; the addition wraps on overflow.
        iArr[15] = iArr[15] + 68;
        int i4 = i3 + 99;
        stateIndex = i4 % 128;
        if (i4 % 2 != 0) {
            int i5 = 39 / 0;
        }
    }

    // Stores the value and its right shifts by 8, 16 and 24 in four consecutive slots.
    @Override
    protected final void setX(int[] iArr, int i, int i2) {
        int i3 = 2 % 2;
        int i4 = configIndex + 21;
        int i6 = stateIndex = i4 % 128;
        int i7 = i4 % 2;
        // Slots keep the full shifted int, so only the low 8 bits of slot i+k are byte k:
        // 0x11223344 gives low bytes 44, 33, 22, 11.
        iArr[i] = i2;
        iArr[i + 1] = i2 >>> 8;
        iArr[i + 2] = i2 >>> 16;
        iArr[i + 3] = i2 >>> 24;
        int i5 = i6 + 35;
        configIndex = i5 % 128;
        if (i5 % 2 == 0) {
            int i8 = 8 / 0;
        }
    }
}
