package net.sysaza.audit.src;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class SecurityReleaseComparison {

	/**
	 * Purpose: This class is to store variables and logic relating to security
	 * release comparison.
	 * 
	 * <li>All variables are derived based on schema. Do not change any value here
	 * unless schema has changed.
	 * <li>Private constructor to prevent instantiation
	 */
	private SecurityReleaseComparison() {
		// do nothing
	}

	/**
	 * The tables, keys and types used by the comparison.
	 * 
	 * @see SRCObject
	 */

	public static final BdmType CLOUD_TENANT = BdmType.CLOUDTENANTADMIN;

	public static final BdmType CLOUD_CORE_ADMIN = BdmType.CLOUDCOREADMIN;

	public static final String FLAT_TABLE = "FlattenedRoleHierarchy";

	public static final String PARENT = "ParentRoleName";

	public static final String CHILD = "ChildRoleName";

	public static final String MAIN_ROLE = CHILD;

	public static final String ROLE_RELATIONSHIPS = "RoleRelationships";

	public static final String ROLE = "Role";

	public static final String ROLES = "Roles";

	public static final String PERMS = "Permissions";

	public static final String PERM = "Permission";

	public static final String WF_SEC = "WorkflowSecurity";

	public static final String WF_SEC_PROFILE = "ProfileName";

	public static final String WF_RF = "WorkflowRestrictedFields";

	public static final String WF_RF_PROFILE = "ProfileName";

	public static final String RF = "RestrictedFields";

	public static final String RF_PROFILE = "ProfileName";

	public static final String FAMILY_KEY = "SystemGroup";

	public static final String MODULE_KEY = "ProductModule";

	public static final String ROLE_TYPE_KEY = "RoleType";

	// TABLE entries

	public static final NwDbTableTypeEntry ROLE_RELATIONSHIPS_TABLE_ENTRY = new NwDbTableTypeEntry(ROLE_RELATIONSHIPS,
			CLOUD_CORE_ADMIN);

	public static final NwDbTableTypeEntry ROLES_TABLE_ENTRY = new NwDbTableTypeEntry(ROLES, CLOUD_CORE_ADMIN);

	public static final NwDbTableTypeEntry PERMS_TABLE_ENTRY = new NwDbTableTypeEntry(PERMS, CLOUD_CORE_ADMIN);

	public static final NwDbTableTypeEntry WF_SEC_TABLE_ENTRY = new NwDbTableTypeEntry(WF_SEC, CLOUD_CORE_ADMIN);

	public static final NwDbTableTypeEntry WF_RF_TABLE_ENTRY = new NwDbTableTypeEntry(WF_RF, CLOUD_CORE_ADMIN);

	public static final NwDbTableTypeEntry RF_TABLE_ENTRY = new NwDbTableTypeEntry(RF, CLOUD_CORE_ADMIN);

	// Field maps for MetadataQuery methods

	public static final Map<String, NwDataFieldType> QUERY_ALL_FIELD_TYPES = Map.of("nwId", NwDataFieldType.ID);

	public static final Map<String, NwDataFieldType> ROLE_RELATIONSHIPS_FIELD_TYPES = Map.of(PARENT,
			NwDataFieldType.TEXT);

	public static final Map<String, NwDataFieldType> ROLES_FIELD_TYPES = Map.of(ROLE, NwDataFieldType.TEXT,
			FAMILY_KEY, NwDataFieldType.TEXT, MODULE_KEY, NwDataFieldType.TEXT, ROLE_TYPE_KEY, NwDataFieldType.TEXT);

	public static final Map<String, NwDataFieldType> PERMS_FIELD_TYPES = Map.of(PERM, NwDataFieldType.TEXT, FAMILY_KEY,
			NwDataFieldType.TEXT, MODULE_KEY, NwDataFieldType.TEXT);

	public static final Map<String, NwDataFieldType> RF_FIELD_TYPES = Map.of(RF_PROFILE, NwDataFieldType.TEXT,
			FAMILY_KEY, NwDataFieldType.TEXT, MODULE_KEY, NwDataFieldType.TEXT);

	public static final Map<String, NwDataFieldType> WF_SEC_FIELD_TYPES = Map.of(WF_SEC_PROFILE, NwDataFieldType.TEXT,
			FAMILY_KEY, NwDataFieldType.TEXT);

	public static final Map<String, NwDataFieldType> WF_RF_FIELD_TYPES = Map.of(WF_RF_PROFILE, NwDataFieldType.TEXT,
			FAMILY_KEY, NwDataFieldType.TEXT);

	// The table for storing compared data
	public static final String srcTable = "SecurityReleaseComparison";

	public static final BdmType srcType = BdmType.CLOUDCOREADMIN;

	public static final String labelKey = "Label";

	public static final Map.Entry<String, BdmType> srcTableEntry = new AbstractMap.SimpleEntry<>(srcTable, srcType);

	public static final Map<String, NwDataFieldType> srcFieldMap = Map.of(labelKey, NwDataFieldType.TEXT, "nwCreatedDate",
			NwDataFieldType.DATETIME);

	/**
	 * Creates a map holding the profile's changes, empty if there are none
	 */
	public static Map<String, List<Document>> addProfileCreateMap(List<Document> changes, String profileName) {
		Map<String, List<Document>> map = new HashMap<>();
		if (!changes.isEmpty()) {
			map.put(profileName, changes);
		}
		return map;
	}

	/**
	 * Add profile to map of changed profile names
	 */
	public static void addProfileToMap(String profileName, Map<String, List<Document>> mapToChange,
			List<Document> changes) {
		if (!changes.isEmpty()) {
			mapToChange.put(profileName, changes);
		}
	}

	/**
	 * Add doc comparison values to map of change which contains both from zone and
	 * to zone data
	 */
	public static void addToRoleDocMap(String profileName, SecurityReleaseComparisonAsync.ObjectType type,
			Map<String, SecurityReleaseComparisonAsync.RoleDocObj> roleDocMap, Document docFrom, Document docTo) {
		if (type.equals(SecurityReleaseComparisonAsync.ObjectType.ROLE)) {
			roleDocMap.put(profileName, new SecurityReleaseComparisonAsync.RoleDocObj(docFrom, docTo));
		}
	}

	/**
	 * Adds a {@link Document} of added or removed profile to change map
	 */
	public static void addRemovedOrAddedProfileToMap(Map<String, List<Document>> mapToChange, boolean added,
			String profileName) {
		List<Document> changes = new ArrayList<>();
		if (added) {
			changes.add(new Document("Profile definition", "added"));
		} else {
			changes.add(new Document("Profile definition", "removed"));
		}
		mapToChange.put(profileName, changes);
	}

	/**
	 * Runs comparison of two versions of a role
	 */
	public static List<Document> compareRoles(NwContext nwCtx, Document doc1, Document doc2,
			Map<String, List<Document>> permsChangedProfileNames) throws NwException {
		// Roles - Role
		Set<String> fieldsToCompare = Set.of("Role", "Active");
		// Subtables of Roles
		// PermissionsList - Permission
		Subtable subtable1 = new SubtableGeneric("PermissionsList", List.of("Permission"), PERM,
				permsChangedProfileNames);
		// znwServerZones - Zone
		Subtable subtable2 = new SubtableGeneric("znwServerZones", List.of("Zone"), null, null);
		// MenuRole - MenuFamily, MenuModule, MenuCategory2
		Subtable subtable3 = new SubtableGeneric("MenuRole", List.of("MenuFamily", "MenuModule", "MenuCategory2"), null,
				null);
		Set<Subtable> subtablesToCompare = Set.of(subtable1, subtable2, subtable3);
		SRCObject compare = new SRCObject(nwCtx, ROLES, doc1, doc2, fieldsToCompare, subtablesToCompare);
		return compare.doCompare();
	}

	/**
	 * Runs comparison of two versions of a permission
	 */
	public static List<Document> comparePerms(NwContext nwCtx, Document doc1, Document doc2,
			Map<String, List<Document>> rfChangedProfileNames, Map<String, List<Document>> wfSecChangedProfileNames)
			throws NwException {
		// Permissions - Permission
		Set<String> fieldsToCompare = Set.of("Permission");
		// Subtables of Permissions
		// RowAccessRules (separated)
		Subtable sub1RowAccess = new SubtablePermsRowAccessRules();
		// FieldSecurity - RestrictedFields
		Subtable sub2FieldSecurity = new SubtableGeneric("FieldSecurity", List.of(RF), RF, rfChangedProfileNames);
		// ActionSecurityLogicBlocks - SecurityGroup, LogicBlockLookup
		Subtable sub3ActionSecurityLB = new SubtableGeneric("ActionSecurityLogicBlocks",
				List.of("SecurityGroup", "LogicBlockLookup"), null, null);
		// ActionSecuritySystemAction - SystemActionType, SecurityGroup, TableSchema
		Subtable sub4ActionSecuritySysAct = new SubtableGeneric("ActionSecuritySystemAction",
				List.of("SystemActionType", "SecurityGroup", "TableSchema"), null, null);
		// ActionSecurityAudit - SecurityGroup, TableSchema
		Subtable sub5ActionSecurityAud = new SubtableGeneric("ActionSecurityAudit", List.of("SecurityGroup", "TableSchema"),
				null, null);
		// ApplicationSecurityForm - SecurityGroup, ApplicationName
		Subtable sub6AppSecForm = new SubtableGeneric("ApplicationSecurityForm",
				List.of("SecurityGroup", "ApplicationName"), null, null);
		// AppSettingSecurity - SecurityGroup, AppSettingName
		Subtable sub7AppSetSecurity = new SubtableGeneric("AppSettingSecurity",
				List.of("SecurityGroup", "AppSettingName"), null, null);
		// WorkflowSecurityProfiles - WorkflowSecurityProfile
		Subtable sub8WorkflowSecProf = new SubtableGeneric("WorkflowSecurityProfiles", List.of("WorkflowSecurityProfile"),
				"WorkflowSecurityProfile", wfSecChangedProfileNames);
		// WorkflowTransitionSecurity - WorkflowDefinition
		Subtable sub9WorkflowTransSec = new SubtableGeneric("WorkflowTransitionSecurity", List.of("WorkflowDefinition"),
				null, null);
		Set<Subtable> subtablesToCompare = Set.of(sub1RowAccess, sub2FieldSecurity, sub3ActionSecurityLB,
				sub4ActionSecuritySysAct, sub5ActionSecurityAud, sub6AppSecForm, sub7AppSetSecurity, sub8WorkflowSecProf,
				sub9WorkflowTransSec);
		SRCObject compare = new SRCObject(nwCtx, PERMS, doc1, doc2, fieldsToCompare, subtablesToCompare);
		return compare.doCompare();
	}

	/**
	 * Runs comparison of two versions of a workflow restricted fields profile
	 */
	public static List<Document> compareWorkflowRestFields(NwContext nwCtx, Document doc1, Document doc2)
			throws NwException {
		// WorkflowRestrictedFields - ProfileName
		Set<String> fieldsToCompare = Set.of(WF_RF_PROFILE, "Active");
		// Subtables of Workflow Restricted Fields
		// WorkflowRestrictedFieldList - DataItemLookup
		Subtable subtable1 = new SubtableRF("WorkflowRestrictedFieldList", "DataItemLookup");
		Set<Subtable> subtablesToCompare = Set.of(subtable1);
		SRCObject compare = new SRCObject(nwCtx, WF_RF, doc1, doc2, fieldsToCompare, subtablesToCompare);
		return compare.doCompare();
	}

	/**
	 * Runs comparison of two versions of a workflow security profile
	 */
	public static List<Document> compareWorkflowSecurity(NwContext nwCtx, Document doc1, Document doc2,
			Map<String, List<Document>> wfRfChanges) throws NwException {
		// WorkflowSecurity - ProfileName, TableSchema, Active, WorkflowStateLookup, WorkflowStateTypeLookup
		Set<String> fieldsToCompare = Set.of(WF_RF_PROFILE, "TableSchema", "Active", "WorkflowStateLookup",
				"WorkflowStateTypeLookup");
		// Subtables of Workflow Security
		Subtable subtable1 = new SubtableWorkflowSecurity(wfRfChanges);
		Set<Subtable> subtablesToCompare = Set.of(subtable1);
		SRCObject compare = new SRCObject(nwCtx, WF_SEC, doc1, doc2, fieldsToCompare, subtablesToCompare);
		return compare.doCompare();
	}

	/**
	 * Runs comparison of two versions of a restricted fields profile
	 */
	public static List<Document> compareRestFields(NwContext nwCtx, Document doc1, Document doc2) throws NwException {
		// RestrictedFields - ProfileName, TableSchema, Active
		Set<String> fieldsToCompare = Set.of(RF_PROFILE, "TableSchema", "Active");
		// Subtables of Restricted Fields
		// FilterDataItems
		Subtable subtable1 = new SubtableRF("FilterDataItems", "FilterDataItemName");
		Set<Subtable> subtablesToCompare = Set.of(subtable1);
		SRCObject compare = new SRCObject(nwCtx, RF, doc1, doc2, fieldsToCompare, subtablesToCompare);
		return compare.doCompare();
	}

	/**
	 * Uses {@link #callMetadataQuery} to fetch the Roles record matching role
	 */
	public static Document fetchRole(NwContext nwCtx, String role) throws NwException {
		return callMetadataQuery(nwCtx, role, ROLE, ROLES_TABLE_ENTRY, ROLES_FIELD_TYPES);
	}

	/**
	 * Uses {@link #callMetadataQuery} to fetch the Permissions record matching perm
	 */
	public static Document fetchPerm(NwContext nwCtx, String perm) throws NwException {
		return callMetadataQuery(nwCtx, perm, PERM, PERMS_TABLE_ENTRY, PERMS_FIELD_TYPES);
	}

	/**
	 * Uses {@link #callMetadataQuery} to fetch the RestrictedFields record matching
	 * restrictedField
	 */
	public static Document fetchRestField(NwContext nwCtx, String restrictedField) throws NwException {
		return callMetadataQuery(nwCtx, restrictedField, RF_PROFILE, RF_TABLE_ENTRY, RF_FIELD_TYPES);
	}

	/**
	 * Uses {@link #callMetadataQuery} to fetch the WorkflowRestrictedFields record
	 * matching restrictedField
	 */
	public static Document fetchWorkflowResField(NwContext nwCtx, String restrictedField) throws NwException {
		return callMetadataQuery(nwCtx, restrictedField, WF_RF_PROFILE, WF_RF_TABLE_ENTRY, WF_RF_FIELD_TYPES);
	}

	/**
	 * Uses {@link #callMetadataQuery} to fetch the WorkflowSecurity record matching
	 * profile
	 */
	public static Document fetchWorkflowSecurity(NwContext nwCtx, String profile) throws NwException {
		return callMetadataQuery(nwCtx, profile, WF_SEC_PROFILE, WF_SEC_TABLE_ENTRY, WF_SEC_FIELD_TYPES);
	}

	/**
	 * Fetches a single record of the given table (Role, Perm etc.), or null if none
	 * matches
	 */
	public static Document callMetadataQuery(NwContext nwCtx, String field, String fieldKey, NwDbTableTypeEntry tableEntry,
			Map<String, NwDataFieldType> fieldMap) throws NwException {
		Document filterCriteria = new Document(fieldKey, field);
		Document doc = null;
		try (MetadataQuery query = new MetadataQuery()) {
			query.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), tableEntry.getTableName(), filterCriteria, null,
					tableEntry.getTableType(), null, fieldMap);
			if (query.hasNext()) {
				doc = query.getNextDocument();
			}
		}
		return doc;
	}
}
