// Stand-in for the host: creates the filesystem's EMF objects.
package com.ibm.team.filesystem.common.internal;

public final class FilesystemFactory {

    public static final FilesystemFactory eINSTANCE = new FilesystemFactory();

    private FilesystemFactory() {
    }

    public FileContent createFileContent() {
        return (FileContent) FilesystemPackage.eINSTANCE.getEFactoryInstance().create(FilesystemPackage.eINSTANCE.getFileContent());
    }
}
