/*
 * Binds the generic BaseDao to Cloud rows as the base type that CloudDao extends.
 */
package com.garsadex.pocket.cloud.dao;

import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.dao.BaseDao;

public abstract class CloudBaseDao extends BaseDao<Cloud> {

}
