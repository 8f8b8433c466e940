/*
 * Channel of a recent contact: phone, message, email or IM.
 */
package com.garsadex.pocket.roster.pojo;

/**
 * 最近联系的方式
 */
public enum OperationType {
    PHONE,
    MESSAGE,
    EMAIL,
    IM
}
