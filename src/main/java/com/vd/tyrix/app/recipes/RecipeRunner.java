/*
 * Runs a recipe plan as an ordered chain of file operations (copy, archive, encrypted vault,
 * extract, rename, timestamp, delete), where each step can take its sources or its target from the
 * output of the step before it. The run method walks the plan's steps and checks for cancellation
 * before each one. runStep resolves the sources and the target, picks a conflict resolver and
 * dispatches on the step type. A per-run execution state carries the progress listener, the
 * cancellation check and a temporary directory that is created lazily and deleted when the run
 * ends. Archive, vault and extract steps build their result in a staging area and then publish it
 * to the target, and every password array is zeroed afterwards.
 */
package com.vd.tyrix.app.recipes;

import com.vd.txvault.TxVaultCreateOptions;
import com.vd.txvault.TxVaultCredentials;
import com.vd.txvault.TxVaultStore;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.BatchRenamePlan;
import com.vd.tyrix.operations.ConflictStrategy;
import com.vd.tyrix.operations.EntryConflictResolution;
import com.vd.tyrix.operations.EntryConflictResolver;
import com.vd.tyrix.operations.FileNameValidator;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationProgressListener;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.operations.TimestampModificationRequest;
import com.vd.tyrix.operations.TimestampModificationService;
import com.vd.tyrix.operations.TransferBandwidthLimiter;
import com.vd.tyrix.operations.VirtualFileOperations;
import com.vd.tyrix.operations.archive.ArchiveCreateOptions;
import com.vd.tyrix.operations.archive.ArchiveExtractOptions;
import com.vd.tyrix.operations.archive.ArchiveSelection;
import com.vd.tyrix.operations.archive.ArchiveService;
import com.vd.tyrix.operations.archive.ArchiveStagingService;
import com.vd.tyrix.operations.recipes.RecipeConflictPolicy;
import com.vd.tyrix.operations.recipes.RecipeSecretMode;
import com.vd.tyrix.operations.recipes.RecipeStep;
import com.vd.tyrix.operations.recipes.RecipeStepType;
import com.vd.tyrix.operations.recipes.StepOutputKind;
import com.vd.tyrix.settings.storage.SecretStore;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Holds only collaborators that are fixed at construction; everything that belongs to a single run
 * lives in RecipeExecutionState, which run creates fresh each time.
 */
final class RecipeRunner {
    private final Component parent;
    private final ArchiveService archiveService;
    private final ArchiveStagingService stagingService;
    private final TransferBandwidthLimiter bandwidthLimiter;
    private final SecretStore secretStore;
    private final AppDialogService dialogService;
    private final EntryConflictResolver promptConflictResolver;

    RecipeRunner(
        Component parent,
        ArchiveService archiveService,
        ArchiveStagingService stagingService,
        TransferBandwidthLimiter bandwidthLimiter,
        SecretStore secretStore,
        AppDialogService dialogService,
        EntryConflictResolver promptConflictResolver
    ) {
        this.parent = parent;
        // Archive, staging and dialog services fall back to defaults. The limiter, secret store
        // and prompt resolver may stay null: a null secret store makes every STORED-secret step
        // fail, and a null prompt resolver turns ASK into CANCEL.
        this.archiveService = archiveService == null ? new ArchiveService() : archiveService;
        this.stagingService = stagingService == null ? new ArchiveStagingService() : stagingService;
        this.bandwidthLimiter = bandwidthLimiter;
        this.secretStore = secretStore;
        this.dialogService = dialogService == null ? new AppDialogService() : dialogService;
        this.promptConflictResolver = promptConflictResolver;
    }

