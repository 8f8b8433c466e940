/*
 * Empty abstract base that AppDao extends; it declares no members.
 */
package com.garsadex.pocket.app.dao;

public abstract class BaseAppDao {
}
