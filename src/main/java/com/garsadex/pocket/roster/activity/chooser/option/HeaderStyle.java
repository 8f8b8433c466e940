/*
 * The two header styles a chooser can use: default and TYPE_HEADER_SELF.
 */
package com.garsadex.pocket.roster.activity.chooser.option;

public enum HeaderStyle {

    TYPE_DEFAULT,
    TYPE_HEADER_SELF
}
