-- Tables of the stand-ins (subjects, resources, metadata, ...); each issue adds the ones its jobs use.
-- The tables of a subject: fname is the table in this database that holds its rows.
CREATE TABLE IF NOT EXISTS t_abi_subject_table (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fname VARCHAR(128));
-- A subject's AI configuration of one of its tables, as JSON.
CREATE TABLE IF NOT EXISTS t_abi_ai_table_config (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fconfig CLOB);
-- Subjects; a user may use the subjects listed for them in t_abi_subject_user.
CREATE TABLE IF NOT EXISTS t_abi_subject (fid VARCHAR(64) PRIMARY KEY, fname VARCHAR(128), fdescription VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_abi_subject_user (fsubjectid VARCHAR(64), fuserid VARCHAR(64));
-- Harness chat sessions, each owned by the user who opened it.
CREATE TABLE IF NOT EXISTS t_abi_harness_session (fid VARCHAR(64) PRIMARY KEY, fuserid VARCHAR(64), fsubjectid VARCHAR(64));
-- A user's permission items (workbench, dataConnection).
CREATE TABLE IF NOT EXISTS t_abi_user_perm (fuserid VARCHAR(64), fpermitem VARCHAR(64));
