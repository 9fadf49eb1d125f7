// Example: starts the stand-in host, puts a folder's files into a component of a new workspace,
// prints the workspace's load tree, and keeps serving the file contents until stopped.
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/**
 * Each line printed per load-tree entry holds four tab-separated fields: the path, whether the
 * entry is a file or a folder, the item id and the state id. File lines add a fifth field, a
 * content link.
 */
public class LoadTreeExample {

    public static void main(String[] args) throws Exception {
        // With no argument, the folder is example/files, resolved against the working directory.
        File folder = new File(args.length > 0 ? args[0] : "example/files");
        Host host = new Host();
        // The printed content links are built by appending "service/..." directly to this URL.
        String url = host.start();
        System.out.println("Serving at " + url);

        Repository repository = host.getRepository();
        Component component = repository.createComponent(folder.getName());
        Workspace workspace = repository.createWorkspace("example", component);
        // Every file and subfolder of the tree goes into this one change set, which is closed only
        // after the whole recursion in share has returned.
        ChangeSet cs = repository.createChangeSet(workspace, component, "Share " + folder);
        share(repository, cs, component.getRootFolder(), folder);
        repository.close(cs);

        // The load tree is asked for from the component's root folder, in the workspace that was
        // just populated.
        LoadTree tree = host.getService(IFilesystemService.class).getFileTreeByVersionable(workspace, component,
                new IVersionableHandle[] { component.getRootFolder() }, -1, true, null, null);
        // Maps each item id to its printed path. Folders are stored with a trailing slash, so a
        // child's path is its parent's entry plus its name. For example, the root is "/", folder
        // src becomes "/src/", and file Main.java under it becomes "/src/Main.java". A parent must
        // be listed before its children, or paths.get yields null and the path starts with "null".
        Map<UUID, String> paths = new HashMap<>();
        for (FileAreaUpdate update : tree.getFileAreaUpdates()) {
            IFolderHandle parent = update.getDestinationParent();
            String path = parent == null ? "/" : paths.get(parent.getItemId()) + update.getName();
            boolean isFile = update.getItem() instanceof com.ibm.team.filesystem.common.IFileItemHandle;
            // The root keeps "/" as it is, since adding a slash would give "//". Every other
            // folder gets a trailing slash.
            paths.put(update.getItem().getItemId(), isFile ? path : path + (parent == null ? "" : "/"));
            // The file link ends in /itemId/stateId, the same form the content test requests.
            System.out.println(paths.get(update.getItem().getItemId()) + "\t" + (isFile ? "file" : "folder")
                    + "\t" + update.getItem().getItemId() + "\t" + update.afterState().getStateId()
                    + (isFile ? "\t" + url + "service/com.ibm.team.filesystem.common.IFileContentService/content/"
                            + update.getItem().getItemId() + "/" + update.afterState().getStateId() : ""));
        }
        System.out.println("Press Ctrl-C to stop.");
        // Joining the current thread never returns, so the host keeps serving until the process is
        // killed.
        Thread.currentThread().join();
    }

    /** Commits the folder's files and subfolders, text files as UTF-8 with their line delimiter. */
    private static void share(Repository repository, ChangeSet cs, IFolderHandle parent, File folder) throws Exception {
        // listFiles gives null when the path is not a directory or cannot be read.
        File[] children = folder.listFiles();
        if (children == null)
            throw new IllegalArgumentException("Not a folder: " + folder);
        for (File child : children) {
            if (child.isDirectory()) {
                // The committed folder becomes the parent for the recursion, so a folder is always
                // committed before anything inside it.
                IFolderHandle sub = (IFolderHandle) repository.commit(cs, repository.newFolder(parent, child.getName()));
                share(repository, cs, sub, child);
            } else {
                byte[] bytes = Files.readAllBytes(child.toPath());
                FileContent content;
                try {
                    // Only a check: the strict decoder throws on malformed input, whereas new
                    // String would quietly replace it. The decoded result is discarded.
                    StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    // CRLF wins whenever it appears anywhere. For example, "a\r\nb\n" is recorded
                    // as CRLF, and text without any newline as NONE.
                    FileLineDelimiter ld = text.contains("\r\n") ? FileLineDelimiter.LINE_DELIMITER_CRLF
                            : text.contains("\n") ? FileLineDelimiter.LINE_DELIMITER_LF : FileLineDelimiter.LINE_DELIMITER_NONE;
                    content = repository.storeContent(bytes, "UTF-8", ld);
                } catch (CharacterCodingException binary) {
                    // Content that is not valid UTF-8 is stored with no encoding and no line
                    // delimiter.
                    content = repository.storeContent(bytes, null, FileLineDelimiter.LINE_DELIMITER_NONE);
                }
                // The MIME type follows from whether an encoding was stored.
                repository.commit(cs, repository.newFile(parent, child.getName(), content,
                        content.getCharacterEncoding() == null ? "application/octet-stream" : "text/plain"));
            }
        }
    }
}
