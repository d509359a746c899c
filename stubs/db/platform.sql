-- Stand-in for the sysaza platform's database objects: the cloud registry schema and the audit trigger function.
create schema if not exists cloudauth;
create table if not exists cloudauth.znwzones (nwid text primary key, doc jsonb not null);

-- An audit row: the record's state with the audit fields of the change.
create or replace function public.auditrow(state jsonb, action text) returns jsonb language sql volatile as $$
  select state || jsonb_build_object(
    'AuditNwId', gen_random_uuid()::text,
    'Action', action,
    'nwTransactionId', txid_current()::text,
    'nwCreatedDate', to_char(clock_timestamp() at time zone 'UTC', 'YYYY-MM-DD"T"HH24:MI:SS.US"Z"'),
    'nwCreatedByUser', current_setting('sysaza.user', true))
$$;

-- AFTER INSERT OR UPDATE OR DELETE ... FOR EACH ROW: the new state for INSERT, the old one for UPDATE and DELETE.
create or replace function public.auditfunction() returns trigger language plpgsql as $$
declare
  audited jsonb := auditrow(case when TG_OP = 'INSERT' then NEW.doc else OLD.doc end, TG_OP);
begin
  execute format('insert into %I.%I (auditnwid, doc) values ($1, $2)', TG_TABLE_SCHEMA, TG_TABLE_NAME || '_audit')
    using audited->>'AuditNwId', audited;
  return null;
end
$$;
