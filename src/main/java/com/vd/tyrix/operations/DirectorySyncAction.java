package com.vd.tyrix.operations;

/**
 * What a synchronisation does with one compared row; LEFT and RIGHT name the side written.
 */
public enum DirectorySyncAction {
    NONE,
    COPY_FILE_TO_LEFT,
    COPY_FILE_TO_RIGHT,
    UPDATE_LEFT,
    UPDATE_RIGHT,
    CREATE_DIRECTORY_LEFT,
    CREATE_DIRECTORY_RIGHT,
    DELETE_LEFT,
    DELETE_RIGHT;

    public boolean plannedChange() {
        return this != NONE;
    }

    public boolean deletion() {
        return this == DELETE_LEFT || this == DELETE_RIGHT;
    }
}
