-- Demo zone for the audit jobs: psql "postgresql://sysaza:sysaza@localhost/sysaza" -f examples/demo.sql
set client_min_messages = warning;
-- Zone demo (audit enabled) with an audited Main table Customers and an audited system table Currencies, and
-- zone noaudit (audit disabled). History is made by ann and bob in separate transactions.
drop schema if exists demo cascade;
drop schema if exists noaudit cascade;
delete from cloudauth.znwzones where nwid in ('demo', 'noaudit');
insert into cloudauth.znwzones values
  ('demo', '{"nwId": "demo", "Zone": "demo", "Release": "2026.1", "BaseLifecycle": "Production", "DisableAudit": false}'),
  ('noaudit', '{"nwId": "noaudit", "Zone": "noaudit", "Release": "2026.1", "BaseLifecycle": "Production", "DisableAudit": true}');
create schema demo;
create schema noaudit;

create table demo.tableschemas (nwid text primary key, doc jsonb not null);
insert into demo.tableschemas values
  ('customers', '{"TableSchema": "Customers", "SchemaCategory": "Tenant", "TableSchemaType": "Main", "SecurityGroup": "Sales",
    "Lifecycle": "Production", "SystemGroup": "Sales", "CreateAudit": true,
    "Fields": [{"Name": "Account", "Type": "Text", "Lookup": true}, {"Name": "CustomerName", "Type": "Name"},
               {"Name": "Balance", "Type": "Currency"}, {"Name": "Status", "Type": "Text"}, {"Name": "Notes", "Type": "Text"},
               {"Name": "Region", "Type": "Text"}, {"Name": "CreditLimit", "Type": "Text"}, {"Name": "TaxId", "Type": "Encrypted"}]}'),
  ('currencies', '{"TableSchema": "Currencies", "SchemaCategory": "TenantCore", "TableSchemaType": "Main", "SecurityGroup": "Finance",
    "Lifecycle": "Production", "SystemGroup": "Finance", "CreateAudit": true,
    "Fields": [{"Name": "Code", "Type": "Text", "Lookup": true}, {"Name": "Rate", "Type": "Text"}]}'),
  ('customercontacts', '{"TableSchema": "CustomerContacts", "SchemaCategory": "Tenant", "TableSchemaType": "Sub", "SecurityGroup": "Sales"}'),
  ('customerreport', '{"TableSchema": "CustomerReport", "SchemaCategory": "Tenant", "TableSchemaType": "Join", "SecurityGroup": "Sales"}');

create table demo.auditfiltergeneration (nwid text primary key, doc jsonb not null);
insert into demo.auditfiltergeneration values
  ('gen1', '{"nwId": "gen1", "AuditFilterTablesToGenerateSubtable": [{"TableSchema": "Customers"}]}');

create table demo.customers (nwid text primary key, doc jsonb not null);
create table demo.customers_audit (auditnwid text primary key, doc jsonb not null);
create trigger customers_audit after insert or update or delete on demo.customers for each row execute function auditfunction();
create table demo.currencies (nwid text primary key, doc jsonb not null);
create table demo.currencies_audit (auditnwid text primary key, doc jsonb not null);
create trigger currencies_audit after insert or update or delete on demo.currencies for each row execute function auditfunction();

set "sysaza.user" = 'ann';
begin;
insert into demo.customers values
  ('c1', '{"nwId": "c1", "Account": "A-100", "CustomerName": {"NameName": "Acme Ltd"}, "Status": "Open", "Notes": "first",
    "Balance": {"CurrencyValue": 1250, "CurrencyDecimals": 2, "CurrencyCode": "USD"}, "CreditLimit": "5000", "TaxId": "T-1"}'),
  ('c2', '{"nwId": "c2", "Account": "A-200", "CustomerName": {"NameName": "Brick Co"}, "Status": "Open",
    "znwWorkflowInstance": {"State": "Draft"}}');
insert into demo.currencies values ('usd', '{"nwId": "usd", "Code": "USD", "Rate": "1.00"}');
commit;
set "sysaza.user" = 'bob';
update demo.customers set doc = doc || '{"Account": "A-101", "Status": "Closed", "CreditLimit": "7000", "TaxId": "T-2"}' where nwid = 'c1';
set "sysaza.user" = 'ann';
begin;
update demo.customers set doc = doc || '{"Notes": "second", "Balance": {"CurrencyValue": 990, "CurrencyDecimals": 2, "CurrencyCode": "EUR"}}' where nwid = 'c1';
update demo.customers set doc = (doc - 'Notes') || '{"Region": "West"}' where nwid = 'c1';
commit;
update demo.currencies set doc = doc || '{"Rate": "1.10"}' where nwid = 'usd';
set "sysaza.user" = 'carl';
update demo.customers set doc = doc || '{"Status": "Review", "znwWorkflowInstance": {"State": "Review", "WorkflowApprovalId": "AP-7"}}'
  where nwid = 'c2';
set "sysaza.user" = 'bob';
delete from demo.customers where nwid = 'c2';
set "sysaza.user" = 'ann';
update demo.customers set doc = doc where nwid = 'c1';
