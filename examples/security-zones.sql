-- Two zones for the Security Release Comparison: psql "postgresql://sysaza:sysaza@localhost/sysaza" -f examples/security-zones.sql
set client_min_messages = warning;
-- srcto differs from srcfrom in: Sales Rep's Active, a permission added to Sales Manager's PermissionsList, the
-- FilterDataItems of the restricted fields profile Customer Credit (referenced from permission Customer Access),
-- a child role Sales Trainee (only in srcto) under Sales Manager, a role Temp Role only in srcfrom, and the Finance
-- role Auditor's Active; the role Clerk is the same in both.
drop schema if exists srcfrom cascade;
drop schema if exists srcto cascade;
delete from cloudauth.znwzones where nwid in ('srcfrom', 'srcto');
insert into cloudauth.znwzones values
  ('srcfrom', '{"nwId": "srcfrom", "Zone": "srcfrom", "Release": "2026.1", "BaseLifecycle": "Production", "DisableAudit": false}'),
  ('srcto', '{"nwId": "srcto", "Zone": "srcto", "Release": "2026.2", "BaseLifecycle": "Production", "DisableAudit": false}');
create schema srcfrom;
create table srcfrom.roles (nwid text primary key, doc jsonb not null);
create table srcfrom.permissions (nwid text primary key, doc jsonb not null);
create table srcfrom.restrictedfields (nwid text primary key, doc jsonb not null);
create table srcfrom.workflowsecurity (nwid text primary key, doc jsonb not null);
create table srcfrom.workflowrestrictedfields (nwid text primary key, doc jsonb not null);
create table srcfrom.rolerelationships (nwid text primary key, doc jsonb not null);

insert into srcfrom.roles values
  ('r1', '{"Role": "Sales Manager", "Active": true, "RoleType": "Business", "Description": "Leads sales", "SystemGroup": "Sales",
    "ProductModule": "CRM", "PermissionsList": [{"Permission": "Customer Access"}], "znwServerZones": [{"Zone": "srcfrom"}]}'),
  ('r2', '{"Role": "Sales Rep", "Active": true, "RoleType": "Business", "Description": "Sells", "SystemGroup": "Sales",
    "ProductModule": "CRM", "PermissionsList": [{"Permission": "Customer Access"}]}'),
  ('r3', '{"Role": "Auditor", "Active": true, "RoleType": "Control", "Description": "Audits", "SystemGroup": "Finance",
    "ProductModule": "ERP", "PermissionsList": [{"Permission": "Ledger Access"}]}'),
  ('r6', '{"Role": "Clerk", "Active": true, "RoleType": "Business", "Description": "Books", "SystemGroup": "Finance",
    "ProductModule": "ERP", "PermissionsList": [{"Permission": "Ledger Access"}]}'),
  ('r4', '{"Role": "Temp Role", "Active": true, "RoleType": "Business", "Description": "Temporary", "SystemGroup": "Sales",
    "ProductModule": "CRM"}');
insert into srcfrom.permissions values
  ('p1', '{"Permission": "Customer Access", "SystemGroup": "Sales", "ProductModule": "CRM",
    "AccessRules": [{"SecurityGroup": "Sales", "TableSchema": "Customers", "AllowRead": true, "AllowUpdate": false}],
    "FieldSecurity": [{"RestrictedFields": "Customer Credit"}], "WorkflowSecurityProfiles": [{"WorkflowSecurityProfile": "Order Approval"}]}'),
  ('p2', '{"Permission": "Report Access", "SystemGroup": "Sales", "ProductModule": "CRM",
    "AccessRules": [{"SecurityGroup": "Reports", "AllowRead": true}]}'),
  ('p3', '{"Permission": "Ledger Access", "SystemGroup": "Finance", "ProductModule": "ERP",
    "AccessRules": [{"SecurityGroup": "Ledger", "AllowRead": true}]}');
insert into srcfrom.restrictedfields values
  ('f1', '{"ProfileName": "Customer Credit", "TableSchema": "Customers", "Active": true, "SystemGroup": "Sales", "ProductModule": "CRM",
    "FilterDataItems": [{"FilterDataItemName": "CreditLimit"}]}');
insert into srcfrom.workflowsecurity values
  ('w1', '{"ProfileName": "Order Approval", "TableSchema": "Orders", "Active": true, "SystemGroup": "Sales",
    "WorkflowAccessRules": [{"WorkflowDefinition": "Orders", "WorkflowFromState": "Draft", "AllowRead": true, "AllowUpdate": true,
      "WorkflowRestrictedFieldProfile": "Order Fields"}]}');
insert into srcfrom.workflowrestrictedfields values
  ('x1', '{"ProfileName": "Order Fields", "Active": true, "SystemGroup": "Sales", "WorkflowRestrictedFieldList": [{"DataItemLookup": "Amount"}]}');
insert into srcfrom.rolerelationships values
  ('h1', '{"ParentRoleName": "", "ChildRoleName": "Sales Manager"}'),
  ('h2', '{"ParentRoleName": "Sales Manager", "ChildRoleName": "Sales Rep"}'),
  ('h3', '{"ParentRoleName": "", "ChildRoleName": "Auditor"}');

create schema srcto;
create table srcto.roles as select * from srcfrom.roles where nwid <> 'r4';
create table srcto.permissions as select * from srcfrom.permissions;
create table srcto.restrictedfields as select * from srcfrom.restrictedfields;
create table srcto.workflowsecurity as select * from srcfrom.workflowsecurity;
create table srcto.workflowrestrictedfields as select * from srcfrom.workflowrestrictedfields;
create table srcto.rolerelationships as select * from srcfrom.rolerelationships;
update srcto.roles set doc = doc || '{"Active": false}' where doc->>'Role' in ('Sales Rep', 'Auditor');
update srcto.roles set doc = jsonb_set(doc, '{PermissionsList}', doc->'PermissionsList' || '[{"Permission": "Report Access"}]')
  where doc->>'Role' = 'Sales Manager';
update srcto.restrictedfields set doc = jsonb_set(doc, '{FilterDataItems}', doc->'FilterDataItems' || '[{"FilterDataItemName": "TaxId"}]');
insert into srcto.roles values
  ('r5', '{"Role": "Sales Trainee", "Active": true, "RoleType": "Business", "Description": "Learns", "SystemGroup": "Sales",
    "ProductModule": "CRM", "PermissionsList": [{"Permission": "Report Access"}]}');
insert into srcto.rolerelationships values ('h4', '{"ParentRoleName": "Sales Manager", "ChildRoleName": "Sales Trainee"}');
