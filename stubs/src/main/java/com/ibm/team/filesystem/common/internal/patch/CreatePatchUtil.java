// Stand-in for the host: writes the unified diff of one file change.
package com.ibm.team.filesystem.common.internal.patch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.ResolvedConfigurationChangePaths;
import com.ibm.team.repository.common.TeamRepositoryException;

public class CreatePatchUtil {

    private static final int CONTEXT = 3;
    /** Above this many line pairs the changed middle is shown as replaced as a whole, not matched line by line. */
    private static final long MAX_LCS_CELLS = 4_000_000L;

    private static final char EQUAL = ' ', DELETE = '-', INSERT = '+';

    private static final class Op {
        final char type;
        final int oldIndex, newIndex;

        Op(char type, int oldIndex, int newIndex) {
            this.type = type;
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }
    }

    /**
     * Writes, in the given charset, the unified diff ("--- before path", "+++ after path", then
     * "@@ -a,b +c,d @@" hunks with 3 lines of context) of the before and after contents of a file
     * change. Each side is decoded with its own encoding; a side that is not a file (an addition's
     * before, a deletion's after, a folder) is empty. Lines keep their own delimiters; a last line
     * without one is followed by "\ No newline at end of file". Binary content gives one line,
     * "Binary files a and b differ". Nothing is written when the contents are the same or neither
     * side is a file.
     */
    public static void writeDiff(OutputStream out, FileChange change, ResolvedConfigurationChangePaths paths,
            Charset charset, IProgressMonitor monitor) throws IOException, TeamRepositoryException {
        FileState before = change.getBefore();
        FileState after = change.getAfter();
        if (!before.isFile() && !after.isFile()) {
            return;
        }
        byte[] oldBytes = contentOf(before);
        byte[] newBytes = contentOf(after);
        String beforePath = paths.computePath(change, true, monitor).toString();
        String afterPath = paths.computePath(change, false, monitor).toString();

        StringBuilder sb = new StringBuilder();
        if (isBinary(before) || isBinary(after)) {
            if (!Arrays.equals(oldBytes, newBytes) || before.isFile() != after.isFile()) {
                sb.append("Binary files ").append(beforePath).append(" and ").append(afterPath).append(" differ\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } else {
            List<String> oldLines = splitLines(decode(oldBytes, before));
            List<String> newLines = splitLines(decode(newBytes, after));
            List<Op> ops = diff(oldLines, newLines);
            if (hasChange(ops)) {
                sb.append("--- ").append(beforePath).append('\n'); //$NON-NLS-1$
                sb.append("+++ ").append(afterPath).append('\n'); //$NON-NLS-1$
                writeHunks(sb, ops, oldLines, newLines);
            }
        }
        out.write(sb.toString().getBytes(charset));
    }

    private static byte[] contentOf(FileState state) throws IOException, TeamRepositoryException {
        if (!state.isFile() || state.getContentProvider() == null) {
            return new byte[0];
        }
        try (InputStream in = state.getContentProvider().getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static boolean isBinary(FileState state) {
        if (!state.isFile()) {
            return false;
        }
        return state.appearsBinary() || charsetOf(state) == null;
    }

    /** The state's encoding; null when it has none (binary) or this JVM does not know it. */
    private static Charset charsetOf(FileState state) {
        String encoding = state.getEncoding();
        try {
            return encoding == null || !Charset.isSupported(encoding) ? null : Charset.forName(encoding);
        } catch (IllegalCharsetNameException e) {
            return null;
        }
    }

    private static String decode(byte[] bytes, FileState state) {
        return state.isFile() ? new String(bytes, charsetOf(state)) : ""; //$NON-NLS-1$
    }

    /** The lines of the text, each with its delimiter (CRLF, LF or CR); the last may have none. */
    private static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<String>();
        int start = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                lines.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < n) {
            lines.add(text.substring(start));
        }
        return lines;
    }

    /** The edit script from the old lines to the new ones, by longest common subsequence. */
    private static List<Op> diff(List<String> a, List<String> b) {
        int n = a.size();
        int m = b.size();
        int prefix = 0;
        while (prefix < n && prefix < m && a.get(prefix).equals(b.get(prefix))) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < n - prefix && suffix < m - prefix && a.get(n - 1 - suffix).equals(b.get(m - 1 - suffix))) {
            suffix++;
        }
        List<Op> ops = new ArrayList<Op>();
        for (int k = 0; k < prefix; k++) {
            ops.add(new Op(EQUAL, k, k));
        }
        int i0 = prefix, i1 = n - suffix;
        int j0 = prefix, j1 = m - suffix;
        int rows = i1 - i0, cols = j1 - j0;
        if ((long) rows * cols <= MAX_LCS_CELLS) {
            // lcs[i][j]: length of the LCS of a[i0+i..i1) and b[j0+j..j1)
            int[][] lcs = new int[rows + 1][cols + 1];
            for (int i = rows - 1; i >= 0; i--) {
                for (int j = cols - 1; j >= 0; j--) {
                    lcs[i][j] = a.get(i0 + i).equals(b.get(j0 + j)) ? lcs[i + 1][j + 1] + 1
                            : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
            int i = 0, j = 0;
            while (i < rows || j < cols) {
                if (i < rows && j < cols && a.get(i0 + i).equals(b.get(j0 + j))) {
                    ops.add(new Op(EQUAL, i0 + i, j0 + j));
                    i++;
                    j++;
                } else if (j == cols || (i < rows && lcs[i + 1][j] >= lcs[i][j + 1])) {
                    ops.add(new Op(DELETE, i0 + i, j0 + j));
                    i++;
                } else {
                    ops.add(new Op(INSERT, i0 + i, j0 + j));
                    j++;
                }
            }
        } else {
            for (int i = i0; i < i1; i++) {
                ops.add(new Op(DELETE, i, j0));
            }
            for (int j = j0; j < j1; j++) {
                ops.add(new Op(INSERT, i1, j));
            }
        }
        for (int k = 0; k < suffix; k++) {
            ops.add(new Op(EQUAL, i1 + k, j1 + k));
        }
        return ops;
    }

    private static boolean hasChange(List<Op> ops) {
        for (Op op : ops) {
            if (op.type != EQUAL) {
                return true;
            }
        }
        return false;
    }

    /** Groups the changes into hunks; changes separated by at most 2 * CONTEXT equal lines share one. */
    private static void writeHunks(StringBuilder sb, List<Op> ops, List<String> oldLines, List<String> newLines) {
        int size = ops.size();
        int i = 0;
        while (i < size) {
            if (ops.get(i).type == EQUAL) {
                i++;
                continue;
            }
            int start = Math.max(0, i - CONTEXT);
            int end = i + 1;
            int j = i + 1;
            while (j < size) {
                if (ops.get(j).type != EQUAL) {
                    end = ++j;
                    continue;
                }
                int k = j;
                while (k < size && ops.get(k).type == EQUAL) {
                    k++;
                }
                if (k == size || k - j > 2 * CONTEXT) {
                    break;
                }
                j = k;
            }
            int stop = Math.min(size, end + CONTEXT);
            writeHunk(sb, ops.subList(start, stop), oldLines, newLines);
            i = stop;
        }
    }

    private static void writeHunk(StringBuilder sb, List<Op> hunk, List<String> oldLines, List<String> newLines) {
        int oldCount = 0, newCount = 0;
        for (Op op : hunk) {
            if (op.type != INSERT) {
                oldCount++;
            }
            if (op.type != DELETE) {
                newCount++;
            }
        }
        Op first = hunk.get(0);
        // an empty range names the line before it (0 when it is at the start)
        int oldStart = oldCount == 0 ? first.oldIndex : first.oldIndex + 1;
        int newStart = newCount == 0 ? first.newIndex : first.newIndex + 1;
        sb.append("@@ -").append(oldStart).append(',').append(oldCount) //$NON-NLS-1$
                .append(" +").append(newStart).append(',').append(newCount).append(" @@\n"); //$NON-NLS-1$ //$NON-NLS-2$
        for (Op op : hunk) {
            String line = op.type == INSERT ? newLines.get(op.newIndex) : oldLines.get(op.oldIndex);
            sb.append(op.type).append(line);
            char last = line.charAt(line.length() - 1);
            if (last != '\n' && last != '\r') {
                sb.append("\n\\ No newline at end of file\n"); //$NON-NLS-1$
            }
        }
    }
}
