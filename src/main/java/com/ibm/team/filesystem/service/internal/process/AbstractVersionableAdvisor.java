package com.ibm.team.filesystem.service.internal.process;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for deliver advisors. It passes the after-state of each file changed by the delivered
 * change sets to getProblem and collects what comes back.
 */
public abstract class AbstractVersionableAdvisor extends AbstractService implements IOperationAdvisor {
	
	private static final String TAG_COMPONENTS = "components"; //$NON-NLS-1$
	private static final String TAG_COMPONENT = "component"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	
	private static final String DATA_TAG_DATA = "data"; //$NON-NLS-1$
	public static final String DATA_ATTR_FILE_ITEMID = "fileItemId"; //$NON-NLS-1$
	public static final String DATA_ATTR_FILE_NAME = "fileName"; //$NON-NLS-1$
	public static final String DATA_ATTR_COMPONENT_ITEMID = "componentItemId"; //$NON-NLS-1$
	public static final String DATA_ATTR_WORKSPACE_ITEMID = "workspaceItemId"; //$NON-NLS-1$
	
	/**
	 * Null means every component is checked.
	 */
	private List<String> fComponents;	// Names of components to evaluate

	/**
	 * Create a problem object describing the examined change.
	 * If this change should not cause the operation to fail, return null instead. 
	 */
	protected abstract IReportInfo getProblem(IWorkspaceHandle sourceWorkspace, IComponentHandle componentHandle, IFileItem file, IServerSideVersionedContentService contentService, IAdvisorInfoCollector collector);
	
	/**
	 * Initialize advisor with information from the configuration XML.
	 * Subclasses that need more specific information should override this method.
	 */
	protected void initialize(IProcessConfigurationElement advisorConfig) {
		// Collect information about components being considered
        IProcessConfigurationElement[] children = advisorConfig.getChildren();
        // fComponents is assigned only when a components element is present; without one every
        // component is checked. With several such elements, the last one wins because each starts
        // a new list.
        fComponents = null;
        for (int i=0; i< children.length; i++) {
        	IProcessConfigurationElement child = children[i];
        	if (child.getName().equals(TAG_COMPONENTS)) {
        		IProcessConfigurationElement[] componentElements = child.getChildren();
	        	fComponents = new ArrayList<String>();
		        for (int j=0; j<componentElements.length; j++) {
		       		IProcessConfigurationElement element = componentElements[j];
		    		if (element.getName().equals(TAG_COMPONENT)) {
		    			String componentName = element.getAttribute(ATTR_NAME);
		    			// Component elements without a name attribute are ignored.
		    			if (componentName != null) {
		    				fComponents.add(componentName);
		    			}
		    		}
	        	}
        	}
        }
	}

	public synchronized void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// Check that the operation data is of the right type
		Object operationData = operation.getOperationData();
		// Any other operation is left without advice and without error.
		if (!(operationData instanceof DeliverOperationData))
			return; // Other types are not supported

		DeliverOperationData data = (DeliverOperationData)operationData;
		
		// Read the advisor configuration
		initialize(advisorConfiguration);
		
