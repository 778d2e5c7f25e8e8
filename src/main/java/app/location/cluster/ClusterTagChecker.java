/*
 * Checks whether any stored cluster carries a given tag. The set-id list only chooses which
 * cluster types to read, and the location id is then looked up in each chosen cluster's tags,
 * stopping at the first match; ClusterManager supplies only its context and storage.
 */
package app.location.cluster;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.ClusterTable;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.util.CollectionUtils;

import android.content.Context;
import android.text.TextUtils;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;

import java.util.List;
import java.util.Locale;

public class ClusterTagChecker {
	public final ClusterManager clusterManager;

	public ClusterTagChecker(final Context context, final SdkStorage clusterStore) {
		this.clusterManager = new ClusterManager(context, clusterStore);
	}

	public boolean hasTagMatch(final String locationId, final List<String> setIds) {
		// get the clusters of the requested types, or all clusters when both or neither are requested
		final ClusterManager manager = clusterManager;
		Cluster.ClusterType type = Cluster.ClusterType.VANILLA;
		final List<Cluster> clusters;
		// Examples: ["vanilla","proto"] or ["home"] reads every cluster; ["proto"] or
		// ["proto","home"] reads only proto clusters; ["vanilla"] reads only vanilla ones.
		if (setIds.contains(type.name().toLowerCase(Locale.ROOT))
				&& setIds.contains(Cluster.ClusterType.PROTO.name().toLowerCase(Locale.ROOT))) {
			// Holding clusterLock keeps this read from running between the delete and the insert
			// that rewrite the table.
			synchronized (DbLocks.clusterLock) {
				clusters = new ClusterTable(manager.context).getAllClusters();
			}
		} else {
			if (!setIds.contains(type.name().toLowerCase(Locale.ROOT))) {
				type = Cluster.ClusterType.PROTO;
			}
			if (setIds.contains(type.name().toLowerCase(Locale.ROOT))) {
				clusters = manager.clusterStore.getClusters(manager.context, type);
			} else {
				synchronized (DbLocks.clusterLock) {
					clusters = new ClusterTable(manager.context).getAllClusters();
				}
			}
		}

		clusters.size();
		if (CollectionUtils.isNotEmpty(clusters)) {
			for (final Cluster cluster : clusters) {
				final List<String> clusterTags = cluster.getTags();
				cluster.getLabel();
				clusterTags.size();
				TextUtils.join(",", clusterTags);
				// Clusters with empty tags are skipped, so false comes back when nothing was read
				// or no cluster holds the id.
				if (CollectionUtils.isNotEmpty(clusterTags) && clusterTags.contains(locationId)) {
					return true;
				}

			}
		}

		return false;
	}
}
