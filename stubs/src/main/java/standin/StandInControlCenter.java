// Stands in for the broker's Control Center: keeps the views extensions register and
// serves the views with Vaadin 8 in an embedded Jetty on 127.0.0.1.
package standin;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.server.VaadinServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * The registered menu entries (each with its views) and the web server that shows
 * them through {@link ControlCenterUI}. Requests run with the extension's class loader as the
 * thread's context class loader.
 */
final class StandInControlCenter implements ControlCenterService {

    /** The control center of this program, for the UIs. */
    static volatile StandInControlCenter current;

    private final ClassLoader extensionLoader;
    private final List<Map.Entry<ExtensionView, List<ExtensionView>>> entries = new CopyOnWriteArrayList<>();
    private Server server;

    StandInControlCenter(final ClassLoader extensionLoader) {
        this.extensionLoader = extensionLoader;
        current = this;
    }

    @Override
    public void addPermission(final ControlCenterPermission permission) {
        System.out.println("CONTROL CENTER permission added: " + permission);
    }

    @Override
    public void addViews(final Map<ExtensionView, List<ExtensionView>> views) {
        for (final Map.Entry<ExtensionView, List<ExtensionView>> entry : views.entrySet()) {
            entries.add(Map.entry(entry.getKey(), List.copyOf(entry.getValue())));
            final List<String> urls = new ArrayList<>();
            entry.getValue().forEach(view -> urls.add(view.getUrl()));
            System.out.println("CONTROL CENTER menu entry added: " + entry.getKey().getMenuTitle() + " " + urls);
        }
    }

    List<Map.Entry<ExtensionView, List<ExtensionView>>> entries() {
        return entries;
    }

    ClassLoader extensionLoader() {
        return extensionLoader;
    }

    void start(final int port) throws Exception {
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setClassLoader(extensionLoader);
        final ServletHolder vaadin = new ServletHolder("vaadin", new VaadinServlet());
        vaadin.setAsyncSupported(true);
        vaadin.setInitParameter("UI", ControlCenterUI.class.getName());
        vaadin.setInitParameter("productionMode", "true");
        // Push goes over WebSocket (JSR 356, set up below), with long polling as the client's fallback.
        vaadin.setInitParameter("org.atmosphere.cpr.asyncSupport", "org.atmosphere.container.JSR356AsyncSupport");
        vaadin.setInitOrder(1);
        context.addServlet(vaadin, "/*");
        WebSocketServerContainerInitializer.configure(context, null);
        server.setHandler(context);
        server.start();
    }

    void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (final Exception e) {
            System.err.println("Stopping the Control Center failed: " + e);
        }
    }
}
