package com.vd.tyrix.filesystem;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class LocalFileOperationSupport {
    private LocalFileOperationSupport() {
    }

    /**
     * Renames on the local disk, replacing a target of the same name. AtomicMoveNotSupportedException
     * leaves it for the caller to try another way. A folder that cannot be renamed onto another
     * file store is copied there with its times and then deleted.
     */
    public static void moveReplacing(Path source, Path target, CopyOption... options) throws IOException {
        CopyOption[] replacing = Arrays.copyOf(options, options.length + 1);
        replacing[options.length] = StandardCopyOption.REPLACE_EXISTING;
        try {
            Files.move(source, target, replacing);
        } catch (DirectoryNotEmptyException ex) {
            if (!Files.isDirectory(source) || Arrays.asList(options).contains(StandardCopyOption.ATOMIC_MOVE)) {
                throw ex;
            }
            try (Stream<Path> tree = Files.walk(source)) {
                for (Path path : tree.toList()) {
                    Path copy = target.resolve(source.relativize(path).toString());
                    if (!Files.isDirectory(copy)) {
                        Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            try (Stream<Path> tree = Files.walk(source)) {
                List<Path> paths = tree.sorted(Comparator.reverseOrder()).toList();
                for (Path path : paths) {
                    Files.delete(path);
                }
            }
        }
    }
}
