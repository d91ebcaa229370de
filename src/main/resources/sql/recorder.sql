-- The table toaster's recorder (oracle.rat.tfa.tnt.recorders.DatabaseRecorder) writes to: one row
-- for each count of a run's counter table.
create table toaster_count (
  recorded timestamp not null,
  report   varchar2(200) not null,
  name     varchar2(400) not null,
  total    number(10) not null
);
