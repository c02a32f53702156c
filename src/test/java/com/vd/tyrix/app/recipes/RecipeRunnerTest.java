/*
 * Runs one- or two-step recipes through RecipeRunner over a source folder that setUp fills before
 * each test, with target standing in for the other panel. Plans come from RecipeRunPlan.resolve,
 * taking the named source entries and target's location. The only dialog answered is the password
 * prompt, which returns "pw" and records its title. Steps start from RecipeStep.defaults and are
 * overridden through the step helpers. Outcomes are checked on disk, by reopening the archives and
 * containers made, and by comparing status and report text with I18n strings.
 */
package com.vd.tyrix.app.recipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.vd.tyrix.operations.recipes.RecipeConflictPolicy.ASK;
import static com.vd.tyrix.operations.recipes.RecipeStep.Source.PREVIOUS_RESULT;
import static com.vd.tyrix.operations.recipes.RecipeStep.Source.SELECTION;
import static com.vd.tyrix.operations.recipes.RecipeStep.Target.NONE;
import static com.vd.tyrix.operations.recipes.RecipeStep.Target.OTHER_PANEL;
import static com.vd.tyrix.operations.recipes.RecipeStep.Target.TEMPORARY;

import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveExtractOptions;
import com.vd.tyrix.operations.archive.ArchiveFormat;
import com.vd.tyrix.operations.archive.ArchiveSelection;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.operations.recipes.Recipe;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.vfs.EntryProviders;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeRunnerTest {
    @TempDir
    Path root;

    private Path source;
    private Path target;
    /**
     * Holds one title per password prompt, so its size counts the prompts.
     */
    private final List<String> prompts = new ArrayList<>();
    /**
     * Only promptPassword is overridden, and it always answers "pw", the password the tests later
     * open archives with.
     */
    private final RecipeRunner runner = new RecipeRunner(null, null, null, null, null, new AppDialogService() {
        @Override
        public char[] promptPassword(Component parent, String title, String message, String fieldLabel) {
            prompts.add(title);
            return "pw".toCharArray();
        }
    }, null);

    /**
     * Source gets a.txt ("alpha"), b.txt ("bravo") and folder/x.txt ("inner"); target starts
     * empty.
     */
    @BeforeEach
    void setUp() throws IOException {
        source = Files.createDirectories(root.resolve("source"));
        target = Files.createDirectories(root.resolve("target"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("b.txt"), "bravo");
        Files.writeString(Files.createDirectories(source.resolve("folder")).resolve("x.txt"), "inner");
    }

    @Test
    void copyPutsTheSelectionIntoTheOtherPanel() throws Exception {
        RecipeRunResult result = run(List.of(step(RecipeStepType.COPY)), "a.txt", "folder");
        assertEquals("alpha", Files.readString(target.resolve("a.txt")));
        assertEquals("inner", Files.readString(target.resolve("folder/x.txt")));
        // The status must equal the completed text for the recipe name "test".
        assertEquals(I18n.tr("recipe.status.completed", "test"), result.status());
    }

    @Test
    void anEncrypted7zArchiveBuiltInATemporaryFolderIsCopiedOnAndOpensWithThePassword() throws Exception {
        // The first step packs the selection into backup.7z in a temporary folder; the second
        // copies that previous result to target. One prompt supplies the encryption password, and
        // the report must end with the note that temporary files were cleaned up.
        RecipeRunResult result = run(List.of(
                step(RecipeStepType.ARCHIVE, SELECTION, TEMPORARY, ASK, "backup", ArchiveFormat.SEVEN_Z, ArchiveEncryption.AES256, ""),
                step(RecipeStepType.COPY, PREVIOUS_RESULT, OTHER_PANEL, ASK, null, ArchiveFormat.ZIP, ArchiveEncryption.NONE, "")),
                "a.txt", "b.txt", "folder");

        assertEquals(1, prompts.size());
        Path out = Files.createDirectories(root.resolve("out"));
        new ArchiveService().extractArchive(target.resolve("backup.7z"), ArchiveSelection.allEntries(), out,
                new ArchiveExtractOptions("pw".toCharArray(), true, false), null);
        assertEquals("bravo", Files.readString(out.resolve("b.txt")));
        assertEquals("inner", Files.readString(out.resolve("folder/x.txt")));
        assertTrue(result.report().endsWith(I18n.tr("recipe.report.tmp_cleanup_completed")));
    }

    @Test
    void zipAndTarGzArchivesAreNamedFromTheirTemplateAndCountedOnConflict() throws Exception {
        Files.writeString(target.resolve("a.zip"), "taken");
        // The default archive of a.txt would be a.zip, which is taken: the existing file must stay
        // and the archive must appear as "a (2).zip".
        run(List.of(step(RecipeStepType.ARCHIVE)), "a.txt");
        // "{name}-{index}" for b.txt must give "b-1.tar.gz", so the index starts at 1.
        run(List.of(step(RecipeStepType.ARCHIVE, SELECTION, OTHER_PANEL, ASK, "{name}-{index}", ArchiveFormat.TAR_GZ,
                ArchiveEncryption.NONE, "")), "b.txt");
        assertEquals("taken", Files.readString(target.resolve("a.zip")));
        assertTrue(Files.size(target.resolve("a (2).zip")) > 0);
        assertTrue(Files.size(target.resolve("b-1.tar.gz")) > 0);
    }

    @Test
    void aTxVaultContainerHoldsTheSelection() throws Exception {
        // The default TXVAULT step must write a.txvault to target; opened with "pw", it keeps the
        // folder's structure as /folder/x.txt.
        run(List.of(step(RecipeStepType.TXVAULT)), "a.txt", "folder");
        try (TxVaultStore store = TxVaultStore.open(target.resolve("a.txvault"), TxVaultCredentials.basic("pw".toCharArray()));
             InputStream input = store.openFile("/folder/x.txt")) {
            assertEquals("inner", new String(input.readAllBytes()));
        }
    }

    @Test
    void extractUnpacksAnArchiveIntoTheOtherPanel() throws Exception {
        new ArchiveService().createArchive(source.resolve("folder.zip"), List.of(source.resolve("folder")),
                new ArchiveCreateOptions(ArchiveFormat.ZIP, ArchiveCompressionMethod.DEFLATE, ArchiveCompressionLevel.NORMAL,
                        ArchiveEncryption.NONE, null, true, null), null);
        run(List.of(step(RecipeStepType.EXTRACT)), "folder.zip");
        assertEquals("inner", Files.readString(target.resolve("folder/x.txt")));
        // The zip is not encrypted, so extracting it must not prompt for a password.
        assertTrue(prompts.isEmpty());
    }

    @Test
    void renameGivesEachEntryItsTemplateNameAndRefusesTakenNames() throws Exception {
        // "{index}-{name}{ext}" over a.txt then b.txt gives 1-a.txt and 2-b.txt: the index follows
        // the selection order, and name excludes the extension.
        run(List.of(step(RecipeStepType.RENAME, SELECTION, NONE, ASK, "{index}-{name}{ext}", ArchiveFormat.ZIP,
                ArchiveEncryption.NONE, "")), "a.txt", "b.txt");
        assertTrue(Files.exists(source.resolve("1-a.txt")) && Files.exists(source.resolve("2-b.txt")));

        // Renaming 1-a.txt to 2-b.txt would take an existing name, so the run must fail with
        // rename_not_executable and leave 1-a.txt in place.
        IOException error = assertThrows(IOException.class, () -> run(List.of(step(RecipeStepType.RENAME, SELECTION,
                NONE, ASK, "2-b.txt", ArchiveFormat.ZIP, ArchiveEncryption.NONE, "")), "1-a.txt"));
        assertEquals(I18n.tr("recipe.error.rename_not_executable"), error.getMessage());
        assertTrue(Files.exists(source.resolve("1-a.txt")));
        // "{name}.txt" keeps 1-a.txt as it is and turns folder into folder.txt; the delete step
        // takes both renamed entries as its previous result and removes them.
        run(List.of(step(RecipeStepType.RENAME, SELECTION, NONE, ASK, "{name}.txt", ArchiveFormat.ZIP,
                ArchiveEncryption.NONE, ""), step(RecipeStepType.DELETE, PREVIOUS_RESULT, NONE, ASK, null,
                ArchiveFormat.ZIP, ArchiveEncryption.NONE, "")), "1-a.txt", "folder");
        assertFalse(Files.exists(source.resolve("1-a.txt")) || Files.exists(source.resolve("folder.txt")));
    }

    @Test
    void timestampSetsTheGivenInstantOnFolderContentsToo() throws Exception {
        // The instant is given as ISO-8601 text and must also reach folder/x.txt inside the
        // selected folder.
        run(List.of(step(RecipeStepType.TIMESTAMP, SELECTION, NONE, ASK, null, ArchiveFormat.ZIP, ArchiveEncryption.NONE,
                "2001-02-03T04:05:06Z")), "folder");
        assertEquals(Instant.parse("2001-02-03T04:05:06Z"),
                Files.getLastModifiedTime(source.resolve("folder/x.txt")).toInstant());
    }

    @Test
    void deleteRemovesTheSelection() throws Exception {
        run(List.of(step(RecipeStepType.DELETE)), "a.txt", "folder");
        assertFalse(Files.exists(source.resolve("a.txt")) || Files.exists(source.resolve("folder")));
        assertTrue(Files.exists(source.resolve("b.txt")));
    }

    @Test
    void aCopyRenamedOnConflictIsWhatTheNextStepDeletes() throws Exception {
        // The copy meets an existing a.txt and is renamed; the delete must remove exactly that
        // copy, so the existing a.txt keeps "existing" and "a (1).txt" is gone.
        Files.writeString(target.resolve("a.txt"), "existing");
        run(List.of(
                step(RecipeStepType.COPY, SELECTION, OTHER_PANEL, RecipeConflictPolicy.RENAME, null, ArchiveFormat.ZIP,
                        ArchiveEncryption.NONE, ""),
                step(RecipeStepType.DELETE, PREVIOUS_RESULT, NONE, ASK, null, ArchiveFormat.ZIP, ArchiveEncryption.NONE, "")),
                "a.txt");
        assertEquals("existing", Files.readString(target.resolve("a.txt")));
        assertFalse(Files.exists(target.resolve("a (1).txt")));
    }

    @Test
    void aStepWithoutItsTargetStopsTheRunAndACancelledRunStopsBeforeItsSteps() throws Exception {
        // A COPY step with target NONE must fail with invalid_destination.
        IOException error = assertThrows(IOException.class, () -> run(List.of(step(RecipeStepType.COPY, SELECTION, NONE,
                ASK, null, ArchiveFormat.ZIP, ArchiveEncryption.NONE, "")), "a.txt"));
        assertEquals(I18n.tr("error.invalid_destination"), error.getMessage());
        RecipeRunPlan plan = RecipeRunPlan.resolve(new Recipe("test", List.of(step(RecipeStepType.COPY))),
                items("a.txt"), EntryProviders.local().locationForPath(target));
        // The check passed as the third argument reports true from the start, so the run must
        // throw CancellationException before any step copies a.txt.
        assertThrows(CancellationException.class, () -> runner.run(plan, null, () -> true));
        assertFalse(Files.exists(target.resolve("a.txt")));
    }

    private RecipeRunResult run(List<RecipeStep> steps, String... names) throws Exception {
        List<FileItem> items = items(names);
        // Target's location is resolved as the other panel; run gets null for both arguments that
        // the cancel test fills.
        return runner.run(RecipeRunPlan.resolve(new Recipe("test", steps), items,
                EntryProviders.local().locationForPath(target)), null, null);
    }

    private List<FileItem> items(String... names) throws IOException {
        List<FileItem> items = new ArrayList<>();
        for (String name : names) {
            // Items keep the order of the names, which is the order the rename index counts in.
            items.add(EntryProviders.local().fileItemForPath(source.resolve(name)));
        }
        return items;
    }

    private static RecipeStep step(RecipeStepType type) {
        RecipeStep defaults = RecipeStep.defaults(type);
        // Taking the defaults' target gives each step type its usual destination, e.g. the other
        // panel for COPY, as the copy test expects.
        return step(type, SELECTION, defaults.target(), ASK, null, ArchiveFormat.ZIP, ArchiveEncryption.NONE, "");
    }

    /**
     * The type's defaults with these fields, template naming both archives and renames (null keeps
     * the defaults'); folders get their contents' timestamps too, and deletes are permanent since
     * tests have no trash.
     */
    private static RecipeStep step(RecipeStepType type, RecipeStep.Source source, RecipeStep.Target target,
                                   RecipeConflictPolicy conflict, String template, ArchiveFormat format,
                                   ArchiveEncryption encryption, String timestamp) {
        // Compression method, level and secret mode come from the type's defaults; format,
        // encryption and timestamp come from the arguments.
        RecipeStep defaults = RecipeStep.defaults(type);
        return new RecipeStep(type, source, target, conflict, template == null ? defaults.nameTemplate() : template,
                template == null ? defaults.renameTemplate() : template, format, defaults.compressionMethod(),
                defaults.compressionLevel(), encryption, defaults.secretMode(), "", timestamp, true, true);
    }
}
