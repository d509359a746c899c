/*
 * Compares security objects between two zones and stores one result row per changed role in the
 * SRC table. execute reads a configuration record, builds family, module and role type filters,
 * then runs five comparison passes in dependency order: workflow REST fields, workflow security,
 * REST fields, permissions, then roles. Each pass returns a map from object name to change
 * documents, and later passes receive earlier maps through ChangedProfileMaps. The role pass also
 * walks the parent and child role trees of both zones and folds child changes into their parents.
 * Finally the old rows for the label are deleted, and role information from roleDocMap or fresh
 * role queries fills each inserted row.
 */
package net.sysaza.audit.src;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.sysaza.audit.NwSysAuditException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block that runs the whole comparison inside execute; every helper is static and shares
 * state only through the maps passed between them.
 */
public class SecurityReleaseComparisonAsync extends LogicBlockBase {

	// column name constants
	public static final String roleKey = "Role";
	public static final String descriptionKey = "Description";
	public static final String roleTypeKey = "RoleType";
	public static final String familyKey = "SystemGroup";
	public static final String moduleKey = "ProductModule";
	/**
	 * Field of the SRC row that holds the document listing a role's changes under the key
	 * "Changes".
	 */
	public static final String changeTextBox = "SRCChangeTextBox";
	/**
	 * When true, results are written through the from-zone context instead of the to-zone context.
	 */
	public static final String saveToFromZoneKey = "SRCSaveToFromZone";
	public static final String labelKey = "Label";
	public static final String toZoneKey = "ToZone";
	public static final String fromZoneKey = "FromZone";
	public static final String familySelectionKey = "SynFamily";
	public static final String moduleSelectionKey = "SynModule";
	public static final String roleTypeSelectionKey = "RoleTypeMultiSelect";
	public static final String toReleaseKey = "ToRelease";
	public static final String fromReleaseKey = "FromRelease";
	/**
	 * Used only for the Manage Zones lookup: the Zone value selects the row, and Release is read
	 * from it.
	 */
	private static final String zoneKey = "Zone";
	private static final String releaseKey = "Release";

	/**
	 * Validates the record, compares both zones and replaces the SRC rows for the label, returning
	 * an empty output; the results exist only in the SRC table.
	 */
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

		Document rec = logicBlockInput.getInputRecordData();

		// Label, ToZone and FromZone must all be present, and each missing one is reported by its
		// key name before any query runs. The other selections are optional.
		if (rec.getString(SecurityReleaseComparisonAsync.labelKey) == null) {

			throw new NwSysAuditException(
					NwSysAuditException.ErrorCode.SRC_CONFIG_TABLE_MISSING_VALUES,
					SecurityReleaseComparisonAsync.labelKey);
		}

		if (rec.getString(SecurityReleaseComparisonAsync.toZoneKey) == null) {

			throw new NwSysAuditException(
					NwSysAuditException.ErrorCode.SRC_CONFIG_TABLE_MISSING_VALUES,
					SecurityReleaseComparisonAsync.toZoneKey);
		}

		if (rec.getString(SecurityReleaseComparisonAsync.fromZoneKey) == null) {

			throw new NwSysAuditException(
					NwSysAuditException.ErrorCode.SRC_CONFIG_TABLE_MISSING_VALUES,
					SecurityReleaseComparisonAsync.fromZoneKey);
		}

		String toZone = rec.getString(SecurityReleaseComparisonAsync.toZoneKey);
		String fromZone = rec.getString(SecurityReleaseComparisonAsync.fromZoneKey);
		// An absent flag defaults to false, so results go to the destination zone.
		boolean saveToFromZone = rec.getBoolean(SecurityReleaseComparisonAsync.saveToFromZoneKey, false);
		String label = rec.getString(SecurityReleaseComparisonAsync.labelKey);
		List<String> families = new ArrayList<>();

		if (rec.getList(SecurityReleaseComparisonAsync.familySelectionKey) != null) {
			// The raw Collection cast copies the untyped BSON list without checking its elements,
			// so a non-string entry would only fail later when it is used as a String.
			families.addAll((Collection) rec.getList(SecurityReleaseComparisonAsync.familySelectionKey));
		}

		List<String> modules = new ArrayList<>();

		if (rec.getList(SecurityReleaseComparisonAsync.moduleSelectionKey) != null) {
			modules.addAll((Collection) rec.getList(SecurityReleaseComparisonAsync.moduleSelectionKey));
		}

		List<String> roleTypes = new ArrayList<>();

		if (rec.getList(SecurityReleaseComparisonAsync.roleTypeSelectionKey) != null) {
			roleTypes.addAll((Collection) rec.getList(SecurityReleaseComparisonAsync.roleTypeSelectionKey));
		}

		// All three $in clauses are built, but each is used only if its selection list is
		// non-empty.
		Document familyFilter = new Document(SecurityReleaseComparisonAsync.familyKey,
				new Document("$in", families));
		Document moduleFilter = new Document(SecurityReleaseComparisonAsync.moduleKey,
				new Document("$in", modules));
		Document roleTypeFilter = new Document(SecurityReleaseComparisonAsync.roleTypeKey,
				new Document("$in", roleTypes));

		// These stay empty documents when no selection applies to them, and they are passed to the
		// queries unchanged.
		Document famOnlyFilter = new Document();
		Document famModFilter = new Document();
		Document famModRoleTypeFilter = new Document();

