/*
 * Static helpers for a MIDlet game: clock-seeded random picks, fixed-point math where 65536 stands
 * for 1.0, application property lookups through HG.instance, and saving and loading single-record
 * stores named by a numeric id. Saving takes two steps that share the static recordBuffer.
 * openRecordOutput starts a buffer with a four-byte header and the caller writes through the
 * returned stream. flushRecords then fills in the length and hands the bytes to writeRecord, and
 * openRecordInput checks the same header when reading back. cosFixed, sinFixed and interpolate
 * read tables that the static initializer fills once at class load.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Util
{

    /**
     * Seeded from the clock at class load, so each run gives a different sequence; randomInt,
     * randomRange, randomBoolean and findNthSetBit all draw from this one generator.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Cosine values for 512 steps per full turn, set by the static initializer; null only before
     * that block has run.
     */
    private static int cosTable[] = null;
    /**
     * The 33 points of the easing curve read by mode 1 of interpolate.
     */
    private static final int curveTable[];
    /**
     * Bytes of the record being built: set by openRecordOutput, cleared by flushRecords, and null
     * when nothing is pending.
     */
    private static ByteArrayOutputStream recordBuffer = null;

    /**
     * Finishes the record begun by openRecordOutput and saves it, returning true only when
     * writeRecord stored it. The id is read back from the first two header bytes, and the total
     * length, header included, goes into bytes 2 and 3. For example, id 7 with 8 payload bytes
     * gives the header 0, 7, 0, 12. With no pending buffer, or one shorter than the header,
     * nothing is written and false is returned.
     */
    public static boolean flushRecords()
    {
        boolean written = false;
        int i = -1;
        if (recordBuffer != null)
            try
            {
                if (recordBuffer.size() >= 4)
                {
                    byte data[] = recordBuffer.toByteArray();
                    int j = data.length;
                    i = data[0] << 8 | data[1];
                    data[2] = (byte)(j >> 8);
                    data[3] = (byte)j;
                    // The buffer is dropped before the write is tried, so a failed write cannot be
                    // retried from it, and a second flush returns false.
                    recordBuffer = null;
                    written = writeRecord(i, data);
                }
            }
            catch(Throwable throwable)
            {
            }
        return written;
    }

    // Mode 1 eases along curveTable, any other mode interpolates linearly
    public static final int interpolate(int mode, int from, int to, int step, int steps)
    {
        if (step > 0)
        {
            // Because this test comes before the division, a steps of zero or less with a positive
            // step returns to and never divides by zero.
            if (step >= steps)
            {
                from = to;
                return from;
            }
            // This is the progress step/steps as a 16.16 fraction. For example, step=1 and steps=4
            // give 16384. A step at or below 0 returns from unchanged, and one at or past steps
            // returns to.
            int progress = (int)(((long)step << 16) / (long)steps);
            switch (mode)
            {
            case 1:
                // The 33-entry curve gives 32 segments, so segment runs from 0 to 31 and within is
                // the position inside the segment. For example, progress=32768 gives 32*32768=1048576, so
                // segment=16 and within=0, on curve[16].
                int within = (curveTable.length - 1) * progress % 65536;
                int segment = ((curveTable.length - 1) * progress) / 65536;
                // Here step is below steps, so progress stays under 65536 and segment is at most
                // 31, which keeps segment + 1 within the last index 32. The next two lines blend
                // neighbouring points by within; for example, within=16384 weights curve[segment]
                // by three quarters and curve[segment+1] by one quarter.
                int term = fixedMultiply(curveTable[segment + 1], within);
                int value = fixedMultiply(curveTable[segment], 65536 - within) + term;
                // Scaling (from-to) by the curve value gives from when the curve is at 1.0 and to
                // when it is at 0. The result therefore moves from `from` toward `to` as step grows.
                int offset = fixedMultiply(value, from - to);
                // Continuing the progress=32768 example with from=0 and to=100: value is 32768,
                // offset = fixedMultiply(32768, -100) = -50, and the result is 50.
                from = offset + to;
                break;
            default:
                // Both products must fit in an int, which holds only while from and to stay roughly
                // within plus or minus 32767. For example, from=100, to=200 and progress=16384 give
                // (49152*100+16384*200)/65536 = 125.
                int fromTerm = (65536 - progress) * from;
                term = progress * to;
                value = term + fromTerm;
                int result = value / 65536;
                return result;
            }
        }
        // Reached when step is at or below 0, and after the mode 1 branch, which leaves its eased
        // result in from.
        return from;
    }

    /**
     * Writes a length prefix, then each element as a four-byte DataOutputStream int. A null array
     * becomes the single length -1, which readIntArray turns back into null. For example, {5, 6}
     * takes 12 bytes holding 2, 5, 6.
     */
    public static void writeIntArray(DataOutputStream out, int values[])
        throws IOException
    {
        if (values == null)
        {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);

    }

    /**
     * Stores data as record 1 of the store named by the fixed prefix followed by i, creating the
     * store if needed. A new, empty store first gets a one-byte record so that record 1 exists for
     * setRecord to overwrite. Any exception is swallowed and leaves written false.
     */
    private static boolean writeRecord(int i, byte data[])
    {
        boolean written = false;
        boolean created = false;
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            recordstore = javax.microedition.rms.RecordStore.openRecordStore((new StringBuffer()).append("Anno").append(i).toString(), true);
            if (recordstore.getNumRecords() <= 0)
            {
                recordstore.addRecord(data, 0, 1);
                // Marks the store as made by this call, so the cleanup below removes it again if
                // the real data is not stored.
                created = true;
            } else
            {
                created = false;
            }
            // The write happens only when the value from getSizeAvailable() is at least twice the data length.
            // Otherwise written stays false.
            if (recordstore.getSizeAvailable() >= data.length << 1)
            {
                recordstore.setRecord(1, data, 0, data.length);
                // Clearing created keeps the new store once it holds the full record.
                created = false;
                written = true;
            }
        }
        catch (Exception e) { }
        // Runs even after a failure above. It closes the store and, if this call created it but
        // the data never went in, deletes it so that no store holding only the one-byte
        // placeholder remains.
        try
        {
            if (recordstore != null)
            {
                recordstore.closeRecordStore();
                if (created)
                    deleteRecordStore((short)i);
            }
        }
        catch (Exception e)
        {
        }
        return written;
    }

    /**
     * Reads the format of writeIntArray: a count, then that many ints. Any negative count gives
     * null, not just -1, and a stream that ends early makes readInt throw an EOFException.
     */
    public static int[] readIntArray(DataInputStream in)
        throws IOException
    {
        int i = in.readInt();
        if (i >= 0)
        {
            int values[] = new int[i];
            for (int j = 0; j < values.length; j++)
                values[j] = in.readInt();

            return values;
        } else
        {
            return null;
        }
    }

    /**
     * Looks up a MIDlet property through HG.instance. Null, the empty string and the literal text
     * "null" are rejected without a lookup, and an exception during the lookup also yields null;
     * otherwise the lookup's own result is returned.
     */
    public static String getAppProperty(String s)
    {
        String value = null;
        if (s != null && !s.equals("") && !s.equals("null"))
        {
            try
            {
                HG midlet = HG.instance;
                value = midlet.getAppProperty(s);
            }
            catch (Exception exception)
            {
            }
            return value;
        } else
        {
            return null;
        }
    }

    /**
     * Parses the property as a decimal int and returns 0 when getAppProperty gives null. A value
     * that is not a valid int makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int getAppIntProperty(String s)
    {
        String value = getAppProperty(s);
        if (value != null)
            return Integer.parseInt(value);
        else
            return 0;
    }

    /**
     * Returns a value in the inclusive range between the two bounds, given in either order. For
     * example, (5, 3) swaps to 3 and 5 and returns 3 + randomInt(3), so 3, 4 or 5.
     */
    public static final int randomRange(int i, int j)
    {
        if (j < i)
        {
            int k = i;
            i = j;
            j = k;
        }
        return i + randomInt(j - i + 1);
    }

    /**
     * Multiplies two 16.16 fixed-point numbers, keeping the full product in a long before shifting
     * back down by 16. For example, 32768 (0.5) times 131072 (2.0) gives 65536 (1.0). The
     * arithmetic shift rounds toward negative infinity.
     */
    private static int fixedMultiply(int i, int j)
    {
        return (int)(((long)i * (long)j) >> 16);
    }

    /**
     * Uses the same 512-steps-per-turn scale as cosFixed, so subtracting 128, a quarter turn,
     * turns the cosine lookup into a sine: sinFixed(128) reads cos[0] = 65536.
     */
    public static final int sinFixed(int i)
    {
        return cosFixed(i - 128);
    }

    /**
     * Resolves the name through Util.class; getResourceAsStream gives null rather than throwing
     * when nothing is found.
     */
    public static InputStream openResource(String s)
        throws IOException
    {
        Runtime.getRuntime().getClass();
        return Util.class.getResourceAsStream(s);
    }

    /**
     * True when nextInt is even; a negative odd value leaves a remainder of -1, which also gives
     * false.
     */
    public static final boolean randomBoolean()
    {
        return random.nextInt() % 2 == 0;
    }

    /**
     * Removes the store for id i, first deleting its record when it holds exactly one. Does
     * nothing when recordStoreExists reports no such store, and any failure along the way is
     * swallowed.
     */
    public static final void deleteRecordStore(int i)
    {
        if (recordStoreExists(i))
        {
            try
            {
                javax.microedition.rms.RecordStore recordstore = javax.microedition.rms.RecordStore.openRecordStore((new StringBuffer()).append("Anno").append(i).toString(), false);
                if (recordstore.getNumRecords() == 1)
                    recordstore.deleteRecord(1);
                recordstore.closeRecordStore();
                javax.microedition.rms.RecordStore.deleteRecordStore((new StringBuffer()).append("Anno").append(i).toString());
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative, so the result lies in 0 to i-1. For
     * i of 1 or less, zero and negatives included, it is 0, with no modulo by zero.
     */
    public static final int randomInt(int i)
    {
        if (i > 1)
            return (random.nextInt() & 0x7fffffff) % i;
        else
            return 0;
    }

    // Returns the index of a randomly chosen set bit, or -1 if no bit is set
    public static final int findNthSetBit(int i)
    {
        // The random rank k counts set bits from the least significant end. For example, i=10
        // (binary 1010) has two set bits; k=0 returns 1 and k=1 returns 3.
        int j = bitCount(i);
        if (j != 0)
        {
            int k = randomInt(j);
            for (int l = 0; l < 32; l++)
            {
                if ((i & 1) == 1)
                {
                    if (k == 0)
                        return l;
                    k--;
                }
                // The unsigned shift brings in zeros, so bit 31 is reached and can be returned.
                i >>>= 1;
            }

            return -1;
        } else
        {
            return -1;
        }
    }

    /**
     * Wraps any int angle into 0..511. Java's % keeps the dividend's sign, so -1 gives -1, which
     * is moved to 511 and reads 65531.
     */
    public static final int cosFixed(int i)
    {
        int j = i % 512;
        if (j < 0)
            j += 512;
        return cosTable[j];
    }

    public static final int sign(int i)
    {
        if (i < 0)
            return -1;
        return i <= 0 ? 0 : 1;
    }

    // Polynomial cosine approximation for an angle in 16.16 fixed-point radians
    public static int foldWave(int i)
    {
        // The four thresholds are roughly one, two, three and four times 102943, so they split the
        // input into quarters. Each branch folds i into the first quarter and picks the sign: the
        // second and third quarters give -1, the fourth gives +1. Values at or below 102943,
        // negatives included, are used as they are, with +1.
        int sign = -1;
        if (i > 102943 && i <= 205887)
            i = 205887 - i;
        else
        if (i > 102943 && i <= 308830)
            i -= 205887;
        else
        if (i > 308830)
        {
            i = 411774 - i;
            sign = 1;
        }
        else
            sign = 1;
        int j = fixedMultiply(i, i);
        // Computes 65536 + j*(2328*j/65536 - 32551)/65536, where j is the square of the folded
        // value. For example, i=205887 falls in the second quarter, folds to 0 and returns -65536,
        // while i=0 returns 65536.
        return sign * (fixedMultiply(fixedMultiply(2328, j) - 32551, j) + 65536);
    }

    /**
     * Counts set bits by testing the lowest bit and shifting without sign. The unsigned shift lets
     * negative inputs reach zero, so -1 gives 32.
     */
    public static int bitCount(int i)
    {
        int j = 0;
        for (; i != 0; i >>>= 1)
            if ((i & 1) != 0)
                j++;

        return j;
    }

    /**
     * Tests for the store by opening it without the create flag, so a failed open, for a missing
     * store or any other reason, reports false. The finally block closes a store that did open.
     */
    public static boolean recordStoreExists(int i)
    {
        boolean exists = false;
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            recordstore = javax.microedition.rms.RecordStore.openRecordStore((new StringBuffer()).append("Anno").append(i).toString(), false);
            exists = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch (Exception e) { }
        }
        return exists;
    }

    /**
     * Returns a stream over the payload of record 1 of store i, skipping the four header bytes
     * written by openRecordOutput and flushRecords. It returns null if the store can't be read,
     * the record is shorter than the header, the stored id differs from i, or the stored length
     * differs from the record's actual length. The store is closed before returning; the stream
     * reads from the array already fetched.
     */
    public static DataInputStream openRecordInput(int i)
    {
        DataInputStream in = null;
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            recordstore = javax.microedition.rms.RecordStore.openRecordStore((new StringBuffer()).append("Anno").append(i).toString(), false);
            byte data[] = recordstore.getRecord(1);
            // Header: two bytes record id, two bytes total length
            if (data != null && data.length >= 4 && (data[0] << 8 | data[1]) == i)
            {
                // Masking with 0xff reads both bytes as unsigned, so lengths up to 65535 decode;
                // for example, bytes 0 and 12 give 12.
                int length = (data[2] & 0xff) << 8 | data[3] & 0xff;
                if (data.length == length)
                    in = new DataInputStream(new ByteArrayInputStream(data, 4, length - 4));
            }
        }
        catch (Exception e) { }
        finally
        {
            if (recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch (Exception e) { }
        }
        return in;
    }

    // Starts a new record buffer; the length bytes are filled in by flushRecords
    public static DataOutputStream openRecordOutput(int i)
    {
        // Replaces any buffer not yet flushed and loses its contents, so only one record can be
        // pending at a time.
        recordBuffer = new ByteArrayOutputStream();
        // Writes the id big-endian in two bytes, keeping only the low 16 bits of i.
        recordBuffer.write(i >> 8 & 0xff);
        recordBuffer.write(i & 0xff);
        recordBuffer.write(0);
        recordBuffer.write(0);
        return new DataOutputStream(recordBuffer);
    }

    /**
     * Runs once at class load, before any method can read cosTable or curveTable.
     */
    static
    {
        // Cosine in 16.16 fixed point, 512 steps per turn; entries 128 and 384 stay 0
        int cos[] = new int[512];
        // Later entries mirror earlier ones: cos[1] and cos[511] both hold 65531, and cos[127] and
        // cos[129] hold 804 and -804.
        cos[0] = 65536;
        cos[1] = 65531;
        cos[2] = 65516;
        cos[3] = 65491;
        cos[4] = 65457;
        cos[5] = 65412;
        cos[6] = 65358;
        cos[7] = 65294;
        cos[8] = 65220;
        cos[9] = 65136;
        cos[10] = 65043;
        cos[11] = 64939;
        cos[12] = 64826;
        cos[13] = 64703;
        cos[14] = 64571;
        cos[15] = 64428;
        cos[16] = 64276;
        cos[17] = 64115;
        cos[18] = 63943;
        cos[19] = 63762;
        cos[20] = 63571;
        cos[21] = 63371;
        cos[22] = 63162;
        cos[23] = 62942;
        cos[24] = 62714;
        cos[25] = 62475;
        cos[26] = 62228;
        cos[27] = 61971;
        cos[28] = 61705;
        cos[29] = 61429;
        cos[30] = 61144;
        cos[31] = 60850;
        cos[32] = 60547;
        cos[33] = 60235;
        cos[34] = 59913;
        cos[35] = 59583;
        cos[36] = 59243;
        cos[37] = 58895;
        cos[38] = 58538;
        cos[39] = 58172;
        cos[40] = 57797;
        cos[41] = 57414;
        cos[42] = 57022;
        cos[43] = 56621;
        cos[44] = 56212;
        cos[45] = 55794;
        cos[46] = 55368;
        cos[47] = 54933;
        cos[48] = 54491;
        cos[49] = 54040;
        cos[50] = 53581;
        cos[51] = 53114;
        cos[52] = 52639;
        cos[53] = 52155;
        cos[54] = 51665;
        cos[55] = 51166;
        cos[56] = 50660;
        cos[57] = 50146;
        cos[58] = 49624;
        cos[59] = 49095;
        cos[60] = 48558;
        cos[61] = 48015;
        cos[62] = 47464;
        cos[63] = 46906;
        cos[64] = 46340;
        cos[65] = 45768;
        cos[66] = 45189;
        cos[67] = 44603;
        cos[68] = 44011;
        cos[69] = 43412;
        cos[70] = 42806;
        cos[71] = 42194;
        cos[72] = 41575;
        cos[73] = 40950;
        cos[74] = 40319;
        cos[75] = 39682;
        cos[76] = 39039;
        cos[77] = 38390;
        cos[78] = 37736;
        cos[79] = 37075;
        cos[80] = 36409;
        cos[81] = 35738;
        cos[82] = 35061;
        cos[83] = 34379;
        cos[84] = 33692;
        cos[85] = 32999;
        cos[86] = 32302;
        cos[87] = 31600;
        cos[88] = 30893;
        cos[89] = 30181;
        cos[90] = 29465;
        cos[91] = 28745;
        cos[92] = 28020;
        cos[93] = 27291;
        cos[94] = 26557;
        cos[95] = 25820;
        cos[96] = 25079;
        cos[97] = 24334;
        cos[98] = 23586;
        cos[99] = 22833;
        cos[100] = 22078;
        cos[101] = 21319;
        cos[102] = 20557;
        cos[103] = 19792;
        cos[104] = 19024;
        cos[105] = 18253;
        cos[106] = 17479;
        cos[107] = 16702;
        cos[108] = 15923;
        cos[109] = 15142;
        cos[110] = 14359;
        cos[111] = 13573;
        cos[112] = 12785;
        cos[113] = 11995;
        cos[114] = 11204;
        cos[115] = 10410;
        cos[116] = 9616;
        cos[117] = 8819;
        cos[118] = 8022;
        cos[119] = 7223;
        cos[120] = 6423;
        cos[121] = 5622;
        cos[122] = 4821;
        cos[123] = 4018;
        cos[124] = 3215;
        cos[125] = 2412;
        cos[126] = 1608;
        cos[127] = 804;
        cos[129] = -804;
        cos[130] = -1608;
        cos[131] = -2412;
        cos[132] = -3215;
        cos[133] = -4018;
        cos[134] = -4821;
        cos[135] = -5622;
        cos[136] = -6423;
        cos[137] = -7223;
        cos[138] = -8022;
        cos[139] = -8819;
        cos[140] = -9616;
        cos[141] = -10410;
        cos[142] = -11204;
        cos[143] = -11995;
        cos[144] = -12785;
        cos[145] = -13573;
        cos[146] = -14359;
        cos[147] = -15142;
        cos[148] = -15923;
        cos[149] = -16702;
        cos[150] = -17479;
        cos[151] = -18253;
        cos[152] = -19024;
        cos[153] = -19792;
        cos[154] = -20557;
        cos[155] = -21319;
        cos[156] = -22078;
        cos[157] = -22833;
        cos[158] = -23586;
        cos[159] = -24334;
        cos[160] = -25079;
        cos[161] = -25820;
        cos[162] = -26557;
        cos[163] = -27291;
        cos[164] = -28020;
        cos[165] = -28745;
        cos[166] = -29465;
        cos[167] = -30181;
        cos[168] = -30893;
        cos[169] = -31600;
        cos[170] = -32302;
        cos[171] = -32999;
        cos[172] = -33692;
        cos[173] = -34379;
        cos[174] = -35061;
        cos[175] = -35738;
        cos[176] = -36409;
        cos[177] = -37075;
        cos[178] = -37736;
        cos[179] = -38390;
        cos[180] = -39039;
        cos[181] = -39682;
        cos[182] = -40319;
        cos[183] = -40950;
        cos[184] = -41575;
        cos[185] = -42194;
        cos[186] = -42806;
        cos[187] = -43412;
        cos[188] = -44011;
        cos[189] = -44603;
        cos[190] = -45189;
        cos[191] = -45768;
        cos[192] = -46340;
        cos[193] = -46906;
        cos[194] = -47464;
        cos[195] = -48015;
        cos[196] = -48558;
        cos[197] = -49095;
        cos[198] = -49624;
        cos[199] = -50146;
        cos[200] = -50660;
        cos[201] = -51166;
        cos[202] = -51665;
        cos[203] = -52155;
        cos[204] = -52639;
        cos[205] = -53114;
        cos[206] = -53581;
        cos[207] = -54040;
        cos[208] = -54491;
        cos[209] = -54933;
        cos[210] = -55368;
        cos[211] = -55794;
        cos[212] = -56212;
        cos[213] = -56621;
        cos[214] = -57022;
        cos[215] = -57414;
        cos[216] = -57797;
        cos[217] = -58172;
        cos[218] = -58538;
        cos[219] = -58895;
        cos[220] = -59243;
        cos[221] = -59583;
        cos[222] = -59913;
        cos[223] = -60235;
        cos[224] = -60547;
        cos[225] = -60850;
        cos[226] = -61144;
        cos[227] = -61429;
        cos[228] = -61705;
        cos[229] = -61971;
        cos[230] = -62228;
        cos[231] = -62475;
        cos[232] = -62714;
        cos[233] = -62942;
        cos[234] = -63162;
        cos[235] = -63371;
        cos[236] = -63571;
        cos[237] = -63762;
        cos[238] = -63943;
        cos[239] = -64115;
        cos[240] = -64276;
        cos[241] = -64428;
        cos[242] = -64571;
        cos[243] = -64703;
        cos[244] = -64826;
        cos[245] = -64939;
        cos[246] = -65043;
        cos[247] = -65136;
        cos[248] = -65220;
        cos[249] = -65294;
        cos[250] = -65358;
        cos[251] = -65412;
        cos[252] = -65457;
        cos[253] = -65491;
        cos[254] = -65516;
        cos[255] = -65531;
        cos[256] = -65536;
        cos[257] = -65531;
        cos[258] = -65516;
        cos[259] = -65491;
        cos[260] = -65457;
        cos[261] = -65412;
        cos[262] = -65358;
        cos[263] = -65294;
        cos[264] = -65220;
        cos[265] = -65136;
        cos[266] = -65043;
        cos[267] = -64939;
        cos[268] = -64826;
        cos[269] = -64703;
        cos[270] = -64571;
        cos[271] = -64428;
        cos[272] = -64276;
        cos[273] = -64115;
        cos[274] = -63943;
        cos[275] = -63762;
        cos[276] = -63571;
        cos[277] = -63371;
        cos[278] = -63162;
        cos[279] = -62942;
        cos[280] = -62714;
        cos[281] = -62475;
        cos[282] = -62228;
        cos[283] = -61971;
        cos[284] = -61705;
        cos[285] = -61429;
        cos[286] = -61144;
        cos[287] = -60850;
        cos[288] = -60547;
        cos[289] = -60235;
        cos[290] = -59913;
        cos[291] = -59583;
        cos[292] = -59243;
        cos[293] = -58895;
        cos[294] = -58538;
        cos[295] = -58172;
        cos[296] = -57797;
        cos[297] = -57414;
        cos[298] = -57022;
        cos[299] = -56621;
        cos[300] = -56212;
        cos[301] = -55794;
        cos[302] = -55368;
        cos[303] = -54933;
        cos[304] = -54491;
        cos[305] = -54040;
        cos[306] = -53581;
        cos[307] = -53114;
        cos[308] = -52639;
        cos[309] = -52155;
        cos[310] = -51665;
        cos[311] = -51166;
        cos[312] = -50660;
        cos[313] = -50146;
        cos[314] = -49624;
        cos[315] = -49095;
        cos[316] = -48558;
        cos[317] = -48015;
        cos[318] = -47464;
        cos[319] = -46906;
        cos[320] = -46340;
        cos[321] = -45768;
        cos[322] = -45189;
        cos[323] = -44603;
        cos[324] = -44011;
        cos[325] = -43412;
        cos[326] = -42806;
        cos[327] = -42194;
        cos[328] = -41575;
        cos[329] = -40950;
        cos[330] = -40319;
        cos[331] = -39682;
        cos[332] = -39039;
        cos[333] = -38390;
        cos[334] = -37736;
        cos[335] = -37075;
        cos[336] = -36409;
        cos[337] = -35738;
        cos[338] = -35061;
        cos[339] = -34379;
        cos[340] = -33692;
        cos[341] = -32999;
        cos[342] = -32302;
        cos[343] = -31600;
        cos[344] = -30893;
        cos[345] = -30181;
        cos[346] = -29465;
        cos[347] = -28745;
        cos[348] = -28020;
        cos[349] = -27291;
        cos[350] = -26557;
        cos[351] = -25820;
        cos[352] = -25079;
        cos[353] = -24334;
        cos[354] = -23586;
        cos[355] = -22833;
        cos[356] = -22078;
        cos[357] = -21319;
        cos[358] = -20557;
        cos[359] = -19792;
        cos[360] = -19024;
        cos[361] = -18253;
        cos[362] = -17479;
        cos[363] = -16702;
        cos[364] = -15923;
        cos[365] = -15142;
        cos[366] = -14359;
        cos[367] = -13573;
        cos[368] = -12785;
        cos[369] = -11995;
        cos[370] = -11204;
        cos[371] = -10410;
        cos[372] = -9616;
        cos[373] = -8819;
        cos[374] = -8022;
        cos[375] = -7223;
        cos[376] = -6423;
        cos[377] = -5622;
        cos[378] = -4821;
        cos[379] = -4018;
        cos[380] = -3215;
        cos[381] = -2412;
        cos[382] = -1608;
        cos[383] = -804;
        cos[385] = 804;
        cos[386] = 1608;
        cos[387] = 2412;
        cos[388] = 3215;
        cos[389] = 4018;
        cos[390] = 4821;
        cos[391] = 5622;
        cos[392] = 6423;
        cos[393] = 7223;
        cos[394] = 8022;
        cos[395] = 8819;
        cos[396] = 9616;
        cos[397] = 10410;
        cos[398] = 11204;
        cos[399] = 11995;
        cos[400] = 12785;
        cos[401] = 13573;
        cos[402] = 14359;
        cos[403] = 15142;
        cos[404] = 15923;
        cos[405] = 16702;
        cos[406] = 17479;
        cos[407] = 18253;
        cos[408] = 19024;
        cos[409] = 19792;
        cos[410] = 20557;
        cos[411] = 21319;
        cos[412] = 22078;
        cos[413] = 22833;
        cos[414] = 23586;
        cos[415] = 24334;
        cos[416] = 25079;
        cos[417] = 25820;
        cos[418] = 26557;
        cos[419] = 27291;
        cos[420] = 28020;
        cos[421] = 28745;
        cos[422] = 29465;
        cos[423] = 30181;
        cos[424] = 30893;
        cos[425] = 31600;
        cos[426] = 32302;
        cos[427] = 32999;
        cos[428] = 33692;
        cos[429] = 34379;
        cos[430] = 35061;
        cos[431] = 35738;
        cos[432] = 36409;
        cos[433] = 37075;
        cos[434] = 37736;
        cos[435] = 38390;
        cos[436] = 39039;
        cos[437] = 39682;
        cos[438] = 40319;
        cos[439] = 40950;
        cos[440] = 41575;
        cos[441] = 42194;
        cos[442] = 42806;
        cos[443] = 43412;
        cos[444] = 44011;
        cos[445] = 44603;
        cos[446] = 45189;
        cos[447] = 45768;
        cos[448] = 46340;
        cos[449] = 46906;
        cos[450] = 47464;
        cos[451] = 48015;
        cos[452] = 48558;
        cos[453] = 49095;
        cos[454] = 49624;
        cos[455] = 50146;
        cos[456] = 50660;
        cos[457] = 51166;
        cos[458] = 51665;
        cos[459] = 52155;
        cos[460] = 52639;
        cos[461] = 53114;
        cos[462] = 53581;
        cos[463] = 54040;
        cos[464] = 54491;
        cos[465] = 54933;
        cos[466] = 55368;
        cos[467] = 55794;
        cos[468] = 56212;
        cos[469] = 56621;
        cos[470] = 57022;
        cos[471] = 57414;
        cos[472] = 57797;
        cos[473] = 58172;
        cos[474] = 58538;
        cos[475] = 58895;
        cos[476] = 59243;
        cos[477] = 59583;
        cos[478] = 59913;
        cos[479] = 60235;
        cos[480] = 60547;
        cos[481] = 60850;
        cos[482] = 61144;
        cos[483] = 61429;
        cos[484] = 61705;
        cos[485] = 61971;
        cos[486] = 62228;
        cos[487] = 62475;
        cos[488] = 62714;
        cos[489] = 62942;
        cos[490] = 63162;
        cos[491] = 63371;
        cos[492] = 63571;
        cos[493] = 63762;
        cos[494] = 63943;
        cos[495] = 64115;
        cos[496] = 64276;
        cos[497] = 64428;
        cos[498] = 64571;
        cos[499] = 64703;
        cos[500] = 64826;
        cos[501] = 64939;
        cos[502] = 65043;
        cos[503] = 65136;
        cos[504] = 65220;
        cos[505] = 65294;
        cos[506] = 65358;
        cos[507] = 65412;
        cos[508] = 65457;
        cos[509] = 65491;
        cos[510] = 65516;
        cos[511] = 65531;
        cosTable = cos;
        // Easing curve from 1.0 down to 0 in 16.16 fixed point; entry 32 stays 0
        int curve[] = new int[33];
        curve[0] = 65536;
        curve[1] = 65378;
        curve[2] = 64906;
        curve[3] = 64125;
        curve[4] = 63041;
        curve[5] = 61666;
        curve[6] = 60013;
        curve[7] = 58098;
        curve[8] = 55938;
        curve[9] = 53555;
        curve[10] = 50972;
        curve[11] = 48214;
        curve[12] = 45307;
        curve[13] = 42280;
        curve[14] = 39160;
        curve[15] = 35979;
        // At 32768, half of 65536, this entry makes mode 1 of interpolate reach the midpoint of
        // from and to at half progress.
        curve[16] = 32768;
        curve[17] = 29556;
        curve[18] = 26375;
        curve[19] = 23255;
        curve[20] = 20228;
        curve[21] = 17321;
        curve[22] = 14563;
        curve[23] = 11980;
        curve[24] = 9597;
        curve[25] = 7437;
        curve[26] = 5522;
        curve[27] = 3869;
        curve[28] = 2494;
        curve[29] = 1410;
        curve[30] = 629;
        curve[31] = 157;
        curveTable = curve;
    }

}
