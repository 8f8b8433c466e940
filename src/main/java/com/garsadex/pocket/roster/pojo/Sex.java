/*
 * Sex of a contact, either male or female.
 */
package com.garsadex.pocket.roster.pojo;

/**
 * 性别
 */
public enum Sex {
    MALE,
    FEMALE
}
