// Stand-in for the host: creates the filesystem's DTOs.
package com.ibm.team.filesystem.common.internal.dto;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public final class FilesystemDTOFactory {

    public static final FilesystemDTOFactory eINSTANCE = new FilesystemDTOFactory();

    private FilesystemDTOFactory() {
    }

    /** A new object of the given class of FilesystemDTOPackage, as its typed Java class. */
    public EObject create(EClass eClass) {
        return FilesystemDTOPackage.eINSTANCE.getEFactoryInstance().create(eClass);
    }

    public FileAreaUpdate createFileAreaUpdate() {
        return (FileAreaUpdate) create(FilesystemDTOPackage.eINSTANCE.getFileAreaUpdate());
    }

    public LogicalConflict createLogicalConflict() {
        return (LogicalConflict) create(FilesystemDTOPackage.eINSTANCE.getLogicalConflict());
    }

    public ChangeSetSynopsis createChangeSetSynopsis() {
        return new ChangeSetSynopsis();
    }

    public FileAreaUpdateReport createFileAreaUpdateReport() {
        return new FileAreaUpdateReport();
    }

    public LoadTree createLoadTree() {
        return new LoadTree();
    }

    public OverlapRequest createOverlapRequest() {
        return new OverlapRequest();
    }

    public OverlapResponse createOverlapResponse() {
        return new OverlapResponse();
    }

    public SharePoint createSharePoint() {
        return new SharePoint();
    }

    public Resolution createResolution() {
        return new Resolution();
    }

    public CompareResult createCompareResult() {
        return new CompareResult();
    }

    public LogicalConflictReport createLogicalConflictReport() {
        return new LogicalConflictReport();
    }

    public ConflictResolutionReport createConflictResolutionReport() {
        return new ConflictResolutionReport();
    }
}
