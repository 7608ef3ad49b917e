-- Example data for the AbiHost runs in README: one user, two subjects, one of them open to the user,
-- a source table with its rows, one not fetched yet, a resource, a chart reference, a schedule record, a
-- legal document to agree to and a harness session of the user's.
MERGE INTO t_user (fid, fname) KEY (fid) VALUES (1001, 'Alice');
MERGE INTO t_user_profile (fuserid, fusername) KEY (fuserid) VALUES (1001, 'alice');
MERGE INTO t_abi_subject (fid, fname, fdescription, fspaceid, fcreatorid) KEY (fid) VALUES ('s1', 'Sales', 'sales rows', 'sp1', '1001');
MERGE INTO t_abi_subject_user (fsubjectid, fuserid) KEY (fsubjectid, fuserid) VALUES ('s1', '1001');
CREATE TABLE IF NOT EXISTS sales (region VARCHAR(32), amount INT);
INSERT INTO sales VALUES ('east', 100), ('west', 50);
MERGE INTO t_abi_subject_table (fsubjectid, ftableid, fname) KEY (fsubjectid, ftableid) VALUES ('s1', 't1', 'sales');
MERGE INTO t_abi_source_table (fid, fsubjectid, ffetchstate) KEY (fid) VALUES ('t1', 's1', 'COMPLETED'), ('t2', 's1', NULL);
MERGE INTO t_abi_resource (fid, fsubjectid) KEY (fid) VALUES ('t1', 's1');
INSERT INTO t_abi_schedule_execute (fid, fscheduleid, fstate, fstarttime) VALUES ('old', 'sc1', 'SUCCESS', DATEADD('YEAR', -2, CURRENT_TIMESTAMP)),
    ('running', 'sc1', 'EXECUTING', CURRENT_TIMESTAMP);
MERGE INTO chatbi_legal_document KEY (id) VALUES (1, 'Privacy', 'privacy', '1', '/privacy.html', TRUE, 'A', 1);
MERGE INTO t_abi_harness_session (fid, fuserid, fsubjectid) KEY (fid) VALUES ('a1', '1001', 's1');