		List<Document> famModFilterInclusions = new ArrayList<>();
		List<Document> famModRoleTypeFilterInclusions = new ArrayList<>();

		// Worked example: families [A], modules [], roleTypes [X] gives famOnlyFilter = family
		// clause, famModFilter = family clause alone, and famModRoleTypeFilter = $and of the
		// family and role type clauses.
		if (!families.isEmpty()) {
			famOnlyFilter = familyFilter;
			famModFilterInclusions.add(familyFilter);
			famModRoleTypeFilterInclusions.add(familyFilter);
		}
		if (!modules.isEmpty()) {
			famModFilterInclusions.add(moduleFilter);
			famModRoleTypeFilterInclusions.add(moduleFilter);
		}
		if (!roleTypes.isEmpty()) {
			famModRoleTypeFilterInclusions.add(roleTypeFilter);
		}
		// A single clause is used directly instead of wrapping a one-element $and.
		if (famModFilterInclusions.size() == 1) {
			famModFilter = famModFilterInclusions.get(0);
		} else if (famModFilterInclusions.size() > 1) {
			famModFilter = new Document("$and", famModFilterInclusions);
		}
		if (famModRoleTypeFilterInclusions.size() == 1) {
			famModRoleTypeFilter = famModRoleTypeFilterInclusions.get(0);
		} else if (famModRoleTypeFilterInclusions.size() > 1) {
			famModRoleTypeFilter = new Document("$and", famModRoleTypeFilterInclusions);
		}

		NwContext nwCtx = getNwContext();

