-- Base schema: users, roles, teams, settings, organizations, applications, policies, files,
-- IAST applications and their keys, authority mappings, and the Envers revision tables.

create sequence revinfo_seq start with 1 increment by 50;
create table revinfo (
    rev integer primary key,
    revtstmp bigint
);

create table user_role (
    role_id integer primary key,
    name varchar(255) not null,
    team_role boolean not null default false,
    editor boolean not null default false
);

create table user_role_permission (
    role_id integer not null references user_role (role_id),
    permission varchar(255) not null,
    primary key (role_id, permission)
);

create sequence team_team_id_seq;
create table team (
    team_id integer primary key default nextval('team_team_id_seq'),
    name varchar(255) not null unique
);

create sequence user_account_id_seq;
create table user_account (
    user_account_id integer primary key default nextval('user_account_id_seq'),
    username varchar(255) not null,
    password varchar(255),
    creation_date timestamp with time zone,
    password_creation_date timestamp with time zone,
    role_id integer references user_role (role_id),
    enabled boolean not null default true,
    instance_id integer,
    first_name varchar(255),
    last_name varchar(255),
    reset_pass_token varchar(255),
    auth_type varchar(255),
    user_dn varchar(255),
    email varchar(255),
    event_alert_email_subscription boolean not null default true,
    mfa_code varchar(255),
    deleted boolean default false,
    theme varchar(255)
);

create table team_role (
    user_account_id integer not null references user_account (user_account_id),
    team_id integer not null references team (team_id),
    role_id integer references user_role (role_id),
    primary key (user_account_id, team_id)
);

create sequence authority_mapping_mapping_id_seq;
create table authority_mapping (
    mapping_id integer primary key default nextval('authority_mapping_mapping_id_seq'),
    name varchar(255) not null,
    type varchar(255),
    team_id integer references team (team_id),
    role_id integer not null references user_role (role_id)
);

create table system_setting (
    code varchar(255) primary key,
    value varchar(4000)
);

create table organization (
    organization_id varchar(255) primary key,
    name varchar(255) not null,
    creation_date timestamp with time zone not null default now()
);

create sequence file_file_id_seq;
create table file (
    file_id integer primary key default nextval('file_file_id_seq'),
    name varchar(255),
    content bytea
);

create table file_aud (
    file_id integer not null,
    rev integer not null references revinfo (rev),
    revtype smallint,
    name varchar(255),
    content bytea,
    primary key (file_id, rev)
);

create sequence policy_policy_id_seq;
create table policy (
    policy_id integer primary key default nextval('policy_policy_id_seq'),
    name varchar(255),
    description varchar(4000),
    creation_date timestamp with time zone,
    last_updated timestamp with time zone,
    rules_file_id integer references file (file_id),
    team_id integer references team (team_id)
);

create table policy_aud (
    policy_id integer not null,
    rev integer not null references revinfo (rev),
    revtype smallint,
    name varchar(255),
    description varchar(4000),
    creation_date timestamp with time zone,
    last_updated timestamp with time zone,
    rules_file_id integer,
    primary key (policy_id, rev)
);

create sequence application_application_id_seq;
create table application (
    application_id integer primary key default nextval('application_application_id_seq'),
    name varchar(128) not null,
    description varchar(4000),
    operating_system_code varchar(255) not null,
    database_code varchar(255),
    application_key varchar(255),
    app_key_enabled boolean not null default false,
    deleted boolean default false,
    policy_id integer references policy (policy_id),
    purge_interval_in_hours integer,
    discovery_enabled varchar(255),
    team_id integer references team (team_id)
);

create table application_aud (
    application_id integer not null,
    rev integer not null references revinfo (rev),
    revtype smallint,
    name varchar(128),
    description varchar(4000),
    operating_system_code varchar(255),
    database_code varchar(255),
    application_key varchar(255),
    app_key_enabled boolean,
    deleted boolean,
    policy_id integer,
    purge_interval_in_hours integer,
    discovery_enabled varchar(255),
    primary key (application_id, rev)
);

create sequence iast_application_application_id_seq;
create table iast_application (
    application_id integer primary key default nextval('iast_application_application_id_seq'),
    name varchar(255) not null,
    description varchar(4000),
    deleted boolean not null default false,
    creation_date timestamp with time zone
);

create sequence iast_application_key_key_id_seq;
create table iast_application_key (
    key_id integer primary key default nextval('iast_application_key_key_id_seq'),
    application_id integer references iast_application (application_id),
    name varchar(255),
    key_value varchar(255),
    enabled boolean not null default false,
    deleted boolean not null default false,
    creation_date timestamp with time zone
);

-- Roles: the administrator holds every permission; the viewer sees everything; the team roles
-- apply within the teams their holders are on.
insert into user_role (role_id, name, team_role, editor) values
    (1, 'Administrator', false, true),
    (2, 'Viewer', false, false),
    (3, 'Team Editor', true, true),
    (4, 'Team Viewer', true, false);

