-- Tables of the stand-ins (subjects, resources, metadata, ...).

-- Subjects lie in collaboration spaces; resources and resource directories belong to subjects.
CREATE TABLE IF NOT EXISTS t_abi_subject (fid VARCHAR(64) PRIMARY KEY, fspaceid VARCHAR(64), fname VARCHAR(128), fdescription VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_abi_resource (fid VARCHAR(64) PRIMARY KEY, fsubjectid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_abi_resource_directory (fid VARCHAR(64) PRIMARY KEY, fsubjectid VARCHAR(64));
-- Source tables (resources) and the state of their data fetch ('COMPLETED' once fetched).
CREATE TABLE IF NOT EXISTS t_abi_source_table (fid VARCHAR(64) PRIMARY KEY, fsubjectid VARCHAR(64),
    ffetchstate VARCHAR(32), fexecuteid VARCHAR(64), ftriggertype VARCHAR(32));
-- References between resources, e.g. from a chart to its TABLE.
CREATE TABLE IF NOT EXISTS t_abi_reference (fsourceid VARCHAR(64), freftoid VARCHAR(64), freftype VARCHAR(32));
-- Runs of scheduled jobs and their end state.
CREATE TABLE IF NOT EXISTS t_abi_schedule_execute (fid VARCHAR(64), fscheduleid VARCHAR(64), fstate VARCHAR(32),
    fmessage VARCHAR(2000), fstarttime TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- The host's users and their roles.
CREATE TABLE IF NOT EXISTS t_user (fid BIGINT PRIMARY KEY, fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_user_role (fuserid BIGINT, froleid VARCHAR(64));
-- The tables of a subject: fname is the table in this database that holds its rows.
CREATE TABLE IF NOT EXISTS t_abi_subject_table (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fname VARCHAR(128));
-- A subject's AI configuration of one of its tables, as JSON.
CREATE TABLE IF NOT EXISTS t_abi_ai_table_config (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fconfig CLOB);
-- A user may use the subjects listed for them.
CREATE TABLE IF NOT EXISTS t_abi_subject_user (fsubjectid VARCHAR(64), fuserid VARCHAR(64));
-- Harness chat sessions, each owned by the user who opened it.
CREATE TABLE IF NOT EXISTS t_abi_harness_session (fid VARCHAR(64) PRIMARY KEY, fuserid VARCHAR(64), fsubjectid VARCHAR(64));
-- A user's permission items (workbench, dataConnection).
CREATE TABLE IF NOT EXISTS t_abi_user_perm (fuserid VARCHAR(64), fpermitem VARCHAR(64));
-- Calculated fields of a subject table.
CREATE TABLE IF NOT EXISTS t_abi_calc_field (ftableid VARCHAR(64), fname VARCHAR(128), fsubtablename VARCHAR(128),
    ftype VARCHAR(16), fformula VARCHAR(1000), fbizdesc VARCHAR(1000), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);

-- Entity metadata and permissions of the platform: forms' analysis switch, flex
-- properties, permission dimensions, data rules, field rules and entity view rights.
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (fid VARCHAR(100) PRIMARY KEY, fisqinganalysis CHAR(1),
    fbizappid VARCHAR(100), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_bas_flexproperty (fflexnumber VARCHAR(100) PRIMARY KEY, fvaluetype VARCHAR(10),
    fvaluesource VARCHAR(100), fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_perm_entitydim (fentitynum VARCHAR(100), fdimtype VARCHAR(10), ffield VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_datarule (fid VARCHAR(36) PRIMARY KEY, frule VARCHAR(4000), fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_perm_userdatarule (fuserid BIGINT, fentitynum VARCHAR(100), fpermitemid VARCHAR(36),
    fdataruleid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_roledatarule (froleid VARCHAR(36), fentitynum VARCHAR(100), fpermitemid VARCHAR(36),
    fdataruleid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_userrole (fuserid BIGINT, froleid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_operationrule (fid VARCHAR(36) PRIMARY KEY, frule VARCHAR(4000),
    foperationtype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_perm_operationruleobj (fentitytypeid VARCHAR(100), fobjenabled CHAR(1),
    foperationruleid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_fieldrule (fuserid BIGINT, fentitynum VARCHAR(100), ffield VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_userentity (fuserid BIGINT, fappid VARCHAR(100), fentitynum VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_userorg (fuserid BIGINT, forgid BIGINT);
-- Clouds, apps and the form layouts of entities; T_META_MAINENTITYINFO holds the forms
-- (entities), each of an app; a user may view the entities listed for them in t_perm_userentity.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(100) PRIMARY KEY, fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fcloudid VARCHAR(100), fenable CHAR(1));
CREATE TABLE IF NOT EXISTS t_meta_formlayout (fentitynum VARCHAR(100), fformnumber VARCHAR(100));
-- The lite model of a source table and the creators of spaces.
CREATE TABLE IF NOT EXISTS t_abi_source_table_model (fid VARCHAR(64) PRIMARY KEY, fsourcekey VARCHAR(64),
    fsourcename VARCHAR(128), fentities CLOB);
CREATE TABLE IF NOT EXISTS t_abi_space (fid VARCHAR(64) PRIMARY KEY, fcreatorid VARCHAR(64));
-- The subject's creator and last change.
ALTER TABLE t_abi_subject ADD COLUMN IF NOT EXISTS fcreatorid VARCHAR(64);
ALTER TABLE t_abi_subject ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
-- A user's login name, number, phone, e-mail and enabled state (a user without a row is enabled).
CREATE TABLE IF NOT EXISTS t_user_profile (fuserid BIGINT PRIMARY KEY, fusername VARCHAR(100), fnumber VARCHAR(50),
    fphone VARCHAR(50), femail VARCHAR(100), fenable BOOLEAN DEFAULT TRUE);
-- Resources' name and type code; space names (t_abi_space_l) and members; analysis table models.
ALTER TABLE t_abi_resource ADD COLUMN IF NOT EXISTS fname VARCHAR(200);
ALTER TABLE t_abi_resource ADD COLUMN IF NOT EXISTS ftype VARCHAR(32);
CREATE TABLE IF NOT EXISTS t_abi_space_l (fid VARCHAR(64) PRIMARY KEY, fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_abi_space_member (fspaceid VARCHAR(64), fuserid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_abi_analysis_table (fid VARCHAR(64) PRIMARY KEY, fname VARCHAR(200), fmodel CLOB);
-- A subject's AI data-query switch, placeholder and suggestions (JSON [{content, order}]); subjects
-- authorised to a user or a role (ftype user/role).
CREATE TABLE IF NOT EXISTS t_abi_ai_subject_config (fsubjectid VARCHAR(64) PRIMARY KEY, fenabled BOOLEAN,
    fplaceholder VARCHAR(200), fsuggests CLOB);
CREATE TABLE IF NOT EXISTS t_abi_ai_subject_auth (fsubjectid VARCHAR(64), ftype VARCHAR(10), fauthid VARCHAR(64));
-- Each user's feedback on the messages of a harness session.
CREATE TABLE IF NOT EXISTS t_abi_message_feedback (fsessionid VARCHAR(64), fmessageid VARCHAR(64), fuserid VARCHAR(64),
    fstatus VARCHAR(20), fcontent VARCHAR(2000), fmodifytime TIMESTAMP, PRIMARY KEY (fsessionid, fmessageid, fuserid));
