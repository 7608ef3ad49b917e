-- Tables of the stand-ins (subjects, resources, metadata, ...); each issue adds the ones its jobs use.

-- Entity metadata and permissions of the platform (issue 5/6): forms' analysis switch, flex
-- properties, permission dimensions, data rules, field rules and entity view rights.
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (fid VARCHAR(100) PRIMARY KEY, fisqinganalysis CHAR(1));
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