insert into user_role_permission (role_id, permission)
select 1, p from unnest(array[
    'ACTUATORS_VIEW', 'AGENTS_VIEW', 'AGENTS_EDIT', 'AGENTS_DELETE',
    'AGENTS_CREDENTIALS_CREATE', 'AGENTS_CREDENTIALS_VIEW', 'AGENTS_CREDENTIALS_EDIT', 'AGENTS_CREDENTIALS_DELETE',
    'APPLICATIONS_CREATE', 'APPLICATIONS_VIEW', 'APPLICATIONS_EDIT', 'APPLICATIONS_DELETE',
    'DISCOVERY_VIEW', 'EVENTS_VIEW',
    'POLICIES_CREATE', 'POLICIES_VIEW', 'POLICIES_EDIT', 'POLICIES_DELETE',
    'POLICIES_ARMR_CREATE', 'POLICIES_ARMR_EDIT', 'POLICIES_ARMR_DELETE',
    'REPORTS_CREATE', 'SETTINGS_DISCOVERY_EDIT', 'SETTINGS_EVENTS_VIEW', 'SETTINGS_EVENTS_EDIT',
    'SETTINGS_SAML_VIEW', 'SETTINGS_SAML_EDIT', 'SETTINGS_SECURITY_VIEW', 'SETTINGS_SECURITY_EDIT',
    'SETTINGS_SERVER_VIEW', 'SETTINGS_SERVER_EDIT',
    'SETTINGS_WEBHOOKS_CREATE', 'SETTINGS_WEBHOOKS_VIEW', 'SETTINGS_WEBHOOKS_EDIT', 'SETTINGS_WEBHOOKS_DELETE',
    'TEAMS_CREATE', 'TEAMS_VIEW', 'TEAMS_EDIT', 'TEAMS_DELETE',
    'USERS_CREATE', 'USERS_VIEW', 'USERS_EDIT', 'USERS_DELETE']) as p;

insert into user_role_permission (role_id, permission)
select 2, p from unnest(array[
    'AGENTS_VIEW', 'AGENTS_CREDENTIALS_VIEW', 'APPLICATIONS_VIEW', 'EVENTS_VIEW', 'POLICIES_VIEW',
    'SETTINGS_EVENTS_VIEW', 'SETTINGS_SAML_VIEW', 'SETTINGS_SECURITY_VIEW', 'SETTINGS_SERVER_VIEW',
    'SETTINGS_WEBHOOKS_VIEW', 'TEAMS_VIEW', 'USERS_VIEW']) as p;

insert into user_role_permission (role_id, permission)
select 3, p from unnest(array[
    'AGENTS_VIEW', 'AGENTS_EDIT', 'AGENTS_DELETE',
    'AGENTS_CREDENTIALS_CREATE', 'AGENTS_CREDENTIALS_VIEW', 'AGENTS_CREDENTIALS_EDIT', 'AGENTS_CREDENTIALS_DELETE',
    'APPLICATIONS_CREATE', 'APPLICATIONS_VIEW', 'APPLICATIONS_EDIT', 'APPLICATIONS_DELETE', 'EVENTS_VIEW',
    'POLICIES_CREATE', 'POLICIES_VIEW', 'POLICIES_EDIT', 'POLICIES_DELETE',
    'POLICIES_ARMR_CREATE', 'POLICIES_ARMR_EDIT', 'POLICIES_ARMR_DELETE']) as p;

insert into user_role_permission (role_id, permission)
select 4, p from unnest(array[
    'AGENTS_VIEW', 'AGENTS_CREDENTIALS_VIEW', 'APPLICATIONS_VIEW', 'EVENTS_VIEW', 'POLICIES_VIEW']) as p;

-- The administrator account of the shared schema; its initial password is 'admin' (see README).
-- A tenant's schema gets its first user from the organization that is created with it.
insert into user_account (user_account_id, username, password, creation_date, password_creation_date, role_id,
                          enabled, first_name, last_name, auth_type, email, deleted, theme)
select 1, 'admin', '$2a$10$KFIAPUzZ90FYAb0YnC.nu.ukU/8i829IdtrKyrqNOHCcCa2wNYkAm', now(), now(), 1,
       true, 'Portal', 'Administrator', 'DATABASE', 'admin@localhost', false, 'SYSTEM'
where current_schema() = 'public';
select setval('user_account_id_seq', 1, current_schema() = 'public');

-- Token lifetimes are in minutes.
insert into system_setting (code, value) values
    ('LB_UI_HOST', 'localhost'),
    ('LB_UI_PORT', '8080'),
    ('TOKEN_IDLE_TIMEOUT_PERIOD', '30'),
    ('TOKEN_ABS_TIMEOUT_PERIOD', '480'),
    ('EMAIL_SERVER_ENABLED', 'false'),
    ('DISCOVERY_ENABLED', 'ENABLED'),
    ('SAML_USER_PROVISIONING_MODE', 'USERS_PRECONFIGURED'),
    ('SAML_DEFAULT_ROLE_ID', '2');
