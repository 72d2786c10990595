-- The access-path tab, searched by relation, also reads each relation row's UNIQUE_ID
-- (PrivilegedAssuranceUtil.getAccessPathDetails selects it as RELATION_UNIQUE_ID).
ALTER TABLE ADSMAccessPathRelationDetails ADD COLUMN IF NOT EXISTS UNIQUE_ID BIGSERIAL;
