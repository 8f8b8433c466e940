/*
 * Two-value flag for whether a group member is a group manager.
 */
package com.garsadex.pocket.roster.pojo;

/**
 * 群成员是否为群管理者
 */
public enum ManagerFlag {
    NO,
    YES
}
