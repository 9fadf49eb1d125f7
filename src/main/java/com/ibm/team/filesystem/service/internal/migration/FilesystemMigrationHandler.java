/*
 * Adjusts filesystem items during a repository import according to the schema version of the
 * exported data. initializeMapping turns the version string into a schema number. shouldImportItem
 * then rejects items below the oldest supported schema, and preSave rewrites file items from older
 * schemas so that their content goes into SCM content storage, keyed by hash. A disk-backed map
 * from content id to hash is created on the first migrated file and shared by later ones, so no
 * content is stored twice; postImport closes it and deletes its temporary file.
 */
package com.ibm.team.filesystem.service.internal.migration;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.util.MigrationUtil;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.util.MigrationContentManager;
import com.ibm.team.repository.service.internal.IContentLocator;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Migrates the filesystem metadata over verions.
 */
public class FilesystemMigrationHandler extends AbstractMigrationHandler {

    /**
     * Oldest schema version whose items are imported.
     */
    private static final int FS_SCHEMA_VERSION_BETA2 = 3;

    /**
     * Changed default content type to be inferred from the file name.
     */
    private static final int FS_SCHEMA_VERSION_M5D1 = 4;
    
    /**
     * Switched to SCM content.
     */
    private static final int FS_SCHEMA_VERSION_2_0_M3D1 = 5;


    /**
     * The version number of the import we're performing.
     * <code>Integer.MAX_VALUE</code> if its not from a recognized version.
     */
    private int importingVersion = 0;

    private File mapFile;
	/**
	 * Maps each content id to the hash string of content already stored. It is null until the
	 * first file item is migrated and null again after postImport.
	 */
	private PersistentDiskBackedHashMap<String,String> contentIdToHashMap;
	/**
	 * Taken from the migration content manager; processContent uses it to open stored content by
	 * id.
	 */
	private IContentLocator contentLocator;


    /**
     * Must run before items are checked; until then importingVersion stays 0, so shouldImportItem
     * returns false for every item.
     */
    protected void initializeMapping() {
        initImportingVersion();
    }

    /**
     * For example, "0.7" gives 4, which makes preSave call migrateToSCMContent. A missing or
     * unrecognised version becomes Integer.MAX_VALUE, so no content migration runs.
     */
    private void initImportingVersion() {
        String importing = getVersionOfExportedData();
        if (importing == null) {
            importingVersion = Integer.MAX_VALUE;
        } else if (importing.equals("0.6")) { //$NON-NLS-1$
        	importingVersion = FS_SCHEMA_VERSION_BETA2;
        } else if (importing.equals("0.7")) { //$NON-NLS-1$
            importingVersion = FS_SCHEMA_VERSION_M5D1;
        } else if (importing.equals("0.8")) { //$NON-NLS-1$
            importingVersion = FS_SCHEMA_VERSION_2_0_M3D1;
        } else {
            // An unknown version is logged, not thrown, so the import continues without migration.
            IllegalStateException ise = new IllegalStateException(
                    NLS.bind(Messages.getString("FilesystemMigrationHandler.1"), importing, new Object[0])); //$NON-NLS-1$
            getLog().error("CRRTC5008", ise); //$NON-NLS-1$
            importingVersion = Integer.MAX_VALUE;
        }
    }

    @Override
    public boolean shouldImportItem(String itemType, String itemId) throws TeamRepositoryException {
        // Integer.MAX_VALUE always passes here and defers to the default check.
        if (importingVersion < FS_SCHEMA_VERSION_BETA2) {
            return false;
        }
        return super.shouldImportItem(itemType, itemId);
    }
    
	public void handleUnknownFeatures(Object object, Map unhandledAttributes,
			Map unhandledReferences) throws TeamRepositoryException {
		// nothing to do
	}


	/**
	 * Maps the old FileSystemModel namespace.
	 */
	public void initializeNamespaceMapping() {
		setOldNamespacePrefix("FileSystemModel");
		setOldNamespaceURI("http://www.ibm.com/team/1.0.0/Filesystem");
	}

