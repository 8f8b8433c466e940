/*
 * Bundles getList's response: mapped cds, raw dels values, and mapped remove_cds.
 */
package com.garsadex.pocket.cloud.net;

import com.garsadex.pocket.cloud.pojo.Cloud;

import java.util.List;

public class CloudListResult {
	public List<Cloud> clouds;
	public List<Long> dels;
	// 物理收回的
	public List<Cloud> removedClouds;
}
