/*
 * Runs the required-content advisor on delivers from workspace source to workspace target, with
 * both sharing components core and ui. area wraps the advisor settings in a process definition
 * bound to the deliver operation. add commits and closes files in source, and refused runs a
 * deliver that must fail and returns the problems it reports. inTarget then shows whether a file
 * actually reached the target. The tests cover the pattern, the required text, the component
 * filter, which kinds of change are checked, and change sets that cannot be fetched.
 */
package com.ibm.team.filesystem.service.internal.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.ProcessFramework;
import standin.ProcessFramework.Info;
import standin.Repository;

/** The required-content advisor that plugin.xml declares, run by the stand-in host's process framework on delivers. */
public class RequiredContentAdvisorTest {

    private static final String REQUIRE_COPYRIGHT = "<filePattern pattern=\".*\\.java\"/><requiredText text=\"Copyright\"/>";

    private Host host;
    private Repository repository;
    private Component core;
    private Component ui;
    private Workspace source;
    private Workspace target;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        repository = host.getRepository();
        core = repository.createComponent("core");
        ui = repository.createComponent("ui");
        source = repository.createWorkspace("source", core, ui);
        target = repository.createWorkspace("target", core, ui);
    }

    /** A project area whose deliver runs the advisor with these settings. */
    private ProcessFramework area(String settings) throws Exception {
        // The settings are placed inside the advisor element as they are, so callers must pass
        // well-formed XML fragments.
        return new ProcessFramework(host, "<process><operation id=\"com.ibm.team.scm.server.deliver\"><advisor id=\""
                + RequiredContentAdvisor.ID_REQUIRED_CONTENT + "\">" + settings + "</advisor></operation></process>");
    }

    /** A closed change set of the source workspace adding the files, given as name, text, name, text, ... */
    private ChangeSet add(Component component, String... namesAndTexts) throws Exception {
        ChangeSet cs = repository.createChangeSet(source, component, "add");
        // The arguments are read in pairs. An odd count makes namesAndTexts[i + 1] throw. Each
        // text is stored as UTF-8 with LF line delimiters.
        for (int i = 0; i < namesAndTexts.length; i += 2)
            repository.commit(cs, repository.newFile(component.getRootFolder(), namesAndTexts[i], repository.storeContent(
                    namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF), "text/plain"));
        repository.close(cs);
        return cs;
    }

    /**
     * Returns the infos carried by DeliverRefused. A deliver that succeeds makes fail throw, so
     * the final return is never reached.
     */
    private static List<Info> refused(ProcessFramework area, Workspace source, Workspace target, ChangeSet... changeSets) throws Exception {
        try {
            area.deliver(source, target, changeSets);
        } catch (ProcessFramework.DeliverRefused e) {
            return e.infos;
        }
        fail("expected the deliver to be refused");
        return null;
    }

    private Versionable inTarget(Component component, ChangeSet cs) throws Exception {
        // Looks up the first changed item's state in target's configuration. The result is null if
        // the deliver did not bring the item.
        return repository.configuration(target, component).states.get(cs.changes().get(0).item().getItemId());
    }

    @Test
    public void aDeliveredJavaFileLackingTheRequiredTextIsRefused() throws Exception {
        // Only the core component is checked, and the settings also give the text to insert.
        ProcessFramework area = area(REQUIRE_COPYRIGHT + "<insertText text=\"// Copyright\"/><components><component name=\"core\"/></components>");
        ChangeSet lacking = add(core, "A.java", "class A {}");
        List<Info> infos = refused(area, source, target, lacking);
        assertEquals(1, infos.size());
        assertEquals(RequiredContentAdvisor.ID_REQUIRED_CONTENT_PROBLEM, infos.get(0).type);
        String data = infos.get(0).getData();
        // Each attribute is checked together with its closing quote, so the full value must match
        // and not just a prefix of it.
        for (String attribute : new String[] { "workspaceItemId=\"" + source.getItemId().getUuidValue(),
                "componentItemId=\"" + core.getItemId().getUuidValue(),
                "fileItemId=\"" + lacking.changes().get(0).item().getItemId().getUuidValue(), "fileName=\"A.java",
                "requiredContent=\"Copyright", "insertText=\"// Copyright" })
            assertTrue(data, data.contains(attribute + "\""));
        // The refused deliver left nothing in the target.
        assertNull(inTarget(core, lacking));

        // the text after a false start, a name the pattern does not match, a component not listed
        ChangeSet passing = add(core, "B.java", "// CoCopyright", "notes.txt", "none");
        assertTrue(area.deliver(source, target, passing, add(ui, "C.java", "class C {}")).isEmpty());
        assertTrue(inTarget(core, passing) instanceof FileItem);
    }

    @Test
    public void repeatedElementsLastWinsAndEachAreaReadsOnlyItsOwnSettings() throws Exception {
        // the last requiredText and the last components element count
        ProcessFramework repeated = area("<filePattern pattern=\".*\\.java\"/><requiredText text=\"Old\"/><requiredText text=\"Copyright\"/>"
                + "<components><component name=\"ui\"/></components><components><component name=\"core\"/></components>");
        assertEquals(1, refused(repeated, source, target, add(core, "A.java", "Old")).size());
        // another area: without a components element every component is checked
        assertEquals(1, refused(area(REQUIRE_COPYRIGHT), source, target, add(ui, "B.java", "class B {}")).size());
        // without required text, or with an empty one, nothing is checked
        assertTrue(area("<filePattern pattern=\".*\\.java\"/>").deliver(source, target, add(core, "C.java", "class C {}")).isEmpty());
        assertTrue(area(REQUIRE_COPYRIGHT.replace("Copyright", "")).deliver(source, target, add(core, "D.java", "class D {}")).isEmpty());
    }

    @Test
    public void onlyAddedOrContentChangedFilesAreChecked() throws Exception {
        ChangeSet old = add(core, "A.java", "class A {}");
        repository.deliver(target, old);
        FileItem file = (FileItem) inTarget(core, old);
        ProcessFramework area = area(REQUIRE_COPYRIGHT);

        ChangeSet rename = repository.createChangeSet(source, core, "rename");
        FileItem renamed = (FileItem) file.getWorkingCopy();
        renamed.setName("B.java");
        repository.commit(rename, renamed);
        repository.close(rename);
        // A change set that only renames the file is not checked, although the file still lacks
        // the text.
        assertTrue(area.deliver(source, target, rename).isEmpty());

        ChangeSet modify = repository.createChangeSet(source, core, "modify");
        FileItem modified = (FileItem) renamed.getWorkingCopy();
        modified.setContent(repository.storeContent("class B {}".getBytes(StandardCharsets.UTF_8), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF));
        repository.commit(modify, modified);
        repository.close(modify);
        assertEquals(1, refused(area, source, target, modify).size());
    }

    @Test
    public void aChangeSetThatCannotBeFetchedIsReportedAndTheRestAreChecked() throws Exception {
        // This change set was never stored, so the advisor cannot fetch it.
        ChangeSet unknown = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
        List<Info> infos = refused(area(REQUIRE_COPYRIGHT), source, target, unknown, add(core, "A.java", "class A {}"));
        // The problems follow the order of the change sets. First comes the fetch failure with its
        // exception, then the missing text in A.java.
        assertEquals(2, infos.size());
        assertTrue(infos.get(0).exception != null);
        assertEquals(RequiredContentAdvisor.ID_REQUIRED_CONTENT_PROBLEM, infos.get(1).type);
    }
}
