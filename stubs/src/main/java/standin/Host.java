// Stand-in for the host: the repository server that loads the plug-in from plugin.xml, registers its services and serves the raw ones over HTTP.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IScmQueryService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.content.IScmInternalServerSideContentService;

/**
 * Reads plugin.xml, creates each class that it declares once, registers it under the interfaces
 * that it provides beside the host's own services, and serves every raw service at
 * /service/&lt;interface name&gt;/&lt;rest&gt; on localhost (port: the system property
 * standin.port, a free one by default). The services find each other through one registry per
 * JVM, so the newest Host is the one they serve.
 */
public final class Host {

    /** A class that plugin.xml declares: its extension point, its element's attributes and the instance. */
    public static final class Contribution {
        public final String point;
        public final Element element;
        public final Object instance;

        Contribution(String point, Element element, Object instance) {
            this.point = point;
            this.element = element;
            this.instance = instance;
        }
    }

    private final Repository repository = new Repository();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, TeamRawService> rawServices = new LinkedHashMap<>();
    private final List<Contribution> contributions = new ArrayList<>();
    private Server server;
    private String url;

    public Host() throws Exception {
        ScmServices scm = new ScmServices(repository, () -> url);
        for (Class<?> c : new Class<?>[] { IScmService.class, IScmFsService.class, IScmItemService.class,
                IRepositoryItemService.class, IServerSideVersionedContentService.class })
            services.put(c, scm);
        services.put(ICounterService.class, new Counters());
        services.put(IScmInternalServerSideContentService.class, new InternalContentService(repository));
        MetadataManager metadata = new MetadataManager(repository, services::get);
        services.put(IComponentMetadataProviderManagerService.class, metadata);
        services.put(IMappingService.class, metadata);
        services.put(IScmRestService.class, new ScmRestService(repository));
        services.put(IScmQueryService.class, new ScmQueryService(repository));
        AbstractService.setServiceRegistry(services::get);
        load();
    }

    private void load() throws Exception {
        try (InputStream in = Host.class.getResourceAsStream("/plugin.xml")) { //$NON-NLS-1$
            NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("extension"); //$NON-NLS-1$
            for (int i = 0; i < extensions.getLength(); i++) {
                Element extension = (Element) extensions.item(i);
                for (Element e : children(extension, null)) {
                    String className = e.hasAttribute("implementationClass") ? e.getAttribute("implementationClass") : e.getAttribute("class"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    Object instance = Class.forName(className).getConstructor().newInstance();
                    contributions.add(new Contribution(extension.getAttribute("point"), e, instance)); //$NON-NLS-1$
                    for (Element provides : children(e, "provides")) //$NON-NLS-1$
                        for (Element provided : children(provides, "providedService")) { //$NON-NLS-1$
                            String name = provided.getAttribute("interface"); //$NON-NLS-1$
                            services.put(Class.forName(name), instance);
                            if (instance instanceof TeamRawService)
                                rawServices.put(name, (TeamRawService) instance);
                        }
                }
            }
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < parent.getChildNodes().getLength(); i++)
            if (parent.getChildNodes().item(i) instanceof Element
                    && (name == null || ((Element) parent.getChildNodes().item(i)).getTagName().equals(name)))
                result.add((Element) parent.getChildNodes().item(i));
        return result;
    }

    public Repository getRepository() {
        return repository;
    }

    /** The registered service (the plug-in's or the host's), as AbstractService.getService answers it. */
    public <T> T getService(Class<T> serviceInterface) {
        return serviceInterface.cast(services.get(serviceInterface));
    }

    public List<Contribution> getContributions() {
        return contributions;
    }

    /** Starts serving the raw services; answers the server's base URL. */
    public String start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost"); //$NON-NLS-1$
        connector.setPort(Integer.getInteger("standin.port", 0)); //$NON-NLS-1$
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new RawServlet()), "/service/*"); //$NON-NLS-1$
        server.setHandler(context);
        server.start();
        url = "http://localhost:" + connector.getLocalPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        TeamRawService.setRepositoryURL(url);
        return url;
    }

    public void stop() throws Exception {
        if (server != null)
            server.stop();
    }

    /** Hands /service/&lt;interface&gt;/&lt;rest&gt; to the raw service registered under that interface. */
    private final class RawServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
            int slash = path.indexOf('/');
            TeamRawService service = rawServices.get(slash < 0 ? path : path.substring(0, slash));
            if (service == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String rest = slash < 0 ? "" : path.substring(slash + 1); //$NON-NLS-1$
            try {
                switch (request.getMethod()) {
                case "GET": service.perform_GET(rest, request, response); break; //$NON-NLS-1$
                case "PUT": service.perform_PUT(rest, request, response); break; //$NON-NLS-1$
                case "HEAD": service.perform_HEAD(rest, request, response); break; //$NON-NLS-1$
                default: response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                }
            } catch (Exception e) {
                ServerHttpUtil.serializeError(request, response, service.getRepositoryURL(), e);
            }
        }
    }
}
