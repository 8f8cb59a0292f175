/*
 * Holds one pdb record: its raw bytes, length, attribute byte and category name. It converts
 * between the category index kept in the attribute's low four bits and the names in the database's
 * AppInfo block. When loading, PalmDatabase sets the length before the data and calls the category
 * methods once the AppInfo is known.
 */
package com.zenrolia.songbook.util;

import android.util.Log;

/**
 * The PalmRecord class does actual data conversion for a Palm pdb file record
 */
@SuppressWarnings("unused")
public class PalmRecord {

    public static final int dmRecNumCategories = 16; // these are fixed by Palm OS.
    public static final int dmCategoryLength = 16; // In appinfo database

    /**
     * The low four bits of attr select one of the 16 category slots.
     */
    private static final int dmRecAttrCategoryMask = 0x000F;
    private static final byte dlpRecAttrDeleted = (byte) 0x80; // Record is marked for deletion

    /* the category is set from the object when needed */
    private String category;
    private int length;    // Length of the data
    private int uid;    // Unique id
    private byte attr;  // deleted|dirty|busy|secret|categ0|categ1|categ2|categ3
    private byte[] data;

    public void setData(byte[] stream, int offset) {
        // The length must be set first, since it fixes how many bytes are copied from offset.
        data = new byte[getLength()];
        System.arraycopy(stream, offset, data, 0, getLength());
    }

    public void setData(byte[] d) {
        // Keeps length in step with the array, which setLength alone does not.
        length = d.length;
        data = d;
    }

    public byte[] getData() {
        return data;
    }


    public void setLength(int l) {
        length = l;
    }

    public int getLength() {
        return length;
    }


    public void setUid(int l) {
        uid = l;
    }

    public int getUid() {
        return uid;
    }

    public void setAttr(byte abyte) {
        attr = abyte;
    }

    public byte getAttr() {
        return attr;
    }

    public boolean isDeleted() {
        return ((attr & dlpRecAttrDeleted) != 0);
    }

    public void setCategoryFromAppInfo(byte[] appinfo) {
        // E.g. attr 0x83 selects slot 3, whose name starts at 3*16+2 = 50.
        int catoffset = (int)attr & dmRecAttrCategoryMask;
        if (catoffset >= dmRecNumCategories)
            return; // leave as empty string

        catoffset = catoffset*dmCategoryLength + 2;
        // Reads up to 16 bytes, stopping at a 0; category stays null until this runs.
        category = PalmDatabase.stringFromBytes(appinfo, catoffset, dmCategoryLength);
    }

    public String getCategory() {
        return category;
    }

    public void storeCategoryToAppInfo(PalmDatabase palmDatabase) {
        int i;
        // find the name
        for (i=0; i<dmRecNumCategories; i++) {
            // Empty slots are skipped, and names match case-insensitively.
            if (palmDatabase.appinfo[dmCategoryLength * i + 2] == 0)
                continue;
            if (PalmDatabase.stringFromBytes(palmDatabase.appinfo, dmCategoryLength*i + 2, dmCategoryLength).equalsIgnoreCase(category))
                break;
        }

        // An empty name or Unfiled always maps to slot 0, whatever the search found.
        if ((category.length() == 0) || (category.equalsIgnoreCase("Unfiled")))
            i = 0;  // unfiled

        if (i>= dmRecNumCategories) {
            i = palmDatabase.addCategoryToAppInfo(category);
            // No free slot was left, so attr keeps its old category index.
            if (i < 0) {
                Log.v("AutoMobile.PalmRecord", "Cannot add category " + category);
                return;
            }
        }
        // Set the index
        attr = (byte)((attr & ~dmRecAttrCategoryMask) | i);
    }
}
