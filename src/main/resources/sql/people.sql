-- Example tables read by oracle.rat.tfa.tnt.pvm.DatabaseVerifier (examples/verifier.properties:
-- empno.query and dept.query read people; the runner's dept.cachequery loads departments).
create table people (
  mail            varchar2(64)  not null,
  employee_number varchar2(10),
  department      varchar2(20)
);
create table departments (
  mail       varchar2(64)  not null,
  department varchar2(20)
);
