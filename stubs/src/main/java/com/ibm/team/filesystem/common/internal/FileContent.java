// Stand-in for the host: the content of a file state.
package com.ibm.team.filesystem.common.internal;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.internal.VersionedContent;

import standin.EObjectBase;

public class FileContent extends EObjectBase implements IFileContent, VersionedContent {

    public FileContent() {
        super(FilesystemPackage.eINSTANCE.getFileContent());
    }

    public String getCharacterEncoding() {
        return (String) get("characterEncoding"); //$NON-NLS-1$
    }

    public void setCharacterEncoding(String encoding) {
        set("characterEncoding", encoding); //$NON-NLS-1$
    }

    public ContentHash getHash() {
        return ContentHash.valueOf((String) get("stringHash")); //$NON-NLS-1$
    }

    public void setHash(ContentHash hash) {
        setStringHash(hash == null ? null : hash.toString());
    }

    public void setStringHash(String hash) {
        set("stringHash", hash); //$NON-NLS-1$
    }

    public long getSize() {
        return getLong("size"); //$NON-NLS-1$
    }

    public void setSize(long size) {
        set("size", size); //$NON-NLS-1$
    }

    public long getRawLength() {
        return getSize();
    }

    public FileLineDelimiter getLineDelimiter() {
        FileLineDelimiter ld = (FileLineDelimiter) get("lineDelimiter"); //$NON-NLS-1$
        return ld == null ? FileLineDelimiter.LINE_DELIMITER_NONE : ld;
    }

    public void setLineDelimiter(FileLineDelimiter lineDelimiter) {
        set("lineDelimiter", lineDelimiter); //$NON-NLS-1$
        set("lineDelimiterSetting", lineDelimiter == null ? 0 : lineDelimiter.dbValue()); //$NON-NLS-1$
    }

    /** The stored value of the line delimiter. */
    public int getLineDelimiterSetting() {
        return getInt("lineDelimiterSetting"); //$NON-NLS-1$
    }

    public long getLineDelimiterCount() {
        return getLong("lineDelimiterCount"); //$NON-NLS-1$
    }

    public void setLineDelimiterCount(long count) {
        set("lineDelimiterCount", count); //$NON-NLS-1$
    }

    public String getPredecessorHint() {
        return (String) get("predecessorHint"); //$NON-NLS-1$
    }

    public void setPredecessorHint(String hint) {
        set("predecessorHint", hint); //$NON-NLS-1$
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Map<String, String> properties = (Map<String, String>) get("properties"); //$NON-NLS-1$
        if (properties == null) {
            properties = new HashMap<String, String>();
            set("properties", properties); //$NON-NLS-1$
        }
        return properties;
    }

    /** The same stored bytes, read the same way. */
    public boolean sameContent(IFileContent other) {
        return other != null && getHash().equals(other.getHash()) && getRawLength() == other.getRawLength()
                && java.util.Objects.equals(getCharacterEncoding(), other.getCharacterEncoding())
                && getLineDelimiter() == other.getLineDelimiter();
    }
}
