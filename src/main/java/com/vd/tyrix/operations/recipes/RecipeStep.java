package com.vd.tyrix.operations.recipes;

import com.vd.tyrix.operations.archive.ArchiveCompressionLevel;
import com.vd.tyrix.operations.archive.ArchiveCompressionMethod;
import com.vd.tyrix.operations.archive.ArchiveEncryption;
import com.vd.tyrix.operations.archive.ArchiveFormat;

/**
 * One step of a recipe: its type, where its source and target come from, and the fields its type
 * reads. nameTemplate names a new archive or container, renameTemplate the renamed entries;
 * timestamp is an ISO-8601 instant, or blank or "{now}" for the time of the run. secretKey names
 * the stored password and is never null.
 */
public record RecipeStep(
        RecipeStepType type,
        Source source,
        Target target,
        RecipeConflictPolicy conflictPolicy,
        String nameTemplate,
        String renameTemplate,
        ArchiveFormat archiveFormat,
        ArchiveCompressionMethod compressionMethod,
        ArchiveCompressionLevel compressionLevel,
        ArchiveEncryption encryption,
        RecipeSecretMode secretMode,
        String secretKey,
        String timestamp,
        boolean includeDirectoryContents,
        boolean permanentDelete
) {
    /**
     * The entries a step starts from.
     */
    public enum Source {
        SELECTION,
        PREVIOUS_RESULT
    }

    /**
     * The folder a step writes into; NONE for the steps that need none.
     */
    public enum Target {
        NONE,
        OTHER_PANEL,
        PREVIOUS_RESULT,
        TEMPORARY
    }

    /**
     * A new step of the type on the selection, into the other panel when the type has a target,
     * asking on conflicts, named after the first source, as a normally compressed ZIP; its
     * password is asked for, except that an extraction has none.
     */
    public static RecipeStep defaults(RecipeStepType type) {
        return new RecipeStep(type, Source.SELECTION, type.requiresTarget() ? Target.OTHER_PANEL : Target.NONE,
                RecipeConflictPolicy.ASK, "{name}", "{name}{ext}", ArchiveFormat.ZIP, ArchiveCompressionMethod.LZMA2,
                ArchiveCompressionLevel.NORMAL, ArchiveEncryption.NONE,
                type == RecipeStepType.EXTRACT ? RecipeSecretMode.NONE : RecipeSecretMode.PROMPT, "", "", false, false);
    }

    /**
     * A container always needs a password, an archive when it is encrypted, and an extraction
     * when its secret mode is not NONE.
     */
    public boolean needsSecret() {
        return switch (type) {
            case TXVAULT -> true;
            case ARCHIVE -> encryption.encrypted();
            case EXTRACT -> secretMode != RecipeSecretMode.NONE;
            default -> false;
        };
    }
}