		// Both contexts share the caller's user, tenant and base lifecycle and differ only by
		// zone. try-with-resources keeps them open until every read and write below has finished.
		try (
				NwContext toCtx = new NwUserContextBuilder(nwCtx.getUser())
						.setTenant(nwCtx.getTenant())
						.setZone(toZone)
						.setLifecycle(nwCtx.getZoneData().getBaseLife())
						.build();
				NwContext fromCtx = new NwUserContextBuilder(nwCtx.getUser())
						.setTenant(nwCtx.getTenant())
						.setZone(fromZone)
						.setLifecycle(nwCtx.getZoneData().getBaseLife())
						.build();
		) {

			// The order of the passes matters. WF_SEC needs the WF_RF map, PERM needs the RF and
			// WF_SEC maps, and ROLE needs the PERM map, because each comparer receives the earlier
			// changes as input. Reordering would hand a later pass incomplete maps.
			Map<String, List<Document>> wfRfChangedProfileMap = buildChangedProfileMap(
					ObjectType.WF_RF, fromCtx, toCtx,
					famOnlyFilter, famModFilter, famModRoleTypeFilter,
					new ChangedProfileMaps(null, null, null));

			Map<String, List<Document>> wfSecChangedProfileMap = buildChangedProfileMap(
					ObjectType.WF_SEC, fromCtx, toCtx,
					famOnlyFilter, famModFilter, famModRoleTypeFilter,
					new ChangedProfileMaps(wfRfChangedProfileMap, null, null));

			Map<String, List<Document>> rfChangedProfileMap = buildChangedProfileMap(
					ObjectType.RF, fromCtx, toCtx,
					famOnlyFilter, famModFilter, famModRoleTypeFilter,
					new ChangedProfileMaps(null, null, null));

			Map<String, List<Document>> permChangedProfileMap = buildChangedProfileMap(
					ObjectType.PERM, fromCtx, toCtx,
					famOnlyFilter, famModFilter, famModRoleTypeFilter,
					new ChangedProfileMaps(rfChangedProfileMap, wfSecChangedProfileMap, null));

			// Starts empty and is passed through ChangedProfileMaps to addToRoleDocMap during the
			// ROLE pass. The hierarchy walk and the insert loop read it afterwards.
			Map<String, RoleDocObj> roleDocMap = new HashMap<>();
			Map<String, List<Document>> roleChangedProfileMap = buildChangedProfileMap(
					ObjectType.ROLE, fromCtx, toCtx,
					famOnlyFilter, famModFilter, famModRoleTypeFilter,
					new ChangedProfileMaps(permChangedProfileMap, null, roleDocMap));

			NwContext writeToCtx;

			// Destination of the delete and the inserts, and also the context for the release
			// lookups below.
			if (saveToFromZone) {
				writeToCtx = fromCtx;
			} else {
				writeToCtx = toCtx;
			}

			// Call Manage Zones to get each zones release info
			Document fromMZ = SecurityReleaseComparison.callMetadataQuery(writeToCtx,
					fromZone, SecurityReleaseComparisonAsync.zoneKey,
					SecurityReleaseComparisonAsync.MANAGED_ZONES_TABLE_ENTRY,
					SecurityReleaseComparisonAsync.MANAGED_ZONES_MAP);
			// Both zone rows are read through writeToCtx; the zone is chosen by the Zone field
			// value, not by the context.
			Document toMZ = SecurityReleaseComparison.callMetadataQuery(writeToCtx,
					toZone, SecurityReleaseComparisonAsync.zoneKey,
					SecurityReleaseComparisonAsync.MANAGED_ZONES_TABLE_ENTRY,
					SecurityReleaseComparisonAsync.MANAGED_ZONES_MAP);

			String fromRelease = fromMZ.getString(SecurityReleaseComparisonAsync.releaseKey);
			String toRelease = toMZ.getString(SecurityReleaseComparisonAsync.releaseKey);

			// Header fields are set once and the same document is reused for every role. Role,
			// RoleType, Description, SystemGroup and ProductModule are overwritten on each pass
			// through the loop. The delete below is committed before any insert, so rerunning a
			// label replaces its earlier rows rather than adding to them.
			Document srcInsertDoc = new Document();
			srcInsertDoc.put(labelKey, label);
			srcInsertDoc.put(fromZoneKey, fromZone);
			srcInsertDoc.put(toZoneKey, toZone);
			srcInsertDoc.put(fromReleaseKey, fromRelease);
			srcInsertDoc.put(toReleaseKey, toRelease);

			// Delete old records
			deleteRecordsSRC(writeToCtx, new Document(labelKey, label));

			// figure out roles + hierarchy, create list of doc items, then insert them
			if (roleChangedProfileMap != null && !roleChangedProfileMap.keySet().isEmpty()) {

				// Each key is a role name, either from the direct role comparison or added by the
				// hierarchy walk. Each value is that role's change list.
				for (Map.Entry<String, List<Document>> entry : roleChangedProfileMap.entrySet()) {

					String key = entry.getKey();
					List<Document> changesToRole = entry.getValue();

					if (changesToRole != null) {

						srcInsertDoc.put(SecurityReleaseComparisonAsync.changeTextBox,
								new Document("Changes", changesToRole));
					}

					// Roles reached only through the hierarchy may have no roleDocMap entry. In
					// that case roleDocObj is null and the role is looked up by name.
					RoleDocObj roleDocObj = roleDocMap.get(key);
					insertRoleInfoIntoSrcDoc(fromCtx, toCtx, roleDocObj, key, srcInsertDoc);

					// insert the data into the SRC table for every role that had changes
					performInsertSRC(writeToCtx, srcInsertDoc);
				}
			}
		}
		// Nothing is returned to the caller; the outcome is the set of SRC rows written above.
		return new LogicBlockOutputDefault.Builder().build();
	}

	/**
	 * Zone metadata table read by execute to get each zone's Release value.
	 */
	private static final BdmType MANAGE_ZONES_TABLE_TYPE = BdmType.CLOUDAUTH;
	private static final NwDbTableTypeEntry MANAGED_ZONES_TABLE_ENTRY =
			new NwDbTableTypeEntry("znwZones", MANAGE_ZONES_TABLE_TYPE);
	public static final Map<String, NwDataFieldType> MANAGED_ZONES_MAP =
			Map.of("Zone", NwDataFieldType.TEXT,
					"Release", NwDataFieldType.TEXT);

	/**
	 * Field types for the root query in traverseRolesStartingAtRootNodes. Each relationship row
	 * links a ParentRoleName to a ChildRoleName.
	 */
	public static final String PARENT = "ParentRoleName";
	public static final Map<String, NwDataFieldType> ROLE_RELATIONSHIPS_FIELD_TYPES =
			Map.of(SecurityReleaseComparisonAsync.PARENT, NwDataFieldType.TEXT,
					SecurityReleaseComparisonAsync.familyKey, NwDataFieldType.TEXT,
					SecurityReleaseComparisonAsync.moduleKey, NwDataFieldType.TEXT);

	/**
	 * Merges the hierarchy walk with the direct role changes. Walked roles get nested parent and
	 * child reports, and changed roles the walk never reached keep their own change list. Example:
	 * roleChanges {A, B} and a walk that produced {A, P} gives {A, P, B}, where B is taken
	 * unchanged from roleChanges.
	 */
	private static Map<String, List<Document>> addRoleHierarchyInfoToChangedProfileMap(
			final NwContext fromCtx, final NwContext toCtx,
			final Map<String, List<Document>> roleChanges,
			final Map<String, RoleDocObj> roleDocMap)
			throws NwException {

		Map<String, List<Document>> aggregatedChanges = new HashMap<>();

		traverseRolesStartingAtRootNodes(fromCtx, toCtx, aggregatedChanges, roleChanges, roleDocMap);

		/* for all the roles which have changed but do not appear in the nested hierarchy,
		add them to the collection of role changes */

		Set<String> rolesChangedButNotFoundInHierarchy = new HashSet<>();
		// Set difference: the changed roles that have no entry produced by the walk.
		rolesChangedButNotFoundInHierarchy.addAll(roleChanges.keySet());
		rolesChangedButNotFoundInHierarchy.removeAll(aggregatedChanges.keySet());

		for (String additionalRoleChange : rolesChangedButNotFoundInHierarchy) {
			aggregatedChanges.put(additionalRoleChange,
					roleChanges.get(additionalRoleChange));
		}
		return aggregatedChanges;
	}

	/**
	 * Finds root roles, meaning relationship rows whose ParentRoleName matches the $empty filter,
	 * in the from zone and then in the to zone, and walks each tree from its root. Only roots with
	 * an entry in roleDocMap are walked. aggregatedChanges is shared across all walks, so a role
	 * already scored is not scored again.
	 */
	public static void traverseRolesStartingAtRootNodes(
			final NwContext fromCtx, final NwContext toCtx,
			final Map<String, List<Document>> aggregatedChanges,
			final Map<String, List<Document>> roleChanges,
			final Map<String, RoleDocObj> roleDocMap) throws NwException {

		Set<String> setOfRootNodesFrom = new HashSet<>();
		Set<String> setOfRootNodesTo = new HashSet<>();

		// identify the root of each tree (nodes with no parent)
		Document filterCriteria = new Document();
		// Built once and reused for the root queries of both zones.
		Document parentFilter = new Document("ParentRoleName", new Document("$empty", null));
		filterCriteria.put("$and", List.of(parentFilter));

		try (
				// Find the roots of the source zone
				NwDbConnection fromConnection = NwDbConnection.getConnection(fromCtx,
						SecurityReleaseComparison.CLOUD_TENANT);
				NwDbQueryResultSet resultSet =
						new NwDbQueryStatementLowLevelBuilder(
								fromConnection.getCtx(),
								SecurityReleaseComparison.ROLE_RELATIONSHIPS_TABLE_ENTRY)
								.setStreamMode(true)
								.setFilterCriteria(filterCriteria)
								.setFieldTypeMap(ROLE_RELATIONSHIPS_FIELD_TYPES)
								.build()
								.execute(fromConnection)
		) {

			while (resultSet.hasNext()) {

				Document foundData = resultSet.next();
				// On a root row, the root role itself is the ChildRoleName.
				String rootNodeRoleName = foundData.getString("ChildRoleName");

				// only track the tree if it contains a changed record
				if (roleDocMap.containsKey(rootNodeRoleName)) {

					setOfRootNodesFrom.add(rootNodeRoleName);

					// start tracking all the changes to each child nodes start at the root
					Deque<String> processedRecords = new ArrayDeque<>();
					processedRecords.add(rootNodeRoleName);
					visitEachChildNode(fromCtx, toCtx, aggregatedChanges, roleChanges, foundData, processedRecords);
				}
			}
		}

		try (
				// Find the roots of the destination zone
				NwDbConnection toConnection = NwDbConnection.getConnection(toCtx,
						SecurityReleaseComparison.CLOUD_TENANT);
				NwDbQueryResultSet resultSet =
						new NwDbQueryStatementLowLevelBuilder(
								toConnection.getCtx(),
								SecurityReleaseComparison.ROLE_RELATIONSHIPS_TABLE_ENTRY)
								.setStreamMode(true)
								.setFilterCriteria(filterCriteria)
								.setFieldTypeMap(ROLE_RELATIONSHIPS_FIELD_TYPES)
								.build()
								.execute(toConnection)
		) {

			while (resultSet.hasNext()) {

				Document foundData = resultSet.next();
				String rootNodeRoleName = foundData.getString("ChildRoleName");

				// only track the tree if it contains a changed record
				if (roleDocMap.containsKey(rootNodeRoleName)) {
					setOfRootNodesTo.add(rootNodeRoleName);

					// a root of the destination zone alone is tracked too
					if (!setOfRootNodesFrom.contains(rootNodeRoleName)) {
						Deque<String> processedRecords = new ArrayDeque<>();
						processedRecords.add(rootNodeRoleName);
						visitEachChildNode(fromCtx, toCtx, aggregatedChanges, roleChanges, foundData, processedRecords);
					}
				}
			}
		}
	}


	/**
	 * Post-order walk of one role. It recurses into the role's from-zone children first, so their
	 * aggregated changes exist before this role is scored. It then lists the to-zone children
	 * without recursing, and records child additions, removals, changed children and the role's
	 * own definition changes. Children present only in the to zone are compared but not descended
	 * into.
	 */
	private static void visitEachChildNode(final NwContext fromCtx, final NwContext toCtx,
			final Map<String, List<Document>> aggregatedChanges,
			final Map<String, List<Document>> roleChanges, final Document currentNode,
			final Deque<String> processedRecords) throws NwException {

		String currentNodeChildRole = currentNode.getString("ChildRoleName");
		Set<String> setOfChildNodesFrom = new HashSet<>();
		Set<String> setOfChildNodesTo = new HashSet<>();

		try (
				// traverse downward through the tree to capture all changes from both zones
				NwDbConnection fromConnection = NwDbConnection.getConnection(fromCtx,
						SecurityReleaseComparison.CLOUD_TENANT);
				NwDbQueryResultSet resultSet =
						new NwDbQueryStatementLowLevelBuilder(
								fromConnection.getCtx(),
								SecurityReleaseComparison.ROLE_RELATIONSHIPS_TABLE_ENTRY)
								.setStreamMode(true)
								.setFilterCriteria(new Document(
										SecurityReleaseComparisonAsync.PARENT,
										currentNodeChildRole))
								.setFieldTypeMap(
										SecurityReleaseComparison.ROLE_RELATIONSHIPS_FIELD_TYPES)
								.build().execute(fromConnection)
		) {

			// Each call pops its own name once its from-zone children are done. The caller pushes
			// the child just before recursing, so the deque always holds exactly the current
			// root-to-node path.
			while (resultSet.hasNext()) {

				Document childData = resultSet.next();
				String childDataChildRole = childData.getString("ChildRoleName");
				setOfChildNodesFrom.add(childDataChildRole);

				// A child already on the current path closes a cycle, for example A to B to A. It
				// is logged and not followed, which keeps the recursion finite.
				if (!processedRecords.contains(childDataChildRole)) {

					// keep track of each level of the tree as we traverse deeper
					processedRecords.push(childDataChildRole);
					visitEachChildNode(fromCtx, toCtx, aggregatedChanges, roleChanges,
							childData, processedRecords);
				} else {
					NwServerLogger.warning(
							"A cyclical dependency has been detected with the "
									+ "following record: "
									+ childDataChildRole);
				}
			}

			// once we have visited all the child nodes for a given branch, pop it back up the tree
			processedRecords.pop();
		}

		try (
				// traverse downward through the tree to capture all changes from both zones
				NwDbConnection toConnection = NwDbConnection.getConnection(toCtx,
						SecurityReleaseComparison.CLOUD_TENANT);
				NwDbQueryResultSet resultSet =
						new NwDbQueryStatementLowLevelBuilder(
								toConnection.getCtx(),
								SecurityReleaseComparison.ROLE_RELATIONSHIPS_TABLE_ENTRY)
								.setStreamMode(true)
								.setFilterCriteria(new Document(
										SecurityReleaseComparisonAsync.PARENT,
										currentNodeChildRole))
								.setFieldTypeMap(
										SecurityReleaseComparison.ROLE_RELATIONSHIPS_FIELD_TYPES)
								.build().execute(toConnection)
		) {

			// To-zone children are gathered only for the set comparison with the from-zone
			// children.
			while (resultSet.hasNext()) {

				Document childData = resultSet.next();
				String childDataChildRole = childData.getString("ChildRoleName");
				setOfChildNodesTo.add(childDataChildRole);
			}
		}

		// only if there is not already collected changes do we want to scan it
		if (!aggregatedChanges.containsKey(currentNodeChildRole)) {

			// capture the changes in the child roles including children added and removed
			Set<String> onlyBefore = new HashSet<>();
			onlyBefore.addAll(setOfChildNodesFrom);
			onlyBefore.removeAll(setOfChildNodesTo);

			Set<String> onlyAfter = new HashSet<>();
			onlyAfter.addAll(setOfChildNodesTo);
			onlyAfter.removeAll(setOfChildNodesFrom);

			List<Document> newChangesDoc = new ArrayList<>();

			// added children are a change because they impact the parent roles definition
			for (String childOnlyInAfterZone : onlyAfter) {
				newChangesDoc.add(new Document("Child added", childOnlyInAfterZone));
			}

			// removed children are a change because they impact the parent roles definition
			for (String childOnlyInBeforeZone : onlyBefore) {
				newChangesDoc.add(new Document("Child removed", childOnlyInBeforeZone));
			}

			// report on the changes for each child role that already has collected changes
			for (String childInAfterZone : setOfChildNodesTo) {

				if (aggregatedChanges.containsKey(childInAfterZone)) {
					newChangesDoc.add(new Document("Child changed",
							aggregatedChanges.get(childInAfterZone)));
				}
			}

			// keep track of the changes for this role
			if (roleChanges.containsKey(currentNodeChildRole)) {

				newChangesDoc.add(new Document("Role definition changed",
						roleChanges.get(currentNodeChildRole)));
			}

			// add the changes for this role to the collection of aggregate changes
			if (!newChangesDoc.isEmpty()) {
				aggregatedChanges.put(currentNodeChildRole,
						List.of(new Document(currentNodeChildRole + " changed ",
								newChangesDoc)));
			}
		}
	}

	/**
	 * Fills the role-specific SRC fields. It prefers the RoleDocObj document (from zone over to
	 * zone), then a roles-table lookup in the to zone, then one in the from zone, and finally
	 * blank strings. All five fields are overwritten on every call, so no values carry over from
	 * the previous role.
	 */
	private static void insertRoleInfoIntoSrcDoc(final NwContext fromCtx,
			final NwContext toCtx, final RoleDocObj roleDocObj, final String roleName,
			final Document srcInsertDoc)
			throws NwException {

		Document docUse;

		if (roleDocObj != null && roleDocObj.getRoleDoc() != null) {

			docUse = roleDocObj.getRoleDoc();

		} else {

			// The role is matched by its Role field in whichever zone is queried.
			Document filterCriteria = new Document(roleKey, roleName);

			try (MetadataQuery query = new MetadataQuery()) {

				// This query is looking for the data in the toZone
				query.loadSingleData(toCtx,
						toCtx.getZoneData().getBaseLife(),
						SecurityReleaseComparison.ROLES_TABLE_ENTRY.getTableName(),
						filterCriteria, null,
						SecurityReleaseComparison.ROLES_TABLE_ENTRY.getTableType(), null,
						SecurityReleaseComparison.ROLES_FIELD_TYPES);

				if (query.hasNext()) {
					// Data was found in the toZone
					docUse = query.getNextDocument();

				} else {

					try (MetadataQuery fromZoneQuery = new MetadataQuery()) {

						// This query is looking for the data in the fromZone
						fromZoneQuery.loadSingleData(fromCtx,
								fromCtx.getZoneData().getBaseLife(),
								SecurityReleaseComparison.ROLES_TABLE_ENTRY.getTableName(),
								filterCriteria, null,
								SecurityReleaseComparison.ROLES_TABLE_ENTRY.getTableType(), null,
								SecurityReleaseComparison.ROLES_FIELD_TYPES);

						if (fromZoneQuery.hasNext()) {
							// Data was found in the fromZone
							docUse = fromZoneQuery.getNextDocument();

						} else {

							// Data was not found, creating empty doc
							docUse = new Document();
							// Blank strings make the row carry empty values rather than nulls when
							// the role exists in neither zone.
							docUse.put(roleTypeKey, "");
							docUse.put(descriptionKey, "");
							docUse.put(familyKey, "");
							docUse.put(moduleKey, "");

						}
					}
				}
			}
		}

		srcInsertDoc.put(roleKey, roleName);
		srcInsertDoc.put(roleTypeKey, docUse.getString(roleTypeKey));
		srcInsertDoc.put(descriptionKey, docUse.getString(descriptionKey));
		srcInsertDoc.put(familyKey, docUse.getString(familyKey));
		srcInsertDoc.put(moduleKey, docUse.getString(moduleKey));
	}

	/**
	 * Pairs a role's from-zone and to-zone documents. getRoleDoc falls back to the to-zone
	 * document whenever the from-zone document is null.
	 */
	public static class RoleDocObj {

		private Document fromRoleDoc;
		private Document toRoleDoc;

		public RoleDocObj(Document fromRoleDoc, Document toRoleDoc) {
			this.fromRoleDoc = fromRoleDoc;
			this.toRoleDoc = toRoleDoc;
		}

		public Document getFromRoleDoc() {

			return fromRoleDoc;
		}

		public Document getToRoleDoc() {

			return toRoleDoc;
		}

		/*****************************************************************************************
		 * getRoleDoc -- Returns and prefers the fromZone document over the toZone document
		 *
		 * @return
		 *****************************************************************************************/
		public Document getRoleDoc() {

			Document docUse;

			if (getFromRoleDoc() != null) {

				docUse = getFromRoleDoc();

			} else {

				docUse = getToRoleDoc();
			}

			return docUse;
		}
	}

	/**
	 * Each value selects, in the two switch methods, the table, the key field, the filter and the
	 * comparer that are used.
	 */
	public enum ObjectType {
		WF_RF,
		WF_SEC,
		RF,
		PERM,
		ROLE
	}

	/**
	 * Carries earlier pass results into a later pass, and the meaning of each slot depends on the
	 * type. For WF_SEC, slot 1 is the WF_RF map. For PERM, slot 1 is RF and slot 2 is WF_SEC. For
	 * ROLE, slot 1 is PERM and roleDocMap is the shared role document map. getChanges reads slot 2
	 * only for PERM.
	 */
	public static class ChangedProfileMaps {

		@Nullable
		private Map<String, List<Document>> changedProfiles1 = null;
		@Nullable
		private Map<String, List<Document>> changedProfiles2 = null;
		@Nullable
		private Map<String, RoleDocObj> roleDocMap = null;

		@Nullable
		public Map<String, List<Document>> getChangedProfiles1() {

			return changedProfiles1;
		}

		@Nullable
		public Map<String, List<Document>> getChangedProfiles2() {

			return changedProfiles2;
		}

		@Nullable
		public Map<String, RoleDocObj> getRoleDocMap() {

			return roleDocMap;
		}

		/***************************************************************************************
		 *
		 * @param changedProfiles1 -- could be null depending on type
		 * @param changedProfiles2 -- could be null depending on type
		 * @param roleDocMap -- could be null depending on type
		 **************************************************************************************/
		public ChangedProfileMaps(@Nullable Map<String, List<Document>> changedProfiles1,
				@Nullable Map<String, List<Document>> changedProfiles2,
				@Nullable Map<String, RoleDocObj> roleDocMap) {

			this.changedProfiles1 = changedProfiles1;
			this.changedProfiles2 = changedProfiles2;
			this.roleDocMap = roleDocMap;
		}
	}

	/**
	 * Maps a type to its table, key field and filter scope. Workflow types use the family filter
	 * only, RF and PERM use family and module, and ROLE uses family, module and role type. For
	 * ROLE, the result is then merged with the hierarchy walk, which reads roleDocMap; execute
	 * passes a non-null map there.
	 */
	private static Map<String, List<Document>> buildChangedProfileMap(
			final SecurityReleaseComparisonAsync.ObjectType type, final NwContext fromCtx,
			final NwContext toCtx, final Document famOnlyFilter, final Document famModFilter,
			final Document famModRoleTypeFilter, ChangedProfileMaps changedProfiles)
			throws NwException {

		switch (type) {

		case WF_RF:
			return buildChangedProfileMap(SecurityReleaseComparisonAsync.ObjectType.WF_RF,
					fromCtx, toCtx,
					famOnlyFilter,
					"ProfileName",
					new TableEntryAndFieldMap(
							SecurityReleaseComparison.WF_RF_TABLE_ENTRY,
							SecurityReleaseComparison.WF_RF_FIELD_TYPES),
					changedProfiles);

		case WF_SEC:
			return buildChangedProfileMap(SecurityReleaseComparisonAsync.ObjectType.WF_SEC,
					fromCtx, toCtx,
					famOnlyFilter,
					"ProfileName",
					new TableEntryAndFieldMap(
							SecurityReleaseComparison.WF_SEC_TABLE_ENTRY,
							SecurityReleaseComparison.WF_SEC_FIELD_TYPES),
					changedProfiles);

		case RF:
			return buildChangedProfileMap(SecurityReleaseComparisonAsync.ObjectType.RF,
					fromCtx, toCtx,
					famModFilter,
					"ProfileName",
					new TableEntryAndFieldMap(
							SecurityReleaseComparison.RF_TABLE_ENTRY,
							SecurityReleaseComparison.RF_FIELD_TYPES),
					changedProfiles);

		case PERM:
			return buildChangedProfileMap(SecurityReleaseComparisonAsync.ObjectType.PERM,
					fromCtx, toCtx,
					famModFilter,
					"Permission",
					new TableEntryAndFieldMap(
							SecurityReleaseComparison.PERMS_TABLE_ENTRY,
							SecurityReleaseComparison.PERMS_FIELD_TYPES),
					changedProfiles);

		case ROLE:
			Map<String, List<Document>> roleChanges =
					buildChangedProfileMap(SecurityReleaseComparisonAsync.ObjectType.ROLE,
							fromCtx, toCtx,
							famModRoleTypeFilter,
							roleKey,
							new TableEntryAndFieldMap(
									SecurityReleaseComparison.ROLES_TABLE_ENTRY,
									SecurityReleaseComparison.ROLES_FIELD_TYPES),
							changedProfiles);

			// once all the role changes have been collected, we will scan the role hierarchy
			return addRoleHierarchyInfoToChangedProfileMap(fromCtx, toCtx,
					roleChanges, changedProfiles.getRoleDocMap());

		// Reached only by an ObjectType value that has no case above.
		default:
			throw new NwSysAuditException(
					NwSysAuditException.ErrorCode.SRC_INVALID_SECURITY_OBJ_ENUM,
					type.toString());
		}
	}

	/**
	 * Routes a pair of same-named documents to the comparer for its type. Each comparer receives
	 * only the earlier maps it depends on.
	 */
	private static List<Document> getChanges(final SecurityReleaseComparisonAsync.ObjectType type,
			final NwContext toCtx, final Document docFrom, final Document docTo,
			@Nullable final Map<String, List<Document>> changedProfiles1,
			@Nullable final Map<String, List<Document>> changedProfiles2)
			throws NwException {

		switch (type) {

		case WF_RF:
			return SecurityReleaseComparison.compareWorkflowRestFields(toCtx, docFrom, docTo);

		case WF_SEC:
			return SecurityReleaseComparison.compareWorkflowSecurity(toCtx, docFrom, docTo,
					changedProfiles1);

		case RF:
			return SecurityReleaseComparison.compareRestFields(toCtx, docFrom, docTo);

		case PERM:
			return SecurityReleaseComparison.comparePerms(toCtx, docFrom, docTo, changedProfiles1,
					changedProfiles2);

		case ROLE:
			return SecurityReleaseComparison.compareRoles(toCtx, docFrom, docTo, changedProfiles1);

		default:
			throw new NwSysAuditException(
					NwSysAuditException.ErrorCode.SRC_INVALID_SECURITY_OBJ_ENUM,
					type.toString());
		}
	}

	/**
	 * Pairs a table entry with the field type map used when querying that table, so callers pass
	 * one argument instead of two.
	 */
	private static class TableEntryAndFieldMap {

		private NwDbTableTypeEntry tableEntry;
		private Map<String, NwDataFieldType> fieldMap;

		public NwDbTableTypeEntry getTableEntry() {

			return tableEntry;
		}

		public Map<String, NwDataFieldType> getFieldMap() {

			return fieldMap;
		}

		public TableEntryAndFieldMap(final NwDbTableTypeEntry tableEntry,
				final Map<String, NwDataFieldType> fieldMap) {

			this.tableEntry = tableEntry;
			this.fieldMap = fieldMap;
		}
	}

	/**
	 * Core comparison. It collects the key values in each zone under the same filter and splits
	 * them into three sets. Example: before {a, b} and after {b, c} give from-only {a}, passed
	 * with false; to-only {c}, passed with true; and {b}, loaded in both zones and compared field
	 * by field. Every object is loaded with its own query per zone, and each load is offered to
	 * addToRoleDocMap along with the object's type.
	 */
	private static Map<String, List<Document>> buildChangedProfileMap(
			final SecurityReleaseComparisonAsync.ObjectType type, final NwContext fromCtx,
			final NwContext toCtx,
			final Document filterCriteria, final String fieldKey,
			final TableEntryAndFieldMap tableEntryAndFieldMap, ChangedProfileMaps changedProfiles)
			throws NwException {

		NwDbTableTypeEntry tableEntry = tableEntryAndFieldMap.getTableEntry();
		Map<String, NwDataFieldType> fieldMap = tableEntryAndFieldMap.getFieldMap();

		Map<String, List<Document>> changedProfileMap = new HashMap<>();

		// create a list of objects that were found in the fromZone
		Set<String> beforeSet = buildObjectsFoundInOneZone(fromCtx, filterCriteria,
				fieldKey, tableEntry, fieldMap);

		// create a list of objects that were found in the toZone
		Set<String> afterSet = buildObjectsFoundInOneZone(toCtx, filterCriteria,
				fieldKey, tableEntry, fieldMap);

		// isolate the objects that were found in the fromZone but not toZone
		Set<String> onlyBefore = new HashSet<>();
		onlyBefore.addAll(beforeSet);
		onlyBefore.removeAll(afterSet);

		//isolate the objects that were found in the toZone but not fromZone
		Set<String> onlyAfter = new HashSet<>();
		onlyAfter.addAll(afterSet);
		onlyAfter.removeAll(beforeSet);

		// isolate the objects that were found in both zones
		Set<String> both = new HashSet<>(); //profiles in both zones
		both.addAll(beforeSet);
		both.retainAll(afterSet);

		// document found in first zone only, but not second
		for (String obj : onlyBefore) {

			Document docFrom = SecurityReleaseComparison.callMetadataQuery(fromCtx,
					obj, fieldKey, tableEntry, fieldMap);
			Document docTo = null;
			SecurityReleaseComparison.addToRoleDocMap(obj, type, changedProfiles.getRoleDocMap(),
					docFrom, docTo);
			SecurityReleaseComparison.addRemovedOrAddedProfileToMap(changedProfileMap,false, obj);
		}

		// document found in second zone only, but not first
		for (String obj : onlyAfter) {

			Document docFrom = null;
			Document docTo = SecurityReleaseComparison.callMetadataQuery(toCtx,
					obj, fieldKey, tableEntry, fieldMap);
			SecurityReleaseComparison.addToRoleDocMap(obj, type, changedProfiles.getRoleDocMap(),
					docFrom, docTo);
			SecurityReleaseComparison.addRemovedOrAddedProfileToMap(changedProfileMap,true, obj);
		}

		// scan the items which have the same name across zones for delta detection
		for (String obj : both) {

			Document docFrom = SecurityReleaseComparison.callMetadataQuery(fromCtx,
					obj, fieldKey, tableEntry, fieldMap);
			Document docTo = SecurityReleaseComparison.callMetadataQuery(toCtx,
					obj, fieldKey, tableEntry, fieldMap);
			SecurityReleaseComparison.addToRoleDocMap(
					obj, type, changedProfiles.getRoleDocMap(), docFrom, docTo);

			// addProfileToMap receives the comparer's output and decides what is recorded for the
			// name.
			List<Document> changesDocList = getChanges(type, toCtx, docFrom, docTo,
					changedProfiles.getChangedProfiles1(), changedProfiles.getChangedProfiles2());
			SecurityReleaseComparison.addProfileToMap(obj, changedProfileMap, changesDocList);
		}

		return changedProfileMap;
	}

	/**
	 * Queries one table in the zone's base lifecycle and collects the key value of each row. Rows
	 * without the key are skipped, and duplicate names collapse into a single set entry.
	 */
	private static Set<String> buildObjectsFoundInOneZone(final NwContext nwCtx,
			final Document filterCriteria, final String fieldKey,
			final NwDbTableTypeEntry tableEntry,
			final Map<String, NwDataFieldType> fieldMap)
			throws NwException {

		Set<String> foundSet = new HashSet<>();

		try (MetadataQuery query = new MetadataQuery()) {

			query.loadSingleData(nwCtx,
					nwCtx.getZoneData().getBaseLife(),
					tableEntry.getTableName(),
					filterCriteria, null,
					tableEntry.getTableType(), null,
					fieldMap);

			while (query.hasNext()) {

				Document doc = query.getNextDocument();

				if (doc.getString(fieldKey) != null) {

					foundSet.add(doc.getString(fieldKey));
				}
			}
		}

		return foundSet;
	}

	/**
	 * Opens a connection per row and commits immediately. Rows inserted before a failure therefore
	 * stay, and any exception, including one from the commit, is rethrown as SRC_FAILED_INSERT.
	 */
	private static int performInsertSRC(final NwContext nwCtx, final Document doc)
			throws NwException {

		NwDbInsertResult result = null;

		try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx,
				SecurityReleaseComparison.srcType)) {

			// Call insert statement
			result = new NwDbInsertStatementLowLevelBuilder(
					nwCtx, SecurityReleaseComparison.srcTableEntry, doc).build()
							.execute(connect);

			connect.commit();

		} catch (Exception ex) {

			throw new NwSysAuditException(ex, NwSysAuditException.ErrorCode.SRC_FAILED_INSERT);
		}

		return result.getNumberOfRecordsInserted();
	}

	/**
	 * This will handle deleting records from the SRC data table.
	 *
	 * @param nwCtx
	 * @param filterCriteria
	 * @throws NwSysAuditException
	 */
	static void deleteRecordsSRC(final NwContext nwCtx, final Document filterCriteria)
			throws NwException {

		// Commits right away, so the old rows for the label are gone even if a later insert fails.
		// Any exception is rethrown as SRC_FAILED_DELETE.
		try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx,
				SecurityReleaseComparison.srcType)) {

			new NwDbDeleteStatementLowLevelBuilder(
					nwCtx, SecurityReleaseComparison.srcTableEntry)
							.setFilterCriteriaAndFieldTypeMap(filterCriteria,
									SecurityReleaseComparison.srcFieldMap)
							.build()
							.execute(connect);

			connect.commit();

		} catch (Exception ex) {

			throw new NwSysAuditException(ex, NwSysAuditException.ErrorCode.SRC_FAILED_DELETE);
		}
	}
}
