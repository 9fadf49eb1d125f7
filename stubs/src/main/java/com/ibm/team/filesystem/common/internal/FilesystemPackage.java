// Stand-in for the host: the EMF package of the filesystem's items (file items and their content).
package com.ibm.team.filesystem.common.internal;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import com.ibm.team.scm.common.internal.ScmPackage;

import standin.EmfPackageBuilder;

public class FilesystemPackage extends EPackageImpl {

    public static final FilesystemPackage eINSTANCE = new FilesystemPackage();

    private final EClass fileItem;
    private final EStructuralFeature fileItemContent;
    private final EClass fileContent;

    private FilesystemPackage() {
        EmfPackageBuilder b = new EmfPackageBuilder(this, "filesystem", "com.ibm.team.filesystem"); //$NON-NLS-1$ //$NON-NLS-2$
        fileItem = b.eClass("FileItem", FileItem::new, ScmPackage.eINSTANCE.getVersionable()); //$NON-NLS-1$
        fileItemContent = b.attr(fileItem, "content"); //$NON-NLS-1$
        b.attr(fileItem, "contentType"); //$NON-NLS-1$
        b.attr(fileItem, "fileTimestamp"); //$NON-NLS-1$
        b.booleanAttr(fileItem, "executable"); //$NON-NLS-1$
        fileContent = b.eClass("FileContent", FileContent::new); //$NON-NLS-1$
        b.attr(fileContent, "characterEncoding"); //$NON-NLS-1$
        b.attr(fileContent, "stringHash"); //$NON-NLS-1$
        b.longAttr(fileContent, "size"); //$NON-NLS-1$
        b.attr(fileContent, "lineDelimiter"); //$NON-NLS-1$
        b.intAttr(fileContent, "lineDelimiterSetting"); //$NON-NLS-1$
        b.longAttr(fileContent, "lineDelimiterCount"); //$NON-NLS-1$
        b.attr(fileContent, "predecessorHint"); //$NON-NLS-1$
        b.attr(fileContent, "properties"); //$NON-NLS-1$
    }

    public EClass getFileItem() {
        return fileItem;
    }

    public EStructuralFeature getFileItem_Content() {
        return fileItemContent;
    }

    public EClass getFileContent() {
        return fileContent;
    }
}