		// Repository failures become an exception info instead of escaping, so run itself does not
		// throw them.
		try {
			addProblems(data, advisorConfiguration, collector, monitor);
		} catch (TeamRepositoryException e) {
			collector.addInfo(collector.createExceptionInfo(Messages.getString("AbstractVersionableAdvisor.8"), e)); //$NON-NLS-1$
		}
	}

	/**
	 * Iterate through the change sets of the data and add any info that were generated by the
	 * getProblem method.
	 * @param data Data of the deliver operation that is being run.
	 * @param advisorConfiguration The configuration element for this advisor.
	 * @param collector IAdvisorInfoCollector for collecting info objects
	 * @param monitor Monitor for reporting progress
	 */
	private void addProblems(DeliverOperationData data, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkspace sourceWorkspace = data.getSourceWorkspace();
		final IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		final IScmService scmService = getService(IScmService.class);
		List<IChangeSetHandle> changeSetHandles = data.getChangeSetHandles();

		IItemServiceIterator changeSetIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
				itemService, changeSetHandles.toArray(new IItemHandle[changeSetHandles.size()]), IRepositoryItemService.COMPLETE);
		
		// This work takes 950 units of the parent monitor, scaled from 1000 units per change set.
		// For example, 3 change sets begin a task of 3000.
		SubProgressMonitor changeSetMonitor = new SubProgressMonitor(monitor, 950);
		changeSetMonitor.beginTask(Messages.getString("AbstractVersionableAdvisor.9"), changeSetHandles.size() * 1000); //$NON-NLS-1$
		while (changeSetIterator.hasNext()) {
			IChangeSet changeSet = (IChangeSet)changeSetIterator.next();
			// A change set that could not be fetched is reported and skipped. The rest are still
			// checked.
			if (changeSet == null) {
				collector.addInfo(collector.createExceptionInfo(Messages.getString("AbstractVersionableAdvisor.10"), new TeamRepositoryException(Messages.getString("AbstractVersionableAdvisor.11")))); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			
			// Skip change sets that are not in the components we want to process
			IComponentHandle componentHandle = changeSet.getComponent();
			// If the component cannot be fetched, the change set is not filtered out.
			IComponent component = (IComponent) itemService.fetchItem(componentHandle, null);
			// Filtering applies only when both the component and the name list are available.
			if (component != null && fComponents != null && !fComponents.contains(component.getName()))
				continue;

			// Collect information for all the changes in the change set
			final Iterator iChanges = changeSet.changes().iterator();
			while (iChanges.hasNext()) {
				IChange change = (IChange)iChanges.next();
				// Kind 1, or any kind with bit 2 set. For example, 6 & 2 == 2 passes, while 4 & 2
				// == 0 does not.
				if (change.kind() == IChange.ADD || (change.kind() & IChange.MODIFY) == IChange.MODIFY) {
					IVersionableHandle versionableHandle = change.afterState();
					IVersionable versionable = scmService.fetchState(versionableHandle, null, null);
					// Only file items are checked. Other versionables are skipped.
					if (versionable instanceof IFileItem) {
						// Check for problems
						IFileItem file = (IFileItem)versionable;
						IReportInfo problem = getProblem(sourceWorkspace, componentHandle, file, getService(IServerSideVersionedContentService.class), collector);
						if (problem != null) {
							// Add any problems we encountered 
							Exception dataException = null;
							// Only IAdvisorInfo problems get the XML data. A plain IReportInfo is
							// added as is.
							if (problem instanceof IAdvisorInfo) {
								// Set some data
								try {
									setProblemData((IAdvisorInfo)problem, sourceWorkspace, componentHandle, file);
								} catch (ParserConfigurationException e) {
									dataException = e;
								} catch (TransformerException e) {
									dataException = e;
								} catch (IOException e) {
									dataException = e;
								}
							}
							
							// The problem is added even when its data could not be built. A
							// separate warning then records why.
							collector.addInfo(problem);
							if (dataException != null) {
								IReportInfo exceptionInfo = collector.createExceptionInfo(Messages.getString("AbstractVersionableAdvisor.12"), dataException);
								exceptionInfo.setSeverity(IStatus.WARNING);
								collector.addInfo(exceptionInfo);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each segment gets a leading slash: {"a", "b"} gives "/a/b", and no segments gives "".
	 */
	protected String getFilePath(final IChangeSummary change) {
		String[] segments = change.getPathHint();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < segments.length; i++) {
			buffer.append('/').append(segments[i]);
		}
		return buffer.toString();
	}

	protected abstract void appendToProblemData(Element dataElement, Object custom, Document doc);

	protected void setProblemData(IAdvisorInfo problem, IWorkspaceHandle sourceWorkspace,
			IComponentHandle componentHandle, IFileItem file) throws ParserConfigurationException, TransformerException, IOException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(DATA_TAG_DATA);
		// Identity attributes are written only when all three are non-null. A null workspace,
		// component and file yields a bare data element.
		if (sourceWorkspace != null && componentHandle != null && file != null) {
			root.setAttribute(DATA_ATTR_WORKSPACE_ITEMID, sourceWorkspace.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_COMPONENT_ITEMID, componentHandle.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_FILE_ITEMID, file.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_FILE_NAME, file.getName());
		}
		doc.appendChild(root);
		// Subclass content is appended after the base attributes, before serialization.
		appendToProblemData(root, problem.getProblemObject(), doc);
		problem.setData(AbstractModel.serializeDocument(doc));
	}

}
