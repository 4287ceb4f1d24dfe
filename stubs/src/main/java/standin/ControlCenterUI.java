// Stands in for the broker's Control Center page: a menu of the extensions' entries and their views.
package standin;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Title;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewDisplay;
import com.vaadin.navigator.View;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.themes.ValoTheme;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One browser tab of the Control Center: a left menu with a button per registered menu entry and a
 * scrolling content area where a {@link Navigator} shows the views (URL fragment {@code #!<view url>}).
 */
@Push(PushMode.MANUAL)
@Theme("valo")
@Title("Control Center (stand-in)")
public class ControlCenterUI extends UI {

    @Override
    protected void init(final VaadinRequest request) {
        final StandInControlCenter controlCenter = StandInControlCenter.current;

        final Label title = new Label("Control Center");
        final CssLayout titleBar = new CssLayout(title);
        titleBar.addStyleName(ValoTheme.MENU_TITLE);
        final CssLayout items = new CssLayout();
        items.addStyleName("valo-menuitems");
        final CssLayout menuPart = new CssLayout(titleBar, items);
        menuPart.addStyleName(ValoTheme.MENU_PART);
        final CssLayout menu = new CssLayout(menuPart);
        menu.addStyleName(ValoTheme.MENU_ROOT);
        menu.setHeight("100%");

        final Panel content = new Panel();
        content.addStyleName(ValoTheme.PANEL_BORDERLESS);
        content.setSizeFull();

        final HorizontalLayout root = new HorizontalLayout(menu, content);
        root.setSizeFull();
        root.setSpacing(false);
        root.setExpandRatio(content, 1);
        setContent(root);

        final List<Map.Entry<ExtensionView, List<ExtensionView>>> entries = controlCenter.entries();
        if (entries.stream().allMatch(entry -> entry.getValue().isEmpty())) {
            content.setContent(new Label("No extension has registered a view."));
            return;
        }
        // Like the host, the view is entered before its component is asked for: the content is set
        // after the view change, not by the navigator's display.
        final Navigator navigator = new Navigator(this, (ViewDisplay) view -> { });
        navigator.addViewChangeListener(new ViewChangeListener() {
            @Override
            public boolean beforeViewChange(final ViewChangeEvent event) {
                return true;
            }

            @Override
            public void afterViewChange(final ViewChangeEvent event) {
                content.setContent(event.getNewView().getViewComponent());
            }
        });
        final Set<String> styles = new HashSet<>();
        final Map<String, View> views = new HashMap<>();
        String defaultUrl = null;
        for (final Map.Entry<ExtensionView, List<ExtensionView>> entry : entries) {
            for (final ExtensionView view : entry.getValue()) {
                final View instance = view.getView();
                views.put(view.getUrl(), instance);
                navigator.addView(view.getUrl(), instance);
                addCss(view, styles);
            }
            addCss(entry.getKey(), styles);
            if (entry.getValue().isEmpty()) {
                continue;
            }
            final String url = entry.getValue().get(0).getUrl();
            if (defaultUrl == null) {
                defaultUrl = url;
            }
            final Button button = new Button(entry.getKey().getMenuTitle(), event -> navigator.navigateTo(url));
            button.setIcon(entry.getKey().getIcon());
            button.setPrimaryStyleName(ValoTheme.MENU_ITEM);
            items.addComponent(button);
        }
        // The start page (empty URL fragment) and unknown fragments show the first entry's first view.
        navigator.addView("", views.get(defaultUrl));
        navigator.setErrorView(views.get(defaultUrl));
    }

    /** Adds the view's style sheet, a resource in the extension's jar, to this page's styles. */
    private void addCss(final ExtensionView view, final Set<String> added) {
        final String css = view.getCss();
        if (css == null || !added.add(css)) {
            return;
        }
        ClassLoader loader = view.getClass().getClassLoader();
        if (loader == null) {
            loader = StandInControlCenter.current.extensionLoader();
        }
        final String path = css.startsWith("/") ? css.substring(1) : css;
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                System.err.println("CSS " + css + " of view " + view.getUrl() + " not found");
                return;
            }
            getPage().getStyles().add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (final Exception e) {
            System.err.println("CSS " + css + " of view " + view.getUrl() + " could not be read: " + e);
        }
    }
}
