-- Tables of the stand-ins (subjects, resources, metadata, ...); each issue adds the ones its jobs use.
-- The tables of a subject: fname is the table in this database that holds its rows.
CREATE TABLE IF NOT EXISTS t_abi_subject_table (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fname VARCHAR(128));
-- A subject's AI configuration of one of its tables, as JSON.
CREATE TABLE IF NOT EXISTS t_abi_ai_table_config (fsubjectid VARCHAR(64), ftableid VARCHAR(64), fconfig CLOB);
