-- Agent instances, agent access keys, and webhooks with their params.

create sequence instance_instance_id_seq;
create table instance (
    instance_id integer primary key default nextval('instance_instance_id_seq'),
    alias varchar(255),
    status varchar(255),
    application_id integer references application (application_id),
    deleted boolean not null default false
);
create index instance_application_id_idx on instance (application_id);

create sequence access_key_access_key_id_seq;
create table access_key (
    access_key_id integer primary key default nextval('access_key_access_key_id_seq'),
    name varchar(128) not null,
    secret varchar(255) not null,
    enabled boolean not null default true,
    creation_date timestamp with time zone not null default now(),
    team_id integer references team (team_id)
);

create sequence webhook_webhook_id_seq;
create table webhook (
    webhook_id integer primary key default nextval('webhook_webhook_id_seq'),
    name varchar(255),
    url varchar(2048),
    enabled boolean,
    application_id integer references application (application_id)
);

create table webhook_param (
    webhook_id integer not null references webhook (webhook_id) on delete cascade,
    param_name varchar(255) not null,
    param_value varchar(4000),
    primary key (webhook_id, param_name)
);
