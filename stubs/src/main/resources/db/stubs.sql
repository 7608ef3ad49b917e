-- Tables of the stand-ins (subjects, resources, metadata, ...); each issue adds the ones its jobs use.
-- The tables of a subject: fname is the table in this database that holds its rows.
CREATE TABLE IF NOT EXISTS t_abi_subject_table (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fname VARCHAR(128));
-- A subject's AI configuration of one of its tables, as JSON.
CREATE TABLE IF NOT EXISTS t_abi_ai_table_config (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fconfig CLOB);
-- Users of the platform (UserServiceHelper) and their roles.
CREATE TABLE IF NOT EXISTS t_user (fid BIGINT PRIMARY KEY, fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_user_role (fuserid BIGINT, froleid VARCHAR(64));
ALTER TABLE t_user ADD COLUMN IF NOT EXISTS fusername VARCHAR(100);
ALTER TABLE t_user ADD COLUMN IF NOT EXISTS fnumber VARCHAR(50);
ALTER TABLE t_user ADD COLUMN IF NOT EXISTS fphone VARCHAR(50);
ALTER TABLE t_user ADD COLUMN IF NOT EXISTS femail VARCHAR(100);
ALTER TABLE t_user ADD COLUMN IF NOT EXISTS fenable BOOLEAN DEFAULT TRUE;
-- Subjects, the members of their spaces, and subjects authorised to a user or a role (ftype user/role).
CREATE TABLE IF NOT EXISTS t_abi_subject (fid VARCHAR(64) PRIMARY KEY, fname VARCHAR(200), fdescription VARCHAR(2000), fspaceid VARCHAR(64), fcreatorid VARCHAR(64), fmodifydate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_abi_space_member (fspaceid VARCHAR(64), fuserid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_abi_ai_subject_auth (fsubjectid VARCHAR(64), ftype VARCHAR(10), fauthid VARCHAR(64));
