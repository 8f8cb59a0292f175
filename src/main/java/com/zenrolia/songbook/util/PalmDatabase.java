/*
 * Parses and builds Palm pdb images held entirely in byte arrays. load reads the 78-byte header,
 * the 8-byte record list, an optional AppInfo block and then each record's bytes into PalmRecord
 * objects, and save writes the same layout back out. Record lengths are never stored in the file;
 * they come from the gaps between consecutive offsets, and the last record runs to the end of the
 * image. The appinfo array is shared with PalmRecord, which reads category names from it and adds
 * new ones through addCategoryToAppInfo. Multi-byte numbers are big-endian, and bytes are read
 * through abs to undo Java's sign extension.
 */
package com.zenrolia.songbook.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * The PalmDatabase class does actual reading and writing using a Palm pdb file format
 * The format sometimes contains trailing 0 character and the data is in ISO8859-1 format
 * Also the byte is unsigned, so beware of sign bits
 */
@SuppressWarnings("unused")
public class PalmDatabase {

    // appinfo is 16 categories * 16 chars + 4 bytes
    private static final int APPINFOSIZE = 260;
    // The header of a pdb file is 78 bytes, including the record count
    private static final int PI_HDR_SIZE = 78;
    /**
     * Each record-list entry holds a 4-byte offset, 1 attribute byte and 3 bytes that save writes
     * as zero.
     */
    private static final int PI_RECORD_ENT_SIZE = 8;

    private String name;
    private short flags;
    private short version;
    private Date creationtime;
    private Date modificationtime;
    private Date backuptime;
    private String type;
    private String creator;
    /**
     * Records in file order; a record's position here is its index in both the record list and the
     * data area.
     */
    final private Vector<PalmRecord> records = new Vector<>();    // Notice that a vector is synchronized!
    /**
     * AppInfo bytes without the two bytes skipped before it in the file: category name i sits at
     * 2+16*i and its ID at 258+i. It is null when the database has no AppInfo, and is
     * package-private so PalmRecord can read it.
     */
    byte[] appinfo;

    public PalmDatabase() {
    }

    // Used for creating new files
    public PalmDatabase(String name, String creator, String type) {
        this.name = name;
        this.creator = creator;
        this.type = type;
        this.flags = 8;    // backup this db
        // All three timestamps share one Date instance.
        this.creationtime = this.modificationtime = this.backuptime = new Date();
        this.version = 0;
    }

    /** Set default values for an empty appinfo structure with category Unfiled */
    private void initAppInfo() {
        // Zero-filled, so every name slot is empty and the first add lands in slot 0.
        appinfo = new byte[282];
        addCategoryToAppInfo("Unfiled");
    }

    /** Add a category to AppInfo block */
    public int addCategoryToAppInfo(String cat) {
        int i;
        // find a name place in the list
        for (i = 0; i < PalmRecord.dmRecNumCategories; i++) {
            // A slot whose first name byte is 0 is free, and the first free one is taken; e.g.
            // with Unfiled and one other category present, i becomes 2.
            if (appinfo[PalmRecord.dmCategoryLength*i+2] == 0)
                break;
        }
        if (i >= PalmRecord.dmRecNumCategories)
            return -1;    // not enough room to add the category member

        // Add the category
        byte[] catBytes = stringToBytes(cat);
        // Copies at most 16 bytes: a name of 16 bytes or more is stored with no terminating 0, and
        // a shorter one relies on the rest of the slot already being zero.
        for (int j=0;j<PalmRecord.dmCategoryLength;j++)
            if (j < catBytes.length)
                appinfo[PalmRecord.dmCategoryLength*i+2+j] = catBytes[j];

        // Add an ID at the end of the category list
        int id = 0x7F;
        // IDs start above 0x7F: the new ID is one more than the largest ID in the slots before i,
        // so the first category gets 0x80 and the next 0x81.
        for (int j = 0; j < i; j++) {
            // Read unsigned, because IDs of 0x80 and up are negative as Java bytes.
            int jid = abs(appinfo[j + PalmRecord.dmRecNumCategories * PalmRecord.dmCategoryLength + 2]);
            if (jid > id)
                id = jid;
        }
        appinfo[i + PalmRecord.dmRecNumCategories*PalmRecord.dmCategoryLength+2] = (byte)(id + 1);
        // The slot index is what the caller stores in the low four bits of a record's attribute
        // byte.
        return i;
    }

