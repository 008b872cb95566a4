-- IAST vulnerability occurrences: one row per CEF event an agent posted, with the application and
-- key it came through, the CEF header fields and when it arrived; its extensions in a side table.

create sequence iast_vulnerability_occurrence_occurrence_id_seq;
create table iast_vulnerability_occurrence (
    occurrence_id integer primary key default nextval('iast_vulnerability_occurrence_occurrence_id_seq'),
    application_id integer not null references iast_application (application_id),
    key_id integer not null references iast_application_key (key_id),
    cef_version text,
    device_vendor text,
    device_product text,
    device_version text,
    event_type_id text,
    name text,
    severity text,
    received_date timestamp with time zone not null
);

create table iast_vulnerability_occurrence_extension (
    occurrence_id integer not null references iast_vulnerability_occurrence (occurrence_id),
    extension_key text not null,
    extension_value text,
    primary key (occurrence_id, extension_key)
);
