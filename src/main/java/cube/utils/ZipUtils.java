/*
 * Reads and writes UTF-8 text files and packs or unpacks folders as zip archives. zip checks the
 * folder and opens the archive, then addEntries walks the tree recursively and writes one entry
 * per regular file. unzip streams entries back out under a destination folder. Both move bytes
 * through the shared copy helper in 8 KB chunks.
 */
package cube.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具：文本文件的读写，以及目录的打包与解包。
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static void writeToFile(String text, File file) throws IOException {
        // Files.write creates the file or truncates an existing one, so earlier content is
        // replaced.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String readFromFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Packs the files under srcDir into zipPath. With includeDir the entries keep srcDir's own name
     * as their first folder, so that the archive unpacks into a folder of that name.
     */
    public static void zip(String srcDir, String zipPath, boolean includeDir) throws IOException {
        File src = new File(srcDir);
        if (!src.isDirectory()) {
            throw new ZipException("not a directory: " + srcDir);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // Example: srcDir "/data/wb" with includeDir gives entries such as "wb/a.png" and
            // "wb/sub/b.png"; without it, "a.png" and "sub/b.png".
            addEntries(out, src, includeDir ? src.getName() + "/" : "");
        }
    }

    private static void addEntries(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder can't be listed; that folder then adds nothing
        // instead of failing the archive.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // A folder gets no entry of its own, so an empty folder is not kept in the
                // archive.
                addEntries(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                copy(in, out);
            }
            out.closeEntry();
        }
    }

    /**
     * Unpacks zipFile into destDir; an entry that would land outside destDir is refused, and so is a
     * file that holds no entry, as a file that is no archive.
     */
    public static void unzip(File destDir, File zipFile) throws IOException {
        // The trailing separator keeps the prefix check exact: with destDir "/out", a target
        // "/outside/x" starts with "/out" but not with "/out/".
        String root = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = in.getNextEntry();
            if (entry == null) {
                throw new ZipException("not an archive: " + zipFile);
            }
            for (; entry != null; entry = in.getNextEntry()) {
                File target = new File(destDir, entry.getName());
                // Canonical paths resolve "..", so an entry such as "../x" lands outside root and
                // stops the whole unpack; files already written before it stay.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new ZipException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here because a file entry may come without a folder
                // entry before it.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // copy reads from the ZipInputStream, which yields only the current entry's
                    // bytes until getNextEntry moves on.
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
