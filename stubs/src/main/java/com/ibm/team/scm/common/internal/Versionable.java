// Stand-in for the host: the EMF base of file and folder states.
package com.ibm.team.scm.common.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;

public abstract class Versionable extends Item implements IVersionable, VersionableHandle {

    protected Versionable(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public IFolderHandle getParent() {
        return (IFolderHandle) get("parent"); //$NON-NLS-1$
    }

    public void setParent(IFolderHandle parent) {
        set("parent", parent); //$NON-NLS-1$
    }

    /** The user properties; an empty map when there are none. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Map<String, String> properties = (Map<String, String>) get("properties"); //$NON-NLS-1$
        return properties == null ? new HashMap<String, String>() : properties;
    }

    public void setProperties(Map<String, String> properties) {
        set("properties", properties); //$NON-NLS-1$
    }
}
