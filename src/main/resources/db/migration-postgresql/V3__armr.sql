-- Mods of a policy (each holds the printed text of one ARMR mod) and the rules they hold, with
-- their Envers tables.

create sequence armr_mod_mod_id_seq;
create table armr_mod (
    mod_id integer primary key default nextval('armr_mod_mod_id_seq'),
    policy_id integer not null references policy (policy_id),
    name varchar(255) not null,
    version varchar(32) not null,
    enabled boolean not null default true,
    content text not null
);

create table armr_mod_aud (
    mod_id integer not null,
    rev integer not null references revinfo (rev),
    revtype smallint,
    policy_id integer,
    name varchar(255),
    version varchar(32),
    enabled boolean,
    content text,
    primary key (mod_id, rev)
);

create sequence armr_rule_rule_id_seq;
create table armr_rule (
    rule_id integer primary key default nextval('armr_rule_rule_id_seq'),
    mod_id integer not null references armr_mod (mod_id),
    name varchar(255) not null,
    type varchar(64) not null,
    enabled boolean not null default true
);

create table armr_rule_aud (
    rule_id integer not null,
    rev integer not null references revinfo (rev),
    revtype smallint,
    mod_id integer,
    name varchar(255),
    type varchar(64),
    enabled boolean,
    primary key (rule_id, rev)
);
