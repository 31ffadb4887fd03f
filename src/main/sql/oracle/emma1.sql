-- EMMA1 listener schema for Oracle: the clients and the auth procedure (cursor as out parameter 1).
CREATE TABLE eb_e1com_client (
    client_id             VARCHAR2(32)  NOT NULL PRIMARY KEY,
    client_pwd            VARCHAR2(64)  NOT NULL,
    client_code           VARCHAR2(32)  NOT NULL,
    group_code            VARCHAR2(32)  NOT NULL,
    credit_check_yn       CHAR(1)       DEFAULT 'N' NOT NULL,
    group_credit_check_yn CHAR(1)       DEFAULT 'N' NOT NULL,
    spam_check_yn         CHAR(1)       DEFAULT 'N' NOT NULL,
    use_tran_info         CHAR(1)       DEFAULT 'N' NOT NULL,
    use_smsmt             CHAR(1)       DEFAULT 'Y' NOT NULL,
    use_urlmt             CHAR(1)       DEFAULT 'Y' NOT NULL,
    use_mmsmt             CHAR(1)       DEFAULT 'N' NOT NULL,
    use_smsmo             CHAR(1)       DEFAULT 'N' NOT NULL,
    use_mmsmo             CHAR(1)       DEFAULT 'N' NOT NULL,
    max_sendline          NUMBER        DEFAULT 1 NOT NULL,
    max_reportline        NUMBER        DEFAULT 1 NOT NULL,
    max_smsmoline         NUMBER        DEFAULT 0 NOT NULL,
    max_mmsmoline         NUMBER        DEFAULT 0 NOT NULL,
    pri_sms_slow          VARCHAR2(4),
    pri_sms_fast          VARCHAR2(4),
    pri_sms_real          VARCHAR2(4),
    pri_url_slow          VARCHAR2(4),
    pri_url_fast          VARCHAR2(4),
    pri_url_real          VARCHAR2(4),
    pri_lms_slow          VARCHAR2(4),
    pri_lms_fast          VARCHAR2(4),
    pri_lms_real          VARCHAR2(4),
    pri_mms_slow          VARCHAR2(4),
    pri_mms_fast          VARCHAR2(4),
    pri_mms_real          VARCHAR2(4)
);

CREATE OR REPLACE PROCEDURE sp_eb_e1com_clientauth_select(
    o_cursor    OUT SYS_REFCURSOR,
    p_client_id IN  VARCHAR2)
AS
BEGIN
    OPEN o_cursor FOR SELECT * FROM eb_e1com_client WHERE client_id = p_client_id;
END;
/