    /**
     * Returns the completion status and the step report when every step succeeds. The first
     * failing step's IOException, or a CancellationException, propagates out, and in that case the
     * report built so far is not returned.
     */
    RecipeRunResult run(
        RecipeRunPlan plan,
        OperationProgressListener progressListener,
        BooleanSupplier cancellationRequested
    ) throws Exception {
        if (plan == null) {
            throw new IOException(I18n.tr("recipe.error.invalid"));
        }
        RecipeExecutionState state = new RecipeExecutionState(progressListener, cancellationRequested);
        StringBuilder report = new StringBuilder();
        // The first step sees NONE as its previous output, so a first step that asks for the
        // previous result is judged against NONE's kind and its empty entries.
        RecipeStepOutput previous = RecipeStepOutput.NONE;
        try {
            for (RecipePlanStep planned : plan.steps()) {
                // Cancellation is checked only between steps here; inside a step the staging,
                // archive and vault code poll state::cancelled themselves.
                state.checkCancelled();
                RecipeStep step = planned.step();
                appendLine(report, I18n.tr("recipe.report.step_started", planned.index(), stepLabel(step.type())));
                RecipeStepOutput output = runStep(planned, previous, state);
                // A null step result is turned into NONE so that outputLabel and the next step's
                // resolution can call kind(), entries() and location() without null checks.
                previous = output == null ? RecipeStepOutput.NONE : output;
                appendLine(report, I18n.tr("recipe.report.step_completed", planned.index(), outputLabel(previous)));
            }
        } finally {
            // Cleanup runs in finally, so the temporary directory is removed even when a step
            // throws or the run is cancelled.
            state.cleanupTemporaryTargets(report);
        }
        // The result is built after the cleanup, so its lines reach the report.
        return new RecipeRunResult(
            I18n.tr("recipe.status.completed", plan.recipe().name()),
            report.toString().trim()
        );
    }

    private RecipeStepOutput runStep(
        RecipePlanStep planned,
        RecipeStepOutput previous,
        RecipeExecutionState state
    ) throws Exception {
        RecipeStep step = planned.step();
        // The source is resolved before the target. Resolving the target may create the run's
        // temporary directory, so a source error stops the step before any directory is made.
        List<FileItem> sources = resolveSource(planned, previous);
        PanelLocation target = resolveTarget(planned, previous, state);
        EntryConflictResolver conflictResolver = conflictResolver(step.conflictPolicy());
        // The switch has no default, so it must cover every RecipeStepType constant. Rename,
        // timestamp and delete never read the target, which is why a null target is acceptable for
        // them.
        return switch (step.type()) {
            case COPY -> copy(sources, target, conflictResolver, state);
            case ARCHIVE -> archive(sources, target, step, conflictResolver, state);
            case TXVAULT -> txVault(sources, target, step, conflictResolver, state);
            case EXTRACT -> extract(sources, target, step, conflictResolver, state);
            case RENAME -> rename(sources, step);
            case TIMESTAMP -> timestamp(sources, step);
            case DELETE -> delete(sources, step, state);
        };
    }

