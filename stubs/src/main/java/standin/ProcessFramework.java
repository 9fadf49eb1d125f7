// Stand-in for the host: the process framework, which runs a project area's configured operation advisors before a deliver.
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.process.DeliverOperationData;

/**
 * One project area's process: its configuration is XML of the form
 * <pre>
 * &lt;process&gt;&lt;operation id="com.ibm.team.scm.server.deliver"&gt;
 *   &lt;advisor id="(the id that plugin.xml gives the advisor)"&gt;(the advisor's settings)&lt;/advisor&gt;
 * &lt;/operation&gt;&lt;/process&gt;
 * </pre>
 * A deliver runs every advisor that plugin.xml declares for it and the configuration names, once
 * per advisor element, and is refused when one of them reports an error.
 */
public final class ProcessFramework {

    public static final String OPERATION_ADVISORS = "com.ibm.team.process.service.operationAdvisors"; //$NON-NLS-1$
    public static final String DELIVER = "com.ibm.team.scm.server.deliver"; //$NON-NLS-1$

    /** One result of an advisor: a problem, or an exception; an error unless its severity is set otherwise. */
    public static final class Info implements IAdvisorInfo {
        public final String summary;
        public final String type;
        public final Exception exception;
        private int severity = IStatus.ERROR;
        private String data;

        Info(String summary, String type, Exception exception) {
            this.summary = summary;
            this.type = type;
            this.exception = exception;
        }

        public void setSeverity(int severity) {
            this.severity = severity;
        }

        public int getSeverity() {
            return severity;
        }

        /** The stand-in's advisors attach no object of their own. */
        public Object getProblemObject() {
            return null;
        }

        public void setData(String xml) {
            data = xml;
        }

        public String getData() {
            return data;
        }
    }

    /** A deliver refused by an error that an advisor reported; it carries every result reported. */
    public static final class DeliverRefused extends TeamRepositoryException {
        private static final long serialVersionUID = 1L;
        public final List<Info> infos;

        DeliverRefused(Info error, List<Info> infos) {
            super("The deliver was refused: " + error.summary); //$NON-NLS-1$
            this.infos = infos;
        }
    }

    private static final class Collector implements IAdvisorInfoCollector {
        final List<Info> infos = new ArrayList<>();

        public IAdvisorInfo createProblemInfo(String summary, String description, String type) {
            return new Info(summary, type, null);
        }

        public IReportInfo createExceptionInfo(String summary, Exception exception) {
            return new Info(summary, null, exception);
        }

        public void addInfo(IReportInfo info) {
            infos.add((Info) info);
        }
    }

    /** An element of the process configuration, as the advisors read it. */
    private static final class ConfigurationElement implements IProcessConfigurationElement {
        private final Element element;

        ConfigurationElement(Element element) {
            this.element = element;
        }

        public String getName() {
            return element.getTagName();
        }

        public String getAttribute(String name) {
            return element.hasAttribute(name) ? element.getAttribute(name) : null;
        }

        public IProcessConfigurationElement[] getChildren() {
            List<IProcessConfigurationElement> children = new ArrayList<>();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    children.add(new ConfigurationElement((Element) n));
            return children.toArray(new IProcessConfigurationElement[children.size()]);
        }
    }

    private final Host host;
    private final Element configuration;

    public ProcessFramework(Host host, String processConfiguration) throws Exception {
        this.host = host;
        this.configuration = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(processConfiguration.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Runs the deliver's advisors on the change sets from the source workspace; refuses the deliver
     * when one reports an error, else delivers them to the target. Answers what the advisors reported.
     */
    public List<Info> deliver(Workspace source, Workspace target, ChangeSet... changeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> handles = new ArrayList<>();
        for (ChangeSet cs : changeSets)
            handles.add((IChangeSetHandle) ChangeSet.ITEM_TYPE.createItemHandle(cs.getItemId(), null));
        DeliverOperationData data = new DeliverOperationData(source, handles);
        Collector collector = new Collector();
        for (Host.Contribution c : host.getContributions())
            if (c.point.equals(OPERATION_ADVISORS) && c.element.getAttribute("operationId").equals(DELIVER)) //$NON-NLS-1$
                for (Element advisorConfiguration : configured(DELIVER, c.element.getAttribute("id"))) //$NON-NLS-1$
                    ((IOperationAdvisor) c.instance).run(() -> data, new ConfigurationElement(advisorConfiguration), collector,
                            new NullProgressMonitor());
        for (Info info : collector.infos)
            if (info.getSeverity() == IStatus.ERROR)
                throw new DeliverRefused(info, collector.infos);
        host.getRepository().deliver(target, changeSets);
        return collector.infos;
    }

    /** The advisor elements of the configuration that name the advisor, under the operation. */
    private List<Element> configured(String operationId, String advisorId) {
        List<Element> result = new ArrayList<>();
        NodeList operations = configuration.getElementsByTagName("operation"); //$NON-NLS-1$
        for (int i = 0; i < operations.getLength(); i++)
            if (((Element) operations.item(i)).getAttribute("id").equals(operationId)) //$NON-NLS-1$
                for (Node n = operations.item(i).getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element && ((Element) n).getTagName().equals("advisor") //$NON-NLS-1$
                            && ((Element) n).getAttribute("id").equals(advisorId)) //$NON-NLS-1$
                        result.add((Element) n);
        return result;
    }
}
