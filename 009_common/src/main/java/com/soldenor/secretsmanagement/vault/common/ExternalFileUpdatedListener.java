/*
 * Called by FileWatcher, on its watcher thread, when the watched file changes.
 */
package com.soldenor.secretsmanagement.vault.common;

public interface ExternalFileUpdatedListener {

    void fileUpdated();

}
