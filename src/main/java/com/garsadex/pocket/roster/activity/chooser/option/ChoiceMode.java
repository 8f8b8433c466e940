/*
 * Selection modes; ChooserListAdapter returns a group click at once under SINGLE_CHOICE.
 */
package com.garsadex.pocket.roster.activity.chooser.option;

public enum ChoiceMode {

    MUTI_CHOICE,
    SINGLE_CHOICE
}
