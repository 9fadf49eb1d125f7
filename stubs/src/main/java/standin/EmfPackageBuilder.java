// Stand-in for the host: builds the host's EPackages by hand, with a factory that answers the typed classes.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/** Builds one EPackage: its classes with their supertypes and attributes, and the factory of its typed classes. */
public final class EmfPackageBuilder {

    private final EPackage ePackage;
    private final EDataType objectType;
    private final Map<EClass, Supplier<? extends EObject>> constructors = new HashMap<>();

    public EmfPackageBuilder(EPackage ePackage, String name, String nsURI) {
        this.ePackage = ePackage;
        ePackage.setName(name);
        ePackage.setNsPrefix(name);
        ePackage.setNsURI(nsURI);
        objectType = EcoreFactory.eINSTANCE.createEDataType();
        objectType.setName("JavaObject"); //$NON-NLS-1$
        objectType.setInstanceClass(Object.class);
        ePackage.getEClassifiers().add(objectType);
        ePackage.setEFactoryInstance(new EFactoryImpl() {
            @Override
            public EObject create(EClass eClass) {
                Supplier<? extends EObject> constructor = constructors.get(eClass);
                if (constructor == null)
                    throw new IllegalArgumentException("No class for " + eClass.getName()); //$NON-NLS-1$
                return constructor.get();
            }
        });
    }

    /** A class of the package, created by the given constructor, with the given supertypes. */
    public EClass eClass(String name, Supplier<? extends EObject> constructor, EClass... superTypes) {
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(name);
        c.setAbstract(constructor == null);
        for (EClass s : superTypes)
            c.getESuperTypes().add(s);
        ePackage.getEClassifiers().add(c);
        if (constructor != null)
            constructors.put(c, constructor);
        return c;
    }

    /** A single-valued attribute holding any Java object (null when unset). */
    public EAttribute attr(EClass c, String name) {
        return add(c, name, objectType, 1);
    }

    public EAttribute intAttr(EClass c, String name) {
        return add(c, name, EcorePackage.Literals.EINT, 1);
    }

    public EAttribute longAttr(EClass c, String name) {
        return add(c, name, EcorePackage.Literals.ELONG, 1);
    }

    public EAttribute booleanAttr(EClass c, String name) {
        return add(c, name, EcorePackage.Literals.EBOOLEAN, 1);
    }

    /** A many-valued attribute: eSet copies the elements into the object's own list. */
    public EAttribute many(EClass c, String name) {
        return add(c, name, objectType, -1);
    }

    private EAttribute add(EClass c, String name, EDataType type, int upperBound) {
        EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
        a.setName(name);
        a.setEType(type);
        a.setUpperBound(upperBound);
        a.setUnique(false);
        c.getEStructuralFeatures().add(a);
        return a;
    }
}
