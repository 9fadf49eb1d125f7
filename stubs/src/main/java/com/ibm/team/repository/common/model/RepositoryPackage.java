// Stand-in for the host: the EMF package of the repository's own items.
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import standin.EmfPackageBuilder;

public class RepositoryPackage extends EPackageImpl {

    public static final RepositoryPackage eINSTANCE = new RepositoryPackage();

    private final EClass item;
    private final EClass contributor;

    private RepositoryPackage() {
        EmfPackageBuilder b = new EmfPackageBuilder(this, "repository", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
        item = b.eClass("Item", null); //$NON-NLS-1$
        b.attr(item, "itemId"); //$NON-NLS-1$
        b.attr(item, "stateId"); //$NON-NLS-1$
        b.attr(item, "contextId"); //$NON-NLS-1$
        b.attr(item, "modified"); //$NON-NLS-1$
        b.booleanAttr(item, "full"); //$NON-NLS-1$
        contributor = b.eClass("Contributor", Contributor::new, item); //$NON-NLS-1$
        b.attr(contributor, "name"); //$NON-NLS-1$
    }

    public EClass getItem() {
        return item;
    }

    public EClass getContributor() {
        return contributor;
    }
}
