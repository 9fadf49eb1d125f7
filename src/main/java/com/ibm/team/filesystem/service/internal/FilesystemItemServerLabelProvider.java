package com.ibm.team.filesystem.service.internal;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.net.URL;

/**
 * Supplies label text and an icon for change set handles only; any other element, or a handle
 * whose fetched item is not a change set, yields null from both methods.
 */
public class FilesystemItemServerLabelProvider extends AbstractServerLabelProvider {
    
	public String getText(ServerLabelProviderContext context, Object element)
        throws TeamRepositoryException {
        
        // return null if we don't recognize the element
        if(!(element instanceof IItemHandle)) {
            return null;
        }
        
        // obtain the service used to fetch items
        IRepositoryItemService itemService = 
        	getService(IRepositoryItemService.class);
        
        // fetch the full item 
        IItem item = itemService.fetchItem((IItemHandle) element, IRepositoryItemService.COMPLETE);
        
        // return the text representation of the change set
        if(item instanceof IChangeSet) {
        	IChangeSet cs = (IChangeSet) item;
        	IComponentHandle componentHandle = cs.getComponent();
        	IContributorHandle modifierHandle = cs.getModifiedBy();
        	// Component and modifier are fetched in one call, and the result is indexed by request
        	// order: slot 0 is the component and slot 1 is the contributor.
        	IItem[] referencedItems = itemService.fetchItems(new IItemHandle[] {componentHandle, modifierHandle}, 
        															IRepositoryItemService.COMPLETE);
        	
			// The casts depend on the handle order built above, so swapping the array entries
			// breaks them.
			return ChangeSetLocationFactory.getDescription(cs, (IComponent) referencedItems[0], (IContributor) referencedItems[1]);
        }
        
        return null;
    }
    
    /**
     * The handle is fully fetched only to learn its type, since a handle alone does not say
     * whether it is a change set.
     */
    public URL getImageUrl(Object element) throws TeamRepositoryException {
        
        // return null if we don't recognize the element
        if(!(element instanceof IItemHandle)) {
            return null;
        }

        // obtain the service used to fetch items
        IRepositoryItemService itemService = 
        	getService(IRepositoryItemService.class);
        
        // fetch the full item 
        IItem item = itemService.fetchItem((IItemHandle) element, 
        													IRepositoryItemService.COMPLETE);
        
        // return the image url for the item
        if(item instanceof IChangeSet) {
			return getIconUrl("/icons/obj16/change_obj.gif");
        }
        
        return null;
    }
    
    /**
     * Icon paths resolve inside the com.ibm.team.scm.common bundle, not this one, so the path must
     * exist there.
     */
    private URL getIconUrl(String icon) throws TeamRepositoryException {
        return getBundleResourceUrl("com.ibm.team.scm.common", icon);
    }
}
