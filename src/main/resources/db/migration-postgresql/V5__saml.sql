-- SAML identity providers (portal.domain.saml.SamlProvider); their group mappings live in the
-- authority_mapping table (V1).
create sequence saml_provider_id_seq;
create table saml_provider (
    saml_provider_id integer primary key default nextval('saml_provider_id_seq'),
    name varchar(256) not null,
    metadata text not null,
    enabled boolean not null default false
);
create unique index saml_provider_name_key on saml_provider (lower(name));
