-- Tables of the LDAP batch verifier (ldap/subworkers/bv DAOs): one verifier_runs row per run,
-- one verifier_run_tasks row per verified token, its failures and their detail lines.
create sequence verifier_run_seq start with 1;

create table verifier_runs (
  run_id                   number(19) primary key,
  run_description          varchar2(200),
  run_type                 varchar2(30),
  run_comments             varchar2(2000),
  start_time               date,
  finish_time              date,
  ruleset                  varchar2(400),
  ruleset_revision         varchar2(60),
  search_base              varchar2(4000),
  search_filter            varchar2(4000),
  pool_size                number(10),
  found_entry_count        number(10),
  verified_entry_count     number(10),
  fatal_count              number(10),
  abort_count              number(10),
  severe_count             number(10),
  error_count              number(10),
  governance_count         number(10),
  consistency_count        number(10),
  warning_count            number(10),
  info_count               number(10),
  unknown_count            number(10),
  fatal_token_count        number(10),
  abort_token_count        number(10),
  severe_token_count       number(10),
  error_token_count        number(10),
  governance_token_count   number(10),
  consistency_token_count  number(10),
  warning_token_count      number(10),
  info_token_count         number(10),
  unknown_token_count      number(10)
);

create table verifier_run_tasks (
  run_id                          number(19),
  task_id                         number(19),
  token                           varchar2(400),
  start_time                      date,
  finish_time                     date,
  fatal_count                     number(10),
  abort_count                     number(10),
  severe_count                    number(10),
  error_count                     number(10),
  governance_count                number(10),
  consistency_count               number(10),
  warning_count                   number(10),
  info_count                      number(10),
  unknown_count                   number(10),
  severe_failures_since_time      date,
  error_failures_since_time       date,
  governance_failures_since_time  date,
  consist_failures_since_time     date,
  warning_failures_since_time     date,
  info_failures_since_time        date,
  ok_since_time                   date,
  total_memory                    number(19),
  free_memory                     number(19),
  primary key (run_id, task_id)
);

create table verifier_run_failures (
  run_id              number(19),
  task_id             number(19),
  fail_id             number(19),
  fail_level          varchar2(20),
  failure             varchar2(4000),
  fail_code           varchar2(20),
  failure_since_time  date,
  primary key (run_id, task_id, fail_id)
);

create table verifier_run_task_properties (
  run_id          number(19),
  task_id         number(19),
  property_name   varchar2(200),
  property_value  varchar2(4000)
);

create table verifier_run_failure_details (
  run_id       number(19),
  task_id      number(19),
  fail_id      number(19),
  line_number  number(10),
  error_label  varchar2(40),
  error_text   varchar2(4000)
);

-- Descriptions of fail codes (desc_type 'failcode', desc_id the code), read by the failure summary.
create table verifier_descriptions (
  desc_type    varchar2(30),
  desc_id      varchar2(30),
  description  varchar2(4000)
);
