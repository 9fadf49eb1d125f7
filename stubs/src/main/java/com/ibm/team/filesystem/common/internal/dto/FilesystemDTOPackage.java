// Stand-in for the host: the EMF package of the filesystem's change DTOs.
package com.ibm.team.filesystem.common.internal.dto;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import standin.EmfPackageBuilder;

public class FilesystemDTOPackage extends EPackageImpl {

    public static final FilesystemDTOPackage eINSTANCE = new FilesystemDTOPackage();

    private final EClass changeSynopsis;
    private final EClass fileAreaUpdate;
    private final EClass logicalChange;
    private final EClass logicalConflict;

    private FilesystemDTOPackage() {
        EmfPackageBuilder b = new EmfPackageBuilder(this, "filesystemDTO", "com.ibm.team.filesystem.dto"); //$NON-NLS-1$ //$NON-NLS-2$
        EClass basicChange = b.eClass("BasicChange", null); //$NON-NLS-1$
        b.intAttr(basicChange, "changeType"); //$NON-NLS-1$
        b.intAttr(basicChange, "changeDetails"); //$NON-NLS-1$
        b.attr(basicChange, "component"); //$NON-NLS-1$
        b.attr(basicChange, "previousComponent"); //$NON-NLS-1$
        b.attr(basicChange, "item"); //$NON-NLS-1$
        b.attr(basicChange, "before"); //$NON-NLS-1$
        b.attr(basicChange, "after"); //$NON-NLS-1$
        b.attr(basicChange, "sourceParent"); //$NON-NLS-1$
        b.attr(basicChange, "destinationParent"); //$NON-NLS-1$
        b.attr(basicChange, "name"); //$NON-NLS-1$
        b.attr(basicChange, "oldName"); //$NON-NLS-1$

        changeSynopsis = b.eClass("ChangeSynopsis", ChangeSynopsis::new, basicChange); //$NON-NLS-1$
        b.many(changeSynopsis, "sourceParentPath"); //$NON-NLS-1$
        b.many(changeSynopsis, "destinationParentPath"); //$NON-NLS-1$

        fileAreaUpdate = b.eClass("FileAreaUpdate", FileAreaUpdate::new, basicChange); //$NON-NLS-1$
        b.attr(fileAreaUpdate, "contentType"); //$NON-NLS-1$
        b.attr(fileAreaUpdate, "fileTimestamp"); //$NON-NLS-1$
        b.booleanAttr(fileAreaUpdate, "executable"); //$NON-NLS-1$
        b.attr(fileAreaUpdate, "optionalContent"); //$NON-NLS-1$

        logicalChange = b.eClass("LogicalChange", LogicalChange::new, changeSynopsis); //$NON-NLS-1$
        b.attr(logicalChange, "id"); //$NON-NLS-1$
        b.intAttr(logicalChange, "kind"); //$NON-NLS-1$
        b.many(logicalChange, "relatedChanges"); //$NON-NLS-1$
        b.many(logicalChange, "dependentChanges"); //$NON-NLS-1$

        logicalConflict = b.eClass("LogicalConflict", LogicalConflict::new, logicalChange); //$NON-NLS-1$
        b.intAttr(logicalConflict, "conflictType"); //$NON-NLS-1$
        b.many(logicalConflict, "conflicts"); //$NON-NLS-1$
        b.intAttr(logicalConflict, "selectedChangeDetails"); //$NON-NLS-1$
    }

    public EClass getChangeSynopsis() {
        return changeSynopsis;
    }

    public EClass getFileAreaUpdate() {
        return fileAreaUpdate;
    }

    public EClass getLogicalChange() {
        return logicalChange;
    }

    public EClass getLogicalConflict() {
        return logicalConflict;
    }
}
