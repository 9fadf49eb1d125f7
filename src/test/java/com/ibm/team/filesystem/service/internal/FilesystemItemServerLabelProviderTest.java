/*
 * Checks the label provider that the host registers under the label-provider extension point. A
 * change set gets the shared change icon, and a text made of its quoted comment, component name
 * and the logged-in user. A component handle or a plain string gets no image and no text. setUp
 * picks the provider from the host's contributions, then builds a component, a workspace and,
 * after logging in, a change set. Each test asks through a fresh handle made by handle.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/** Labels of change sets, asked of the label provider that plugin.xml declares as the stand-in host asks them. */
public class FilesystemItemServerLabelProviderTest {

    private Repository repository;
    private AbstractServerLabelProvider provider;
    private Component component;
    private ChangeSet cs;

    @Before
    public void setUp() throws Exception {
        Host host = new Host();
        repository = host.getRepository();
        // If several contributions match, the last one wins; if none match, provider stays null
        // and each test fails with a NullPointerException.
        for (Host.Contribution c : host.getContributions())
            if (c.point.equals("com.ibm.team.foundation.service.labelProviders"))
                provider = (AbstractServerLabelProvider) c.instance;
        component = repository.createComponent("Parser");
        Workspace workspace = repository.createWorkspace("ws", component);
        // The log-in comes before the change set is made, so the logged-in name is the one the
        // text test expects after the component name.
        repository.logIn("Jane Doe");
        cs = repository.createChangeSet(workspace, component, "Fix the parser");
    }

    private static IItemHandle handle(IItemHandle item) {
        // The handle carries only the item type and id, with no state, rather than the full item
        // object.
        return item.getItemType().createItemHandle(item.getItemId(), null);
    }

    @Test
    public void aChangeSetHasTheSharedChangeIconAndOtherElementsNone() throws Exception {
        URL url = provider.getImageUrl(handle(cs));
        assertEquals("bundleentry://com.ibm.team.scm.common/icons/obj16/change_obj.gif", url.toString());
        assertNull(provider.getImageUrl(handle(component)));
        assertNull(provider.getImageUrl("a string"));
    }

    @Test
    public void onlyAChangeSetHasText() throws Exception {
        ServerLabelProviderContext context = new ServerLabelProviderContext();
        String text = provider.getText(context, handle(cs));
        // Only the prefix is checked, because the text goes on after the user name with a part the
        // test leaves open.
        assertTrue(text, text.startsWith("\"Fix the parser\" - Parser, Jane Doe, "));
        assertNull(provider.getText(context, handle(component)));
        assertNull(provider.getText(context, "a string"));
    }
}
