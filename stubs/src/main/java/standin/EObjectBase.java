// Stand-in for the host: the shared base of the host's EMF data objects (items, helpers, DTOs).
package standin;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/** An EMF object whose typed getters and setters go through eGet/eSet by feature name. */
public abstract class EObjectBase extends DynamicEObjectImpl {

    protected EObjectBase(EClass eClass) {
        eSetClass(eClass);
    }

    private EStructuralFeature feature(String name) {
        EStructuralFeature f = eClass().getEStructuralFeature(name);
        if (f == null)
            throw new IllegalArgumentException(eClass().getName() + " has no feature " + name); //$NON-NLS-1$
        return f;
    }

    protected Object get(String name) {
        return eGet(feature(name));
    }

    protected void set(String name, Object value) {
        eSet(feature(name), value);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> list(String name) {
        return (List<T>) eGet(feature(name));
    }

    protected int getInt(String name) {
        return (Integer) get(name);
    }

    protected long getLong(String name) {
        return (Long) get(name);
    }

    protected boolean getBoolean(String name) {
        return (Boolean) get(name);
    }
}