    public int size() {
        return records.size();
    }

    /** Returns the indicated PalmRecord */
    public PalmRecord getPalmRecord(int i) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..size()-1.
        return records.elementAt(i);
    }

    /** Add a record to this database */
    public void addPalmRecord(PalmRecord r) {
        // Records with no category leave the AppInfo untouched and keep their attribute byte
        // unchanged.
        if ((r.getCategory() != null) && (r.getCategory().length() != 0)) {
            // If the db doesn't have an AppInfo, add one to it
            if (appinfo == null)
                initAppInfo();

            // Needs appinfo to be non-null, hence the lazy creation just above; this call may fill
            // a new category slot.
            r.storeCategoryToAppInfo(this);
        }
        records.add(r);
    }

    /** Read a database from a stream */
    public void readIn(DataInputStream di, long size) throws java.io.IOException {
        // Read in the entire pdb file
        byte[] buffer = new byte[(int)size];

        try {
            // On a short stream the unfilled tail of the buffer stays zero and is parsed as such.
            di.readFully(buffer);
        } catch (EOFException eofe) {
            // parse whatever could be read
        }

        // Parse the array
        if (!load(buffer, false))
            throw new IOException("Not a valid Palm database");
    }

    /** Load from a byte array */
    public boolean load(byte[] stream) {
        return load(stream, false);
    }

    /** Load from a byte array. Set the onlyRetrieveFirstRecord to true if you do not need to use the the other records */
    public boolean load(byte[] stream, boolean onlyRetrieveFirstRecord) {
        // Too short to hold a header; every field is left as it was.
        if (stream.length < PI_HDR_SIZE)
            return false;

        int index;

        // Cleared before any validation, so a failed load leaves the database with partial records
        // or none.
        records.removeAllElements();

        this.name = stringFromBytes(stream, 0, 32);

        // Fixed header offsets: name at 0 to 31, flags at 32, version at 34, then the three dates
        // at 36, 40 and 44.
        this.flags = shortFromBytes(stream,32);
        this.version = shortFromBytes(stream,34);

        this.creationtime = dateFromBytes(stream,36);

        this.modificationtime = dateFromBytes(stream, 40);

        this.backuptime = dateFromBytes(stream, 44);

        // skip modification number - special format

        this.type = stringFromBytes(stream, 60, 4);
        this.creator = stringFromBytes(stream, 64, 4);
        // Masked so that counts above 32767 stay positive after shortFromBytes sign-extends them.
        int recCount = shortFromBytes(stream, 76) & 0xFFFF;
        if (recCount == 0)
            return true; // No errors, just an empty vector

        // E.g. 3 records end the list at 78+3*8 = 102, and every record offset must point at or
        // past this.
        int recordListEnd = PI_HDR_SIZE + (recCount * PI_RECORD_ENT_SIZE);
        if (stream.length < recordListEnd)
            return false;

        index = PI_HDR_SIZE;

        long offset;
        int firstOffset = 0;
        int prevOffset = 0;

        // Read the record list; each record's length is the distance to the next offset
        PalmRecord r;
        for (int i = 0; i < recCount; i++) {
            r = new PalmRecord();
            offset = intFromBytes(stream, index);
            // Rejects offsets inside the header or list, past the end, or going backwards, which
            // keeps every derived length non-negative.
            if (offset < recordListEnd || offset > stream.length || (i > 0 && offset < prevOffset))
                return false;
            r.setAttr(stream[index + 4]);
            index += PI_RECORD_ENT_SIZE;
            records.addElement(r);
            // A record's length needs the next entry's offset, so record i-1 is sized once entry i
            // is read; the last record is sized after the data loop.
            if (i == 0)
                firstOffset = (int) offset;
            else
                records.elementAt(i - 1).setLength((int) offset - prevOffset);
            prevOffset = (int) offset;
        }

        // Retrieve appInfo block
        int appInfoSize = firstOffset - PI_HDR_SIZE - (PI_RECORD_ENT_SIZE * records.size());
        // Two bytes or fewer means only the padding after the list, which is what save writes when
        // there is no AppInfo, so appinfo becomes null.
        if (appInfoSize > 2) {
            // Notice that we skip two bytes here
            appinfo = new byte[appInfoSize - 2];
            System.arraycopy(stream, index + 2, appinfo, 0, appInfoSize - 2);
        } else
            appinfo = null;

        // index now points at the first record's data.
        index += appInfoSize;

        // Every record except the last, which has no following offset to size it.
        for (int i = 0; i < recCount - 1; i++) {
            r = records.elementAt(i);
            r.setData(stream, index);
            index += r.getLength();
            if (appinfo != null)
                r.setCategoryFromAppInfo(appinfo);
            // Returns after the first record when there are two or more; the rest keep their
            // lengths but get no data. With a single record this loop is skipped and the block
            // below loads it.
            if (onlyRetrieveFirstRecord)
                return true;
        }

        // Set the data for the last record
        PalmRecord lastRecord = records.elementAt(recCount - 1);
        // The last record runs to the end of the image.
        lastRecord.setLength(stream.length - index);
        lastRecord.setData(stream, index);
        if (appinfo != null)
            lastRecord.setCategoryFromAppInfo(appinfo);

        return true;
    }

    /** Save the database to a byte array */
    public byte[] save() {
        // header, record list and the two 0 bytes before the appinfo
        long offset = PI_HDR_SIZE + records.size() * PI_RECORD_ENT_SIZE + 2;
        // offset starts where the AppInfo begins; e.g. 2 records give 78+16+2 = 96.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(PI_HDR_SIZE);
        try {
            // The name is cut or zero-padded to exactly 32 bytes.
            bo.write(stringToBytes(this.name,32));
            bo.write(shortToBytes(this.flags));
            bo.write(shortToBytes(this.version));
            bo.write(dateToBytes(this.creationtime));
            bo.write(dateToBytes(this.modificationtime));
            bo.write(dateToBytes(this.backuptime));
            // We don't use the modification field
            byte[] zeroField = new byte[4];
            bo.write(zeroField);

            // The AppInfo offset, or zero when there is none.
            if (appinfo != null)
                bo.write(intToBytes(offset));
            else
                bo.write(zeroField);
            bo.write(zeroField); // we don't use the sortinfo offset

            // type and creator are written unpadded, so each must encode to exactly 4 bytes for
            // the header to stay 78 bytes and the offsets below to be right.
            bo.write(stringToBytes(this.type));
            bo.write(stringToBytes(this.creator));
            // unique id seed and nextRecordListID
            bo.write(zeroField);
            bo.write(zeroField);
            // Only the low 16 bits of the count are kept.
            bo.write(shortToBytes(records.size()));

            // set offset to start of first record
            if (appinfo != null)
                offset += appinfo.length;


            // write out the indexes of the items along with their offsets
            PalmRecord pr;
            for (int i = 0; i < records.size(); i++) {
                pr = records.elementAt(i);
                // Offsets follow the same order as the data loop below; e.g. with a 260-byte
                // AppInfo, the first record in the 2-record example starts at 96+260 = 356.
                bo.write(intToBytes(offset));         // write out the offset
                bo.write(pr.getAttr());
                byte[] id = new byte[3];
                // The three bytes after the attribute are always zero, so the record's uid is not
                // stored.
                bo.write(id);
                // Uses the data array's length rather than getLength, so every record must have
                // data set.
                offset += pr.getData().length;            // increment the additional offset;
            }

            // Written even without an AppInfo, so load then sees an AppInfo size of 2 and sets
            // appinfo to null.
            bo.write(0);  // write out two 0 bytes to get to the APPINFO
            bo.write(0);
            if (this.appinfo != null) {
                bo.write(appinfo);
            }

            // write out the data
            for (int i = 0; i < records.size(); i++)
                bo.write(records.elementAt(i).getData());

        } catch (IOException ioe) {
            Log.v("PalmDatabase", "IOException writing data to bytes", ioe);
        }

        return bo.toByteArray();
    }


    /**************************************************************************
     ***** Static utilities to read shorts, ints, strings and dates from and to bytes *****
     ***************************************************************************/

    /** Return an absolute int for a byte */
    public static int abs(byte b) {
        // Maps -128..-1 to 128..255, so the byte 0xFF reads as 255.
        return (b<0) ? b+256 : b;
    }

    /** Read a two bytes to a short from the byte array at the given offset */
    public static short shortFromBytes(byte[] barray, int off) {
        // Big-endian; values of 0x8000 and up come back negative once cast to short.
        return (short)(abs(barray[off])<<8 | abs(barray[off+1]));
    }

    public static byte[] shortToBytes(int value) {
        byte[] barray = new byte[2];
        // Keeps only the low 16 bits, high byte first.
        barray[0] = (byte)(value>>8);
        barray[1] = (byte)(value&0xff);
        return barray;
    }

    /** Read a (unsigned) long to long value from four bytes  */
    public static long intFromBytes(byte[] barray, int off) {
        // Big-endian unsigned 32-bit value held in a long, so 0xFFFFFFFF stays 4294967295.
        return (((long)abs(barray[off])<<8 | (long)abs(barray[off+1]))<<8 | (long)abs(barray[off+2]))<<8 |(long)abs(barray[off+3]);
    }

    public static byte[] intToBytes(long value) {
        byte[] barray = new byte[4];
        // Big-endian; only the low 32 bits of value are kept.
        barray[0] = (byte)(value>>24);
        barray[1] = (byte)((value>>16)&0xff);
        barray[2] = (byte)((value>>8)&0xff);
        barray[3] = (byte)(value&0xff);
        return barray;
    }

    public static String stringFromBytes(byte[] barray, int off, int maxlen) {
        StringBuffer sb = new StringBuffer();
        byte[] aByte = new byte[1];
        // Stops at the first 0 byte, after maxlen bytes or at the end of the array, whichever
        // comes first.
        for (int i=0;i<maxlen && off+i < barray.length; i++) {
            aByte[0] = barray[off+i];
            if (aByte[0] == '\0')
                break;
            try {
                // Each byte is decoded on its own; ISO8859-1 maps every byte to exactly one char.
                sb.append(new String(aByte,"ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                Log.v("PalmDatabase","Windows encoding not found",e);
                sb.append(new String(aByte));
            }
        }
        return sb.toString();
    }

    /** return a byte array in ISO8859-1 encoding */
    public static byte[] stringToBytes(String astring) {
        byte[] result;
        try {
            result = astring.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            Log.v("PalmDatabase","Windows encoding not found",e);
            result = astring.getBytes();
        }
        return result;
    }

    /** return a byte array in ISO8859-1 encoding for a string and maximum length */
    public static byte[] stringToBytes(String astring, int len) {
        // Zero-padded to len; a longer string is cut at len with no 0 terminator.
        byte[] result = new byte[len];
        byte[] bytes = stringToBytes(astring);
        for (int i=0;i<len && i < bytes.length;i++)
            result[i] = bytes[i];
        return result;
    }

    /** Return a Date from a 4 byte value at off */
    public static Date dateFromBytes(byte[] barray, int off) {
        long l = intFromBytes(barray,off);
        // The 4-byte value is taken as seconds and scaled to Java's milliseconds.
        return new Date(l*1000);
    }

    /** Return a seconds number for a Date */
    public static byte[] dateToBytes(Date d) {
        // Truncates to whole seconds; intToBytes then keeps the low 32 bits.
        long l = d.getTime()/1000;
        return intToBytes(l);
    }

    /** Return a Date from a 2 byte value at off */
    public static Date palmdateFromBytes(byte[] barray, int off) {
        // Packed as 7 bits of years since 1904, 4 bits of month and 5 bits of day; e.g. 49263
        // gives year 96+1904 = 2000, month 3 and day 15.
        int l = abs(barray[off])<<8 | abs(barray[off+1]);
        // A zero value means no date.
        if (l==0) return null;
        Calendar c = Calendar.getInstance();
        // Clears the time fields so the result falls at local midnight.
        c.clear();
        // Calendar months are 0-based, hence the -1.
        c.set((l>>9) + 1904, ((l&0x01e0)>>5) - 1, l & 0x001f);
        return c.getTime();
    }

    /** Return a 2 byte value for a palm date - no timezone support!!*/
    public static byte[] palmdateToBytes(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH)+1;
        int year = c.get(Calendar.YEAR) - 1904;
        // E.g. 15 March 2000 packs as 96<<9 | 3<<5 | 15 = 49263; years outside 1904..2031 do not
        // fit in the 7 bits.
        return shortToBytes((year<<9) | (month<<5) | day);
    }
}
