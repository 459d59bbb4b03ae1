/*
 * Checks AdvData's text form of raw advertising bytes, each expected string traced from the bytes
 * fed in. Every record is a run of fields, each a length byte counting a type byte and its data.
 * The tests cover where the split stops, how each known type is printed, and how service data is
 * printed.
 */
package dordenor.bluetoothanalyzer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdvDataTest
{
    /**
     * Widens int literals to bytes so values such as 0xC1 can be written without a cast each;
     * (byte) keeps the low 8 bits.
     */
    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void fieldsAreSplitByTheirLengthByteUntilAZeroOrOverlongOne()
    {
        // Length 2 covers type 0x01 and one data byte, and length 4 covers 0x09 plus "Tag"; the
        // zero length byte ends the parse, so the trailing "No" field never shows.
        assertEquals("Flags: GeneralDiscoverable;\nComplete Local Name: Tag\n",
                new AdvData(bytes(2, 0x01, 0x02, 4, 0x09, 'T', 'a', 'g', 0, 3, 0x09, 'N', 'o')).toString());
        // Length 9 claims more bytes than the three left, so that field is dropped and only the
        // flags remain.
        assertEquals("Flags: GeneralDiscoverable;\n",
                new AdvData(bytes(2, 0x01, 0x02, 9, 0x09, 'N', 'o')).toString());
    }

    @Test
    public void eachFieldTypeIsDecoded()
    {
        // Multi-byte values are read low byte first: 0x0F,0x18 gives 180f, 0xC1,0x00 gives 00c1,
        // and bytes 0..15 print reversed. The interval range 0x0006 and 0x000C, at 1.25 ms a unit,
        // give 7.5 ms and 15.0 ms. The unknown type 0x2A prints as hex with its raw bytes.
        assertEquals("Flags: LimitedDiscoverable;GeneralDiscoverable;EDRNotSupported;EDRControllerSupported;EDRHostSupported;\n"
                + "Complete 16-bit Service Class UUID: 180f (Battery Service);1234;\n"
                + "Complete 128-bit Service Class UUID: 0f0e0d0c-0b0a-0908-0706-050403020100;\n"
                + "Complete Local Name: Tag\n"
                + "Slave Connection Interval Range: 7.5ms - 15.0ms\n"
                + "Appearance: 00c1 (Watch: Sports)\n"
                + "2A : 01 02 \n",
                new AdvData(bytes(2, 0x01, 0x1F,
                        5, 0x03, 0x0F, 0x18, 0x34, 0x12,
                        17, 0x07, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                        4, 0x09, 'T', 'a', 'g',
                        5, 0x12, 0x06, 0x00, 0x0C, 0x00,
                        3, 0x19, 0xC1, 0x00,
                        3, 0x2A, 0x01, 0x02)).toString());
    }

    @Test
    public void serviceDataShowsItsUuidThenTheDataAlone()
    {
        // The UUID is 2, 4 or 16 bytes for types 0x16, 0x20 and 0x21, read low byte first and
        // printed in upper case, with the remaining bytes after "=".
        assertEquals("Service Data UUID: 180F = 64 \n"
                + "Service Data UUID: 01020304 = AA \n"
                + "Service Data UUID: 0F0E0D0C0B0A09080706050403020100 = BB CC \n",
                new AdvData(bytes(4, 0x16, 0x0F, 0x18, 0x64,
                        6, 0x20, 0x04, 0x03, 0x02, 0x01, 0xAA,
                        19, 0x21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0xBB, 0xCC)).toString());
    }
}
