create table if not exists t_system_params (
    id int auto_increment primary key,
    f_version_alias varchar(255),
    f_tenant_uuid varchar(255)
);
