// Stand-in for the host: the item, SCM, configuration and content services, served from the in-memory repository.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ChangeSetResult;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;

/** The host's SCM services over one in-memory repository. Calls that no job reaches yet refuse. */
public class ScmServices implements IScmService, IScmFsService, IScmItemService, IRepositoryItemService,
        IServerSideVersionedContentService {

    private final Repository repository;

    public ScmServices(Repository repository) {
        this.repository = repository;
    }

    private static UnsupportedOperationException notServed() {
        return new UnsupportedOperationException("The stand-in host does not serve this call"); //$NON-NLS-1$
    }

    // ---- items

    public IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
        return repository.fetch(handle);
    }

    public IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
        IItem[] result = new IItem[handles.length];
        for (int i = 0; i < handles.length; i++)
            result[i] = repository.fetch(handles[i]);
        return result;
    }

    public IVersionable fetchState(IVersionableHandle state, String[] properties) throws TeamRepositoryException {
        return (IVersionable) repository.fetch(state);
    }

    public IVersionable[] fetchStates(IVersionableHandle[] states, String[] properties) throws TeamRepositoryException {
        IVersionable[] result = new IVersionable[states.length];
        for (int i = 0; i < states.length; i++)
            result[i] = states[i] == null ? null : fetchState(states[i], properties);
        return result;
    }

    public IVersionable fetchState(IVersionableHandle state, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fetchState(state, properties);
    }

    public IVersionable[] fetchStates(IVersionableHandle[] states, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fetchStates(states, properties);
    }

    // ---- configurations

    private Repository.Configuration configuration(ServiceConfigurationProvider p) throws TeamRepositoryException {
        return repository.configuration(p.getBaseline() != null ? ConfigurationHandle.forBaseline(p.getBaseline())
                : ConfigurationHandle.forWorkspace(p.getWorkspace(), p.getComponent()));
    }

    /** A client's sync times must still be the configurations' current times. */
    public void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        if (syncTimes == null)
            return;
        for (ISynchronizationTimes t : syncTimes) {
            SynchronizationTimes time = (SynchronizationTimes) t;
            if (repository.configuration(time.getWorkspace(), time.getComponent()).time != time.getConfigurationTime().toSynchronizationTime())
                throw new StaleDataException();
        }
    }

    public ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        repository.configuration(workspace, component);
        return ConfigurationHandle.forWorkspace(workspace, component);
    }

    public ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baseline) throws TeamRepositoryException {
        ConfigurationHandle handle = ConfigurationHandle.forBaseline(baseline);
        repository.configuration(handle);
        return handle;
    }

    /** One JVM, one repository: every call is already serialized on the repository. */
    public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components) {
    }

    public IVersionable[] retrieveItemsFromConfig(ConfigurationHandle configuration, IVersionableHandle[] items,
            String[] properties, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        return select(repository.configuration(configuration), items);
    }

    public IVersionable[] configurationFetch(ServiceConfigurationProvider configuration, IVersionableHandle[] items,
            String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return select(configuration(configuration), items);
    }

    private static IVersionable[] select(Repository.Configuration c, IVersionableHandle[] items) {
        IVersionable[] result = new IVersionable[items.length];
        for (int i = 0; i < items.length; i++)
            result[i] = c.states.get(items[i].getItemId());
        return result;
    }

    public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle configuration, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        return children(repository.configuration(configuration), folders);
    }

    public FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configuration,
            IFolderHandle[] folders, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return children(configuration(configuration), folders);
    }

    /** Each folder's children by name, as handles on their current states. */
    private static FolderEntryReport[] children(Repository.Configuration c, IFolderHandle[] folders) {
        FolderEntryReport[] result = new FolderEntryReport[folders.length];
        for (int i = 0; i < folders.length; i++) {
            result[i] = new FolderEntryReport();
            for (Versionable v : c.states.values())
                if (v.getParent() != null && v.getParent().sameItemId(folders[i]))
                    result[i].getEntries().put(v.getName(), (IVersionableHandle) v.getStateHandle());
        }
        return result;
    }

    public IAncestorReport[] locateAncestors(ConfigurationHandle configuration, IVersionableHandle[] items) throws TeamRepositoryException {
        return ancestors(repository.configuration(configuration), items);
    }

    public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configuration,
            IVersionableHandle[] items, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return ancestors(configuration(configuration), items);
    }

    /** Each item's path, root first; empty when the item or one of its parents is not in the configuration. */
    private static IAncestorReport[] ancestors(Repository.Configuration c, IVersionableHandle[] items) {
        IAncestorReport[] result = new IAncestorReport[items.length];
        for (int i = 0; i < items.length; i++) {
            AncestorReport report = new AncestorReport();
            List<NameItemPair> path = new ArrayList<>();
            Versionable v = c.states.get(items[i].getItemId());
            while (v != null) {
                NameItemPair pair = ScmDtoFactory.eINSTANCE.createNameItemPair();
                pair.setName(v.getName());
                pair.setItem((IVersionableHandle) v.getStateHandle());
                path.add(0, pair);
                v = v.getParent() == null ? null : c.states.get(v.getParent().getItemId());
            }
            if (!path.isEmpty() && ((Versionable) c.states.get(path.get(0).getItem().getItemId())).getParent() == null)
                report.getNameItemPairs().addAll(path);
            result[i] = report;
        }
        return result;
    }

    public IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspace,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<IComponentStateSummary> result = new ArrayList<>();
        for (Map.Entry<UUID, Repository.Configuration> e : repository.workspace(workspace).entrySet()) {
            ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
            summary.setComponent((IComponentHandle) com.ibm.team.scm.common.IComponent.ITEM_TYPE.createItemHandle(e.getKey(), null));
            summary.setConfigurationState(e.getValue().time);
            summary.setChangeHistoryState(e.getValue().history.size());
            result.add(summary);
        }
        return result.toArray(new IComponentStateSummary[result.size()]);
    }

    public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<IComponentHandle> result = new ArrayList<>();
        for (UUID id : repository.workspace(workspace).keySet())
            result.add((IComponentHandle) com.ibm.team.scm.common.IComponent.ITEM_TYPE.createItemHandle(id, null));
        return result.toArray(new IComponentHandle[result.size()]);
    }

    // ---- content

    public void storeContent(ContentHash hash, long length, ContentHash predecessorHint, InputStream in, byte[] properties)
            throws TeamRepositoryException, IOException {
        repository.storeContent(hash, length, in.readAllBytes());
    }

    public void fetchContentTrusted(IVersionableHandle owner, ContentHash hash, OutputStream out) throws TeamRepositoryException {
        byte[] bytes = repository.content(hash);
        try {
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    // ---- calls that later jobs bring in

    public IUpdateReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspace, IComponentHandle component, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public ChangeSetResult createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment,
            boolean makeCurrent, int deltaMode, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspace, ICommitParameter[] parameters, int deltaMode,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameters, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle local, IWorkspaceHandle remote,
            RemoteRepoDescriptor remoteRepository, int flags, IComponentHandle[] excludedComponents,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }

    public WorkspaceUpdateReportResult acceptCombined(IWorkspaceHandle workspace, int flags, IWorkspaceHandle source,
            RemoteRepoDescriptor sourceRepository, IBaselineHandle[] baselines, IChangeSetHandle[] changeSets,
            IComponentHandle[] componentsToAdd, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
        throw notServed();
    }
}