    /**
     * Only file items are changed: schema 3 goes through changeContentTypeDefault and schema 4
     * through migrateToSCMContent, while schema 5 or unknown versions are left as imported. IO
     * failures are rethrown as TeamRepositoryException.
     */
    public IItem preSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) throws TeamRepositoryException {
    	if (importingVersion < FS_SCHEMA_VERSION_M5D1) {
			if (item instanceof IFileItem) {
				try {
					changeContentTypeDefault(item, unknownProperties);
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
    	} else if (importingVersion < FS_SCHEMA_VERSION_2_0_M3D1) {
    		if (item instanceof IFileItem) {
				try {
					migrateToSCMContent(item, unknownProperties);
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
    	}
		// Applies to every item regardless of version.
		if (item.getContextId() == null) {
			item.setContextId(IContext.APPLICATION_MANAGED);
		}
        return item;
	}
    
	/**
	 * Only the first call reads the locator and creates the map; later calls return at once.
	 */
	private void initContentIdToHashMap() throws TeamRepositoryException {
		if (contentIdToHashMap != null) {
			return;
		}
		try {
			// The locator is read by reflection with access checks suppressed; if the field is
			// missing, the migration aborts.
			Field f = MigrationContentManager.INSTANCE.getClass().getDeclaredField("contentLocator");
			f.setAccessible(true);
			contentLocator = (IContentLocator) f.get(MigrationContentManager.INSTANCE);
		} catch (NoSuchFieldException e) {
			throw new TeamRepositoryException(e);
		} catch (IllegalAccessException e) {
			throw new TeamRepositoryException(e);
		}
		try {
			mapFile = File.createTempFile("types", null);
		} catch (IOException e) {
			getLog().error("CRRTC5010", e); //$NON-NLS-1$
			throw new TeamRepositoryException(e);
		}
		
		contentIdToHashMap = new PersistentDiskBackedHashMap<String, String>(1000000L, mapFile);
	}
	
	/**
	 * Does nothing if no file item was migrated. If close fails, the error is logged and rethrown
	 * before the temporary file is deleted.
	 */
	private void destroyContentIdToHashMap() throws TeamRepositoryException {
		if (contentIdToHashMap == null) {
			return;
		}
		contentLocator = null;
		try {
			contentIdToHashMap.close();
		} catch (IOException e) {
			getLog().error("CRRTC5010", e); //$NON-NLS-1$
			throw new TeamRepositoryException(e);
		}
		mapFile.delete();
		contentIdToHashMap = null;
		mapFile = null;
	}
	
	/**
	 * Used for schema 4 data: copies the old content's type, encoding, delimiter, size and hash
	 * into a new FileContent, and stores the bytes only for content ids not yet in the map.
	 */
	private void migrateToSCMContent(IItem item, IUnknownProperties props) throws TeamRepositoryException, IOException {
        initContentIdToHashMap();
        
		IFileItem fileItem = (IFileItem)item;
		
    	// The old content object is not mapped onto the item, so it is read from the unknown
    	// properties.
    	Content content = (Content) props.getReferencedHelper("content");
    	
		String contentType = content.getContentType();
		String encoding = content.getCharacterEncoding();
		FileLineDelimiter delim = FileLineDelimiter.getLineDelimiter(content.getLineDelimiter().columnValue());
		long delimiterCount = content.getLineDelimiterCount();
		long size = content.getRawLength();
		
		// The delta predecessor is stored first, with no hint, so that its hash can serve as the
		// hint when this content is stored.
		String pred = null;
		if (content.getDeltaPredecessor() != null) {
			pred = contentIdToHashMap.get(content.getDeltaPredecessor().getUuidValue());
			if (pred == null) {
				pred = processContent(content.getDeltaPredecessor().getUuidValue(), null);
			}
		}
		
		// A content id already in the map, for example one shared by two file versions, is not
		// read or stored again.
		String hash = contentIdToHashMap.get(content.getContentId().getUuidValue());
		if (hash == null) {
			hash = processContent(content.getContentId().getUuidValue(), pred);
		}
		
		// A file with no line delimiter reports zero delimiters whatever the old count says.
		if (delim == FileLineDelimiter.LINE_DELIMITER_NONE) {
			delimiterCount = 0;
		}
		
		FileContent c = FilesystemFactory.eINSTANCE.createFileContent();
		c.setCharacterEncoding(encoding);
		c.setStringHash(hash);
		c.setLineDelimiter(delim);
		c.setPredecessorHint(pred);
		c.setSize(size);
		c.setLineDelimiterCount(delimiterCount);
		
		fileItem.setContentType(contentType);
		fileItem.setContent(c);
		
		// lastModified is an unmapped property, so read it from the unknown properties
		fileItem.setFileTimestamp(props.getTimestamp("lastModified"));
	}
	
	/**
	 * Used for schema 3 data: works like migrateToSCMContent, except that the old default type,
	 * text/plain with us-ascii encoding, is replaced by a guess from the file name.
	 */
	private void changeContentTypeDefault(IItem item, IUnknownProperties props) throws TeamRepositoryException, IOException {
        initContentIdToHashMap();
        
		IFileItem fileItem = (IFileItem)item;
		
    	Content content = (Content) props.getReferencedHelper("content");
    	
		String contentType = content.getContentType();
		String encoding = content.getCharacterEncoding();
		FileLineDelimiter delim = FileLineDelimiter.getLineDelimiter(content.getLineDelimiter().columnValue());
		long delimiterCount = content.getLineDelimiterCount();
		long size = content.getRawLength();
		
		String pred = null;
		if (content.getDeltaPredecessor() != null) {
			pred = contentIdToHashMap.get(content.getDeltaPredecessor().getUuidValue());
			if (pred == null) {
				pred = processContent(content.getDeltaPredecessor().getUuidValue(), null);
			}
		}
		
		String hash = contentIdToHashMap.get(content.getContentId().getUuidValue());
		if (hash == null) {
			hash = processContent(content.getContentId().getUuidValue(), pred);
		}
		
		// The old default content type is replaced by one guessed from the file name
    	if (contentType.equals("text/plain")
    			&& encoding.equals("us-ascii")) { //$NON-NLS-1$
    		contentType = MigrationUtil.guessContentType(fileItem.getName());
		}
		
		if (delim == FileLineDelimiter.LINE_DELIMITER_NONE) {
			delimiterCount = 0;
		}
		
		FileContent c = FilesystemFactory.eINSTANCE.createFileContent();
		c.setCharacterEncoding(encoding);
		c.setStringHash(hash);
		c.setLineDelimiter(delim);
		c.setPredecessorHint(pred);
		c.setSize(size);
		c.setLineDelimiterCount(delimiterCount);
		
		fileItem.setContent(c);
		
		fileItem.setContentType(contentType);
		
		// lastModified is an unmapped property, so read it from the unknown properties
		fileItem.setFileTimestamp(props.getTimestamp("lastModified"));
	}

	/**
	 * The first pass only feeds the digest stream to get the hash and size. The second stream goes
	 * to the SCM content service together with those values and the predecessor hash as a hint.
	 * The hash is then cached under the content id and returned.
	 */
	private String processContent(String contentId, String predecessorHint) throws IOException, TeamRepositoryException {
		InputStream in = contentLocator.getInputStream(contentId);
		DigestComputingInputStream dIn = ContentHash.getDigestComputingStream(in);
		byte[] buf = new byte[8192];
		// The stream must be read to the end so that the final digest and the content size cover
		// every byte.
		while (dIn.read(buf) != -1) {
			// do nothing
		}
		in.close();
		
		buf = null;
		
		ContentHash hash = ContentHash.valueOf(dIn.getFinalDigest());
		long size = dIn.getContentSize();
		in = contentLocator.getInputStream(contentId);
		IScmInternalServerSideContentService cs = getService(IScmInternalServerSideContentService.class);
		cs.storeContentInTransaction(hash, size, ContentHash.valueOf(predecessorHint), in);
		
		contentIdToHashMap.put(contentId, hash.toString());
		return hash.toString();
	}


	/**
	 * Releases the content map and its temporary file once the import ends.
	 */
	public IStatus postImport() throws TeamRepositoryException {
		
		destroyContentIdToHashMap();
		
		return Status.OK_STATUS;
	}
}
