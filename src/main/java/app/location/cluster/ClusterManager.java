package app.location.cluster;

import app.sdk.core.internal.dbscan.GeoProjector;
import app.sdk.core.internal.dbscan.runner.DbscanRunner;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.ClusterTable;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.LocationStore;
import app.sdk.core.internal.storage.db.PoiDao;
import app.sdk.core.internal.util.ClusterDefaults;
import app.sdk.core.internal.util.CollectionUtils;
import app.sdk.core.internal.util.ConnectivityChecker;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager {

	public final Context context;
	public final SdkStorage clusterStore;

	public ClusterManager(final Context context, final SdkStorage clusterStore) {
		this.context = context;
		this.clusterStore = clusterStore;
	}

	/**
	 * Processes the locations and builds, labels and tags clusters in preparation for comparison
	 *
	 * @param currentTimeMillis Current time in milliseconds
	 * @return True if the clusters were tagged, false if not
	 */
	public boolean processLocations(long currentTimeMillis) {
		boolean clustersPresent = false;

		// dbscan runners
		final DbscanRunner vanillaDbscanRunner;
		final DbscanRunner protoDbscanRunner;

		// in-memory one-time lists
		final Set<Point> vanillaDBscanPoints;
		final Set<Point> vanillaNoisePoints;
		final Set<Point> protoDbscanPoints;
		final List<Cluster> vanillaClusters;
		final List<Cluster> protoClusters;

		// The stored span is subtracted directly from the millisecond timestamp, so it is used as
		// milliseconds. Both values bound the location query; 3000 is the count default.
		final long lastUTCms = currentTimeMillis - clusterStore.preferences.getLong("MAX_CLUSTER_LOCATIONS_DAYS_LABEL", ClusterDefaults.MAX_CLUSTER_LOCATIONS_DAYS);
		final int locationLimit = clusterStore.preferences.getInt("MAX_CLUSTER_LOCATION_COUNT_LABEL", 3000);
		//get locations
		final List<ContainerLocation> containerLocations;
		synchronized (DbLocks.locationLock) {
			containerLocations = new LocationStore(this.context).getLocations(lastUTCms, locationLimit);
		}
		if (CollectionUtils.isNotEmpty(containerLocations)) {
			containerLocations.size();
		} else {
			// With no locations, stored clusters are left untouched and the method reports false.
			new ConnectivityChecker().checkConnectivity(this.context);
			return false;
		}

		/*
		* build vanillaDbscanPoints list from Locations List
		*/
		vanillaDBscanPoints = new HashSet<>();  // if list read from DB, it must be a set to avoid duplicates
		for (final ContainerLocation location : containerLocations) {
			// Each point keeps projected axes as {y, x} and raw {lat, long}. It starts with the
			// "noise" label until a cluster relabels it.
			final double[] yXaxis = {location.getY_latitude(), location.getX_longitude()};
			final double[] pXaxis = {location.getLatitude(), location.getLongitude()};
			final Point point = new Point(pXaxis, location.getTime(), yXaxis, location.getLocationId(), "noise");
			vanillaDBscanPoints.add(point);
		}

		/*
		* VANILLA DBSCAN
		*/
		System.gc();
		vanillaDbscanRunner = new DbscanRunner(clusterStore, false);
		final Pair<List<Cluster>, Set<Point>> vanillaDbscanOut = vanillaDbscanRunner.run(vanillaDBscanPoints);
		vanillaClusters = vanillaDbscanOut.first;
		vanillaNoisePoints = vanillaDbscanOut.second;
		vanillaClusters.size();
		/*
		* Finished VANILLA DBSCAN
		 */

		/*
		VANILLA CLUSTERS - LABELS
		*/
		if (CollectionUtils.isNotEmpty(vanillaClusters)) {
			// Sorting before labelling means a label's index follows the Cluster ordering: v_0,
			// v_1, ...
			Collections.sort(vanillaClusters);
			for (int i = 0; i < vanillaClusters.size(); i++) {
				Cluster cluster = vanillaClusters.get(i);
				String clusterLabel = "v_" + i;
				cluster.setLabel(clusterLabel);
				cluster.setType(Cluster.ClusterType.VANILLA);
				cluster.getPointsCount();
				for (Point point : cluster.getPoints()) {
					// labelClusters later counts visits from these per-point labels.
					point.setClusterLabel(clusterLabel); //used in saving later in the process
				}
			}
		}
		/*
		* End of VANILLA CLUSTERS - LABELS
		*/

		/*
		PROTO DBSCAN
		*/
		boolean skipProtoClustering = vanillaNoisePoints == null || vanillaNoisePoints.isEmpty();
		// Without noise the table is replaced by vanilla clusters only, which are then counted
		// and tagged.
		if (skipProtoClustering) {
			// no noise: store the vanilla clusters only
			// clear tables first
			synchronized (DbLocks.clusterLock) {
				new ClusterTable(this.context).deleteAll();
				//save all vanilla clusters to db
				clusterStore.storeClusters(this.context, vanillaClusters);
			}
			// count and tag the stored clusters
			clustersPresent = labelClusters();
		} else {
			// we have noise, run proto clustering
			// mark all Noise Points as UNKNOWN for the purpose of proto clustering
			for (Point point : vanillaNoisePoints) {
				// Resets the status so the second run treats these points as unvisited.
				point.setStatus(Point.PointStatus.UNKNOWN);
			}
			// run DBScan to create proto clusters
			protoDbscanPoints = vanillaNoisePoints; // input for proto dbscan is the noise collected above
			protoDbscanRunner = new DbscanRunner(clusterStore, true);
			final Pair<List<Cluster>, Set<Point>> protoDbscanOut = protoDbscanRunner.run(protoDbscanPoints);
			protoClusters = protoDbscanOut.first;
			final Set<Point> protoNoisePoints = protoDbscanOut.second;
			protoClusters.size();
			protoNoisePoints.size();

			/*
			 * PROTO CLUSTERING - LABELS
			 */
			if (CollectionUtils.isNotEmpty(protoClusters)) {
				Collections.sort(protoClusters);
				for (int i = 0; i < protoClusters.size(); i++) {
					Cluster cluster = protoClusters.get(i);
					String clusterLabel = "p_" + i;
					cluster.setLabel(clusterLabel);
					cluster.setType(Cluster.ClusterType.PROTO);
					cluster.getPointsCount();
					for (Point point : cluster.getPoints()) {
						point.setClusterLabel(clusterLabel); //used in saving later
					}
				}
				// concat
				vanillaClusters.addAll(protoClusters);
				vanillaClusters.size();
			}
			/*
			 *End OF PROTO CLUSTERING - LABELS
			 */

			// if we still have noise, keep it in one bulk cluster
			if (!protoNoisePoints.isEmpty()) {
				final String noiseLabel = "noise"; //common label for all noise points
				// Points still unclustered share one NOISE cluster labelled "noise".
				final Cluster noiseCluster = new Cluster(noiseLabel, protoNoisePoints, Cluster.ClusterType.NOISE);
				for (Point point : noiseCluster.getPoints()) {
					point.setClusterLabel(noiseLabel); //used in saving later
				}
				vanillaClusters.add(noiseCluster);
				vanillaClusters.size();
			}

			// save Locations
			final List<Point> noise = new ArrayList<>(protoNoisePoints);
			synchronized (DbLocks.locationLock) {
				new LocationStore(this.context).saveNoise(noise);
			}

			/* save entire Clusters */
			synchronized (DbLocks.clusterLock) {
				// Delete and insert run under one hold of the lock, so no other holder of
				// clusterLock sees an empty table between them.
				new ClusterTable(this.context).deleteAll();
				new ClusterTable(this.context).insertClusters(vanillaClusters);
			}

			// count and tag the stored clusters
			clustersPresent = labelClusters();
		}

		return clustersPresent;
	}

	/**
	 * Counts the visits to each vanilla cluster and tags the clusters with nearby POI sets
	 *
	 * @return True if the clusters were tagged, false if not
	 */
	public boolean labelClusters() {
		// Counts visits per vanilla cluster. Points are sorted, and each run of consecutive equal
		// labels counts once. For example, v_0,v_0,v_1,v_0 gives v_0=2 and v_1=1.
		boolean clustersPresent = false;
		final HashMap<String, Integer> tags = new HashMap<>();
		final List<Cluster> clusters = clusterStore.getClusters(this.context, Cluster.ClusterType.VANILLA);
		if (!CollectionUtils.isNotEmpty(clusters)) {
			return false;
		}

		final List<Point> points = new ArrayList<>();
		for (final Cluster cluster : clusters) {
			points.addAll(cluster.getPoints());
		}

		Collections.sort(points);

		points.size();

		for (int i = 0; i < points.size(); i++) {
			final Point point = points.get(i);
			final String clusterLabel = point.getClusterLabel();

			Integer clusterValue = null;

			// first cluster only
			if (i == 0) {
				// A leading noise point is skipped. The next non-noise point still differs from it
				// in label, so that point is counted.
				if (point.getClusterLabel().equals("noise")) {
					continue; // skip noise as first element
				}
				// else enter value
				clusterValue = 1;
			}
			// not the first cluster
			else {
				if (clusterLabel.equals(points.get(i - 1).getClusterLabel())) {
					continue; // and we are in the same cluster as the previous point, then skip
				}
				// new cluster: count it unless it is noise
				else {
					if (clusterLabel.equals("noise")) {
						continue; //skip Noise
					} else {
						if (tags.containsKey(clusterLabel)) {
							clusterValue = tags.get(clusterLabel) + 1;
						} else {
							clusterValue = 1;
						}
					}
				}
			}

			tags.put(clusterLabel, clusterValue);
		}

		tags.toString();

		synchronized (DbLocks.clusterLock) {
			new ClusterTable(this.context).insertClusterCounts(tags);
		}

		final List<Cluster> allClusters = clusterStore.getClusters(this.context, Cluster.ClusterType.VANILLA);
		allClusters.size();

		if (CollectionUtils.isNotEmpty(allClusters)) {
			final List<String> quads = getQuadTrees(allClusters);

			if (CollectionUtils.isNotEmpty(quads)) {
				quads.size();

				final List<ContainerClientPoi> pois;
				synchronized (DbLocks.POI_LOCK) {
					pois = new PoiDao(this.context).getPoisByQuads(quads);
				}

				pois.size();

				if (CollectionUtils.isNotEmpty(pois)) {
					final GeoProjector geoProjector = new GeoProjector();
					final int radius = clusterStore.getRadius();

					for (final Cluster cluster : allClusters) {
						for (final Point p : cluster.getPoints()) {

							// Only core points are tested against POIs.
							if (!p.getStatus().equals(Point.PointStatus.CORE_POINT)) {
								continue;
							}

							for (final ContainerClientPoi poi : pois) {
								// A latitude of exactly 0 is treated as having no position.
								if (poi.getLatitude() == 0) {
									continue;
								}

								// Each set ID is added to a cluster at most once.
								if (cluster.getTags().contains(poi.getSetId())) {
									continue;
								}

								double yc = geoProjector.projectLatitude(poi.getLatitude());
								double xc = geoProjector.projectLongitude(poi.getLongitude());

								// Euclidean distance in projected space. pointsAxis[0] is y and
								// [1] is x, matching the {y, x} order set when the points were
								// built. The radius must use the same units.
								double distance = Math.sqrt(Math.pow((yc - p.getPointsAxis()[0]), 2) + Math.pow((xc - p.getPointsAxis()[1]), 2));

								if (distance <= radius) {
									poi.getSetId();
									cluster.getLabel();
									cluster.getTags().add(poi.getSetId());
								}
							}
						}
					}

					// save clusters
					List<Pair<String, List<String>>> sets = new ArrayList<>();

					for (final Cluster cluster1 : allClusters) {
						sets.add(new Pair<>(cluster1.getLabel(), cluster1.getTags()));
					}

					clusterStore.storeTags(this.context, sets);

					// if we got here, we can be sure that there's clusters to compare
					clustersPresent = true;

				}
			}
		}

		return clustersPresent;
	}

	/**
	 * With empty input, vanilla clusters are loaded from storage. Returns distinct non-empty quad
	 * strings in first-seen order, skipping NOISE clusters.
	 */
	public List<String> getQuadTrees(List<Cluster> clusters) {
		final List<String> tree = new ArrayList<>();

		if (!CollectionUtils.isNotEmpty(clusters)) {
			clusters = clusterStore.getClusters(this.context, Cluster.ClusterType.VANILLA);
		}

		if (CollectionUtils.isNotEmpty(clusters)) {
			for (Cluster c : clusters) {
				if (Cluster.ClusterType.NOISE.equals(c.getType())) {
					String str = "cluster ignoring noise: " + c.getType();
					continue;
				}

				String quad = c.getQuadTree();

				if (CollectionUtils.hasText(quad) && !tree.contains(quad)) {
					tree.add(quad);
				}
			}
		}

		return tree;
	}
}