    private List<FileItem> resolveSource(RecipePlanStep planned, RecipeStepOutput previous) throws IOException {
        RecipeResolvedValue source = planned.source();
        if (source == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        // Sources listed explicitly in the plan are used as they are, whatever the previous step
        // produced.
        if (!source.previousResult()) {
            return source.entries();
        }
        RecipeStep step = planned.step();
        if (!step.type().acceptsPreviousSource(previous.kind())) {
            throw new IOException(I18n.tr("recipe.error.previous_result_incompatible"));
        }
        List<FileItem> sources = previous.entries();
        // A directory result that carries only a location, with no entries, is turned into a
        // single item for that directory. If no item can be built, the source list stays empty and
        // the step is rejected below.
        if (sources.isEmpty() && previous.location() != null && previous.kind() == StepOutputKind.DIRECTORY) {
            FileItem item = fileItemForLocation(previous.location());
            sources = item == null ? List.of() : List.of(item);
        }
        if (sources.isEmpty()) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        return sources;
    }

    private PanelLocation resolveTarget(
        RecipePlanStep planned,
        RecipeStepOutput previous,
        RecipeExecutionState state
    ) throws IOException {
        RecipeStep step = planned.step();
        // Step types that do not need a target get null instead of having their target checked.
        if (!step.type().requiresTarget()) {
            return null;
        }
        RecipeResolvedValue target = planned.target();
        if (target == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        // A temporary target takes precedence over previousResult. Every temporary target in one
        // run resolves to the same directory.
        if (target.temporary()) {
            return state.temporaryLocation();
        }
        if (!target.previousResult()) {
            return target.location();
        }
        if (!step.type().acceptsPreviousTarget(previous.kind())) {
            throw new IOException(I18n.tr("recipe.error.previous_result_incompatible"));
        }
        PanelLocation location = previous.location();
        // A directory result that has entries but no location falls back to the first entry's
        // navigation target.
        if (location == null && previous.kind() == StepOutputKind.DIRECTORY && !previous.entries().isEmpty()) {
            location = previous.entries().get(0).navigationTarget();
        }
        if (location == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        return location;
    }

    private RecipeStepOutput copy(
        List<FileItem> sources,
        PanelLocation target,
        EntryConflictResolver conflictResolver,
        RecipeExecutionState state
    ) throws IOException {
        // Each call builds a fresh VirtualFileOperations that is bound to this run's listener and
        // to the shared limiter.
        OperationResult result = operations(state).copy(sources, target, conflictResolver);
        failIfOperationFailed(result);
        // The output holds the entries that actually landed in the target, not the sources, so
        // renamed copies are handed on under their new names.
        return RecipeStepOutput.entries(resolveCopiedEntries(result, target));
    }

    private RecipeStepOutput delete(
        List<FileItem> sources,
        RecipeStep step,
        RecipeExecutionState state
    ) throws IOException {
        // The step moves items to the trash only when it is not a permanent delete and the
        // operations report that all the sources can be trashed; otherwise false is passed.
        boolean moveToTrash = !step.permanentDelete() && operations(state).canMoveToTrash(sources);
        OperationResult result = operations(state).delete(sources, moveToTrash);
        failIfOperationFailed(result);
        // Delete produces no entries, so a following step cannot draw its sources from this step's
        // output.
        return RecipeStepOutput.NONE;
    }

    private RecipeStepOutput timestamp(List<FileItem> sources, RecipeStep step) throws IOException {
        // A blank value or {now} (in any case) means the current time. Any other text goes to
        // Instant.parse, which throws an unchecked DateTimeParseException if the text is not an
        // ISO-8601 instant.
        Instant timestamp = resolveTimestamp(step.timestamp());
        OperationResult result = new TimestampModificationService().modify(
            sources,
            new TimestampModificationRequest(timestamp, step.includeDirectoryContents())
        );
        failIfOperationFailed(result);
        // Timestamps do not change names or locations, so the same items are handed on to the next
        // step.
        return RecipeStepOutput.entries(sources);
    }

    private RecipeStepOutput rename(List<FileItem> sources, RecipeStep step) throws IOException {
        // The listing of the first source's parent lets the plan detect name collisions with
        // siblings that are not being renamed.
        List<FileItem> existingItems = listExistingItemsForRename(sources);
        BatchRenamePlan plan = BatchRenamePlan.createFromTargetNames(
            sources,
            existingItems,
            item -> RecipeTemplateRenderer.render(step.renameTemplate(), item, sources.indexOf(item) + 1)
        );
        if (!plan.executable()) {
            throw new IOException(I18n.tr("recipe.error.rename_not_executable"));
        }
        // Entries whose name stays are not in the plan, so they are handed on as they are.
        List<FileItem> renamed = new ArrayList<>(sources);
        // Starts from all sources and drops every item the plan will rename; their refreshed items
        // are added back after each rename, at the end of the list.
        renamed.removeAll(plan.renames().stream().map(BatchRenamePlan.Row::item).toList());
        for (BatchRenamePlan.Row row : plan.renames()) {
            // Names are checked one row at a time, so an invalid name in a later row fails after
            // the earlier rows have already been renamed.
            FileNameValidator.requireValidName(row.targetName());
            EntryRef entry = row.item().entry();
            // The parent is taken from the entry before the rename is applied.
            PanelLocation parent = entry.provider().parentOf(entry);
            entry.provider().rename(entry, row.targetName());
            // The renamed entry is looked up again under its new name. If that lookup or the item
            // build fails, the item is missing from the output.
            EntryRef renamedEntry = parent == null ? null : parent.provider().findChild(parent, row.targetName());
            FileItem renamedItem = renamedEntry == null ? null : fileItemForEntry(renamedEntry, parent);
            if (renamedItem != null) {
                renamed.add(renamedItem);
            }
        }
        // If no item could be rebuilt and none kept its name, the original sources are handed on
        // instead of an empty list.
        return RecipeStepOutput.entries(renamed.isEmpty() ? sources : renamed);
    }

    private RecipeStepOutput archive(
        List<FileItem> sources,
        PanelLocation target,
        RecipeStep step,
        EntryConflictResolver conflictResolver,
        RecipeExecutionState state
    ) throws IOException {
        // The secret is obtained before any staging, so a password prompt, or a cancel from it,
        // happens before any files are touched. A step without a secret gets an empty array.
        char[] password = passwordFor(step);
        try (
            ArchiveStagingService.StagedSources stagedSources = stagingService.stageSources(sources, state::cancelled);
            ArchiveStagingService.StagedArchive stagedArchive = stagingService.prepareNewArchive(
                uniquePackageName(step.nameTemplate(), step.archiveFormat().defaultExtension(), sources, target),
                step.archiveFormat()
            )
        ) {
            ArchiveCreateOptions options = new ArchiveCreateOptions(
                step.archiveFormat(),
                step.compressionMethod(),
                step.compressionLevel(),
                step.encryption(),
                step.encryption().encrypted() ? password : null,
                true,
                null
            );
            // The archive is written inside the staging area first and is published to the target
            // only after it has been completely created.
            archiveService.createArchive(stagedArchive.archivePath(), stagedSources.sourceRoots(), options, state::cancelled);
            OperationResult result = stagingService.publishArchive(
                stagedArchive.archivePath(),
                target,
                conflictResolver,
                state::cancelled,
                state.progressListener(),
                bandwidthLimiter
            );
            failIfOperationFailed(result);
            // The output is looked up in the target under the staged archive's file name.
            return RecipeStepOutput.file(findChildItem(target, stagedArchive.archiveFileName()));
        } finally {
            // Runs on success and on failure, so the password characters do not stay in this array
            // after the step.
            Arrays.fill(password, '\0');
        }
    }

    private RecipeStepOutput txVault(
        List<FileItem> sources,
        PanelLocation target,
        RecipeStep step,
        EntryConflictResolver conflictResolver,
        RecipeExecutionState state
    ) throws IOException {
        char[] password = passwordFor(step);
        // A vault is always password protected, so an empty secret stops the step before any
        // staging.
        if (password.length == 0) {
            throw new IOException(I18n.tr("recipe.error.secret_missing"));
        }
        // The name is chosen against the final target before the vault is built, because the file
        // is created under this same name in the workspace and published from there.
        String fileName = uniquePackageName(step.nameTemplate(), ".txvault", sources, target);
        try (
            ArchiveStagingService.StagedSources stagedSources = stagingService.stageSources(sources, state::cancelled);
            ArchiveStagingService.StagedWorkspace workspace = stagingService.createWorkspace("tyrix-recipe-txvault-")
        ) {
            Path vaultPath = workspace.workspaceRoot().resolve(fileName);
            TxVaultCreateOptions createOptions = TxVaultCreateOptions.basic(password);
            // The vault is created and then reopened with the same password for writing. The try
            // block closes the store before the vault file is published.
            TxVaultStore.create(vaultPath, createOptions);
            try (TxVaultStore store = TxVaultStore.open(vaultPath, TxVaultCredentials.basic(password))) {
                for (Path sourceRoot : stagedSources.sourceRoots()) {
                    state.checkCancelled();
                    // Each staged source root becomes a top-level item under the vault root.
                    writePathToVault(store, "/", sourceRoot, state);
                }
            }
            OperationResult result = stagingService.publishArchive(
                vaultPath,
                target,
                conflictResolver,
                state::cancelled,
                state.progressListener(),
                bandwidthLimiter
            );
            failIfOperationFailed(result);
            return RecipeStepOutput.file(findChildItem(target, fileName));
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private RecipeStepOutput extract(
        List<FileItem> sources,
        PanelLocation target,
        RecipeStep step,
        EntryConflictResolver conflictResolver,
        RecipeExecutionState state
    ) throws IOException {
        // Only the first source is extracted; any further sources are ignored.
        if (sources.isEmpty()) {
            throw new IOException(I18n.tr("error.archive_source_missing"));
        }
        char[] password = passwordFor(step);
        try (
            ArchiveStagingService.StagedArchive stagedArchive = stagingService.stageArchiveSource(sources.get(0), state::cancelled);
            ArchiveStagingService.StagedWorkspace workspace = stagingService.createWorkspace("tyrix-recipe-extract-")
        ) {
            archiveService.extractArchive(
                stagedArchive.archivePath(),
                ArchiveSelection.allEntries(),
                workspace.workspaceRoot(),
                new ArchiveExtractOptions(password.length == 0 ? null : password, true, false),
                state::cancelled
            );
            // Everything extracted into the workspace is published to the target, with the step's
            // conflict policy applied.
            OperationResult result = stagingService.publishExtractedItems(
                workspace.workspaceRoot(),
                target,
                conflictResolver,
                state::cancelled,
                state.progressListener(),
                bandwidthLimiter
            );
            failIfOperationFailed(result);
            return RecipeStepOutput.entries(resolveCopiedEntries(result, target));
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private VirtualFileOperations operations(RecipeExecutionState state) {
        return new VirtualFileOperations(state.progressListener(), bandwidthLimiter);
    }

    private EntryConflictResolver conflictResolver(RecipeConflictPolicy policy) {
        // A missing policy counts as ASK, and ASK without a prompt resolver falls back to CANCEL
        // instead of leaving conflicts unanswered.
        RecipeConflictPolicy effective = policy == null ? RecipeConflictPolicy.ASK : policy;
        if (effective == RecipeConflictPolicy.ASK) {
            return promptConflictResolver == null
                ? fixedConflictResolver(RecipeConflictPolicy.CANCEL)
                : promptConflictResolver;
        }
        return fixedConflictResolver(effective);
    }

    private EntryConflictResolver fixedConflictResolver(RecipeConflictPolicy policy) {
        // The answer is the same for every conflict. Only RENAME carries a target name, the one
        // the operation suggested; other strategies pass null.
        return (type, sourceLabel, targetLabel, suggestedTargetName) -> {
            ConflictStrategy strategy = policy.strategy();
            String targetName = strategy == ConflictStrategy.RENAME ? suggestedTargetName : null;
            return new EntryConflictResolution(strategy, targetName, true);
        };
    }

    private char[] passwordFor(RecipeStep step) throws IOException {
        // Steps that need no secret get an empty array, which callers treat as having no password.
        if (step == null || !step.needsSecret()) {
            return new char[0];
        }
        if (step.secretMode() == RecipeSecretMode.STORED) {
            // A stored secret needs an available store and a non-blank key. A missing store, a
            // blank key or a null load result all give the same secret-missing error.
            if (secretStore == null || !secretStore.available() || step.secretKey().isBlank()) {
                throw new IOException(I18n.tr("recipe.error.secret_missing"));
            }
            String secret = secretStore.load(step.secretKey());
            if (secret == null) {
                throw new IOException(I18n.tr("recipe.error.secret_missing"));
            }
            return secret.toCharArray();
        }
        // Any other secret mode asks the user each time the step runs.
        return promptPassword();
    }

    private char[] promptPassword() {
        char[] password = dialogService.promptPassword(
            parent,
            I18n.tr("recipe.dialog.password_title"),
            I18n.tr("recipe.dialog.password_message"),
            I18n.tr("dialog.archive_password_label")
        );
        if (password == null) {
            // Closing the dialog is treated as cancelling the whole run. The CancellationException
            // is unchecked and passes through run unchanged.
            throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
        }
        return password;
    }

    private String uniquePackageName(String template, String extension, List<FileItem> sources, PanelLocation target)
        throws IOException {
        String suffix = extension == null ? "" : extension;
        // Tries counters 1 to 9,999 and returns the first name that is not yet present in the
        // target; a null target accepts the first candidate. For example, a render of "backup"
        // with extension ".zip" is tried as "backup.zip", and if that file exists, the render for
        // counter 2 is tried next. If the template ignores the counter, every try sees the same
        // name and the step fails once the range is used up.
        for (int counter = 1; counter < 10_000; counter++) {
            String rendered = RecipeTemplateRenderer.renderForFirst(template, sources, counter);
            // The extension is appended only when the rendered text does not already end with it,
            // so a template that ends in ".zip" does not get a second ".zip".
            String fileName = rendered.endsWith(suffix) ? rendered : rendered + suffix;
            FileNameValidator.requireValidName(fileName);
            if (target == null || target.provider().findChild(target, fileName) == null) {
                return fileName;
            }
        }
        throw new IOException(I18n.tr("recipe.error.name_template_exhausted"));
    }

    /**
     * Copied items are the target's entries whose keys the operation reports as completed, so an
     * item that a conflict resolution renamed is found under its new name, and a skipped one is
     * left out instead of the entry that was already there. Lookup errors give no items.
     */
    private List<FileItem> resolveCopiedEntries(OperationResult result, PanelLocation target) {
        if (result == null || target == null) {
            return List.of();
        }
        try {
            List<FileItem> children = target.provider().list(target, true);
            // The result follows the order of the completed keys. A key that matches several
            // children yields all of them, and a key that matches none yields nothing.
            return result.completedTargetKeys().stream()
                .flatMap(key -> children.stream().filter(child -> child.entry() != null && key.equals(child.entry().stableKey())))
                .toList();
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    private FileItem findChildItem(PanelLocation target, String name) {
        // Lookup failures give null instead of an exception, so the step still succeeds and simply
        // hands on a null item.
        if (target == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            EntryRef entry = target.provider().findChild(target, name);
            return entry == null ? null : fileItemForEntry(entry, target);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private FileItem fileItemForLocation(PanelLocation location) {
        // Only locations that can be expressed as an entry can be turned into an item.
        if (location == null || location.asEntry() == null) {
            return null;
        }
        return fileItemForEntry(location.asEntry(), location);
    }

    private FileItem fileItemForEntry(EntryRef entry, PanelLocation parentOrSelfLocation) {
        if (entry == null) {
            return null;
        }
        try {
            if (entry.localPath() != null) {
                // Local entries are rebuilt from the filesystem by the local provider, which gives
                // them their real attributes.
                return EntryProviders.local().fileItemForPath(entry.localPath());
            }
            PanelLocation navigationTarget = null;
            boolean directory = false;
            try {
                // An entry counts as a directory only when its provider can give a location to
                // navigate into. A provider error is taken to mean it is a plain file.
                navigationTarget = entry.provider().locationForEntry(entry);
                directory = navigationTarget != null;
            } catch (IOException | RuntimeException ignored) {
                navigationTarget = null;
            }
            String fileName = fileNameFrom(entry.provider().displayEntryPath(entry));
            // Non-local items are built with size 0 and the current time, because this code has no
            // real attributes for them. A directory points at its own location, and a file points
            // at the location that was passed in.
            return FileItem.from(
                entry,
                navigationTarget == null ? parentOrSelfLocation : navigationTarget,
                fileName,
                0L,
                Instant.now(),
                "",
                directory
            );
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private List<FileItem> listExistingItemsForRename(List<FileItem> sources) {
        // Only the first source's parent is listed, and any listing error gives an empty list
        // rather than failing the rename.
        if (sources == null || sources.isEmpty() || sources.get(0).entry() == null) {
            return List.of();
        }
        try {
            PanelLocation parent = sources.get(0).entry().provider().parentOf(sources.get(0).entry());
            return parent == null ? List.of() : parent.provider().list(parent, true);
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    private Instant resolveTimestamp(String timestamp) {
        String text = timestamp == null ? "" : timestamp.trim();
        if (text.isBlank() || "{now}".equalsIgnoreCase(text)) {
            return Instant.now();
        }
        return Instant.parse(text);
    }

    private void failIfOperationFailed(OperationResult result) throws IOException {
        // An aborted operation, or one with any issues, fails the step with the first failure's
        // message, or with a generic report title when no failure was recorded.
        if (result != null && (result.hasIssues() || result.aborted())) {
            if (result.failures().isEmpty()) {
                throw new IOException(I18n.tr("dialog.operation_report_title"));
            }
            OperationFailure failure = result.failures().get(0);
            throw new IOException(failure.message());
        }
    }

    private void writePathToVault(TxVaultStore store, String parentPath, Path path, RecipeExecutionState state)
        throws IOException {
        state.checkCancelled();
        // A path with no file name, such as a filesystem root, is named by its whole string.
        String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        if (Files.isDirectory(path)) {
            store.createDirectory(parentPath, name);
            // Builds the child's vault path without a double slash: the root "/" with "docs" gives
            // "/docs", and then "/docs" with "img" gives "/docs/img".
            String childParent = "/".equals(parentPath) ? "/" + name : parentPath + "/" + name;
            try (Stream<Path> stream = Files.list(path)) {
                // The directory is created first and then each child is written into it
                // recursively; cancellation is checked again for every path.
                for (Path child : stream.toList()) {
                    writePathToVault(store, childParent, child, state);
                }
            }
            return;
        }
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        try (InputStream input = Files.newInputStream(path)) {
            // Files keep their last-modified time inside the vault.
            store.writeFile(parentPath, name, input, attributes.lastModifiedTime().toInstant());
        }
    }

    private String stepLabel(RecipeStepType type) {
        // A null type is labelled as COPY, which looks up the key "recipe.step_type.copy".
        RecipeStepType effective = type == null ? RecipeStepType.COPY : type;
        return I18n.tr("recipe.step_type." + effective.name().toLowerCase(Locale.ROOT));
    }

    private String outputLabel(RecipeStepOutput output) {
        return I18n.tr("recipe.output." + output.kind().name().toLowerCase(Locale.ROOT));
    }

    private static String fileNameFrom(String displayPath) {
        String text = displayPath == null ? "" : displayPath.trim();
        // Takes the text after the last forward or backward slash, so "a/b/c.txt" gives "c.txt". A
        // trailing slash, as in "dir/", returns the whole text, because nothing follows the slash.
        int slash = Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\'));
        return slash >= 0 && slash < text.length() - 1 ? text.substring(slash + 1) : text;
    }

    private static void appendLine(StringBuilder builder, String text) {
        // The separator goes only between lines, so the report never begins with a blank line.
        if (!builder.isEmpty()) {
            builder.append(System.lineSeparator());
        }
        builder.append(text == null ? "" : text);
    }

    /**
     * Per-run state shared by every step: the progress listener, the cancellation check and the
     * lazily created temporary target directory.
     */
    private static final class RecipeExecutionState {
        private final OperationProgressListener progressListener;
        private final BooleanSupplier cancellationRequested;
        private Path temporaryRoot;
        private PanelLocation temporaryLocation;

        private RecipeExecutionState(
            OperationProgressListener progressListener,
            BooleanSupplier cancellationRequested
        ) {
            // Null inputs are replaced by a no-op listener and a check that never cancels, so
            // steps can call both without null checks.
            this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
            this.cancellationRequested = cancellationRequested == null ? () -> false : cancellationRequested;
        }

        private OperationProgressListener progressListener() {
            return progressListener;
        }

        private boolean cancelled() {
            // The interrupt flag is only read, not cleared, so an interrupted worker thread stays
            // interrupted after the CancellationException.
            return cancellationRequested.getAsBoolean() || Thread.currentThread().isInterrupted();
        }

        private void checkCancelled() {
            if (cancelled()) {
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
        }

        private PanelLocation temporaryLocation() throws IOException {
            // The directory is created on first use and reused afterwards, so all temporary
            // targets in one run share a single directory.
            if (temporaryLocation == null) {
                temporaryRoot = Files.createTempDirectory("tyrix-recipe-");
                temporaryLocation = EntryProviders.local().locationForPath(temporaryRoot);
            }
            return temporaryLocation;
        }

        private void cleanupTemporaryTargets(StringBuilder report) {
            // If no step asked for a temporary target, nothing is deleted and the report gets no
            // cleanup line.
            if (temporaryRoot == null) {
                return;
            }
            try {
                deleteRecursively(temporaryRoot);
                RecipeRunner.appendLine(report, I18n.tr("recipe.report.tmp_cleanup_completed"));
            } catch (IOException ex) {
                RecipeRunner.appendLine(report, I18n.tr("recipe.report.tmp_cleanup_failed", ex.getMessage()));
            }
        }

        private static void deleteRecursively(Path root) throws IOException {
            if (root == null || !Files.exists(root)) {
                return;
            }
            try (Stream<Path> stream = Files.walk(root)) {
                // Reverse path order puts children before their parents, for example "/t/a/b"
                // before "/t/a" before "/t", so each directory is already empty when it is
                // deleted.
                List<Path> paths = stream.sorted(Comparator.reverseOrder()).toList();
                for (Path path : paths) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }
}
