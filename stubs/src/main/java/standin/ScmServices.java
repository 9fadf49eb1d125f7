// Stand-in for the host: the item, SCM, configuration and content services, served from the in-memory repository.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ChangeSetResult;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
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
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;

/**
 * The host's SCM services over one in-memory repository. Calls that no job reaches yet refuse. As
 * a service of the host it finds the others in the registry: the repository's commits ask the
 * registered property participant. A remote repository is served when its URL is this host's own,
 * the repository URL that the host answers once it serves HTTP: it is this same repository.
 */
public class ScmServices extends AbstractService implements IScmService, IScmFsService, IScmItemService, IRepositoryItemService,
        IServerSideVersionedContentService {

    private final Repository repository;
    private final Supplier<String> repositoryURL;

    public ScmServices(Repository repository, Supplier<String> repositoryURL) {
        this.repository = repository;
        this.repositoryURL = repositoryURL;
        repository.setParticipants(this::participants);
    }

    private List<IVersionablePropertyParticipant> participants() {
        try {
            return Collections.singletonList(getService(IVersionablePropertyParticipant.class));
        } catch (IllegalStateException none) {
            return Collections.emptyList();
        }
    }

    private static UnsupportedOperationException notServed() {
        return new UnsupportedOperationException("The stand-in host does not serve this call"); //$NON-NLS-1$
    }

    /** Refuses a remote repository other than this host's own. */
    private void served(RemoteRepoDescriptor remoteRepository) throws TeamRepositoryException {
        if (remoteRepository != null && !remoteRepository.getRepositoryURL().equals(repositoryURL.get()))
            throw new TeamRepositoryException("No repository is served at " + remoteRepository.getRepositoryURL()); //$NON-NLS-1$
    }

    // ---- items

    public IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
        return repository.fetch(handle);
    }

    /** The items in order; null for a null handle and for one that the repository does not hold. */
    public IItem[] fetchItems(IItemHandle[] handles, String[] properties) {
        IItem[] result = new IItem[handles.length];
        for (int i = 0; i < handles.length; i++) {
            try {
                result[i] = handles[i] == null ? null : repository.fetch(handles[i]);
            } catch (TeamRepositoryException e) {
                result[i] = null;
            }
        }
        return result;
    }

    /** A state that the repository does not hold has no content either: VersionedContentNotFound. */
    public IVersionable fetchState(IVersionableHandle state, String[] properties) throws TeamRepositoryException {
        try {
            return (IVersionable) repository.fetch(state);
        } catch (VersionedContentNotFound e) {
            throw e;
        } catch (TeamRepositoryException e) {
            throw new VersionedContentNotFound(e.getMessage());
        }
    }

    public IVersionable[] fetchStates(IVersionableHandle[] states, String[] properties) {
        IVersionable[] result = new IVersionable[states.length];
        IItem[] items = fetchItems(states, properties);
        for (int i = 0; i < states.length; i++)
            result[i] = (IVersionable) items[i];
        return result;
    }

    public IVersionable fetchState(IVersionableHandle state, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fetchState(state, properties);
    }

    public IVersionable[] fetchStates(IVersionableHandle[] states, String[] properties, IRepositoryProgressMonitor monitor) {
        return fetchStates(states, properties);
    }

    // ---- configurations

    private Repository.Configuration configuration(ServiceConfigurationProvider p) throws TeamRepositoryException {
        return repository.configuration(p.getConfiguration());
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

    /** The baseline's configuration time, as the repository recorded it when the baseline was made. */
    public long configurationTime(IBaselineHandle baseline) throws TeamRepositoryException {
        return repository.configuration(ConfigurationHandle.forBaseline(baseline)).time;
    }

    /**
     * Checks that the workspaces, and the components named for them, are there to lock. One JVM,
     * one repository: each call is serialized on the repository already, and nothing holds a lock
     * across calls.
     */
    public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components)
            throws TeamRepositoryException {
        for (IWorkspaceHandle workspace : workspaces) {
            repository.workspace(workspace);
            Collection<IComponentHandle> named = components == null ? null : components.get(workspace);
            for (IComponentHandle component : named == null ? Collections.<IComponentHandle>emptyList() : named)
                repository.configuration(workspace, component);
        }
    }

    /** An item that the configuration does not hold comes back as a state with the deleted state id. */
    public IVersionable[] retrieveItemsFromConfig(ConfigurationHandle configuration, IVersionableHandle[] items,
            String[] properties, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        return select(repository.configuration(configuration), items, false);
    }

    /** An item deleted from the configuration comes back as a state with the deleted state id, one never in it as null. */
    public IVersionable[] configurationFetch(ServiceConfigurationProvider configuration, IVersionableHandle[] items,
            String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return select(configuration(configuration), items, true);
    }

    private static IVersionable[] select(Repository.Configuration c, IVersionableHandle[] items, boolean neverHeldAsNull) {
        IVersionable[] result = new IVersionable[items.length];
        for (int i = 0; i < items.length; i++) {
            UUID id = items[i].getItemId();
            if (c.states.containsKey(id))
                result[i] = c.states.get(id);
            else if (!neverHeldAsNull || c.deleted.containsKey(id))
                result[i] = (IVersionable) items[i].getItemType().createItemHandle(id, ItemUtil.DELETED_UUID);
        }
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

    public IChangeSetHandle[] retrieveHistoryOfItemFromConfig(ConfigurationHandle configuration, IVersionableHandle item)
            throws TeamRepositoryException {
        List<IChangeSetHandle> result = new ArrayList<>();
        for (ChangeSet cs : repository.configuration(configuration).history)
            for (IChange change : cs.changes())
                if (change.item().sameItemId(item)) {
                    result.add((IChangeSetHandle) cs.getStateHandle());
                    break;
                }
        return result.toArray(new IChangeSetHandle[result.size()]);
    }

    /** Each item's current path. */
    public IAncestorReport[] locateAncestors(ConfigurationHandle configuration, IVersionableHandle[] items) throws TeamRepositoryException {
        Repository.Configuration c = repository.configuration(configuration);
        return ancestors(c.states::get, items);
    }

    /** Each item's path in history: through the current states, or for deleted items the last ones they had. */
    public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configuration,
            IVersionableHandle[] items, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return ancestors(configuration(configuration)::lastKnown, items);
    }

    /** Each item's path, root first; empty when the item or one of its parents has no state, or the path has no root. */
    private static IAncestorReport[] ancestors(Function<UUID, Versionable> states, IVersionableHandle[] items) {
        IAncestorReport[] result = new IAncestorReport[items.length];
        for (int i = 0; i < items.length; i++) {
            AncestorReport report = new AncestorReport();
            List<NameItemPair> path = new ArrayList<>();
            Versionable v = states.apply(items[i].getItemId());
            Versionable top = null;
            while (v != null) {
                NameItemPair pair = ScmDtoFactory.eINSTANCE.createNameItemPair();
                pair.setName(v.getName());
                pair.setItem((IVersionableHandle) v.getStateHandle());
                path.add(0, pair);
                top = v;
                v = v.getParent() == null ? null : states.apply(v.getParent().getItemId());
            }
            if (top != null && top.getParent() == null)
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
            summary.setComponent(component(e.getKey()));
            summary.setConfigurationState(e.getValue().time);
            summary.setChangeHistoryState(e.getValue().history.size());
            result.add(summary);
        }
        return result.toArray(new IComponentStateSummary[result.size()]);
    }

    public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<IComponentHandle> result = new ArrayList<>();
        for (UUID id : repository.workspace(workspace).keySet())
            result.add(component(id));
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

    // ---- conflicts, change sets, commits and accepts

    public IUpdateReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        return repository.conflictReport(workspace);
    }

    /** A pair for every component of the workspace that has active change sets. */
    public ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<ComponentChangeSetsPair> result = new ArrayList<>();
        for (Map.Entry<UUID, List<ChangeSet>> e : repository.activeChangeSets(workspace).entrySet()) {
            List<IChangeSetHandle> handles = new ArrayList<>();
            for (ChangeSet cs : e.getValue())
                handles.add(handle(cs));
            if (!handles.isEmpty())
                result.add(new ComponentChangeSetsPair(component(e.getKey()), handles));
        }
        return result.toArray(new ComponentChangeSetsPair[result.size()]);
    }

    public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspace, IComponentHandle component, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        ChangeSet current = repository.currentChangeSet(workspace, component);
        return current == null ? null : handle(current);
    }

    public ChangeSetResult createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment,
            boolean makeCurrent, int deltaMode, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return new ChangeSetResult(handle(repository.createChangeSet(workspace, component, comment, makeCurrent)));
    }

    public WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspace, ICommitParameter[] parameters, int deltaMode,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        CommitParameter[] commits = new CommitParameter[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            commits[i] = (CommitParameter) parameters[i];
        return new WorkspaceUpdateReportResult(repository.batchCommit(workspace, commits));
    }

    /**
     * Accepts the change sets that the baselines hold (in their order) and then the given change
     * sets, and the workspace then holds the baselines; flag 1 is a preview that leaves the
     * workspace unchanged. Only this repository's workspaces are served, and no components are added.
     */
    public WorkspaceUpdateReportResult acceptCombined(IWorkspaceHandle workspace, int flags, IWorkspaceHandle source,
            RemoteRepoDescriptor sourceRepository, IBaselineHandle[] baselines, IChangeSetHandle[] changeSets,
            IComponentHandle[] componentsToAdd, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        served(sourceRepository);
        if (componentsToAdd != null && componentsToAdd.length > 0)
            throw notServed();
        List<ChangeSet> toAccept = new ArrayList<>();
        for (IChangeSetHandle cs : changeSets == null ? new IChangeSetHandle[0] : changeSets)
            toAccept.add((ChangeSet) repository.fetch(cs));
        return new WorkspaceUpdateReportResult(repository.accept(workspace, (flags & 1) != 0,
                baselines == null ? new IBaselineHandle[0] : baselines, toAccept.toArray(new ChangeSet[toAccept.size()])));
    }

    private static IChangeSetHandle handle(ChangeSet cs) {
        return (IChangeSetHandle) cs.getItemType().createItemHandle(cs.getItemId(), null);
    }

    // ---- comparing workspaces

    /**
     * Each workspace's current state (a handle with its state id), with its components that the
     * parameter does not know at their current configuration time (all of them for a first
     * refresh) and the known components that it no longer has.
     */
    public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameters, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        WorkspaceRefreshResult[] results = new WorkspaceRefreshResult[parameters.length];
        synchronized (repository) {
            for (int i = 0; i < parameters.length; i++) {
                IWorkspaceHandle workspace = parameters[i].getWorkspace();
                Map<UUID, Repository.Configuration> components = repository.workspace(workspace);
                Map<UUID, Long> known = new HashMap<>();
                for (ComponentInfo info : parameters[i].getKnownComponents())
                    known.put(info.getComponent().getItemId(), info.getConfigurationState());
                IItem current = repository.fetch(workspace.getItemType().createItemHandle(workspace.getItemId(), null));
                results[i] = new WorkspaceRefreshResult(parameters[i], (IWorkspaceHandle) current.getStateHandle());
                for (Map.Entry<UUID, Repository.Configuration> e : components.entrySet())
                    if (!Long.valueOf(e.getValue().time).equals(known.get(e.getKey())))
                        results[i].getComponents().add(new ComponentInfo(component(e.getKey()), e.getValue().time));
                for (UUID id : known.keySet())
                    if (!components.containsKey(id))
                        results[i].getRemovedComponents().add(component(id));
            }
        }
        return results;
    }

    /**
     * What the remote workspace's component histories hold that the local ones lack. Up to the
     * newest baseline that both hold, both hold the same change sets; so the change sets after
     * that common basis are the remote's change sets that the local history lacks, in the remote's
     * order (a component that only the remote has comes in whole). A component's incoming baselines
     * are the remote's that the local one does not hold, newest first; none with
     * CHANGE_SET_COMPARISON_ONLY. Excluded components are left out. Only this repository's
     * workspaces are served.
     */
    public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle local, IWorkspaceHandle remote,
            RemoteRepoDescriptor remoteRepository, int flags, IComponentHandle[] excludedComponents,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        served(remoteRepository);
        Collection<UUID> excluded = ConfigUtil.getItemIds(Arrays.asList(excludedComponents == null ? new IComponentHandle[0] : excludedComponents));
        ChangeHistorySyncReport report = new ChangeHistorySyncReport();
        synchronized (repository) {
            Map<UUID, Repository.Configuration> locals = repository.workspace(local);
            for (UUID id : locals.keySet())
                if (!excluded.contains(id))
                    report.localComponents().add(component(id));
            for (Map.Entry<UUID, Repository.Configuration> e : repository.workspace(remote).entrySet()) {
                if (excluded.contains(e.getKey()))
                    continue;
                IComponentHandle component = component(e.getKey());
                report.remoteComponents().add(component);
                Repository.Configuration mine = locals.get(e.getKey());
                for (ChangeSet cs : e.getValue().history)
                    if (mine == null || !mine.inHistory(cs))
                        report.incomingChangeSetsAfterBasis().add(handle(cs));
                if ((flags & WorkspaceComparisonFlags.CHANGE_SET_COMPARISON_ONLY) != 0)
                    continue;
                List<Baseline> theirs = new ArrayList<>(e.getValue().baselines.values());
                Collections.reverse(theirs);
                for (Baseline baseline : theirs)
                    if (mine == null || !mine.baselines.containsKey(baseline.getItemId()))
                        report.addIncomingBaseline(component, (IBaselineHandle) baseline.getItemType().createItemHandle(baseline.getItemId(), null));
            }
        }
        return report;
    }

    /** The workspace's active change sets, component by component. */
    public IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        List<IChangeSetHandle> result = new ArrayList<>();
        for (List<ChangeSet> changeSets : repository.activeChangeSets(workspace).values())
            for (ChangeSet cs : changeSets)
                result.add(handle(cs));
        return result.toArray(new IChangeSetHandle[result.size()]);
    }

    private static IComponentHandle component(UUID id) {
        return (IComponentHandle) com.ibm.team.scm.common.IComponent.ITEM_TYPE.createItemHandle(id, null);
    }
}
