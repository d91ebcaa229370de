-- Tables of the Beehive verifiers' DAOs (beehive/*Dao.java): group and account provisioning
-- events, the groups related to an account event, and workspace quota requests with their
-- delegations.
create table beegroup_provisioning_events (
  group_name        varchar2(400) primary key,
  event_type        varchar2(10),
  event_time        date,
  verifier_status   varchar2(40),
  verified_count    number(10),
  event_source      varchar2(200)
);

create sequence acct_provisioning_events_seq start with 1;

create table account_provisioning_events (
  event_id                 number(19) primary key,
  email                    varchar2(200),
  event_time               date,
  event_type               varchar2(20),
  event_source             varchar2(200),
  account_type             varchar2(20),
  post_processing_status   varchar2(20),
  post_processing_count    number(10),
  old_email                varchar2(200),
  account_eid              varchar2(200),
  post_processing_time     date,
  post_processing_comment  varchar2(200),
  remove_alias_comment     varchar2(200),
  remove_alias_status      varchar2(20),
  remove_alias_count       number(10),
  remove_alias_time        date,
  base_dn                  varchar2(400),
  old_base_dn              varchar2(400),
  alias_expiry_time        date
);

create table account_prov_related_groups (
  event_id  number(19),
  group_dn  varchar2(400)
);

create sequence quota_requests_seq start with 1;

create table beehive_quota_requests (
  request_id                  number(19) primary key,
  requester_email             varchar2(200),
  manager_email               varchar2(200),
  request_time                date,
  request_type                varchar2(20),
  request_status              varchar2(20),
  previous_quota              number,
  quota_requested             number(19),
  workspace_name              varchar2(400),
  quota_approved              number(19),
  acknowledged_time           date,
  processed_time              date,
  request_justification       varchar2(2000),
  acknowledge_comments        varchar2(2000),
  approver_email              varchar2(200),
  workspace_type              varchar2(20),
  final_acknowledged_time     date,
  final_acknowledge_comments  varchar2(2000),
  final_acknowledge_email     varchar2(200),
  workspace_identifier        varchar2(400)
);

create table beehive_quota_delegations (
  employee_email  varchar2(200),
  delegate_email  varchar2(200)
);

-- Beehive's own database (the bhdb.* prefix) is not rebuilt: these tables stand in for the parts
-- that the queries of examples/beehive.properties read (groups and their delete status 'M',
-- privileged senders of groups, accounts with their EID and a status that is null while enabled).
create table bee_groups (
  name    varchar2(200),
  status  varchar2(1)
);

create table bee_privileged_senders (
  group_name  varchar2(200),
  email       varchar2(200)
);

create table bee_accounts (
  email   varchar2(200),
  eid     varchar2(200),
  status  varchar2(40)
);
