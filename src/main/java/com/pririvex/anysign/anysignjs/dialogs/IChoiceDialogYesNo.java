/*
 * Two callbacks, one for each answer of a yes/no choice.
 */
package com.pririvex.anysign.anysignjs.dialogs;

public interface IChoiceDialogYesNo {
    void yesAction();
    void noAction();
}
