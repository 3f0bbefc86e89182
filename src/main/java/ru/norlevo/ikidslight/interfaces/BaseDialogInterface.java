/*
 * Common contract for dialog classes: set up views and listeners, and cancel.
 */
package ru.norlevo.ikidslight.interfaces;

public interface BaseDialogInterface {
    void cancel();
    void initElements();
	void initListeners();
}
