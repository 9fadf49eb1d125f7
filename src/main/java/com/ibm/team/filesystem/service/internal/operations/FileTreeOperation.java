/*
 * Builds a flat list of file area updates that would load a set of files and folders from a
 * workspace or baseline configuration, down to a chosen depth. The constructor only stores its
 * inputs, and run must be called before getFileAreaUpdates, which otherwise logs and throws. run
 * first resolves the configuration state; for a workspace it also extends the sync times with the
 * component's configuration time. It then retrieves the root items and walks their folders
 * breadth-first, one service round trip per level, adding an update for each folder and file.
 * Three createUpdate overloads turn items or handles into update DTOs.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.util.ScmServiceIteratorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.service.IScmItemService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class FileTreeOperation {
    private ConfigurationHandle configHandle;
    private IComponentHandle component;
    /**
     * Levels below the roots to expand. A value of 0 gives only the roots and 1 adds their direct
     * children. A negative value is never counted down, so the whole subtree is walked.
     */
    private int depth;
    /**
     * When true, file contents are copied into each file update, and files below the roots are
     * fetched in full rather than described from their handles alone.
     */
    private boolean includeFileContents;
    /**
     * Created by initConfigState during run and null until then, which getFileAreaUpdates treats
     * as misuse.
     */
    private LoadTree loadTree;
    private ServiceHelper services;
    private IContextHandle connectionHandle;
    private IVersionableHandle[] fsItems;
    /**
     * For a workspace connection, initConfigState replaces this with times that include the
     * component's configuration time, and every later retrieval uses the replaced value.
     */
    private ISynchronizationTimes[] syncTimes;

    public FileTreeOperation(ServiceHelper services, ConfigurationHandle configHandle, IContextHandle connectionHandle, IComponentHandle component, IVersionableHandle[] fsItemHandles, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {        

        this.fsItems = fsItemHandles;

        this.services = services;
        this.configHandle = configHandle;
        this.connectionHandle = connectionHandle;
        this.component = component;
        this.depth = depth;
        this.includeFileContents = includeFileContents; 
        this.syncTimes = syncTimes;
    }

    public void run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException
    {
        // Must come first: it creates loadTree, whose update list is filled next, and it may
        // replace the syncTimes used by the retrievals.
        initConfigState();

        List<FileAreaUpdate> updates = loadTree.getFileAreaUpdates();
        // The list obtained from the load tree is passed in and filled in place.
        internalGetChildrenUpdates(updates, depth,  monitor);
    }
    
    public LoadTree getFileAreaUpdates()
    {
        if (loadTree == null)
        {
            IllegalStateException ise = new IllegalStateException("Must run operation first");
            services.getLog().error("CRRTC5009", ise);
            throw ise;
        }
        return loadTree;
    }

    private void internalGetChildrenUpdates(List<FileAreaUpdate> updates, int depth, IRepositoryProgressMonitor monitor) throws TeamRepositoryException
    {
        int checkCancelled = 0;

        IItemServiceIterator iItems;
        
        // Roots are fetched in complete form from the configuration at the current sync times.
        iItems = ScmServiceIteratorFactory.INSTANCE.createRetrieveItemsFromConfigIterator(services.getScmFsService(), configHandle, fsItems, IScmService.COMPLETE, syncTimes);
        
        
        List<IFolderHandle> toFetch = new ArrayList<IFolderHandle>(fsItems.length);
        
        
        while (iItems.hasNext())
        {
            IVersionable item = (IVersionable) iItems.next();
            if (item == null || item.getStateId().equals(ItemUtil.DELETED_UUID))
            {
                // a missing or deleted root item means the tree can't be built
                throw new TeamRepositoryException(Messages.getString("FileTreeOperation.0")); //$NON-NLS-1$
            }
            
            // Roots that are neither files nor folders get no update and are not expanded.
            if (item instanceof FileItem)
            {
                updates.add(createUpdate(component, (FileItem) item));
            }
            else if (item instanceof IFolder)
            {
                updates.add(createUpdate(component, (IFolder) item));
                // The folder item itself serves as the handle for the child lookup below.
                toFetch.add((IFolderHandle) item);
            }
        }

        // Each pass handles one whole level of folders. With depth 2, the first pass lists the
        // roots' children and lowers depth to 1; the second lists grandchildren and lowers it to
        // 0, and the loop ends. A negative depth stays negative, so only running out of folders
        // stops it.
        while (!toFetch.isEmpty() && depth != 0)
        {
            // The first pass always checks for cancellation, and the counter set to 128 then makes
            // the check happen again on passes 129, 257 and so on.
            if (checkCancelled == 0)
            {
                services.checkCancelled(monitor);
                checkCancelled = 128;
            }
            checkCancelled--;
                
            if (depth > 0)
                --depth;
            
            // One call fetches the entries of every folder in this level. Reports are read by
            // position, so report n must belong to the nth folder of toFetch.
            FolderEntryReport[] reports = services.getScmFsService().retrieveChildrenOfItemsFromConfig(configHandle, toFetch.toArray(new IFolderHandle[toFetch.size()]), syncTimes);
            List<IFileItemHandle> childHandles = new ArrayList<IFileItemHandle>();
            List<IFolderHandle> newFoldersToFetch = new ArrayList<IFolderHandle>();
            int index = 0;
            for (Iterator<IFolderHandle> it = toFetch.iterator(); it.hasNext();)
            {
                IFolderHandle parent = it.next();
                FolderEntryReport folderEntryReport = reports[index];
                for (Iterator<Map.Entry<String, IVersionableHandle>> childIt =  folderEntryReport.getEntries().entrySet().iterator(); childIt.hasNext();)
                {
                    Map.Entry<String, IVersionableHandle> child = childIt.next();
                    IVersionableHandle childHandle = child.getValue();
                    if (childHandle instanceof IFolderHandle)
                    {
                        // The entry's map key gives the child's name and the folder being read
                        // gives its parent, so folders need no further fetch.
                        FileAreaUpdate update = createUpdate(component, childHandle, parent, child.getKey());
                        // Folder updates are always marked executable, as in the createUpdate
                        // overload for a folder item.
                        update.setExecutable(true);
                        updates.add(update);
                        newFoldersToFetch.add((IFolderHandle)childHandle);
                    }
                    else if (childHandle instanceof IFileItemHandle)
                    {
                        if (includeFileContents)
                        {
                            // Deferred so that all files of this level can be fetched in one batch
                            // below, which is what supplies content, content type and timestamp.
                            childHandles.add((IFileItemHandle) childHandle);
                        }
                        else
                        {
                            // Without contents, a file update is built from the handle alone, so
                            // no content type, timestamp or executable flag is set on it.
                            updates.add(createUpdate(component, childHandle, parent, child.getKey()));
                        }
                    }
                }
                index++;
            }

            // The next pass expands only the folders found in this level.
            toFetch = newFoldersToFetch;

            if (!childHandles.isEmpty())
            {
                IItemServiceIterator iStates;
                iStates = ScmServiceIteratorFactory.INSTANCE.createFetchStatesIterator(services.getScmItemService(), childHandles.toArray(new IFileItemHandle[childHandles.size()]), IScmItemService.COMPLETE);
                while (iStates.hasNext())
                {
                    FileItem fileItem;
                    fileItem = (FileItem) iStates.next();
                    // Updates built from the fetched items take their name and parent from the
                    // item itself rather than from the folder entry.
                    updates.add(createUpdate(component, fileItem));
                }
            }
        }
    }

    private FileAreaUpdate createUpdate(IComponentHandle component, IFolder folderItem)
    {
        // Name and parent come from the item rather than from a folder entry, which is how root
        // folders get theirs.
        FileAreaUpdate update = createUpdate(component, (IVersionableHandle) folderItem.getStateHandle(), folderItem.getParent(), folderItem.getName());
        update.setExecutable(true);
        return update;
    }
    
    private FileAreaUpdate createUpdate(IComponentHandle component, FileItem fileItem)
    {
        FileAreaUpdate update = createUpdate(component, (IVersionableHandle) fileItem.getStateHandle(), fileItem.getParent(), fileItem.getName());
        update.setContentType(fileItem.getContentType());
        update.setFileTimestamp(fileItem.getFileTimestamp());
        update.setExecutable(fileItem.isExecutable());
        if (includeFileContents)
        {
            // EcoreUtil.copy makes a deep copy, so the update holds its own content object instead
            // of the one in the fetched item.
            FileContent fileContent = (FileContent) EcoreUtil.copy((EObject)fileItem.getContent());
            update.setOptionalContent(fileContent);
        }

        return update;
    }

    private FileAreaUpdate createUpdate(IComponentHandle component, IVersionableHandle fsState, IFolderHandle parent, String name)
    {
        FileAreaUpdate update = FilesystemDTOFactory.eINSTANCE.createFileAreaUpdate();
        // Every update made here uses change type 1.
        update.setChangeType(1);

        // A new handle is made from the item type and id only, with no state id; the state goes
        // separately into the after field.
        IVersionableHandle handle = (IVersionableHandle) fsState.getItemType().createItemHandle(fsState.getItemId(), null);
        update.setItem(handle);
        update.setAfter(fsState.getStateId());

        update.setName(name);
        update.setDestinationParent(parent);
        update.setComponent(component);
        return update;
    }

    private void initConfigState() throws TeamRepositoryException
    {
        loadTree = FilesystemDTOFactory.eINSTANCE.createLoadTree();

        // For a baseline, its configuration time is enough, and sync times are neither validated
        // nor extended on this path.
        if(connectionHandle instanceof IBaselineHandle){
            loadTree.setConfigurationState(ISyncTime.FACTORY.getConfigTimeFor((IBaselineHandle)connectionHandle, null).toSynchronizationTime());
            return;
        }
        
        services.getScmFsService().validateSyncTimes(syncTimes);
        // Any other connection is cast to a workspace, and the component's current configuration
        // time is looked up among its component summaries.
        IComponentStateSummary[] summaries = services.getScmService().getWorkspaceComponentStateSummaries((IWorkspaceHandle) connectionHandle, null);
        
        for (int i = 0; i < summaries.length; ++i)
        {
            // Components are matched by item id only.
            if (summaries[i].getComponent().sameItemId(component))
            {
                loadTree.setConfigurationState(summaries[i].getConfigurationTime().toSynchronizationTime());
                ISynchronizationInfo updatedSyncTimes;
                if (syncTimes == null) {
                    updatedSyncTimes = ISynchronizationInfo.FACTORY.newInstance();
                } else {
                    // Existing times are carried over and the component's configuration time is
                    // added, so later retrievals read the same workspace state the load tree
                    // reports.
                    updatedSyncTimes = ISynchronizationInfo.FACTORY.newInstance(syncTimes);
                }
                updatedSyncTimes.addConfigurationTime((IWorkspaceHandle) connectionHandle, component, summaries[i].getConfigurationTime());
                
                syncTimes = updatedSyncTimes.getSyncTimes();
                return;
            }
        }

        // Reached when none of the workspace's summaries is for this component.
        throw new TeamRepositoryException(NLS.bind(Messages.getString("FileTreeOperation.1"), component.getItemId().toString())); //$NON-NLS-1$
    }
}
