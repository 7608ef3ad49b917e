-- Tables of the project's own code (t_cbi_*, chatbi_*, ...); only the columns the code reads or writes.
-- ChatService (route aidb): the user's settings and seen feature guides, chart favourites, the
-- aggregation date type of an agent's data model.
CREATE TABLE IF NOT EXISTS t_cbi_userdefined (fid BIGINT PRIMARY KEY, fuid VARCHAR(64), fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP, ftype VARCHAR(50), fvalue VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_cbi_feature_guide (fid BIGINT PRIMARY KEY, fuid VARCHAR(64), ffeaturekey VARCHAR(100),
    fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_cbi_user_chart_collect (fid BIGINT PRIMARY KEY, fuserid BIGINT, fbizid BIGINT, fdataid BIGINT,
    fcharttype VARCHAR(50), ftitle VARCHAR(200), fcondition VARCHAR(2000), fsystem CHAR(1), fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP, fsystemid BIGINT, fdatetype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_cbi_aggr_date_config (fdatamodelid BIGINT, faggregationdatetype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_cbi_agent_base (fid BIGINT PRIMARY KEY, fdatamodel BIGINT);
-- The legal documents to agree to (ishistorical A: the current version) and each user's agreements.
CREATE TABLE IF NOT EXISTS chatbi_legal_document (id BIGINT PRIMARY KEY, name VARCHAR(200), code VARCHAR(50),
    version VARCHAR(20), url VARCHAR(500), needuseragree BOOLEAN, ishistorical CHAR(1), "order" INT);
CREATE TABLE IF NOT EXISTS chatbi_privacy_agreement (id BIGINT PRIMARY KEY, code VARCHAR(50), version VARCHAR(20),
    legaldocument VARCHAR(200), url VARCHAR(500), needuseragree BOOLEAN, ishistorical CHAR(1), createrfield BIGINT,
    privacystatus CHAR(1), opertime TIMESTAMP);
