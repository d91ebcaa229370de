-- Email folders read by oracle.rat.tfa.tnt.pvm.EmailFolderVerifier (DefaultEmailFolderDao.QUERY_FOLDER):
-- one row per folder of a user; folder_name is the full folder, e.g. /someuser/INBOX.
create table email_folders (
  user_id     number(19)     not null,
  folder_name varchar2(512)  not null
);
