// Stand-in for the host: the EMF package of the SCM items (versionables, components, workspaces, baselines, change sets).
package com.ibm.team.scm.common.internal;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import com.ibm.team.repository.common.model.RepositoryPackage;

import standin.EmfPackageBuilder;

public class ScmPackage extends EPackageImpl {

    public static final ScmPackage eINSTANCE = new ScmPackage();

    private final EClass versionable;
    private final EStructuralFeature versionableProperties;
    private final EClass folder;
    private final EClass component;
    private final EClass workspace;
    private final EClass baseline;
    private final EClass changeSet;

    private ScmPackage() {
        EmfPackageBuilder builder = new EmfPackageBuilder(this, "scm", "com.ibm.team.scm"); //$NON-NLS-1$ //$NON-NLS-2$
        EClass item = RepositoryPackage.eINSTANCE.getItem();
        versionable = builder.eClass("Versionable", null, item); //$NON-NLS-1$
        builder.attr(versionable, "name"); //$NON-NLS-1$
        builder.attr(versionable, "parent"); //$NON-NLS-1$
        versionableProperties = builder.attr(versionable, "properties"); //$NON-NLS-1$
        folder = builder.eClass("Folder", Folder::new, versionable); //$NON-NLS-1$
        component = builder.eClass("Component", Component::new, item); //$NON-NLS-1$
        builder.attr(component, "name"); //$NON-NLS-1$
        builder.attr(component, "rootFolder"); //$NON-NLS-1$
        workspace = builder.eClass("Workspace", Workspace::new, item); //$NON-NLS-1$
        builder.attr(workspace, "name"); //$NON-NLS-1$
        baseline = builder.eClass("Baseline", Baseline::new, item); //$NON-NLS-1$
        builder.attr(baseline, "name"); //$NON-NLS-1$
        builder.attr(baseline, "component"); //$NON-NLS-1$
        changeSet = builder.eClass("ChangeSet", ChangeSet::new, item); //$NON-NLS-1$
        builder.attr(changeSet, "component"); //$NON-NLS-1$
        builder.attr(changeSet, "modifiedBy"); //$NON-NLS-1$
        builder.attr(changeSet, "comment"); //$NON-NLS-1$
        builder.booleanAttr(changeSet, "active"); //$NON-NLS-1$
        builder.many(changeSet, "changes"); //$NON-NLS-1$
    }

    public EClass getVersionable() {
        return versionable;
    }

    public EStructuralFeature getVersionable_Properties() {
        return versionableProperties;
    }

    public EClass getFolder() {
        return folder;
    }

    public EClass getComponent() {
        return component;
    }

    public EClass getWorkspace() {
        return workspace;
    }

    public EClass getBaseline() {
        return baseline;
    }

    public EClass getChangeSet() {
        return changeSet;
    }
}
