/*
 * Describes one synced file or directory by a name relative to a DirectorySync, and derives its
 * remote path and local File from that DirectorySync's remoteDir and localDir. key() gives a
 * diacritic-free name for matching. dirSync is transient, so a deserialized FileInfo has none
 * until one is assigned again.
 */
package com.zenrolia.songbook.directorysync;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.Date;

public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String      name; // just name (not with remotedir)
    public transient DirectorySync dirSync;
    public long        size; // bytes
    public String      etag;
    public String      identifier; // if set it is added to the toString()
    public Date        clientModificationDate;
    public Date        modificationDate;

    public FileInfo(DirectorySync dirSync, String name, Date modificationDate) {
        this.dirSync = dirSync;
        this.name = name;
        this.modificationDate = modificationDate;
    }

    public String key() {
        // NFD splits each accented letter into a base letter plus combining marks, and the regex
        // then removes the marks, so "Café.pdf" becomes "Cafe.pdf".
        String key = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        if(!name.equals(key)) {
            Log.v(getClass().getSimpleName(), "Normalized " + name + " to "+key);
        }
        return key;
    }
    
    public String remotePath() {
        // An empty name stands for the sync root itself: with remoteDir "/songs", the name "a.pdf"
        // gives "/songs/a.pdf" and "" gives "/songs".
        if(!name.isEmpty()) {
            return dirSync.remoteDir + "/" + name;
        } else {
            return dirSync.remoteDir;
        }
    }
    public File localFile() {
        if(!name.isEmpty()) {
            return new File(dirSync.localDir, name);
        } else {
            return dirSync.localDir;
        }
    }
    @Override
    public String toString() {
        String s;
        // Uses the bare name when dirSync is null, as after deserialization, because remotePath()
        // dereferences dirSync.
        if (dirSync != null) {
            s = remotePath() + " (" + modificationDate + ", " + size + " B)";
        } else {
            s = name + " (" + modificationDate + ", " + size + " B)";
        }
        if (identifier != null) {
            s = s + " ["+identifier+"]"; 
        }
        return s;
    }
    
    public String percentEncodedName() {
        return Uri.encode(name);
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Replaces the value that was read with a new plain Date holding the same millisecond
        // time.
        modificationDate = new Date(modificationDate.getTime());
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }
}
