-- EMMA1 listener schema for MariaDB / MySQL: the clients and the auth procedure.
CREATE DATABASE IF NOT EXISTS emma1;
USE emma1;

CREATE TABLE IF NOT EXISTS eb_e1com_client (
    client_id             VARCHAR(32)  NOT NULL PRIMARY KEY,
    client_pwd            VARCHAR(64)  NOT NULL,
    client_code           VARCHAR(32)  NOT NULL,
    group_code            VARCHAR(32)  NOT NULL,
    credit_check_yn       CHAR(1)      NOT NULL DEFAULT 'N',
    group_credit_check_yn CHAR(1)      NOT NULL DEFAULT 'N',
    spam_check_yn         CHAR(1)      NOT NULL DEFAULT 'N',
    use_tran_info         CHAR(1)      NOT NULL DEFAULT 'N',
    use_smsmt             CHAR(1)      NOT NULL DEFAULT 'Y',
    use_urlmt             CHAR(1)      NOT NULL DEFAULT 'Y',
    use_mmsmt             CHAR(1)      NOT NULL DEFAULT 'N',
    use_smsmo             CHAR(1)      NOT NULL DEFAULT 'N',
    use_mmsmo             CHAR(1)      NOT NULL DEFAULT 'N',
    max_sendline          INT          NOT NULL DEFAULT 1,
    max_reportline        INT          NOT NULL DEFAULT 1,
    max_smsmoline         INT          NOT NULL DEFAULT 0,
    max_mmsmoline         INT          NOT NULL DEFAULT 0,
    pri_sms_slow          VARCHAR(4),
    pri_sms_fast          VARCHAR(4),
    pri_sms_real          VARCHAR(4),
    pri_url_slow          VARCHAR(4),
    pri_url_fast          VARCHAR(4),
    pri_url_real          VARCHAR(4),
    pri_lms_slow          VARCHAR(4),
    pri_lms_fast          VARCHAR(4),
    pri_lms_real          VARCHAR(4),
    pri_mms_slow          VARCHAR(4),
    pri_mms_fast          VARCHAR(4),
    pri_mms_real          VARCHAR(4)
);

DROP PROCEDURE IF EXISTS sp_eb_e1com_clientauth_select;
CREATE PROCEDURE sp_eb_e1com_clientauth_select(IN p_client_id VARCHAR(32))
    SELECT * FROM eb_e1com_client WHERE client_id = p_client_id;
